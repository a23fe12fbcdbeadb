/*
 * Turns a plain C1 packet into an encrypted C3 frame. It checks the header, the length byte and
 * the key size, XOR-chains the payload from byte 3, writes the serial into byte 1, then encrypts
 * everything from byte 1 on. It prefixes the result with C3 and the total length. The second
 * overload supplies CyroVexSimpleModulus as the encoder.
 */
package net.cyrovex.mobile

import android.content.Context

object CyroVexC3Frame {
    fun montar(
        original: ByteArray,
        serial: Int,
        xorKey: ByteArray,
        criptografar: (ByteArray) -> ByteArray
    ): ByteArray {
        require(original.size in 3..255) { "Tamanho original invalido" }
        require(original[0].toInt().and(0xFF) == 0xC1) { "Esperado pacote original C1" }
        require(original[1].toInt().and(0xFF) == original.size) {
            "Tamanho do pacote inconsistente"
        }
        require(serial in 0..255) { "Serial invalido" }
        require(xorKey.size == 32) { "Chain XOR precisa de 32 bytes" }

        // Chained XOR: each byte from index 3 on mixes in the previous (already encoded) byte and the key
        val plano = original.copyOf()
        // Each byte mixes in its already-encoded predecessor, so byte 3 uses the untouched byte 2.
        // The key index wraps every 32 bytes.
        for (indice in 3 until plano.size) {
            plano[indice] = (
                plano[indice].toInt().and(0xFF)
                    xor plano[indice - 1].toInt().and(0xFF)
                    xor xorKey[indice and 31].toInt().and(0xFF)
            ).toByte()
        }
        // Byte 1 is safe to overwrite here because the XOR loop never reads it.
        plano[1] = serial.toByte()

        val corpo = plano.copyOfRange(1, plano.size)
        val cifrado = criptografar(corpo)
        // The encoder must return 11 bytes for every started 8-byte block. For example, a 10-byte
        // body is 2 blocks, giving 22 bytes.
        val tamanhoEsperado = ((corpo.size + 7) / 8) * 11
        require(cifrado.size == tamanhoEsperado) {
            "Simple Modulus retornou tamanho incorreto"
        }
        // This caps the encrypted part at 23 blocks, so originals longer than 185 bytes are
        // rejected.
        require(cifrado.size + 2 <= 255) { "Pacote C3 excede o limite de um byte" }
        return byteArrayOf(0xC3.toByte(), (cifrado.size + 2).toByte()) + cifrado
    }

    fun montar(context: Context, original: ByteArray, serial: Int, xorKey: ByteArray): ByteArray =
        montar(original, serial, xorKey) { corpo ->
            CyroVexSimpleModulus.codificar(context, corpo)
        }
}
