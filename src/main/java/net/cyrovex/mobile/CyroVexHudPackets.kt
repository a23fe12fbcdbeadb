/*
 * Turns raw incoming byte messages into typed HUD events and builds two outgoing messages (chat
 * and attribute point). `ler` switches on the first byte, and for 0xF3 also on the second. It
 * checks each length exactly before reading any field, and returns null for unknown codes or
 * malformed input. Multi-byte fields are read big-endian through `id`, or little-endian through
 * `int` or a `ByteBuffer`. `Npc` and `TrechoNpc` hold client-side animation state: `mover` turns
 * each new server tile into a timed segment that starts at the current drawn position, and the
 * visual getters interpolate it against a clock the caller passes in.
 */
package net.cyrovex.mobile

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.hypot

object CyroVexHudPackets {

    /**
     * Type 3 is a key in nomesMonstros and also a member of tiposNpcsLorencia, so an NPC of this
     * type is accepted by the 0x13 parser and counts as a monster.
     */
    const val ARANHA = 3
    /**
     * Bit 5 of Jogador.celestial, just above bits 0–4, which the 0x12 parser sets one per part.
     */
    const val MASCARA_ASA_CELESTIAL = 32
    /**
     * This guard type may animate jumps of up to 18.5 tiles in mover, where every other type is
     * limited to 13.5; type 247 is also treated as a guard.
     */
    const val GUARDA_COM_ALABARDA = 249

    /**
     * Every non-null result of ler is one of these variants, and being sealed lets a `when` over
     * them be exhaustive.
     */
    sealed interface Evento {
        /**
         * privado is true only when the message code is 0x02 rather than 0x00.
         */
        data class Chat(
            val nome: String,
            val texto: String,
            val privado: Boolean = false,
        ) : Evento

        /**
         * tipo is the raw second byte of the 0x0D message.
         */
        data class Aviso(val texto: String, val tipo: Int = 0) : Evento

        /**
         * ler fills alvo for code 0x19, x and y for code 0x1E, and neither for code 0x18 with
         * effect 0x12; proprio is left at its default here.
         */
        data class Magia(
            val id: Int,
            val autor: Int,
            val alvo: Int?,
            val x: Int?,
            val y: Int?,
            val proprio: Boolean = false,
        ) : Evento

        /**
         * vida separates code 0x26 from 0x27; maximo is true when the type byte is 0xFE and false
         * for 0xFF.
         */
        data class Recurso(val vida: Boolean, val maximo: Boolean, val valor: Int) : Evento
        /**
         * vidaRestante is filled only from the 14-byte form of code 0x15.
         */
        data class Dano(val alvo: Int, val valor: Int, val vidaRestante: Int?) : Evento
        data class DanoHeroi(val valor: Int, val vidaRestante: Int?) : Evento
        data class AbatesEspada(val id: Int, val total: Int, val proprio: Boolean = false) : Evento
        /**
         * item is null when the slot byte is 0xFF.
         */
        data class ArmaJogador(val id: Int, val slot: Int, val item: Int?) : Evento
        /**
         * parte is the slot minus 2, so 0..5; equipado is true only when the decoded item equals
         * idCelestial(parte).
         */
        data class CelestialJogador(val id: Int, val parte: Int, val equipado: Boolean) : Evento
        /**
         * substituir is true for the full list from 0xA0, which carries every non-zero state, and
         * false for the single-entry update from 0xA1.
         */
        data class Missoes(val estados: Map<Int, Int>, val substituir: Boolean) : Evento
        /**
         * atributo is null when the result byte is 0. The 8-byte form fills only maximo; the
         * 42-byte form fills valores, vida and mana instead.
         */
        data class Ponto(
            val atributo: Int?,
            val maximo: Int = 0,
            val valores: CyroVexCharacterPackets.Atributos? = null,
            val vida: Int? = null,
            val mana: Int? = null,
        ) : Evento

        data class Zen(val saldo: Long) : Evento
        /**
         * From 0xF3/0x11: substituir is true for an ordinary count, false for the 0xFE and 0xFF
         * markers; excluir is true only for 0xFF.
         */
        data class Habilidades(
            val valores: List<Habilidade>,
            val substituir: Boolean,
            val excluir: Boolean,
        ) : Evento
        data class JogadoresEntraram(val valores: List<Jogador>) : Evento

        sealed interface Npcs : Evento {
            data class Entraram(val valores: List<Npc>) : Npcs
            data class Ataque(val id: Int, val direcao: Int) : Npcs
            data class Movimento(val id: Int, val x: Int, val y: Int, val direcao: Int?) : Npcs
            data class Morte(val id: Int) : Npcs
            data class Sairam(val ids: List<Int>) : Npcs
        }

        enum class EstadoCompra {
            CONFIRMADA,
            RECUSADA,
            SEM_RESPOSTA,
        }

        data class Compra(val estado: EstadoCompra) : Evento
        data class Ficha(
            val atributos: CyroVexCharacterPackets.Atributos,
            val vida: Int,
            val vidaMaxima: Int,
            val mana: Int,
            val manaMaxima: Int,
        ) : Evento

