/*
 * Turns framed packet bodies made of 11-byte blocks back into plain bytes, with up to 8 bytes per
 * block. decodificarQuadro checks the C3/C4 header against the frame length, strips the header and
 * passes the body to decodificar. decodificar reads the 54-byte key file from the app assets on
 * every call and hands it to decodificarComChaves. That method parses the keys through carregar
 * and grupo, then works through each block: it unpacks four values with lerBits, undoes a chained
 * XOR, applies a per-value modular multiplication and checks a checksum before keeping the number
 * of bytes the block declares.
 */
package net.cyrovex.mobile

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

object CyroVexSimpleModulusDecode {
    fun decodificar(context: Context, corpoCifrado: ByteArray): ByteArray {
        val arquivo = context.assets.open("cyrovex/Dec2.dat").use { it.readBytes() }
        return decodificarComChaves(arquivo, corpoCifrado)
    }

    fun decodificarQuadro(context: Context, quadro: ByteArray): ByteArray {
        // At least three bytes are needed because a C4 length reads bytes 1 and 2.
        require(quadro.size >= 3)
        val prefixo = quadro[0].toInt() and 0xFF
        val cabecalho = when (prefixo) {
            0xC3 -> 2
            0xC4 -> 3
            else -> throw IllegalArgumentException("Esperado quadro C3 ou C4")
        }
        // The length counts the whole frame including its header; C4 reads it big-endian, so 0x01,
        // 0x2C gives 300.
        val tamanho = if (prefixo == 0xC3) {
            quadro[1].toInt() and 0xFF
        } else {
            ((quadro[1].toInt() and 0xFF) shl 8) or (quadro[2].toInt() and 0xFF)
        }
        require(tamanho == quadro.size) { "Tamanho do quadro inconsistente" }
        return decodificar(context, quadro.copyOfRange(cabecalho, quadro.size))
    }

    fun decodificarComChaves(arquivo: ByteArray, corpoCifrado: ByteArray): ByteArray {
        val chaves = carregar(arquivo)
        require(corpoCifrado.isNotEmpty())
        require(corpoCifrado.size % 11 == 0) { "Corpo Simple Modulus precisa ter blocos de 11 bytes" }
        require(corpoCifrado.size <= 8192) { "Pacote excede o limite permitido" }
        val saida = mutableListOf<Byte>()
        for (offset in 0 until corpoCifrado.size step 11) {
            val bloco = corpoCifrado.copyOfRange(offset, offset + 11)
            val valores = ULongArray(4)
            var posicao = 0
            // Each 18-bit value: 16 low bits followed by 2 bits placed at bit positions 22..23
            for (indice in 0 until 4) {
                val baixo = lerBits(bloco, posicao, 0, 16)
                posicao += 16
                // lerBits maps destination bits 22 and 23 to bits 17 and 16, so each value ends up
                // 18 bits wide.
                val alto = lerBits(bloco, posicao, 22, 2)
                posicao += 2
                valores[indice] = baixo or alto
            }
            // Runs downward so each value is unmasked with the low 16 bits of the next value after
            // that one is already unmasked; index 3 keeps its value as read.
            for (indice in 2 downTo 0) {
                valores[indice] = (valores[indice] xor chaves.xor[indice] xor (valores[indice + 1] and 0xFFFFUL)) and 0xFFFF_FFFFUL
            }
            val recuperado = ByteArray(8)
            var anterior: ULong = 0UL
            for (indice in 0 until 4) {
                val calculado = (valores[indice] * chaves.inverso[indice]) % chaves.modulo[indice]
                // Each word is chained to the previous value's low 16 bits and stored
                // little-endian at bytes 2i and 2i+1.
                val palavra = ((anterior xor chaves.xor[indice]) xor calculado) and 0xFFFFUL
                recuperado[indice * 2] = (palavra and 0xFFUL).toByte()
                recuperado[indice * 2 + 1] = ((palavra shr 8) and 0xFFUL).toByte()
                anterior = valores[indice] and 0xFFFFUL
            }
            // The trailer is bytes 9 and 10: byte 9 becomes the seed and byte 10 the checksum.
            val meta = lerBits(bloco, 72, 0, 16)
            val semente = (meta and 0xFFUL).toInt()
            val checksumRecebido = ((meta shr 8) and 0xFFUL).toInt()
            // For example, seed 0x3D and checksum 0x05 give 5 bytes.
            val quantidade = semente xor checksumRecebido xor 0x3D
            require(quantidade in 1..8) { "Quantidade de bytes invalida" }
            // The checksum covers all 8 recovered bytes, even when fewer are kept.
            val checksum = recuperado.fold(0xF8) { acumulado, byte -> acumulado xor (byte.toInt() and 0xFF) }
            require(checksum == checksumRecebido) { "Checksum Simple Modulus invalido" }
            saida.addAll(recuperado.take(quantidade))
        }
        return saida.toByteArray()
    }

    private fun carregar(bytes: ByteArray): Chaves {
        require(bytes.size == 54) { "Dec2.dat deve possuir 54 bytes" }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The layout is a 2-byte signature and a 4-byte size, then three groups of four 4-byte
        // words: 6 + 48 = 54 bytes.
        require(buffer.short.toInt() and 0xFFFF == 0x1112)
        require(buffer.int == 54)
        val modulo = grupo(buffer)
        val inverso = grupo(buffer)
        val xor = grupo(buffer)
        modulo.forEach { require(it != 0UL) }
        return Chaves(modulo = modulo, inverso = inverso, xor = xor)
    }

    private fun grupo(buffer: ByteBuffer): ULongArray {
        return ULongArray(4) { indice ->
            (buffer.int.toUInt().toULong() xor MASCARA[indice])
        }
    }

    private fun lerBits(dados: ByteArray, inicio: Int, destinoBit: Int, quantidade: Int): ULong {
        var valor = 0UL
        repeat(quantidade) { indice ->
            val posOrigem = inicio + indice
            val byteOrigem = dados[posOrigem / 8].toInt() and 0xFF
            val bitOrigem = 7 - (posOrigem % 8)
            val marcado = (byteOrigem shr bitOrigem) and 1
            if (marcado != 0) {
                val posDestino = destinoBit + indice
                // Bit order is reversed within each byte: destination 0 lands in bit 7 and
                // destination 8 in bit 15.
                val bitDestino = (posDestino / 8) * 8 + (7 - (posDestino % 8))
                valor = valor or (1UL shl bitDestino)
            }
        }
        return valor
    }

    private data class Chaves(val modulo: ULongArray, val inverso: ULongArray, val xor: ULongArray)

    // XOR mask applied to each key word read from Dec2.dat (placeholder values)
    private val MASCARA = ulongArrayOf(0UL, 0UL, 0UL, 0UL)
}
