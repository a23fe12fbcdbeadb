// Stand-in for the game's GameServer (a game's server is not rebuilt): accounts, characters and a small world, in memory, on 127.0.0.1.
package net.cyrovex.stubs

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.math.abs
import net.cyrovex.mobile.CyroVexKeyDerivation
import net.cyrovex.mobile.CyroVexMapas
import net.cyrovex.mobile.CyroVexSimpleModulus
import net.cyrovex.mobile.CyroVexSimpleModulusDecode
import net.cyrovex.mobile.CyroVexTransport

/**
 * Speaks the client's framing: a 12-byte greeting, then C1/C3 requests (transport, chain XOR,
 * C3 bodies decoded with the key file Dec2.dat) and C1/C2 replies (C3 for F1 packets, encoded
 * with Enc1.dat). Every answer is computed from the request and this server's state.
 */
class GameServerSubstituto(contas: Map<String, Conta>, assets: File, porta: Int = 55901) : AutoCloseable {
    /** An account; [gm] flags its characters as administrators. */
    class Conta(val senha: String, val codigo: String, val gm: Boolean = false) {
        /**
         * Accounts and their characters live only in these in-memory lists, so anything created,
         * deleted or changed is lost when the process ends, whereas the game's server keeps
         * characters in its database.
         */
        val personagens = mutableListOf<Personagem>()
    }

    class Personagem(val nome: String, val classe: Int, val slot: Int, val gm: Boolean = false) {
        var nivel = 1
        var mapa = 0
        var x = 135
        var y = 129
        var direcao = 1
        var pontos = 5
        // Strength, agility, vitality, energy.
        val atributos = ATRIBUTOS_INICIAIS[classe].copyOf()
        var vida = vidaMaxima
        var mana = manaMaxima
        var zen = 10_000L
        // The vault's stored zen and lock.
        var zenBau = 0L
        var bauTrancado = false
        val vidaMaxima get() = 40 + atributos[2] * 2
        val manaMaxima get() = 10 + atributos[3] * 2
        val magias = mutableListOf<Int>()
        var pose = 0
        // Slot -> the 7-byte record after the slot byte. A weapon by class, potions, a skill orb.
        val inventario = mutableMapOf(
            0 to registro(intArrayOf(160, 1, 128, 1)[classe]),
            12 to registro(449, 3), 13 to registro(452, 2), 14 to registro(391), 15 to registro(483),
        )
    }

    /** A monster or an NPC; NPCs have no life. */
    class Criatura(val id: Int, val tipo: Int, val mapa: Int, val x: Int, val y: Int, var vida: Int, val vidaMaxima: Int = vida)

    class ItemChao(val chave: Int, val mapa: Int, val x: Int, val y: Int, val registro: ByteArray)

    /** A trade between two players: each side's offer (trade slot -> bag slot), zen and confirmation. */
    class Troca(val a: Cliente, val b: Cliente) {
        val ofertas = mutableMapOf<Cliente, MutableMap<Int, Int>>(a to mutableMapOf(), b to mutableMapOf())
        val zen = mutableMapOf(a to 0L, b to 0L)
        val confirmou = mutableSetOf<Cliente>()
        fun outro(c: Cliente) = if (c === a) b else a
    }

    private val contas = contas.toMap()
    private val transporte = CyroVexKeyDerivation.calcular("", "").transporte()
    private val enc1 = File(assets, "cyrovex/Enc1.dat").readBytes()
    private val dec2 = File(assets, "cyrovex/Dec2.dat").readBytes()
    private val servidor = ServerSocket(porta, 50, InetAddress.getLoopbackAddress())
    private val clientes = mutableListOf<Cliente>()
    private var proximoId = 1
    private val colisoes = (0..16).associateWith { File(assets, if (it == 0) "cyrovex/lorencia/collision.dat" else "cyrovex/mundos/collision-$it.dat").readBytes() }
    // Portals: entrance id -> (map, x range, y range, landing gate); gate id -> (map, x, y, direction).
    private val portais = File(assets, "cyrovex/mundos/portais.txt").readLines()
        .map { it.substringBefore("//").trim().split(Regex("\\s+")) }.filter { it.size >= 9 }.map { c -> c.map(String::toInt) }
    private val tamanhos = File(assets, "cyrovex/inventario/catalogo.tsv").readLines().map { it.split('\t') }
        .filter { it.size >= 3 }.associate { it[0].toInt() to (it[1].toInt() to it[2].toInt()) }
    // Monsters east of Lorencia's safe zone and at the other maps' start, NPCs in the safe zone.
    private val criaturas = mutableListOf(
        Criatura(1000, 0, 0, 145, 128, 30), Criatura(1001, 1, 0, 147, 131, 30), Criatura(1002, 2, 0, 149, 125, 30),
        Criatura(1003, 5, 2, 131, 131, 60), Criatura(1004, 6, 3, 131, 131, 60),
        Criatura(1100, 253, 0, 137, 134, 0), Criatura(1101, 236, 0, 129, 131, 0), Criatura(1102, 240, 0, 138, 130, 0),
    )
    // The "Mapas" list: the served maps of stubs/mapas.txt, each with the level it needs and its zen cost.
    private val destinos = campos(File("stubs/mapas.txt")).map { it.map(String::toLong) }.filter { it[0].toInt() in colisoes }
    // The shop of NPC 253: item id -> price.
    private val loja = listOf(449 to 20L, 452 to 20L, 448 to 10L, 391 to 500L)
    private val arqueiro = mutableSetOf<String>()
    private val chao = mutableListOf(ItemChao(1, 0, 136, 131, registro(448)), ItemChao(2, 0, 134, 131, registro(399)))
    private var proximaChave = 3
    private val trocas = mutableListOf<Troca>()
    val porta: Int get() = servidor.localPort