        data class ItensChao(val itens: List<ItemChao>) : Evento
        data class RetirarItensChao(val chaves: List<Int>) : Evento
        /**
         * Keys are little-endian 16-bit ids and values are capped at 100; a repeated id keeps the
         * last record.
         */
        data class VidaMonstros(val porcentagens: Map<Int, Int>) : Evento
        data class Mapas(val destinos: List<Destino>) : Evento

        sealed interface Conversa : Evento {
            data class Fala(val id: Int, val texto: String) : Conversa

            data class Loja(val itens: List<CyroVexInventarioDados.Item>) : Conversa

            data class ZenBau(
                val guardado: Long,
                val inventario: Long,
            ) : Conversa

            data class TravaBau(val trancado: Boolean) : Conversa

            data class ArqueiroAberto(
                val modo: Int,
                val total: Int,
            ) : Conversa

            data object ArqueiroFechou : Conversa

            data class ArqueiroContagem(val total: Int) : Conversa

            data class Servico(val tipo: Int) : Conversa
        }
    }

    /**
     * chave is the same 15-bit id that RetirarItensChao lists when items disappear.
     */
    data class ItemChao(
        val chave: Int,
        val x: Int,
        val y: Int,
        val item: CyroVexInventarioDados.Item,
    )

    data class Habilidade(
        val slot: Int,
        val id: Int,
        val nivel: Int,
    )

    /**
     * nivel and vip are signed 16-bit values, so bytes FF FF give -1; zen is an unsigned 32-bit
     * value held in a Long.
     */
    data class Destino(
        val mapa: Int,
        val nome: String,
        val liberado: Boolean,
        val nivel: Int,
        val zen: Long,
        val vip: Int = 0,
    )

    /**
     * celestial is a bitmask: bits 0–4 mark parts and bit 5 is MASCARA_ASA_CELESTIAL.
     */
    data class Jogador(
        val id: Int,
        val nome: String,
        val classe: Int,
        val x: Int,
        val y: Int,
        val direcao: Int,
        val armas: List<Arma> = emptyList(),
        val gm: Boolean = false,
        val celestial: Int = 0,
    )

    data class Arma(
        val slot: Int,
        val id: Int,
        val nivel: Int = 0,
    )

    /** Trecho animado de um NPC, da posição visual anterior até o destino. */
    data class TrechoNpc(
        val x: Float,
        val y: Float,
        val inicio: Long,
        val duracao: Float,
        val rota: List<CyroVexMovimento.Posicao> = emptyList(),
    ) {
        /**
         * Fraction of the segment elapsed, clamped to 0..1; duracao is in the same unit as agora,
         * e.g. inicio 1000, duracao 420, agora 1210 gives 0.5.
         */
        fun progresso(agora: Long): Float =
            ((agora - inicio) / duracao).coerceIn(0f, 1f)

        /**
         * Without a rota, moves linearly from the start coordinate to destino. With a rota,
         * destino is ignored: the phase is split into rota.size equal steps, each from the
         * previous cell centre to the next. For example, 3 cells at phase 0.5 give andamento 1.5,
         * so etapa is 1 and the point lies halfway from rota[0] to rota[1].
         */
        fun coordenada(destino: Float, agora: Long, horizontal: Boolean): Float {
            val origem = if (horizontal) x else y
            val fase = progresso(agora)
            if (rota.isEmpty()) {
                return origem + ((destino - origem) * fase)
            }
            val andamento = fase * rota.size
            // At phase 1, andamento equals rota.size; clamping to lastIndex with a fraction of 1
            // lands exactly on the last cell instead of indexing past the end.
            val etapa = andamento.toInt().coerceAtMost(rota.lastIndex)
            val deOrigem = if (etapa == 0) origem else rota[etapa - 1].coordenada(horizontal)
            val deDestino = rota[etapa].coordenada(horizontal)
            return deOrigem + ((deDestino - deOrigem) * (andamento - etapa))
        }

        /**
         * Adds 0.5 so rota cells are tile centres, the same convention as x + 0.5f in Npc.
         */
        private fun CyroVexMovimento.Posicao.coordenada(horizontal: Boolean): Float =
            (if (horizontal) x else y) + 0.5f
    }

