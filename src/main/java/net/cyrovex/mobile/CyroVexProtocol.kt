package net.cyrovex.mobile

internal object CyroVexProtocol {
    private const val TRANSPORT_XOR = 0x42
    private const val TRANSPORT_ADD = 0x42

    /** Desfaz a transformação de transporte (XOR seguido de subtração) byte a byte. */
    fun decodificarTransporte(entrada: ByteArray): ByteArray = ByteArray(entrada.size) { index ->
        ((((entrada[index].toInt() and 0xFF) xor TRANSPORT_XOR) - TRANSPORT_ADD) and 0xFF).toByte()
    }

    /**
     * Lê a saudação C1 0C F1 00 de 12 bytes: aceite no byte 4, índice big-endian
     * nos bytes 5-6 e versão ASCII nos bytes 7-11. Retorna `null` se o formato não confere.
     */
    fun lerSaudacao(entrada: ByteArray): Saudacao? {
        // The length is checked before decoding, so the fixed indices below stay in range.
        if (entrada.size != 12) return null
        val b = decodificarTransporte(entrada)
        if (b[0].toInt() and 0xFF != 0xC1 || b[1].toInt() and 0xFF != 0x0C) return null

        return when (b[2].toInt() and 0xFF) {
            0xF1 -> {
                if (b[3].toInt() and 0xFF != 0x00) return null
                val protocolVersion = b[4].toInt() and 0xFF
                val connectionID = ((b[5].toInt() and 0xFF) shl 8) or (b[6].toInt() and 0xFF)
                val version = String(b, 7, 5, Charsets.US_ASCII)
                // Only protocol byte 1 counts as accepted. The version keeps all 5 bytes and is
                // not trimmed.
                Saudacao(protocolVersion == 1, version, connectionID)
            }
            else -> null
        }
    }

    /** Apenas 0xF1 exige C3; para os demais opcodes retorna `null`. */
    fun exigeC3(opcode: Int): Boolean? = when (opcode) {
        0xF1 -> true
        else -> null
    }

    // Chave de 32 bytes da cadeia XOR.
    private val xorKey = intArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    /** Aplica a cadeia XOR a partir do byte 3, encadeando com o byte anterior já processado. */
    fun aplicarChainXor(origem: ByteArray): ByteArray {
        val saida = origem.copyOf()
        // Bytes 0..2 are copied unchanged, and shorter arrays come back as a plain copy. Each
        // later byte chains with the already transformed previous byte, so the order is front to
        // back.
        for (indice in 3 until saida.size) {
            val atual = saida[indice].toInt() and 0xFF
            val anterior = saida[indice - 1].toInt() and 0xFF
            // The key index wraps every 32 bytes.
            saida[indice] = ((atual xor anterior xor xorKey[indice and 0x1F]) and 0xFF).toByte()
        }
        return saida
    }

    data class Saudacao(
        val aceito: Boolean,
        val versao: String,
        val indice: Int
    )
}
