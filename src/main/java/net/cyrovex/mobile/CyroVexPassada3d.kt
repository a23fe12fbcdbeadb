package net.cyrovex.mobile

internal object CyroVexPassada3d {
    const val COMPRIMENTO = 2.42f

    private val apoio = floatArrayOf(0.000f, 0.191f, 0.289f, 0.500f, 0.695f, 0.789f, 1.000f)

    /** Quadro fracionário (0..6) para a fase normalizada do ciclo, interpolado entre os pontos de apoio. */
    fun quadro(fase: Float): Float {
        val f = fase.coerceIn(0f, 1f)
        // A phase of 1.0 matches no breakpoint and uses the last segment. For example, 0.4 falls
        // in [0.289, 0.5) and gives 2 + 0.111/0.211 ≈ 2.53, while 1.0 gives exactly 6.
        val i = (1 until apoio.size).firstOrNull { f < apoio[it] } ?: apoio.lastIndex
        val anterior = i - 1
        // The breakpoints must be strictly increasing, or this divides by zero.
        return anterior + (f - apoio[anterior]) / (apoio[i] - apoio[anterior])
    }
}