    /**
     * distanciaPercorrida carries the walk phase from one segment to the next, so a new segment
     * does not restart the cycle.
     */
    data class Npc(
        val id: Int,
        val tipo: Int,
        val x: Int,
        val y: Int,
        val direcao: Int,
        val trecho: TrechoNpc? = null,
        val golpes: Int = 0,
        val iniciouAtaque: Long? = null,
        val morreu: Long? = null,
        val distanciaPercorrida: Float = 0f,
    ) {
        /**
         * True for any tipo that has an entry in nomesMonstros, including ARANHA.
         */
        val monstro: Boolean get() = tipo in nomesMonstros
        val guarda: Boolean get() = tipo == GUARDA_COM_ALABARDA || tipo == 247
        /**
         * The monster table is checked first, then the fixed names; any other type is shown as
         * "NPC".
         */
        val nome: String get() = nomesMonstros[tipo] ?: when (tipo) {
            230 -> "Alex, o Mercador"
            233 -> "Mensageiro do Arcanjo"
            235 -> "Sebina, a Sacerdotisa"
            236 -> "Golden Archer"
            237 -> "Charon"
            238 -> "Chaos Goblin"
            239 -> "Guarda da Arena"
            ARANHA -> "Aranha"
            240 -> "Baú"
            241 -> "Capitão Lorence"
            242 -> "Elf Lala"
            243 -> "Eo, o Artesão"
            244 -> "Caren, a Taberneira"
            245 -> "Izabel, a Maga"
            246 -> "Zienna, a Mercadora"
            248 -> "Martin, o Mercador"
            GUARDA_COM_ALABARDA -> "Guarda com Alabarda"
            250 -> "Mercador Ambulante"
            251 -> "Hanzo, o Ferreiro"
            253 -> "Amy, a Mercadora de Poções"
            254 -> "Pasi, a Maga"
            255 -> "Lumen, a Taberneira"
            else -> "NPC"
        }

        /**
         * With no segment, the NPC sits at the centre of its tile; otherwise the segment
         * interpolates toward that centre.
         */
        fun xVisual(agora: Long): Float =
            trecho?.coordenada(x + 0.5f, agora, horizontal = true) ?: (x + 0.5f)

        fun yVisual(agora: Long): Float =
            trecho?.coordenada(y + 0.5f, agora, horizontal = false) ?: (y + 0.5f)

        /**
         * False both when there is no segment and once its progress reaches 1.
         */
        fun emMovimento(agora: Long): Boolean =
            trecho?.let { it.progresso(agora) < 1f } == true

        /**
         * Returns the distance walked so far. This is the carried value plus the current segment's
         * length scaled by its progress, e.g. 0.5 carried plus a 2-tile segment at progress 0.25
         * gives 1.0.
         */
        fun faseCaminhada(agora: Long): Float {
            val trechoAtual = trecho ?: return distanciaPercorrida
            val distanciaTotal = if (trechoAtual.rota.isEmpty()) {
                hypot((x + 0.5f - trechoAtual.x).toDouble(), (y + 0.5f - trechoAtual.y).toDouble()).toFloat()
            } else {
                // Guard routes get a duration of rota.size * 420 in mover, so dividing by 420
                // recovers the step count, e.g. 1680 gives 4.
                trechoAtual.duracao / 420f
            }
            return distanciaPercorrida + distanciaTotal * trechoAtual.progresso(agora)
        }

        /**
         * Aplica o novo destino e cria o trecho animado a partir da posição visual atual.
         * Guardas sem direção são reposicionados sem animação.
         */
        fun mover(x: Int, y: Int, direcao: Int?, agora: Long, terreno: ByteArray? = null): Npc {
            // Same tile: only the direction is updated and any running segment is kept, so an
            // animation in progress is not cut short.
            if (this.x == x && this.y == y) return copy(direcao = direcao ?: this.direcao)
            // The new segment starts from where the NPC is currently drawn, not from its old tile,
            // so a move that interrupts a running segment does not jump.
            val inicioX = xVisual(agora)
            val inicioY = yVisual(agora)
            val servidorOrientaForma = direcao != null
            // A guard move with no direction byte (code 0x11) snaps to the new tile and drops any
            // segment.
            if (guarda && !servidorOrientaForma) {
                return copy(x = x, y = y, trecho = null)
            }
            // Only guards get a terrain path. The start tile is the truncated visual position,
            // e.g. 10.7 becomes tile 10.
            val rota = if (guarda && terreno != null) {
                val partida = CyroVexMovimento.Posicao(inicioX.toInt(), inicioY.toInt())
                val chegada = CyroVexMovimento.Posicao(x, y)
                val caminho = CyroVexMovimento.caminho(partida, chegada, terreno)
                // If the path ends at the target, its first entry is dropped and the rest becomes
                // the rota. If start and target coincide, the rota is empty. Otherwise the NPC
                // snaps to the target with no animation.
                if (caminho.lastOrNull() == chegada) {
                    caminho.drop(1)
                } else if (partida == chegada) {
                    emptyList()
                } else {
                    return copy(x = x, y = y, direcao = direcao ?: this.direcao, trecho = null)
                }
            } else emptyList()
            // Straight-line distance from the drawn position to the target tile centre; it decides
            // whether a segment is created at all.
            val distancia = hypot((x + 0.5f - inicioX).toDouble(), (y + 0.5f - inicioY).toDouble()).toFloat()
            // Moves longer than the limit get no segment and snap, e.g. a 15-tile jump animates
            // only for GUARDA_COM_ALABARDA.
            val limite = if (tipo == GUARDA_COM_ALABARDA) 18.5f else 13.5f
            // Distances of 0.01 or less also get no segment, which keeps duracao above zero for
            // every segment created here.
            val trecho = if (distancia > 0.01f && distancia <= limite) {
                // Guards take 420 per tile of straight distance or per rota step. Monsters take
                // 350 per tile and other NPCs 420, both clamped to 130..3200. For example, a
                // monster moving 2 tiles takes 700, while one moving 0.2 tiles would get 70 and is
                // raised to 130.
                val duracao = if (guarda) {
                    (if (rota.isEmpty()) distancia else rota.size.toFloat()) * 420f
                } else if (monstro) {
                    (distancia * 350f).coerceIn(130f, 3200f)
                } else {
                    (distancia * 420f).coerceIn(130f, 3200f)
                }
                TrechoNpc(inicioX, inicioY, agora, duracao, rota)
            } else null
            // faseCaminhada runs on the old state, so the progress of the interrupted segment is
            // included; the modulo keeps the phase in 0..2, e.g. 3.4 becomes 1.4.
            return copy(
                x = x,
                y = y,
                direcao = direcao ?: this.direcao,
                trecho = trecho,
                distanciaPercorrida = faseCaminhada(agora) % 2f,
            )
        }
    }

