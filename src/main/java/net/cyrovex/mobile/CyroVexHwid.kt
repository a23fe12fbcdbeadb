package net.cyrovex.mobile

/**
 * Monta o pacote de 40 bytes da conta CyroVex.
 *
 * Formato (40 bytes):
 *   [0]   = 0xC1
 *   [1]   = 40                         (tamanho do pacote)
 *   [2]   = 0xF1
 *   [3]   = 5
 *   [4..] = identificador, ASCII, restante preenchido com zeros
 */
object CyroVexHwid {

    const val TAMANHO = 40

    fun montar(identificador: String): ByteArray {
        // 35 leaves the last of the 40 bytes free: 4 header bytes plus 35 characters fill bytes
        // 0..38, so byte 39 always stays zero.
        require(identificador.length in 1..35) {
            "Identificador precisa ter de 1 a 35 caracteres"
        }
        // Apenas letras ASCII, digitos, '-' e '_'.
        require(identificador.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
            "Identificador contem caracteres invalidos"
        }

        val pacote = ByteArray(TAMANHO)
        pacote[0] = 0xC1.toByte()
        // Length byte. 40 fits in a signed byte, so toByte keeps the value.
        pacote[1] = TAMANHO.toByte()
        pacote[2] = 0xF1.toByte()
        pacote[3] = 5.toByte()
        // The character check above keeps this at exactly one byte per character.
        val bytes = identificador.toByteArray(Charsets.US_ASCII)
        bytes.copyInto(pacote, destinationOffset = 4)
        // Os bytes apos o identificador ja sao zero, pois ByteArray(n) vem zerado.
        return pacote
    }
}