    init {
        thread(isDaemon = true, name = "gameserver") {
            while (!servidor.isClosed) {
                val socket = runCatching { servidor.accept() }.getOrNull() ?: break
                val cliente = synchronized(this) { Cliente(socket, proximoId++).also { clientes += it } }
                thread(isDaemon = true) { cliente.atender() }
            }
        }
    }

    /** Load of this server for the ConnectServer: connections in use, as a share of 100. */
    fun carga(): Int = synchronized(this) { clientes.size.coerceAtMost(100) }

    override fun close() {
        servidor.close()
        synchronized(this) { clientes.toList() }.forEach { runCatching { it.socket.close() } }
    }

    inner class Cliente(val socket: Socket, val id: Int) {
        private val saida: OutputStream = socket.getOutputStream()
        var conta: Conta? = null
        var personagem: Personagem? = null
        var desafio = 0
        var conversa: Criatura? = null
        var idioma = 0

        fun atender() {
            try {
                // Greeting: C1 0C F1 00, accepted, the player's index, a 5-byte version.
                val saudacao = byteArrayOf(0xC1.toByte(), 0x0C, 0xF1.toByte(), 0, 1, (id ushr 8).toByte(), id.toByte()) + "10000".toByteArray()
                // Its own cipher only, without the transport.
                saida.write(ByteArray(12) { ((((saudacao[it].toInt() and 0xFF) + 0x42) and 0xFF) xor 0x42).toByte() })
                val entrada = DataInputStream(socket.getInputStream())
                while (true) {
                    val pedido = ler(entrada)
                    synchronized(this@GameServerSubstituto) { tratar(this, pedido) }
                }
            } catch (_: Exception) {
            } finally {
                socket.close()
                synchronized(this@GameServerSubstituto) {
                    sair(this)
                    clientes.remove(this)
                }
            }
        }

        /** One request, framing and ciphers undone: [op, ...] as in the client's own packet from byte 2. */
        private fun ler(entrada: DataInputStream): ByteArray {
            fun abrir(bytes: ByteArray) = CyroVexTransport.descriptografar(bytes, transporte)
            val cabecalho = abrir(ByteArray(2).also(entrada::readFully))
            val resto = abrir(ByteArray((cabecalho[1].toInt() and 0xFF) - 2).also(entrada::readFully))
            val quadro = when (cabecalho[0].toInt() and 0xFF) {
                0xC1 -> cabecalho + resto
                // [serial, op, ...]: the serial stands where the length was.
                0xC3 -> byteArrayOf(cabecalho[0]) + CyroVexSimpleModulusDecode.decodificarComChaves(dec2, resto)
                else -> error("quadro desconhecido")
            }
            // Chain XOR undone from the end: each byte was mixed with the already mixed one before it.
            for (i in quadro.size - 1 downTo 3) quadro[i] = (quadro[i].toInt() xor quadro[i - 1].toInt()).toByte()
            return quadro.copyOfRange(2, quadro.size)
        }

        /** C1, or C2 past 255 bytes. */
        fun enviar(corpo: ByteArray) = escrever(
            if (corpo.size + 2 <= 255) byteArrayOf(0xC1.toByte(), (corpo.size + 2).toByte()) + corpo
            else byteArrayOf(0xC2.toByte(), ((corpo.size + 3) ushr 8).toByte(), (corpo.size + 3).toByte()) + corpo,
        )

        /** C3: a serial byte, then the packet, SimpleModulus-encoded with Enc1.dat. */
        fun enviarC3(corpo: ByteArray) {
            val cifrado = CyroVexSimpleModulus.codificarComChaves(enc1, byteArrayOf(0) + corpo)
            escrever(byteArrayOf(0xC3.toByte(), (cifrado.size + 2).toByte()) + cifrado)
        }

        private fun escrever(quadro: ByteArray) = synchronized(saida) {
            // A client that has gone is left to its own loop, which ends it and removes it.
            try {
                saida.write(CyroVexTransport.criptografar(quadro, transporte))
                saida.flush()
            } catch (_: IOException) {
            }
        }
    }