    /**
     * Non-monster types that the 0x13 parser keeps; types in neither this set nor nomesMonstros
     * are dropped from Npcs.Entraram.
     */
    private val tiposNpcsLorencia = setOf(
        ARANHA,
        230,
        236,
        240,
        248,
        GUARDA_COM_ALABARDA,
        250,
        251,
        253,
        254,
        255,
    )

    /**
     * A key here makes a type a monster and names it. Numbers missing from the table, such as 68
     * or 107–110, are neither monsters nor named by it.
     */
    private val nomesMonstros = mapOf(
        0 to "Bull Fighter",
        1 to "Hound",
        2 to "Budge Dragon",
        3 to "Aranha",
        4 to "Elite Bull Fighter",
        5 to "Hell Hound",
        6 to "Lich",
        7 to "Giant",
        8 to "Poison Bull Fighter",
        9 to "Thunder Lich",
        10 to "Dark Knight",
        11 to "Ghost",
        12 to "Larva",
        13 to "Hell Spider",
        14 to "Skeleton",
        15 to "Skeleton Archer",
        16 to "Chief Skeleton Warrior",
        17 to "Cyclops",
        18 to "Gorgon",
        19 to "Yeti",
        20 to "Elite Yeti",
        21 to "Assassin",
        22 to "Ice Monster",
        23 to "Hommerd",
        24 to "Worm",
        25 to "Ice Queen",
        26 to "Goblin",
        27 to "Chain Scorpion",
        28 to "Beetle Monster",
        29 to "Hunter",
        30 to "Forest Monster",
        31 to "Agon",
        32 to "Stone Golem",
        33 to "Elite Goblin",
        34 to "Cursed Wizard",
        35 to "Death Gorgon",
        36 to "Shadow",
        37 to "Devil",
        38 to "Balrog",
        39 to "Poison Shadow",
        40 to "Death Knight",
        41 to "Death Cow",
        42 to "Red Dragon",
        43 to "Golden Budge Dragon",
        44 to "Dragon",
        45 to "Bahamut",
        46 to "Vepar",
        47 to "Valkyrie",
        48 to "Lizard King",
        49 to "Hydra",
        50 to "Sea Worm",
        51 to "Great Bahamut",
        52 to "Silver Valkyrie",
        53 to "Golden Titan",
        54 to "Golden Soldier",
        55 to "Death King",
        56 to "Death Bone",
        57 to "Iron Wheel",
        58 to "Tantalos",
        59 to "Zaikan",
        60 to "Bloody wolf",
        61 to "Beam Knight",
        62 to "Mutant",
        63 to "Death Beam Knight",
        64 to "Ogre archer",
        65 to "Elite Ogre",
        66 to "Cursed king",
        67 to "Metal Balrog",
        69 to "Alquamos",
        70 to "Queen Rainier",
        71 to "Mega Crust",
        72 to "Phantom Knight",
        73 to "Drakan",
        74 to "Alpha Crust",
        75 to "Great Drakan",
        77 to "Phoenix of Darkness",
        78 to "Golden Goblin",
        79 to "Golden Derkon",
        80 to "Golden Lizard King",
        81 to "Golden Vepar",
        82 to "Golden Tantalos",
        83 to "Golden Wheel",
        84 to "Chief Skeleton Warrior",
        85 to "Chief Skeleton Archer",
        86 to "Dark Skull Soldier",
        87 to "Giant Ogre",
        88 to "Red Skeleton Knight",
        89 to "Magic Skeleton",
        90 to "Chief Skeleton Warrior",
        91 to "Chief Skeleton Archer",
        92 to "Dark Skull Soldier",
        93 to "Giant Ogre",
        94 to "Red Skeleton Knight",
        95 to "Magic Skeleton",
        96 to "Chief Skeleton Warrior",
        97 to "Chief Skeleton Archer",
        98 to "Dark Skull Soldier",
        99 to "Giant Ogre",
        100 to "Lance",
        101 to "Iron Stick",
        102 to "Fire",
        103 to "Meteorite",
        104 to "Trap",
        105 to "Canon Trap",
        106 to "Laser Trap",
        111 to "Red Skeleton Knight",
        112 to "Magic Skeleton",
        113 to "Chief Skeleton Warrior",
        114 to "Chief Skeleton Archer",
        115 to "Dark Skull Soldier",
        116 to "Giant Ogre",
        117 to "Red Skeleton Knight",
        118 to "Magic Skeleton",
        119 to "Chief Skeleton Warrior",
        120 to "Chief Skeleton Archer",
        121 to "Dark Skull Soldier",
        122 to "Giant Ogre",
        123 to "Red Skeleton Knight",
        124 to "Magic Skeleton",
        125 to "Chief Skeleton Warrior",
        126 to "Chief Skeleton Archer",
        127 to "Dark Skull Soldier",
        128 to "Giant Ogre",
        129 to "Red Skeleton Knight",
        130 to "Magic Skeleton",
        131 to "Castle Gate",
        132 to "Statue of Saint",
        133 to "Statue of Saint",
        134 to "Statue of Saint",
        150 to "Bali",
        151 to "Soldier",
    )

