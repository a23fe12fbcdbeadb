/*
 * Converts the social actions (trade, party and guild) to and from raw packets. solicitar and
 * responder build outgoing packets through pacote. ler turns an incoming payload into an Evento
 * subtype, or into null when the payload cannot be parsed. The Evento subtypes extend the HUD
 * event type.
 */
package net.cyrovex.mobile

object CyroVexSocial {
    enum class Acao(val comando: String, val titulo: String, val codigo: Int) {
        TRADE("/trade", "Troca", 0x36), PARTY("/party", "Grupo", 0x40), GUILD("/guild", "Guilda", 0x50)
    }

    sealed interface Evento : CyroVexHudPackets.Evento {
        data class Convite(val acao: Acao, val id: Int = 0, val nome: String? = null) : Evento
        data class Resposta(val estado: Int, val nome: String) : Evento
        data class Oferta(val slot: Int, val item: CyroVexInventarioDados.Item?) : Evento
        data class Zen(val valor: Long) : Evento
        data class ZenEnviado(val aceito: Boolean) : Evento
        data class Confirmacao(val estado: Int) : Evento
        data class Encerrada(val estado: Int) : Evento
        data class Movimento(val aceito: Boolean) : Evento
    }

    // Header: 0xC1 marker, total length, packet code; then one byte per field
    fun pacote(codigo: Int, vararg campos: Int) = ByteArray(campos.size + 3).apply {
        this[0] = 0xc1.toByte()
        this[1] = size.toByte()
        this[2] = codigo.toByte()
        campos.forEachIndexed { i, valor -> this[i + 3] = valor.toByte() }
    }

    /**
     * The id is split high byte first. For id 300, the fields are 1 and 44.
     */
    fun solicitar(acao: Acao, id: Int) = pacote(acao.codigo, id ushr 8, id and 0xff)
    /**
     * A trade reply uses code 0x37, an accept flag and sixteen zero bytes. A party or guild reply
     * uses the request code plus one, followed by the id.
     */
    fun responder(acao: Acao, aceitar: Boolean, id: Int) = if (acao == Acao.TRADE) pacote(0x37, if (aceitar) 1 else 0, *IntArray(16)) else pacote(acao.codigo + 1, if (aceitar) 1 else 0, id ushr 8, id and 0xff)
    /**
     * Only these five codes return true. The guild codes 0x50 and 0x51 return false.
     */
    fun criptografar(codigo: Int) = codigo in setOf(0x36, 0x3c, 0x3d, 0x40, 0x41)

    /**
     * dados starts at the packet code, with no C1 header. A wrong length or an unknown code yields
     * null.
     */
    fun ler(dados: ByteArray): Evento? {
        if (dados.isEmpty()) return null
        fun b(i: Int) = dados[i].toInt() and 0xff
        // Fixed 10-byte, NUL-padded character name
        fun nome(i: Int) = String(dados, i, 10, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
        return when (b(0)) {
            0x36 -> if (dados.size >= 11) Evento.Convite(Acao.TRADE, nome = nome(1)) else null
            0x37 -> if (dados.size >= 12) Evento.Resposta(b(1), nome(2)) else null
            0x38 -> if (dados.size == 2 && b(1) < 32) Evento.Oferta(b(1), null) else null
            0x39 -> if (dados.size == 9 && b(1) < 32) Evento.Oferta(b(1), CyroVexInventarioDados.lerItem(dados, 1)) else null
            0x3a -> if (dados.size == 2) Evento.ZenEnviado(b(1) == 1) else null
            // Little-endian 32-bit zen amount
            0x3b -> if (dados.size == 6) Evento.Zen((0 until 4).sumOf { i -> b(i + 2).toLong() shl (8 * i) }) else null
            0x3c -> if (dados.size == 2) Evento.Confirmacao(b(1)) else null
            0x3d -> if (dados.size == 2) Evento.Encerrada(b(1)) else null
            // The id is read high byte first, matching solicitar.
            0x40, 0x50 -> if (dados.size == 3) Evento.Convite(if (b(0) == 0x40) Acao.PARTY else Acao.GUILD, (b(1) shl 8) or b(2)) else null
            else -> null
        }
    }
}
