/*
 * Builds and reads packets for NPC interaction: talking, closing, buying, using potions and
 * registering with the archer. Each builder checks its argument's range and returns null when it
 * is out of range, and the built bytes then take an encoding path chosen by opcode. Incoming
 * payloads are dispatched on their first byte and checked for exact sizes, giving a conversation
 * event or null.
 */
package net.cyrovex.mobile

import java.nio.ByteBuffer
import java.nio.ByteOrder

object CyroVexNpcPackets {
    /**
     * The id is 15-bit and is sent big-endian in bytes 3 and 4.
     */
    fun falar(id: Int): ByteArray? = if (id in 0..0x7FFF) {
        byteArrayOf(0xC1.toByte(), 0x05, 0x30, (id ushr 8).toByte(), id.toByte())
    } else {
        null
    }

    fun fechar(): ByteArray = byteArrayOf(0xC1.toByte(), 0x03, 0x31)

    fun comprar(slot: Int): ByteArray? =
        if (slot in 0..119) byteArrayOf(0xC1.toByte(), 0x04, 0x32, slot.toByte()) else null

    /**
     * Only slots 12 to 75 are accepted, and the trailing byte is always zero.
     */
    fun usarPocao(slot: Int): ByteArray? =
        if (slot in 12..75) byteArrayOf(0xC1.toByte(), 0x05, 0x26, slot.toByte(), 0x00) else null

    fun registrarNoArqueiro(tipo: Int): ByteArray? =
        if (tipo in 0..1) byteArrayOf(0xC1.toByte(), 0x04, 0x95.toByte(), tipo.toByte()) else null

    /**
     * Chooses the encoding path from the opcode at index 2; an unknown opcode throws
     * IllegalStateException.
     */
    fun codificarPedido(
        pedido: ByteArray,
        transporte: CyroVexTransport.Chaves,
        emissor: CyroVexC3Sender,
    ): ByteArray = when (pedido[2].toInt() and 0xFF) {
        0x95, 0x31 -> CyroVexGamePackets.montarC1(pedido, transporte)
        0x26, 0x30, 0x32 -> CyroVexTransport.criptografar(emissor.montar(pedido), transporte)
        else -> throw IllegalStateException("Pedido de NPC desconhecido")
    }

    fun ler(dados: ByteArray): CyroVexHudPackets.Evento.Conversa? {
        if (dados.isEmpty()) return null
        return when (dados[0].toInt() and 0xFF) {
            // Requires a terminating zero; the text spans byte 3 up to that terminator, is decoded
            // as ISO-8859-1 and is cut at any earlier zero.
            0x01 -> if (dados.size in 4..64 && dados.last().toInt() == 0) {
                val mensagem = (dados[1].toInt() and 0xFF shl 8) or (dados[2].toInt() and 0xFF)
                CyroVexHudPackets.Evento.Conversa.Fala(
                    mensagem,
                    String(dados, 3, dados.size - 4, Charsets.ISO_8859_1).substringBefore('\u0000'),
                )
            } else {
                null
            }
            0x30 -> if (dados.size == 9) CyroVexHudPackets.Evento.Conversa.Servico(dados[1].toInt() and 0xFF) else null
            0x31 -> if (dados.size >= 3 && dados[1].toInt() and 0xFF == 0) {
                val quantidade = dados[2].toInt() and 0xFF
                // Each item takes 8 bytes after the 3-byte header, so 2 items need exactly 19
                // bytes.
                if (quantidade <= 120 && dados.size == 3 + 8 * quantidade) {
                    CyroVexHudPackets.Evento.Conversa.Loja(
                        List(quantidade) { CyroVexInventarioDados.lerItem(dados, 3 + 8 * it) },
                    )
                } else {
                    null
                }
            } else {
                null
            }
            0x81 -> if (dados.size == 10 && dados[1].toInt() != 0) {
                // Reads two unsigned 32-bit little-endian values at offsets 2 and 6.
                val buffer = ByteBuffer.wrap(dados).order(ByteOrder.LITTLE_ENDIAN)
                CyroVexHudPackets.Evento.Conversa.ZenBau(
                    buffer.getInt(2).toLong() and 0xFFFF_FFFFL,
                    buffer.getInt(6).toLong() and 0xFFFF_FFFFL,
                )
            } else {
                null
            }
            // Codes 1 and 12 both give true, and 0 gives false.
            0x83 -> if (dados.size == 2 && dados[1].toInt() and 0xFF in setOf(0, 1, 12)) {
                CyroVexHudPackets.Evento.Conversa.TravaBau(dados[1].toInt() != 0)
            } else {
                null
            }
            0x94 -> if (dados.size == 18 && dados[1].toInt() and 0xFF in 0..2) {
                CyroVexHudPackets.Evento.Conversa.ArqueiroAberto(
                    dados[1].toInt() and 0xFF,
                    lerPalavra(dados, 2),
                )
            } else {
                null
            }
            0x95 -> if (dados.size == 4) CyroVexHudPackets.Evento.Conversa.ArqueiroContagem(lerPalavra(dados, 2)) else null
            0x97 -> if (dados.size == 2 && dados[1].toInt() and 0xFF == 4) {
                CyroVexHudPackets.Evento.Conversa.ArqueiroFechou
            } else {
                null
            }
            else -> null
        }
    }

    /**
     * Reads a signed 16-bit little-endian value, so bytes 0xFF 0xFF give −1.
     */
    private fun lerPalavra(dados: ByteArray, indice: Int): Int =
        (dados[indice].toInt() and 0xFF or ((dados[indice + 1].toInt() and 0xFF) shl 8)).toShort().toInt()
}
