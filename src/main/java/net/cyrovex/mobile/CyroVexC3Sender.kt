/*
 * Builds C3 frames with its own copy of the key and a serial that runs from 0 to 255 and wraps.
 * The serial advances only after a frame is built successfully.
 */
package net.cyrovex.mobile

class CyroVexC3Sender(
    xorKey: ByteArray,
    private val criptografar: (ByteArray) -> ByteArray
) {
    private val chave = xorKey.copyOf()
    private var proximoSerial = 0

    init {
        require(chave.size == 32)
    }

    @Synchronized
    fun montar(original: ByteArray): ByteArray {
        val pacote = CyroVexC3Frame.montar(original, proximoSerial, chave, criptografar)
        proximoSerial = (proximoSerial + 1) and 0xFF
        return pacote
    }

    @Synchronized
    fun serialAtual(): Int = proximoSerial
}
