/*
 * Reads two 54-byte key files from assets, checks their header, and unmasks three groups of four
 * 32-bit values. validar passes only when both files share the same first group and every value in
 * it is nonzero. Any read or format error makes it return false.
 */
package net.cyrovex.mobile

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lê e confere os arquivos de chaves `Enc1.dat` e `Dec2.dat` dos assets.
 */
object CyroVexCrypto {
    private val mascara = longArrayOf(
        0x3F08A79BL,
        0xE25CC287L,
        0x93D27AB9L,
        0x20DEA7BFL
    )

    data class Chaves(val modulo: LongArray, val transformacao: LongArray, val xor: LongArray)

    private fun carregar(context: Context, nome: String): Chaves {
        require(nome == "Enc1.dat" || nome == "Dec2.dat")
        val bytes = context.assets.open("cyrovex/$nome").use { it.readBytes() }
        // The 54 bytes are a 2-byte identifier, a 4-byte length and three groups of 16 bytes.
        if (bytes.size != 0x36) throw IllegalArgumentException("Tamanho invalido")
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val identificador = buffer.short.toInt() and 0xFFFF
        val tamanho = buffer.int
        require(identificador == 0x1112 && tamanho == bytes.size)
        return Chaves(
            modulo = grupo(buffer),
            transformacao = grupo(buffer),
            xor = grupo(buffer)
        ).also { require(buffer.remaining() == 0) }
    }

    // Quatro inteiros sem sinal, cada um desmascarado com XOR.
    private fun grupo(buffer: ByteBuffer): LongArray = LongArray(4) {
        (buffer.int.toLong() and 0xFFFF_FFFFL) xor mascara[it]
    }

    fun validar(context: Context): Boolean = try {
        val envio = carregar(context, "Enc1.dat")
        val recebimento = carregar(context, "Dec2.dat")
        // The values are unsigned 32-bit numbers XORed with 32-bit masks and so are never
        // negative. The positive check therefore only rejects zeros.
        envio.modulo.contentEquals(recebimento.modulo) && envio.modulo.all { it > 0L }
    } catch (e: Exception) {
        false
    }
}
