/*
 * Loads the native cyrovex library and exposes its move-request encoder.
 */
package net.cyrovex.mobile

internal object CyroVexItemMoveNativo {
    init {
        System.loadLibrary("cyrovex")
    }

    @JvmStatic
    external fun codificar(
        origem: Int,
        destino: Int,
        item: ByteArray,
    ): ByteArray
}