    private fun tratar(c: Cliente, p: ByteArray) {
        val op = p[0].toInt() and 0xFF
        val sub = p.getOrElse(1) { 0 }.toInt() and 0xFF
        val conta = c.conta
        when {
            op == 0xF1 && sub == 0x01 -> {
                val nome = texto(p, 2, 10)
                val candidata = contas[nome]
                val resultado = when {
                    candidata == null -> 2
                    // Only the account name and password are checked in this stub, and any further
                    // bytes of the login request are ignored; the game's server also checks the
                    // client version and serial the client sends with the login.
                    candidata.senha != texto(p, 12, 10) -> 0
                    clientes.any { it.conta === candidata } -> 3
                    else -> 1
                }
                if (resultado == 1) c.conta = candidata
                c.enviarC3(byteArrayOf(0xF1.toByte(), 0x01, resultado.toByte()))
            }
            conta == null -> Unit
            op == 0xF3 && sub == 0x00 -> lista(c, conta)
            op == 0xF3 && sub == 0x01 && c.personagem == null -> {
                val nome = texto(p, 2, 10)
                val classe = (p[12].toInt() and 0xFF) / 16
                val slot = (0..4).firstOrNull { s -> conta.personagens.none { it.slot == s } }
                val resultado = when {
                    contas.values.any { outra -> outra.personagens.any { it.nome.equals(nome, ignoreCase = true) } } -> 0
                    slot == null || classe !in 0..3 || nome.isEmpty() -> 2
                    else -> 1.also { conta.personagens += Personagem(nome, classe, slot, conta.gm) }
                }
                c.enviar(byteArrayOf(0xF3.toByte(), 0x01, resultado.toByte()))
            }
            op == 0xF3 && sub == 0x02 && c.personagem == null -> {
                val alvo = conta.personagens.firstOrNull { it.nome == texto(p, 2, 10) }
                val resultado = when {
                    alvo == null -> 2
                    texto(p, 12, 7) != conta.codigo -> 0
                    else -> 1.also { conta.personagens.remove(alvo) }
                }
                c.enviar(byteArrayOf(0xF3.toByte(), 0x02, resultado.toByte()))
            }
            op == 0xF3 && sub == 0x03 && c.personagem == null -> {
                val escolhido = conta.personagens.firstOrNull { it.nome == texto(p, 2, 10) } ?: return
                c.personagem = escolhido
                c.enviar(entrada(escolhido))
                c.enviar(mapas(escolhido))
                c.enviar(byteArrayOf(0xF3.toByte(), 0x10, escolhido.inventario.size.toByte()) + escolhido.inventario.flatMap { (slot, r) -> listOf(slot.toByte()) + r.toList() })
                c.enviar(byteArrayOf(0xF3.toByte(), 0x11, escolhido.magias.size.toByte()) + escolhido.magias.withIndex().flatMap { (i, m) -> listOf(i.toByte(), m.toByte(), 0) })
                c.desafio = (Math.random() * 0xFFFF).toInt()
                c.enviar(byteArrayOf(0x03, 0, (c.desafio ushr 8).toByte(), c.desafio.toByte()))
                chegar(c)
            }
            op == 0x03 && p.size >= 4 -> if ((p[2].toInt() and 0xFF) shl 8 or (p[3].toInt() and 0xFF) != c.desafio) c.socket.close()
            // Character switch (F1 02 01): back to the list.
            op == 0xF1 && sub == 0x02 && c.personagem != null -> {
                sair(c)
                c.personagem = null
                lista(c, conta)
            }
            c.personagem != null -> mundo(c, c.personagem!!, op, sub, p)
        }
    }

    private fun lista(c: Cliente, conta: Conta) {
        val registros = conta.personagens.sortedBy { it.slot }.flatMap { pj ->
            val registro = ByteArray(26)
            registro[0] = pj.slot.toByte()
            pj.nome.toByteArray(Charsets.ISO_8859_1).copyInto(registro, 1)
            registro[12] = pj.nivel.toByte()
            registro[13] = (pj.nivel ushr 8).toByte()
            if (pj.gm) registro[14] = 0x20
            // Class byte as the list reads it: class in bits 7..5.
            registro[15] = (pj.classe shl 5).toByte()
            for (i in 16..23) registro[i] = 0xFF.toByte()
            registro[24] = 0xF8.toByte()
            registro.toList()
        }
        c.enviar(byteArrayOf(0xF3.toByte(), 0x00, conta.personagens.size.toByte()) + registros)
    }

    /** F3 03: the character's own map, position, stats and zen (50 bytes). */
    private fun entrada(pj: Personagem): ByteArray {
        val p = ByteArray(50)
        p[0] = 0xF3.toByte(); p[1] = 0x03
        p[2] = pj.x.toByte(); p[3] = pj.y.toByte(); p[4] = pj.mapa.toByte(); p[5] = pj.direcao.toByte()
        // Experience is derived from the level alone, 100 × level × level (100 at level 1, 400 at
        // level 2); nothing in this stub ever grants experience or raises a level, unlike the
        // game's server, where killing monsters does both.
        le(p, 10, 100L * pj.nivel * pj.nivel, 4)
        le(p, 14, pj.pontos.toLong(), 2)
        pj.atributos.forEachIndexed { i, v -> le(p, 16 + i * 2, v.toLong(), 2) }
        le(p, 24, pj.vida.toLong(), 2); le(p, 26, pj.vidaMaxima.toLong(), 2)
        le(p, 28, pj.mana.toLong(), 2); le(p, 30, pj.manaMaxima.toLong(), 2)
        le(p, 38, pj.zen, 4)
        if (pj.gm) p[43] = 0x20
        return p
    }

