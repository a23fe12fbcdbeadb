/*
 * Maps tile coordinates to a basis rotated 45°, with horizontal = x+y and vertical = x−y, for a
 * camera tilted 48.5°. `mapaX`/`mapaY` invert that basis. `pontoNoTerreno` walks the view ray
 * through a height function to find the tile it hits, and `profundidade` folds a position and
 * height into one depth.
 */
package net.cyrovex.mobile

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

object CyroVexCameraLorencia {
    private val inclinacao = Math.toRadians(48.5)
    val inclinacaoHorizontal = cos(inclinacao).toFloat()
    val inclinacaoVertical = sin(inclinacao).toFloat()

    /**
     * 100/√2 ≈ 70.71 units per diagonal step, so a step is about 0.01414.
     */
    private val unidadesNaDiagonal = 100f / sqrt(2.0).toFloat()
    val unidadesPorPasso = 1f / unidadesNaDiagonal

    fun horizontal(x: Float, y: Float): Float = x + y
    fun vertical(x: Float, y: Float): Float = x - y
    /**
     * Example: x=3, y=1 gives horizontal 4 and vertical 2, and these map back to 3 and 1.
     */
    fun mapaX(horizontal: Float, vertical: Float): Float = (horizontal + vertical) * 0.5f
    fun mapaY(horizontal: Float, vertical: Float): Float = (horizontal - vertical) * 0.5f
    /**
     * The direction is shifted by 2 and wrapped to 0..7, so 6 becomes 0 and 7 becomes 1.
     */
    fun linhaAvatar(direcao: Int): Int = (direcao + 2) and 7

    fun pontoNoTerreno(
        horizontal: Float,
        vertical: Float,
        centroX: Float,
        centroY: Float,
        zCentro: Float,
        altura: (Float, Float) -> Float
    ): CyroVexMovimento.Posicao? {
        // Depth shift per unit of terrain height.
        val ajusteDistancia = unidadesPorPasso * inclinacaoVertical / inclinacaoHorizontal
        val profundidade = vertical / inclinacaoHorizontal
        val minimo = profundidade - zCentro * ajusteDistancia - 0.01f
        // The ray starts at the depth of height 382.5 and ends at height 0, with 0.01 margins on
        // both ends.
        var inicio = profundidade + (382.5f - zCentro) * ajusteDistancia + 0.01f
        var acima = inicio
        var diferencaAcima = 0f

        // March along the view ray in 0.25 steps until it crosses the terrain, then interpolate the hit
        while (true) {
            val x = centroX + mapaX(horizontal, inicio)
            val y = centroY + mapaY(horizontal, inicio)
            val diferencaAbaixo = inicio - profundidade - (altura(x, y) - zCentro) * ajusteDistancia
            if (diferencaAbaixo <= 0f) {
                // Interpolates linearly between the last positive gap and the first non-positive
                // one. If the very first sample already hits, the gap above is 0 and the hit sits
                // at that sample.
                val proporcao = diferencaAcima / (diferencaAcima - diferencaAbaixo)
                val profundidadeNoTerreno = acima + (inicio - acima) * proporcao
                val xNoTerreno = (centroX + mapaX(horizontal, profundidadeNoTerreno)).let(::floor).toInt()
                val yNoTerreno = (centroY + mapaY(horizontal, profundidadeNoTerreno)).let(::floor).toInt()
                // Hits outside the 256×256 map yield null.
                return if (xNoTerreno in 0 until 256 && yNoTerreno in 0 until 256) {
                    CyroVexMovimento.Posicao(xNoTerreno, yNoTerreno)
                } else {
                    null
                }
            }
            // The last step is clamped to `minimo`, so the lowest depth is sampled once before
            // giving up.
            if (inicio == minimo) return null

            acima = inicio
            diferencaAcima = diferencaAbaixo
            inicio = (inicio - 0.25f).coerceAtLeast(minimo)
        }
    }

    fun profundidade(x: Float, y: Float, z: Float): Float =
        vertical(x, y) * unidadesNaDiagonal * inclinacaoVertical + z * inclinacaoHorizontal
}
