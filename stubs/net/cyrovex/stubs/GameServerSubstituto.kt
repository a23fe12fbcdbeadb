// Stand-in for the game's GameServer (a game's server is not rebuilt): accounts, characters and a small world, in memory, on 127.0.0.1.
package net.cyrovex.stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import net.cyrovex.mobile.CyroVexKeyDerivation
import net.cyrovex.mobile.CyroVexSimpleModulus
import net.cyrovex.mobile.CyroVexSimpleModulusDecode
import net.cyrovex.mobile.CyroVexTransport

/**
 * Speaks the client's framing: a 12-byte greeting, then C1/C3 requests (transport, chain XOR,
 * C3 bodies decoded with the key file Dec2.dat) and C1/C2 replies (C3 for F1 packets, encoded
 * with Enc1.dat). Every answer is computed from the request and this server's state.
 */
class GameServerSubstituto(contas: Map<String, Conta>, assets: File, porta: Int = 55901) : AutoCloseable {
    class Conta(val senha: String, val codigo: String) {
        val personagens = mutableListOf<Personagem>()
    }

    class Personagem(val nome: String, val classe: Int, val slot: Int) {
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
        val vidaMaxima get() = 40 + atributos[2] * 2
        val manaMaxima get() = 10 + atributos[3] * 2
    }

    private val contas = contas.toMap()
    private val transporte = CyroVexKeyDerivation.calcular("", "").transporte()
    private val enc1 = File(assets, "cyrovex/Enc1.dat").readBytes()
    private val dec2 = File(assets, "cyrovex/Dec2.dat").readBytes()
    private val servidor = ServerSocket(porta, 50, InetAddress.getLoopbackAddress())
    private val clientes = mutableListOf<Cliente>()
    private var proximoId = 1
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
            saida.write(CyroVexTransport.criptografar(quadro, transporte))
            saida.flush()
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
                    else -> 1.also { conta.personagens += Personagem(nome, classe, slot) }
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
            }
            // Character switch (F1 02 01): back to the list.
            op == 0xF1 && sub == 0x02 && c.personagem != null -> {
                sair(c)
                c.personagem = null
                lista(c, conta)
            }
        }
    }

    private fun lista(c: Cliente, conta: Conta) {
        val registros = conta.personagens.sortedBy { it.slot }.flatMap { pj ->
            val registro = ByteArray(26)
            registro[0] = pj.slot.toByte()
            pj.nome.toByteArray(Charsets.ISO_8859_1).copyInto(registro, 1)
            registro[12] = pj.nivel.toByte()
            registro[13] = (pj.nivel ushr 8).toByte()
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
        le(p, 10, 100L * pj.nivel * pj.nivel, 4)
        le(p, 14, pj.pontos.toLong(), 2)
        pj.atributos.forEachIndexed { i, v -> le(p, 16 + i * 2, v.toLong(), 2) }
        le(p, 24, pj.vida.toLong(), 2); le(p, 26, pj.vidaMaxima.toLong(), 2)
        le(p, 28, pj.mana.toLong(), 2); le(p, 30, pj.manaMaxima.toLong(), 2)
        le(p, 38, pj.zen, 4)
        return p
    }

    private fun sair(c: Cliente) = Unit

    private companion object {
        val ATRIBUTOS_INICIAIS = arrayOf(
            intArrayOf(18, 18, 15, 30), intArrayOf(28, 20, 25, 10), intArrayOf(22, 25, 20, 15), intArrayOf(26, 26, 26, 26),
        )

        fun texto(p: ByteArray, inicio: Int, tamanho: Int) =
            String(p, inicio, minOf(tamanho, p.size - inicio), Charsets.ISO_8859_1).substringBefore('\u0000')

        fun le(p: ByteArray, inicio: Int, valor: Long, bytes: Int) {
            for (i in 0 until bytes) p[inicio + i] = (valor ushr (8 * i)).toByte()
        }
    }
}
