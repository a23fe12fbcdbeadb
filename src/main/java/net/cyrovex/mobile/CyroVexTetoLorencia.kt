package net.cyrovex.mobile

/**
 * Auxílios para o teto da taberna de Lorencia.
 */
internal object CyroVexTetoLorencia {
    /** Indica se a célula em (x, y) do mapa de materiais usa o material 4 da taberna. */
    fun dentroDaTaberna(materiais: ByteArray, x: Float, y: Float): Boolean {
        if (!(x >= 0f && x < 256f && y >= 0f && y < 256f)) return false
        val celula = y.toInt() * 256 + x.toInt()
        return materiais[celula * 3].toInt() == 4
    }

    /** Indica se o tipo de objeto é uma das peças de teto (125 ou 126). */
    fun eTeto(tipo: Int): Boolean = tipo == 125 || tipo == 126
}