    /** F3 E5: the maps list, 48 bytes a map (map, name, open flag, level, VIP, zen); open from the map's level on. */
    private fun mapas(pj: Personagem) = byteArrayOf(0xF3.toByte(), 0xE5.toByte(), 0, destinos.size.toByte()) +
        destinos.flatMap { (mapa, nivel, zen) ->
            ByteArray(48).also { r ->
                r[0] = mapa.toByte()
                CyroVexMapas.nome(mapa.toInt()).toByteArray(Charsets.ISO_8859_1).copyInto(r, 1)
                r[33] = if (pj.nivel >= nivel) 1 else 0
                le(r, 34, nivel, 2)
                le(r, 44, zen, 4)
            }.toList()
        }

    private fun noMapa(mapa: Int) = clientes.filter { it.personagem?.mapa == mapa }
    private fun id(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun livre(mapa: Int, x: Int, y: Int) = x in 0..255 && y in 0..255 && colisoes.getValue(mapa)[y * 256 + x].toInt() and 0x0C == 0
    private fun segura(mapa: Int, x: Int, y: Int) = colisoes.getValue(mapa)[y * 256 + x].toInt() and 0x01 != 0

    private fun jogador(c: Cliente, pj: Personagem) = ByteArray(32).also { r ->
        id(c.id).copyInto(r); r[2] = pj.x.toByte(); r[3] = pj.y.toByte(); r[4] = (pj.classe shl 5).toByte()
        r[5] = (pj.inventario[0]?.get(0) ?: -1); r[6] = (pj.inventario[1]?.get(0) ?: -1)
        pj.nome.toByteArray(Charsets.ISO_8859_1).copyInto(r, 18); r[30] = (pj.direcao shl 4).toByte()
        if (pj.gm) r[17] = 0x80.toByte()
    }

    private fun criatura(k: Criatura) = ByteArray(12).also { r ->
        id(k.id).copyInto(r); r[2] = k.tipo.toByte(); r[6] = k.x.toByte(); r[7] = k.y.toByte(); r[10] = 0x10
    }

    /** A player arrives on its map: it gets what is there, the others get it. */
    private fun chegar(c: Cliente) {
        val pj = c.personagem!!
        val outros = noMapa(pj.mapa).filter { it !== c }
        outros.forEach { it.enviar(byteArrayOf(0x12, 1) + jogador(c, pj)) }
        if (outros.isNotEmpty()) c.enviar(byteArrayOf(0x12, outros.size.toByte()) + outros.flatMap { jogador(it, it.personagem!!).toList() })
        val aqui = criaturas.filter { it.mapa == pj.mapa && (it.vidaMaxima == 0 || it.vida > 0) }
        if (aqui.isNotEmpty()) c.enviar(byteArrayOf(0x13, aqui.size.toByte()) + aqui.flatMap { criatura(it).toList() })
        chao.filter { it.mapa == pj.mapa }.forEach { c.enviar(itemNoChao(it)) }
    }

    private fun itemNoChao(i: ItemChao) = byteArrayOf(0x20, 1) + id(i.chave) + byteArrayOf(i.x.toByte(), i.y.toByte()) + i.registro + byteArrayOf(0)

    private fun sair(c: Cliente) {
        val pj = c.personagem ?: return
        trocas.firstOrNull { it.a === c || it.b === c }?.let { encerrarTroca(it, 0) }
        noMapa(pj.mapa).filter { it !== c }.forEach { it.enviar(byteArrayOf(0x14, 1) + id(c.id)) }
    }

    private fun aviso(c: Cliente, texto: String) = c.enviar(byteArrayOf(0x0D, 0) + texto.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0))

    /** Bag slot where an item of this id fits (8x8 grid from slot 12), leaving out slot [sem]. */
    private fun cabe(pj: Personagem, item: Int, slot: Int, sem: Int = -1): Boolean {
        val (w, h) = tamanhos[item] ?: (1 to 1)
        if (slot < 12) return slot !in pj.inventario || slot == sem
        val coluna = (slot - 12) % 8
        val linha = (slot - 12) / 8
        if (slot > 75 || coluna + w > 8 || linha + h > 8) return false
        val ocupadas = pj.inventario.filterKeys { it >= 12 && it != sem }.flatMap { (s, r) ->
            val (ow, oh) = tamanhos[idItem(r)] ?: (1 to 1)
            (0 until oh).flatMap { dy -> (0 until ow).map { dx -> s + dy * 8 + dx } }
        }.toSet()
        return (0 until h).all { dy -> (0 until w).all { dx -> slot + dy * 8 + dx !in ocupadas } }
    }

    private fun vaga(pj: Personagem, item: Int) = (12..75).firstOrNull { cabe(pj, item, it) }

