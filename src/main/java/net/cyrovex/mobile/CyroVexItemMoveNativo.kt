package net.cyrovex.mobile

internal object CyroVexItemMoveNativo {
    init {
        System.loadLibrary("cyrovex")
    }

    /** Implemented natively in src/main/cpp/cyrovex.c, which fixes the packet's layout. */
    @JvmStatic
    external fun codificar(
        origem: Int,
        destino: Int,
        item: ByteArray,
    ): ByteArray
}
