package net.cyrovex.mobile

/**
 * Timing of the Black Knight skill animations: a strike starts 55 ms after its event and advances
 * one frame every 40 ms, scaled by passoBk.
 */
object CyroVexAnimacaoBk {
    private const val ATRASO_MS = 55L
    private const val QUADRO_MS = 40f
    private const val PASSO_BASE = 0.54f

    /**
     * Fractional frame at this age: negative before the start, and total - 1 (quadros + 1) once
     * the animation is over, so callers show it only while 0 <= frame < total - 1.
     */
    fun quadro(idade: Long, passoBk: Float, quadros: Int): Float =
        ((idade - ATRASO_MS) * passoBk / QUADRO_MS).coerceAtMost(quadros + 1f)

    /**
     * Frames of each skill in CyroVexCenaOpenGL.MAGIAS_BK (magias-bk.dat stores this + 2); 0 for
     * a skill with no body animation.
     */
    fun quadros(magia: Int): Int = when (magia) {
        18 -> 8
        19, 20, 21, 22, 23 -> 10
        41 -> 15
        42, 48, 49 -> 12
        43, 47 -> 14
        else -> 0
    }

    /** True from the event until the body animation has played its last frame. */
    fun emCurso(id: Int, idade: Long, passoBk: Float): Boolean {
        val quadros = quadros(id)
        return quadros > 0 && idade >= 0 && quadro(idade, passoBk, quadros) < quadros + 1
    }

    /**
     * Frames per 40 ms: the Black Knight skills speed up by 1 % of the base step per point of
     * attack speed; the others keep the base step.
     */
    fun passo(id: Int, velocidade: Int): Float =
        if (id in CyroVexCenaOpenGL.MAGIAS_BK) PASSO_BASE * (1f + velocidade.coerceAtLeast(0) / 100f)
        else PASSO_BASE
}