    private fun mundo(c: Cliente, pj: Personagem, op: Int, sub: Int, p: ByteArray) {
        val outros = noMapa(pj.mapa).filter { it !== c }
        when {
            // Walk: start cell, then directions two per byte; each step must be free.
            op == 0x10 && p.size >= 4 -> {
                val dx = intArrayOf(-1, 0, 1, 1, 1, 0, -1, -1)
                val dy = intArrayOf(-1, -1, -1, 0, 1, 1, 1, 0)
                var x = p[1].toInt() and 0xFF
                var y = p[2].toInt() and 0xFF
                var certo = x == pj.x && y == pj.y
                for (i in 0 until (p[3].toInt() and 0x0F)) {
                    val d = ((p.getOrElse(4 + i / 2) { 0 }.toInt() and 0xFF) ushr (if (i % 2 == 0) 4 else 0)) and 7
                    if (!certo || !livre(pj.mapa, x + dx[d], y + dy[d])) { certo = false; break }
                    x += dx[d]; y += dy[d]; pj.direcao = d
                }
                if (certo) {
                    pj.x = x; pj.y = y
                    (outros + c).forEach { it.enviar(byteArrayOf(0x10) + id(c.id) + byteArrayOf(x.toByte(), y.toByte(), (pj.direcao shl 4).toByte())) }
                } else {
                    c.enviar(byteArrayOf(0x11) + id(c.id) + byteArrayOf(pj.x.toByte(), pj.y.toByte()))
                }
            }
            // Portal: an entrance of this map that holds the player; else it stays where it is.
            op == 0x1C -> {
                val portal = portais.firstOrNull { it[0] == (p[1].toInt() and 0xFF) && it[1] == 1 && it[2] == pj.mapa && pj.x in it[3]..it[5] && pj.y in it[4]..it[6] }
                val chegada = portal?.let { e -> portais.firstOrNull { it[0] == e[7] } }
                if (chegada == null) {
                    c.enviar(byteArrayOf(0x1C, 0, pj.mapa.toByte(), pj.x.toByte(), pj.y.toByte(), pj.direcao.toByte()))
                    return
                }
                sair(c)
                pj.mapa = chegada[2]; pj.x = chegada[3]; pj.y = chegada[4]; pj.direcao = chegada[8]
                c.enviar(byteArrayOf(0x1C, 1, pj.mapa.toByte(), pj.x.toByte(), pj.y.toByte(), pj.direcao.toByte()))
                chegar(c)
            }
            // Attack (0x15 target) or skill (0x19 target, 0x1E area at x, y): monsters outside the safe zone.
            op == 0x15 || op == 0x19 || op == 0x1E -> {
                if (segura(pj.mapa, pj.x, pj.y) || (op != 0x15 && (p[1].toInt() and 0xFF) !in pj.magias)) return
                val alvos = if (op == 0x1E) {
                    criaturas.filter { it.mapa == pj.mapa && abs(it.x - (p[2].toInt() and 0xFF)) <= 3 && abs(it.y - (p[3].toInt() and 0xFF)) <= 3 }
                } else {
                    val alvo = ((p[if (op == 0x15) 1 else 2].toInt() and 0x7F) shl 8) or (p[if (op == 0x15) 2 else 3].toInt() and 0xFF)
                    criaturas.filter { it.id == alvo && it.mapa == pj.mapa }
                }.filter { it.vida > 0 && abs(it.x - pj.x) <= 6 && abs(it.y - pj.y) <= 6 }
                if (op != 0x15) (outros + c).forEach { it.enviar(byteArrayOf(0x19, p[1]) + id(c.id) + id(alvos.firstOrNull()?.id ?: c.id)) }
                for (k in alvos) {
                    // Damage here is a fixed sum with no random spread and no defence on the
                    // monster's side, and monsters never strike back; in the game's server damage
                    // varies from hit to hit and monsters attack players.
                    val dano = minOf(k.vida, 5 + pj.atributos[0] / 2 + if (op == 0x15) 0 else pj.atributos[3] / 2)
                    k.vida -= dano
                    (outros + c).forEach {
                        it.enviar(byteArrayOf(0x15) + id(k.id) + byteArrayOf((dano ushr 8).toByte(), dano.toByte()))
                        it.enviar(byteArrayOf(0xF3.toByte(), 0xE2.toByte(), 1, k.id.toByte(), (k.id ushr 8).toByte(), 2, (k.vida * 100 / k.vidaMaxima).toByte()))
                        // A creature brought to zero life stays dead with no respawn, drops
                        // nothing and grants nothing; the game's server brings monsters back after
                        // a delay and can drop items or zen on a kill.
                        if (k.vida == 0) it.enviar(byteArrayOf(0x17) + id(k.id) + byteArrayOf(0, 0, 0))
                    }
                }
            }
            op == 0x18 && p.size >= 3 -> { pj.direcao = p[1].toInt() and 7; pj.pose = p[2].toInt() }
            // Chat to the map; a whisper (0x02) to the named player, with the sender's name.
            (op == 0x00 || op == 0x02) && p.size == 71 -> {
                val corpo = p.copyOf()
                pj.nome.toByteArray(Charsets.ISO_8859_1).copyOf(10).copyInto(corpo, 1)
                if (op == 0x00) (outros + c).forEach { it.enviar(corpo) }
                else clientes.firstOrNull { it.personagem?.nome == texto(p, 1, 10) }?.enviar(corpo) ?: aviso(c, "${texto(p, 1, 10)} não está conectado.")
            }
            op == 0x30 && p.size >= 3 -> {
                val npc = criaturas.firstOrNull { it.id == ((p[1].toInt() and 0x7F) shl 8 or (p[2].toInt() and 0xFF)) && it.mapa == pj.mapa && it.vidaMaxima == 0 } ?: return
                c.conversa = npc
                if (npc.tipo == 236) {
                    c.enviar(byteArrayOf(0x94.toByte(), 0) + byteArrayOf(arqueiro.size.toByte(), (arqueiro.size ushr 8).toByte()) + ByteArray(14))
                } else {
                    c.enviar(byteArrayOf(0x30, npc.tipo.toByte()) + ByteArray(7))
                    if (npc.tipo == 240) {
                        // The vault: the character's stored zen beside the bag's, then the lock.
                        c.enviar(ByteArray(10).also { r -> r[0] = 0x81.toByte(); r[1] = 1; le(r, 2, pj.zenBau, 4); le(r, 6, pj.zen, 4) })
                        c.enviar(byteArrayOf(0x83.toByte(), if (pj.bauTrancado) 1 else 0))
                    } else {
                        c.enviar(byteArrayOf(0x31, 0, loja.size.toByte()) + loja.withIndex().flatMap { (i, item) -> listOf(i.toByte()) + registro(item.first).toList() })
                    }
                }
            }
            op == 0x31 -> if (c.conversa?.tipo == 236) c.enviar(byteArrayOf(0x97.toByte(), 4)).also { c.conversa = null } else c.conversa = null
            op == 0x95 && c.conversa?.tipo == 236 -> {
                arqueiro += pj.nome
                c.enviar(byteArrayOf(0x95.toByte(), 0, arqueiro.size.toByte(), (arqueiro.size ushr 8).toByte()))
            }
            // Purchase: the shop's price in zen, the item in the first bag slot where it fits.
            op == 0x32 && p.size >= 2 -> {
                val (item, preco) = loja.getOrNull(p[1].toInt() and 0xFF)?.takeIf { c.conversa?.tipo == 253 } ?: (-1 to 0L)
                val slot = if (item >= 0 && pj.zen >= preco) vaga(pj, item) else null
                if (slot == null) {
                    c.enviar(byteArrayOf(0x32, -1) + ByteArray(7))
                    return
                }
                pj.zen -= preco
                pj.inventario[slot] = registro(item)
                c.enviar(byteArrayOf(0x32, slot.toByte()) + pj.inventario.getValue(slot))
                c.enviar(zen(pj))
            }
            // Use an item: a potion restores life or mana, a skill orb teaches its skill.
            op == 0x26 && p.size >= 2 -> {
                val slot = p[1].toInt() and 0xFF
                val r = pj.inventario[slot] ?: return
                val item = idItem(r)
                when (item) {
                    in 449..451, 452, 453 -> {
                        val mana = item >= 452
                        if (mana) pj.mana = minOf(pj.manaMaxima, pj.mana + 20) else pj.vida = minOf(pj.vidaMaxima, pj.vida + 10 * (item - 448))
                        val valor = if (mana) pj.mana else pj.vida
                        c.enviar(byteArrayOf(if (mana) 0x27 else 0x26, -1, (valor ushr 8).toByte(), valor.toByte(), 0) + if (mana) byteArrayOf(0) else byteArrayOf())
                        r[2] = (r[2] - 1).toByte()
                        c.enviar(byteArrayOf(0x2A, slot.toByte(), r[2], 0))
                        if (r[2].toInt() == 0) pj.inventario.remove(slot)
                    }
                    391, 483 -> {
                        val magia = if (item == 391) 41 else 4
                        if (magia in pj.magias) return aviso(c, "Você já conhece esta habilidade.")
                        pj.magias += magia
                        pj.inventario.remove(slot)
                        c.enviar(byteArrayOf(0xF3.toByte(), 0x11, 0xFE.toByte(), (pj.magias.size - 1).toByte(), magia.toByte(), 0))
                        c.enviar(byteArrayOf(0x28, slot.toByte(), 0))
                    }
                }
            }
            // Stat point: one attribute up while points remain (the 42-byte reply with every value).
            op == 0xF3 && sub == 0x06 && p.size >= 3 -> {
                val atributo = p[2].toInt()
                if (pj.pontos == 0 || atributo !in 0..3) return c.enviar(byteArrayOf(0xF3.toByte(), 0x06, 0) + ByteArray(5))
                pj.pontos--
                pj.atributos[atributo]++
                val r = ByteArray(42)
                r[0] = 0xF3.toByte(); r[1] = 0x06; r[2] = (16 + atributo).toByte()
                le(r, 0x0A, pj.pontos.toLong(), 4); le(r, 0x0E, pj.vida.toLong(), 4); le(r, 0x12, pj.mana.toLong(), 4)
                pj.atributos.forEachIndexed { i, v -> le(r, 0x1A + i * 4, v.toLong(), 4) }
                c.enviar(r)
            }
            // Pick-up (0x22 key): within 3 cells, into the first bag slot where it fits.
            op == 0x22 && p.size >= 3 -> {
                val chave = ((p[1].toInt() and 0xFF) shl 8) or (p[2].toInt() and 0xFF)
                val item = chao.firstOrNull { it.chave == chave && it.mapa == pj.mapa && abs(it.x - pj.x) <= 3 && abs(it.y - pj.y) <= 3 }
                val slot = item?.let { vaga(pj, idItem(it.registro)) }
                if (item == null || slot == null) return c.enviar(byteArrayOf(0x22, -1) + ByteArray(7))
                chao.remove(item)
                pj.inventario[slot] = item.registro
                c.enviar(byteArrayOf(0x22, slot.toByte()) + item.registro)
                (outros + c).forEach { it.enviar(byteArrayOf(0x21, 1) + id(chave)) }
            }
            // Drop (0x23 x y slot) on a free cell near the player.
            op == 0x23 && p.size >= 4 -> {
                val x = p[1].toInt() and 0xFF
                val y = p[2].toInt() and 0xFF
                val slot = p[3].toInt() and 0xFF
                val r = pj.inventario[slot]
                if (r == null || !livre(pj.mapa, x, y) || abs(x - pj.x) > 3 || abs(y - pj.y) > 3) return c.enviar(byteArrayOf(0x23, 0, slot.toByte()))
                pj.inventario.remove(slot)
                val novo = ItemChao(proximaChave++, pj.mapa, x, y, r)
                chao += novo
                c.enviar(byteArrayOf(0x23, 1, slot.toByte()))
                (outros + c).forEach { it.enviar(itemNoChao(novo)) }
            }
            op == 0x24 && p.size >= 10 -> moverItem(c, pj, p[1].toInt() and 0xFF, p[2].toInt() and 0xFF, p.copyOfRange(3, 10))
            op == 0xF1 && sub == 0x04 -> {
                c.idioma = p.getOrElse(2) { 0 }.toInt()
                aviso(c, "Idioma ${c.idioma} ativo.")
            }
            else -> social(c, pj, op, p)
        }
    }

