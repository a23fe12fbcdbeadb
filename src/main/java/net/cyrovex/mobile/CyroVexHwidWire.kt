/*
 * Builds the account packet, rechecks its 40-byte size and header bytes, then passes it through
 * the chain XOR and encrypts it with the given keys.
 */
package net.cyrovex.mobile

object CyroVexHwidWire {
    fun preparar(identificador: String, chaves: CyroVexTransport.Chaves): ByteArray {
        val original = CyroVexHwid.montar(identificador)
        require(original.size == 40)
        require(original[0].toInt() and 0xFF == 0xC1)
        require(original[2].toInt() and 0xFF == 0xF1)
        require(original[3].toInt() and 0xFF == 5)
        return CyroVexTransport.criptografar(CyroVexProtocol.aplicarChainXor(original), chaves)
    }
}
