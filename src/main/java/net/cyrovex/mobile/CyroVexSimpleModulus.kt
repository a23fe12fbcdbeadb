/*
 * Encodes a byte array in 8-byte blocks, turning each block into 11 bytes with a key file of three
 * four-word groups. codificar reads the key file from the app assets and passes it to
 * codificarComChaves. That method parses the keys with carregar and sizes the output with
 * tamanhoCodificado. For each block it mixes four little-endian 16-bit words through chained
 * multiply-modulo steps, then packs the results and a checksum header with gravar. testeLocal and
 * verificarTamanhos run fixed inputs through this path.
 */
package net.cyrovex.mobile

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

object CyroVexSimpleModulus {

    // XOR mask applied to each word read from the key file
    private val mascara = ulongArrayOf(
        0x00000000uL,
        0x00000000uL,
        0x00000000uL,
        0x00000000uL
    )

    /**
     * Each array holds four words, one for each 16-bit word of a block.
     */
    private data class Chaves(
        val modulo: ULongArray,
        val multiplicador: ULongArray,
        val xor: ULongArray
    )

    /**
     * The little-endian layout is a 2-byte format tag, a 4-byte total length and twelve 32-bit
     * words, so 2 + 4 + 48 = 54 bytes.
     */
    private fun carregar(bytes: ByteArray): Chaves {
        require(bytes.size == 54)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val formato = buffer.short.toInt() and 0xFFFF
        require(formato == 0x1112)
        require(buffer.int == 54)
        fun grupo(): ULongArray = ULongArray(4) { (buffer.int.toUInt().toULong()) xor mascara[it] }
        val modulo = grupo(); val multiplicador = grupo(); val xor = grupo()
        // A zero modulus would make the remainder in codificarComChaves divide by zero.
        require(modulo.all { it != 0uL })
        return Chaves(modulo, multiplicador, xor)
    }

    /**
     * Each started 8-byte block costs 11 bytes, so 9 input bytes round up to 2 blocks, giving 22.
     */
    fun tamanhoCodificado(tamanho: Int): Int {
        require(tamanho >= 0)
        require(tamanho <= 8192)
        return ((tamanho + 7) / 8) * 11
    }

    fun codificar(context: Context, origem: ByteArray): ByteArray {
        val chaves = context.assets.open("cyrovex/Enc1.dat").use { it.readBytes() }
        return codificarComChaves(chaves, origem)
    }

    fun codificarComChaves(arquivoChaves: ByteArray, origem: ByteArray): ByteArray {
        val chaves = carregar(arquivoChaves)
        // The array starts zeroed and gravar only sets bits, so bits that are never written stay
        // 0.
        val saida = ByteArray(tamanhoCodificado(origem.size))
        var entradaPos = 0
        var saidaPos = 0
        // Copies bits of valor into the current 11-byte output block, most significant bit first
        fun gravar(valor: ULong, destinoBit: Int, origemBit: Int, bits: Int) {
            for (i in 0 until bits) {
                val bitOrigemPos = origemBit + i
                val byteOrigem = bitOrigemPos / 8
                val bitOrigem = 7 - (bitOrigemPos % 8)
                val marcado = ((valor shr (byteOrigem * 8 + bitOrigem)) and 1uL) != 0uL
                if (marcado) {
                    val bitDestinoPos = destinoBit + i
                    val byteDestino = saidaPos + (bitDestinoPos / 8)
                    val bitDestino = 7 - (bitDestinoPos % 8)
                    saida[byteDestino] = ((saida[byteDestino].toInt() and 0xFF) or (1 shl bitDestino)).toByte()
                }
            }
        }
        while (entradaPos < origem.size) {
            // The last block may be shorter than 8 bytes and is zero-padded to 8.
            val quantidade = minOf(8, origem.size - entradaPos)
            val bloco = ByteArray(8)
            origem.copyInto(bloco, 0, entradaPos, entradaPos + quantidade)
            val valores = ULongArray(4)
            var ultimo = 0uL
            for (i in 0 until 4) {
                val palavra = ((bloco[i * 2].toInt() and 0xFF) or ((bloco[i * 2 + 1].toInt() and 0xFF) shl 8)).toULong()
                val misturado = palavra xor chaves.xor[i]
                // The low 16 bits of the previous result feed into the next word, chaining the
                // four words together; mix and the multiplier are both below 2^32, so their
                // product fits in a ULong.
                val mix = ultimo xor misturado
                val produto = chaves.multiplicador[i] * mix
                val calculado = produto % chaves.modulo[i]
                valores[i] = calculado
                ultimo = calculado and 0xFFFFuL
            }
            val baixos = ULongArray(4) { valores[it] and 0xFFFFuL }
            // Only the first three values are changed here, and the fourth stays as computed.
            for (i in 0 until 3) valores[i] = (valores[i] xor chaves.xor[i]) xor baixos[i + 1]
            var posicaoBit = 0
            // Four values of 16 + 2 bits take 72 bits, and the 16-bit header brings the block to
            // 88 bits, which is 11 bytes.
            for (i in 0 until 4) {
                gravar(valores[i], posicaoBit, 0, 16)
                posicaoBit += 16
                gravar(valores[i], posicaoBit, 22, 2)
                posicaoBit += 2
            }
            var checksum = 0xF8
            // Zero padding leaves the XOR unchanged.
            for (b in bloco) checksum = checksum xor (b.toInt() and 0xFF)
            // Mixing in quantidade makes tipo depend on how many input bytes the block holds.
            val tipo = checksum xor quantidade xor 0x3D
            val cabecalho = (tipo or (checksum shl 8)).toULong()
            gravar(cabecalho, posicaoBit, 0, 16)
            entradaPos += quantidade
            saidaPos += 11
        }
        return saida
    }

    fun testeLocal(context: Context): String {
        // Eight input bytes form one block, so the result is 11 bytes.
        val saida = codificar(context, byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
        val hexadecimal = saida.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
        return "Entrada: 8 bytes | Saida: ${saida.size} bytes | $hexadecimal"
    }

    fun verificarTamanhos(): Boolean {
        return tamanhoCodificado(0) == 0 &&
            tamanhoCodificado(1) == 11 &&
            tamanhoCodificado(8) == 11 &&
            tamanhoCodificado(9) == 22 &&
            tamanhoCodificado(16) == 22
    }
}