    /** An item move: in the bag and equipment, or into and out of an open trade's offer. */
    private fun moverItem(c: Cliente, pj: Personagem, origem: Int, destino: Int, registro: ByteArray) {
        val troca = trocas.firstOrNull { it.a === c || it.b === c }
        val oferta = troca?.ofertas?.getValue(c)
        val retirada = oferta?.get(origem) == destino
        val aceito = when {
            troca == null -> pj.inventario[origem]?.contentEquals(registro) == true && cabe(pj, idItem(registro), destino, origem) &&
                (origem == destino || pj.inventario.remove(origem) != null).also { pj.inventario[destino] = registro }
            // Offer: bag slot -> free trade slot; withdraw: trade slot -> the bag slot it came from.
            retirada -> oferta!!.remove(origem) != null
            pj.inventario[origem]?.contentEquals(registro) == true && destino < 32 && destino !in oferta!! && origem !in oferta.values ->
                oferta.put(destino, origem) == null
            else -> false
        }
        c.enviar(byteArrayOf(0x24, if (aceito) 0 else -1, destino.toByte()) + if (aceito) registro else ByteArray(7))
        if (troca == null || !aceito) return
        troca.confirmou.clear()
        troca.outro(c).enviar(if (retirada) byteArrayOf(0x38, origem.toByte()) else byteArrayOf(0x39, destino.toByte()) + registro)
    }