    /**
     * Part 5 maps to 404. Other parts map to (parte + 7) * 32 + 22, e.g. part 0 gives 246 and part
     * 4 gives 374. The 0x25 parser compares decoded item numbers against this value.
     */
    fun idCelestial(parte: Int): Int = if (parte == 5) 404 else (parte + 7) * 32 + 22

    /** Monta o pacote de chat (0xC1): autor de 1 a 10 bytes e texto de até 59 caracteres Latin-1. */
    fun chat(nome: String, mensagem: String): ByteArray? {
        // Trimming comes first, so the 59-character limit and the empty check apply to the trimmed
        // text.
        val texto = mensagem.trim()
        // Allowing only codes 32..255 guarantees one Latin-1 byte per character, so at most 59
        // bytes land at offset 13 and end by byte 71, leaving the last byte zero.
        if (texto.isEmpty() || texto.length > 59 || texto.any { it.code !in 32..255 }) return null
        val origem = nome.toByteArray(Charsets.ISO_8859_1)
        // The name must encode to 1..10 bytes to fit between offsets 3 and 12 without reaching the
        // text at 13.
        if (origem.size !in 1..10) return null
        // The buffer is fixed at 73 zero bytes, so unused name and text bytes stay zero and byte 2
        // is left as 0.
        val bytes = ByteArray(73)
        bytes[0] = 0xC1.toByte()
        // Byte 1 holds the total length, 73, which fits in one byte.
        bytes[1] = bytes.size.toByte()
        origem.copyInto(bytes, 3)
        texto.toByteArray(Charsets.ISO_8859_1).copyInto(bytes, 13)
        return bytes
    }

    /**
     * Any atributo outside 0..3 throws IllegalArgumentException. ler decodes the 0xF3/0x06 message
     * with result 16..19 back to atributo 0..3.
     */
    fun ponto(atributo: Int): ByteArray {
        require(atributo in 0..3)
        return byteArrayOf(0xC1.toByte(), 5, 0xF3.toByte(), 6, atributo.toByte())
    }

    /**
     * Reads a byte as unsigned, 0..255.
     */
    private fun ByteArray.byte(i: Int) = this[i].toInt() and 0xFF
    /**
     * Big-endian 15-bit id with the top bit of the first byte masked off, e.g. 0x81 0x02 gives
     * 258.
     */
    private fun ByteArray.id(i: Int) = ((byte(i) and 0x7F) shl 8) or byte(i + 1)

    /**
     * Decodes a fixed-width Latin-1 field, cuts it at the first NUL and trims padding.
     */
    private fun ByteArray.text(inicio: Int, tamanho: Int) =
        String(this, inicio, tamanho, Charsets.ISO_8859_1).substringBefore('\u0000').trim()

