/*
 * Derives three one-byte keys from a customer name and a server serial, using built-in defaults
 * when either is empty, by folding their zero-padded ASCII bytes into a 16-bit accumulator;
 * Resultado hands the first two keys to the transport.
 */
package net.cyrovex.mobile

object CyroVexKeyDerivation {
    fun calcular(customerName: String, serverSerial: String): Resultado {
        val nome = customerName
            .ifEmpty { "CyroVex" }
            .toByteArray(Charsets.US_ASCII)
        val serial = serverSerial
            .ifEmpty { "TbYehR2hFUPBKgZj" }
            .toByteArray(Charsets.US_ASCII)
        require(nome.size <= 31)
        require(serial.size <= 16)

        val cust = ByteArray(32)
        val ser = ByteArray(17)
        nome.copyInto(cust)
        serial.copyInto(ser)

        var acumulado = 0
        for (i in cust.indices) {
            val c = cust[i].toInt() and 0xff
            val t = ser[i % ser.size].toInt() and 0xff
            acumulado = (((c xor t) + acumulado and 0xffff) xor ((c - t) and 0xff))
        }

        // Example: accumulator 0x1234 gives key1 (0x34 + 0xb0) & 0xff = 0xe4, key2 (0x12 + 0xf8) &
        // 0xff = 0x0a, and keyAdd 0xe4 × 0x0a = 2280, masked to 0xe8.
        val extractKey = ((acumulado and 0xff) + 0xb0) and 0xff
        val loadSizeKey = ((acumulado ushr 8) + 0xf8) and 0xff
        val keyAdd = (extractKey * loadSizeKey) and 0xff
        return Resultado(extractKey, loadSizeKey, keyAdd)
    }

    data class Resultado(
        val key1: Int,
        val key2: Int,
        val keyAdd: Int,
    ) {
        fun transporte(): CyroVexTransport.Chaves =
            CyroVexTransport.Chaves(key1, key2)
    }
}