    /** Trade, party and guild requests relayed between two connected players. */
    private fun social(c: Cliente, pj: Personagem, op: Int, p: ByteArray) {
        val troca = trocas.firstOrNull { it.a === c || it.b === c }
        fun alvo() = clientes.firstOrNull { it.id == ((p[1].toInt() and 0x7F) shl 8 or (p[2].toInt() and 0xFF)) && it.personagem != null }
        when (op) {
            0x36 -> alvo()?.takeIf { troca == null && it !== c }?.let { o ->
                o.enviar(byteArrayOf(0x36) + pj.nome.toByteArray(Charsets.ISO_8859_1).copyOf(10))
                o.conversa = null
                pedidos[o] = c
            }
            0x37 -> {
                val quem = pedidos.remove(c) ?: return
                val aceito = p[1].toInt() == 1 && trocas.none { it.a === quem || it.b === quem }
                if (aceito) trocas += Troca(quem, c)
                quem.enviar(byteArrayOf(0x37, if (aceito) 1 else 0) + pj.nome.toByteArray(Charsets.ISO_8859_1).copyOf(10))
                if (aceito) c.enviar(byteArrayOf(0x37, 1) + quem.personagem!!.nome.toByteArray(Charsets.ISO_8859_1).copyOf(10))
            }
            0x3A -> if (troca != null && p.size >= 6) {
                val valor = (0 until 4).sumOf { (p[2 + it].toLong() and 0xFF) shl (8 * it) }
                val aceito = valor <= pj.zen
                if (aceito) {
                    troca.zen[c] = valor
                    troca.confirmou.clear()
                    troca.outro(c).enviar(byteArrayOf(0x3B, 0) + p.copyOfRange(2, 6))
                }
                c.enviar(byteArrayOf(0x3A, if (aceito) 1 else 0))
            }
            0x3C -> if (troca != null) {
                if (p[1].toInt() == 1) troca.confirmou += c else troca.confirmou -= c
                troca.outro(c).enviar(byteArrayOf(0x3C, p[1]))
                if (troca.confirmou.size == 2) concluirTroca(troca)
            }
            0x3D -> if (troca != null) encerrarTroca(troca, 0)
            0x40, 0x50 -> alvo()?.takeIf { it !== c }?.let { o -> o.enviar(byteArrayOf(op.toByte()) + id(c.id)); pedidos[o] = c }
            // Accepting or refusing a party or guild invitation only sends a text notice to the
            // inviter in this stub; no party or guild is ever formed, unlike the game's server,
            // where acceptance creates or joins one.
            0x41, 0x51 -> pedidos.remove(c)?.let { quem ->
                aviso(quem, "${pj.nome} ${if (p[1].toInt() == 1) "aceitou" else "recusou"} o convite de ${if (op == 0x41) "grupo" else "guilda"}.")
            }
        }
    }

