/*
 * Finds where a 3D segment first crosses a terrain heightmap, given as a callback that returns the
 * height at integer grid corners. alturaNaMalha splits each unit cell along its diagonal into two
 * triangles and interpolates within one of them. intersecao walks the segment in fixed steps and
 * samples that surface. It reports the cell where a point goes from at or above ground to at or
 * below it. Samples outside the half-open cell range reset tracking, so a crossing counts only
 * between two consecutive in-range samples.
 */
package net.cyrovex.mobile

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/** Raio contra a malha do terreno por amostragem ao longo do segmento. */
internal object CyroVexRaioTerreno {
    /** Altura interpolada no triângulo da célula que contém (x, y). */
    fun alturaNaMalha(x: Float, y: Float, altura: (Int, Int) -> Float): Float {
        val cx = floor(x).toInt()
        val cy = floor(y).toInt()
        val fx = x - cx
        val fy = y - cy
        val a00 = altura(cx, cy)
        val a11 = altura(cx + 1, cy + 1)
        // fx >= fy selects the triangle under the diagonal from (cx,cy) to (cx+1,cy+1); at
        // fx=0.75, fy=0.25 the weights are 0.25, 0.5 and 0.25, summing to 1.
        return if (fx >= fy) {
            (1f - fx) * a00 + (fx - fy) * altura(cx + 1, cy) + fy * a11
        } else {
            (1f - fy) * a00 + (fy - fx) * altura(cx, cy + 1) + fx * a11
        }
    }

    /** Retorna a célula da primeira interseção dentro da área indicada, ou `null`. */
    fun intersecao(
        perto: FloatArray,
        longe: FloatArray,
        inicioX: Int,
        inicioY: Int,
        fimX: Int,
        fimY: Int,
        altura: (Int, Int) -> Float
    ): CyroVexMovimento.Posicao? {
        val dx = longe[0] - perto[0]
        val dy = longe[1] - perto[1]
        val dz = longe[2] - perto[2]
        val segmento = sqrt(dx * dx + dy * dy + dz * dz)
        // Eight samples per unit of 3D length, clamped to 1..1024; a length of 2.3 gives
        // ceil(18.4) = 19 steps and 20 samples.
        val passos = ceil(segmento * 8f).toInt().coerceIn(1, 1024)

        var anterior: Float? = null
        for (indice in 0..passos) {
            val t = indice.toFloat() / passos
            val x = perto[0] + dx * t
            val y = perto[1] + dy * t
            val cx = floor(x).toInt()
            val cy = floor(y).toInt()
            if (cx !in inicioX until fimX || cy !in inicioY until fimY) {
                anterior = null
                continue
            }

            val solo = alturaNaMalha(x, y, altura)
            val acimaDoSolo = perto[2] + dz * t - solo
            val acimaAnterior = anterior
            if (acimaDoSolo <= 0f && acimaAnterior != null && acimaAnterior >= 0f) {
                // Interpolates linearly where the height difference reaches zero; with a previous
                // value of 0.3 and a current value of -0.1, the crossing lies 0.75 of the way into
                // the step. Equal values, which can only both be zero here, use t directly.
                val fracao = if (acimaAnterior == acimaDoSolo) t else {
                    (indice - 1 + acimaAnterior / (acimaAnterior - acimaDoSolo)) / passos
                }
                // Clamping keeps the returned cell inside the searched area even when float
                // rounding lands on its edge.
                return CyroVexMovimento.Posicao(
                    floor(perto[0] + dx * fracao).toInt().coerceIn(inicioX, fimX - 1),
                    floor(perto[1] + dy * fracao).toInt().coerceIn(inicioY, fimY - 1)
                )
            }
            anterior = acimaDoSolo
        }
        return null
    }
}