    /**
     * Returns null for an empty array, an unknown code, a length that does not match the layout,
     * or content the branch filters out.
     */
    fun ler(dados: ByteArray): Evento? {
        if (dados.isEmpty()) return null
        return when (dados.byte(0)) {
            0x00, 0x02 -> {
                // Accepts 12..71 bytes; anything shorter than 71 must end in a zero byte. Bytes
                // 1–10 hold the name and the rest is the text.
                if (dados.size !in 12..71 || (dados.size != 71 && dados.last().toInt() != 0)) return null
                Evento.Chat(
                    nome = dados.text(1, 10),
                    texto = dados.text(11, dados.size - 11),
                    privado = dados.byte(0) == 0x02,
                )
            }

            0x0D -> {
                // Accepts 3..253 bytes ending in zero; byte 1 is the tipo and the text starts at
                // byte 2.
                if (dados.size < 3 || dados.size >= 254 || dados.last().toInt() != 0) return null
                Evento.Aviso(dados.text(2, dados.size - 2), dados.byte(1))
            }

            0x10 -> {
                if (dados.size != 6) return null
                // Direction is bits 4–6 of byte 5, giving 0..7.
                Evento.Npcs.Movimento(
                    id = dados.id(1),
                    x = dados.byte(3),
                    y = dados.byte(4),
                    direcao = (dados.byte(5) ushr 4) and 0x07,
                )
            }

            0x11 -> {
                if (dados.size != 5) return null
                // The direction stays null, which makes mover snap guards instead of animating
                // them.
                Evento.Npcs.Movimento(
                    id = dados.id(1),
                    x = dados.byte(3),
                    y = dados.byte(4),
                    direcao = null,
                )
            }

            0x12 -> {
                // Each player record is 32 bytes and byte 1 is the count, so a count of 0 needs
                // exactly 2 bytes and yields an empty list.
                if (dados.size < 2 || dados.size != 2 + dados.byte(1) * 32) return null
                Evento.JogadoresEntraram(
                    (0 until dados.byte(1)).map { i ->
                        val inicio = 2 + i * 32
                        // A classe vem dos 3 bits altos e do bit 4 do mesmo byte.
                        val classeBruta = dados.byte(inicio + 4)
                        // For example 0xB0 gives 176 ushr 5 = 5, plus bit 4 moved to bit 3 (8), so
                        // the class is 13.
                        val classe = (classeBruta ushr 5) or ((classeBruta and 0b0001_0000) ushr 1)
                        Jogador(
                            id = dados.id(inicio),
                            nome = dados.text(inicio + 18, 10),
                            classe = classe,
                            x = dados.byte(inicio + 2),
                            y = dados.byte(inicio + 3),
                            direcao = (dados.byte(inicio + 30) ushr 4) and 0x07,
                            gm = dados.byte(inicio + 17) and 0x80 != 0,
                            armas = listOf(
                                Arma(0, dados.byte(inicio + 5)),
                                Arma(1, dados.byte(inicio + 6)),
                            ).filterNot { it.id == 0xFF },
                            celestial = run {
                                // Bit 5 is set only when bits 2–3 of byte 9 are clear and the low
                                // three bits of byte 13 equal 1.
                                var parte = if (
                                    dados.byte(inicio + 9) and 0b0000_1100 == 0 &&
                                    dados.byte(inicio + 13) and 0b0000_0111 == 1
                                ) MASCARA_ASA_CELESTIAL else 0
                                // Part i takes a 4-bit nibble from byte 7 + i/2 (the high nibble
                                // for even i) as its low bits, and bit 7 − i of byte 13 as bit 4.
                                // The part's bit is set when the combined value is 22, e.g. nibble
                                // 6 with the extra bit set.
                                repeat(5) { indice ->
                                    val deslocamento = if (indice % 2 == 0) 4 else 0
                                    val valor = (dados.byte(inicio + 7 + indice / 2) shr deslocamento) and 0x0F
                                    val alto = ((dados.byte(inicio + 13) shr (7 - indice)) and 1) shl 4
                                    if (valor or alto == 22) parte = parte or (1 shl indice)
                                }
                                parte
                            },
                        )
                    },
                )
            }

            0x13 -> {
                // NPC records are 12 bytes with the count in byte 1; the id here keeps only 6 bits
                // of its first byte, unlike id().
                if (dados.size < 2 || dados.size != 2 + dados.byte(1) * 12) return null
                val entradas = (0 until dados.byte(1)).mapNotNull { indice ->
                    val inicio = 2 + indice * 12
                    val tipo = dados.byte(inicio + 2)
                    if (tipo !in tiposNpcsLorencia && tipo !in nomesMonstros) return@mapNotNull null
                    Npc(
                        id = ((dados.byte(inicio) and 0x3F) shl 8) or dados.byte(inicio + 1),
                        tipo = tipo,
                        x = dados.byte(inicio + 6),
                        y = dados.byte(inicio + 7),
                        direcao = (dados.byte(inicio + 10) ushr 4) and 0x07,
                    )
                }
                // If every record was filtered out, the branch returns null rather than an empty
                // event.
                if (entradas.isEmpty()) null else Evento.Npcs.Entraram(entradas)
            }

            0x14 -> {
                if (dados.size < 2 || dados.size != 2 + dados.byte(1) * 2) return null
                // Each removed id is 2 bytes, read with id() after the count byte.
                Evento.Npcs.Sairam((0 until dados.byte(1)).map { i -> dados.id(2 + i * 2) })
            }

            0x15 -> {
                if (dados.size != 5 && dados.size != 14) return null
                // A 12-bit amount from the low nibble of byte 3 and all of byte 4.
                val campo = ((dados.byte(3) and 0x0F) shl 8) or dados.byte(4)
                if (dados.size == 14) {
                    // The 14-byte form prefers the little-endian int at byte 10 and falls back to
                    // the 12-bit amount when that int is 0; the remaining life comes from byte 6.
                    val dano = dados.int(10).takeIf { it > 0 } ?: campo
                    Evento.Dano(dados.id(1), dano, dados.int(6))
                } else {
                    Evento.Dano(dados.id(1), campo, null)
                }
            }

            0x17 -> {
                if (dados.size != 6) return null
                Evento.Npcs.Morte(dados.id(1))
            }

            // Only effect 0x12 (a Magia with no target) and effects 0x64..0x65 (an attack whose
            // direction is the low 3 bits of byte 3) produce events; any other effect gives null.
            0x18 -> {
                if (dados.size != 5) return null
                val efeito = dados.byte(4)
                if (efeito == 0x12) {
                    Evento.Magia(
                        id = 0x12,
                        autor = dados.id(1),
                        alvo = null,
                        x = null,
                        y = null,
                    )
                } else if (efeito in 0x64..0x65) {
                    Evento.Npcs.Ataque(
                        id = dados.id(1),
                        direcao = dados.byte(3) and 0x07,
                    )
                } else null
            }

            0x19 -> {
                if (dados.size != 6) return null
                // Byte 1 is the magic id, bytes 2–3 the author and bytes 4–5 the target.
                Evento.Magia(
                    id = dados.byte(1),
                    autor = dados.id(2),
                    alvo = dados.id(4),
                    x = null,
                    y = null,
                )
            }

            0x1E -> {
                if (dados.size != 7) return null
                // Same as 0x19, but bytes 4 and 5 are a tile position instead of a target id.
                Evento.Magia(
                    id = dados.byte(1),
                    autor = dados.id(2),
                    alvo = null,
                    x = dados.byte(4),
                    y = dados.byte(5),
                )
            }

            0x20 -> {
                // Ground item records are 12 bytes. Bytes 4–10 of each record are prefixed with
                // one zero byte and parsed as an item at offset 0; byte 11 is not read.
                if (dados.size < 2 || dados.size != 2 + dados.byte(1) * 12) return null
                Evento.ItensChao(
                    (0 until dados.byte(1)).map { indice ->
                        val inicio = 2 + indice * 12
                        ItemChao(
                            chave = dados.id(inicio),
                            x = dados.byte(inicio + 2),
                            y = dados.byte(inicio + 3),
                            item = CyroVexInventarioDados.lerItem(
                                byteArrayOf(0) + dados.copyOfRange(inicio + 4, inicio + 11),
                                0,
                            ),
                        )
                    },
                )
            }

            0x21 -> {
                // Lists the keys of ground items to remove, two bytes each.
                if (dados.size < 2 || dados.size != 2 + dados.byte(1) * 2) return null
                Evento.RetirarItensChao((0 until dados.byte(1)).map { indice -> dados.id(2 + indice * 2) })
            }

            0x22 -> {
                if (dados.size != 9 || dados.byte(1) != 0xFE) return null
                // Bytes 2–5 are read as big-endian unsigned into a Long, e.g. 00 01 00 00 gives
                // 65536.
                Evento.Zen((2..5).fold(0L) { total, indice -> (total shl 8) or dados.byte(indice).toLong() })
            }

            0x25 -> {
                if (dados.size != 10) return null
                // The slot is the high nibble of byte 4 (0..15); only 0..7 are accepted.
                val slot = dados.byte(4) ushr 4
                if (slot !in 0..7) return null
                val item = if (dados.byte(3) == 0xFF) {
                    null
                } else {
                    // The item number is byte 3, plus bit 7 of byte 6 as bit 8, plus the high
                    // nibble of byte 8 as bits 9–12. For example, 0x16 with byte 6 = 0x80 gives
                    // 278.
                    dados.byte(3) or ((dados.byte(6) and 0x80) shl 1) or ((dados.byte(8) and 0xF0) shl 5)
                }
                // Slots 0–1 are weapons; slots 2–7 are celestial parts 0–5, and a null item is
                // never equipado.
                if (slot < 2) {
                    Evento.ArmaJogador(dados.id(1), slot, item)
                } else {
                    Evento.CelestialJogador(dados.id(1), slot - 2, item == idCelestial(slot - 2))
                }
            }

            0x26, 0x27 -> {
                // Code 0x26 is life with 5- or 10-byte forms; 0x27 is mana with 6- or 14-byte
                // forms.
                val vida = dados.byte(0) == 0x26
                val basico = if (vida) 5 else 6
                val estendido = if (vida) 10 else 14
                if (dados.size != basico && dados.size != estendido) return null
                val tipo = dados.byte(1)
                if (tipo != 0xFE && tipo != 0xFF) return null
                // The extended form reads a clamped little-endian int at byte 6; the basic form
                // reads big-endian bytes 2–3.
                val valor = if (dados.size == estendido) {
                    dados.int(6)
                } else {
                    (dados.byte(2) shl 8) or dados.byte(3)
                }
                Evento.Recurso(
                    vida = vida,
                    maximo = tipo == 0xFE,
                    valor = valor,
                )
            }

            0xA0 -> {
                // A count of at most 50 bytes fits in bytes 2..51. Each byte packs four 2-bit
                // states: index i reads bits (i % 4) * 2 of byte 2 + i/4, so index 5 reads bits
                // 2–3 of byte 3. States of 0 are dropped.
                if (dados.size != 52 || dados.byte(1) > 50) return null
                Evento.Missoes(
                    (0 until dados.byte(1) * 4).associateWith { indice ->
                        (dados.byte(2 + indice / 4) ushr ((indice % 4) * 2)) and 0x03
                    }.filterValues { it != 0 },
                    substituir = true,
                )
            }

            0xA1 -> {
                if (dados.size != 3 || dados.byte(2) > 3) return null
                // A single quest id in byte 1 with a state of 0..3 in byte 2.
                Evento.Missoes(mapOf(dados.byte(1) to dados.byte(2)), substituir = false)
            }

            0xF3 -> {
                if (dados.size < 2) return null
                // For code 0xF3, byte 1 selects the layout.
                when (dados.byte(1)) {
                    0xE2 -> {
                        // Records are 4 bytes after a count in byte 2; only records whose third
                        // byte is 2 are kept.
                        if (dados.size < 3 || dados.size != 3 + dados.byte(2) * 4) return null
                        val porcentagens = mutableMapOf<Int, Int>()
                        for (i in 0 until dados.byte(2)) {
                            val inicio = 3 + i * 4
                            if (dados.byte(inicio + 2) == 2) {
                                // Little-endian, the opposite byte order to id().
                                val alvo = dados.byte(inicio) or (dados.byte(inicio + 1) shl 8)
                                porcentagens[alvo] = dados.byte(inicio + 3).coerceAtMost(100)
                            }
                        }
                        Evento.VidaMonstros(porcentagens)
                    }
                    0xD9 -> {
                        // Keeping byte 4 below 128 makes the big-endian 32-bit total from bytes
                        // 4–7 fit in an Int without going negative.
                        if (dados.size != 8 || dados.byte(2) >= 128 || dados.byte(4) >= 128) return null
                        Evento.AbatesEspada(
                            id = dados.id(2),
                            total = (4..7).fold(0) { valor, indice -> (valor shl 8) or dados.byte(indice) },
                        )
                    }
                    0x06 -> {
                        // A result of 0 returns Ponto(null) for either length. Results 16..19 map
                        // to atributo 0..3, and any other result gives null.
                        if (dados.size != 8 && dados.size != 42) return null
                        val resultado = dados.byte(2)
                        if (resultado == 0) return Evento.Ponto(null)
                        if (resultado !in 16..19) return null
                        val atributo = resultado - 16
                        if (dados.size == 8) {
                            Evento.Ponto(
                                atributo,
                                dados.byte(4) or (dados.byte(5) shl 8),
                            )
                        } else {
                            // The 42-byte form reads little-endian ints at absolute offsets; the
                            // last one, at 0x26, ends exactly at byte 42.
                            val leitor = ByteBuffer.wrap(dados).order(ByteOrder.LITTLE_ENDIAN)
                            Evento.Ponto(
                                atributo = atributo,
                                valores = CyroVexCharacterPackets.Atributos(
                                    leitor.getInt(0x0A),
                                    leitor.getInt(0x1A),
                                    leitor.getInt(0x1E),
                                    leitor.getInt(0x22),
                                    leitor.getInt(0x26),
                                ),
                                vida = leitor.getInt(0x0E),
                                mana = leitor.getInt(0x12),
                            )
                        }
                    }
                    0x11 -> {
                        if (dados.size < 3) return null
                        val contagem = dados.byte(2)
                        // A count of 0xFE or 0xFF stands for exactly one record, and the marker
                        // itself sets the flags below.
                        val total = if (contagem >= 0xFE) 1 else contagem
                        if (dados.size != 3 + total * 3) return null
                        val habilidades = (0 until total).map { i ->
                            val inicio = 3 + i * 3
                            Habilidade(
                                slot = dados.byte(inicio),
                                id = dados.byte(inicio + 1),
                                nivel = dados.byte(inicio + 2),
                            )
                        }
                        Evento.Habilidades(habilidades, contagem < 0xFE, contagem == 0xFF)
                    }
                    0xE0 -> {
                        // The last int read, at 46, ends at byte 50, within the 74-byte message.
                        if (dados.size != 74) return null
                        val leitor = ByteBuffer.wrap(dados).order(ByteOrder.LITTLE_ENDIAN)
                        Evento.Ficha(
                            atributos = CyroVexCharacterPackets.Atributos(
                                leitor.getInt(6),
                                leitor.getInt(18),
                                leitor.getInt(22),
                                leitor.getInt(26),
                                leitor.getInt(30),
                            ),
                            vida = leitor.getInt(34),
                            vidaMaxima = leitor.getInt(38),
                            mana = leitor.getInt(42),
                            manaMaxima = leitor.getInt(46),
                        )
                    }
                    0xE5 -> {
                        // Map records are 48 bytes, with the count in byte 3.
                        if (dados.size < 4 || dados.size != 4 + dados.byte(3) * 48) return null
                        val total = dados.byte(3)
                        val destinos = (0 until total).map { i ->
                            val inicio = 4 + i * 48
                            Destino(
                                mapa = dados.byte(inicio),
                                nome = dados.text(inicio + 1, 32),
                                liberado = dados.byte(inicio + 33) != 0,
                                nivel = (dados.byte(inicio + 34) or
                                    (dados.byte(inicio + 35) shl 8)).toShort().toInt(),
                                zen = (0..3).fold(0L) { soma, indice ->
                                    soma + (dados.byte(inicio + 44 + indice).toLong() shl (indice * 8))
                                },
                                vip = (dados.byte(inicio + 42) or
                                    (dados.byte(inicio + 43) shl 8)).toShort().toInt(),
                            )
                        }
                        Evento.Mapas(destinos)
                    }
                    else -> null
                }
            }

            else -> null
        }
    }

    /**
     * Little-endian 32-bit read clamped to Int.MAX_VALUE, so FF FF FF FF gives 2147483647 instead
     * of a negative number.
     */
    private fun ByteArray.int(i: Int): Int =
        (0..3).fold(0L) { total, indice -> total + (byte(i + indice).toLong() shl (indice * 8)) }
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