    private val pedidos = mutableMapOf<Cliente, Cliente>()

    /** Both confirmed: each offer goes to the other's bag and the zen changes sides, if everything fits. */
    private fun concluirTroca(troca: Troca) {
        val a = troca.a.personagem!!
        val b = troca.b.personagem!!
        val itensA = troca.ofertas.getValue(troca.a).values.map { it to a.inventario.getValue(it) }
        val itensB = troca.ofertas.getValue(troca.b).values.map { it to b.inventario.getValue(it) }
        itensA.forEach { a.inventario.remove(it.first) }
        itensB.forEach { b.inventario.remove(it.first) }
        val cabem = itensB.all { (_, r) -> vaga(a, idItem(r))?.also { a.inventario[it] = r } != null } &&
            itensA.all { (_, r) -> vaga(b, idItem(r))?.also { b.inventario[it] = r } != null }
        if (!cabem || troca.zen.getValue(troca.a) > a.zen || troca.zen.getValue(troca.b) > b.zen) {
            // Back as it was.
            a.inventario.entries.removeIf { (s, r) -> s >= 12 && itensB.any { it.second === r } }
            b.inventario.entries.removeIf { (s, r) -> s >= 12 && itensA.any { it.second === r } }
            itensA.forEach { a.inventario[it.first] = it.second }
            itensB.forEach { b.inventario[it.first] = it.second }
            return encerrarTroca(troca, 2)
        }
        val zenA = troca.zen.getValue(troca.a)
        val zenB = troca.zen.getValue(troca.b)
        a.zen += zenB - zenA
        b.zen += zenA - zenB
        for ((c, pj) in listOf(troca.a to a, troca.b to b)) {
            c.enviar(byteArrayOf(0xF3.toByte(), 0x10, pj.inventario.size.toByte()) + pj.inventario.flatMap { (slot, r) -> listOf(slot.toByte()) + r.toList() })
            c.enviar(zen(pj))
        }
        encerrarTroca(troca, 1)
    }

    private fun encerrarTroca(troca: Troca, estado: Int) {
        trocas.remove(troca)
        listOf(troca.a, troca.b).forEach { it.enviar(byteArrayOf(0x3D, estado.toByte())) }
    }

    private fun zen(pj: Personagem) = byteArrayOf(0x22, 0xFE.toByte()) + (3 downTo 0).map { (pj.zen ushr (8 * it)).toByte() } + byteArrayOf(0, 0, 0)

    private companion object {
        val ATRIBUTOS_INICIAIS = arrayOf(
            intArrayOf(18, 18, 15, 30), intArrayOf(28, 20, 25, 10), intArrayOf(22, 25, 20, 15), intArrayOf(26, 26, 26, 26),
        )

        /** The 7 bytes after the slot byte: id low byte, level, durability, id bit 8, -, id bits 9..12. */
        fun registro(item: Int, durabilidade: Int = 1) =
            byteArrayOf(item.toByte(), 0, durabilidade.toByte(), ((item ushr 8 and 1) shl 7).toByte(), 0, ((item ushr 9) shl 4).toByte(), 0)

        fun idItem(r: ByteArray) = (r[0].toInt() and 0xFF) or ((r[3].toInt() and 0x80) shl 1) or ((r[5].toInt() and 0xF0) shl 5)

        fun texto(p: ByteArray, inicio: Int, tamanho: Int) =
            String(p, inicio, minOf(tamanho, p.size - inicio), Charsets.ISO_8859_1).substringBefore('\u0000')

        fun le(p: ByteArray, inicio: Int, valor: Long, bytes: Int) {
            for (i in 0 until bytes) p[inicio + i] = (valor ushr (8 * i)).toByte()
        }
    }
}

/** The lines of a stand-in data file under stubs/, without `#` comments and blank lines, split at whitespace. */
internal fun campos(arquivo: File) =
    arquivo.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { it.split(Regex("\\s+")) }
