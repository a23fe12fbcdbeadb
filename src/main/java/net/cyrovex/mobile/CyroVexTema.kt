/*
 * Holds the shared ARGB colours and builds gradient panel backgrounds.
 */
package net.cyrovex.mobile

import android.graphics.drawable.GradientDrawable

object CyroVexTema {
    /**
     * Hex literals above 0x7FFFFFFF are Long, so toInt keeps the same ARGB bits.
     */
    val texto = 0xFFE7EAF0.toInt()
    val textoSecundario = 0xFFB4BAC6.toInt()
    val prata = 0xFF939BA8.toInt()
    val grafite = 0xFF202229.toInt()
    val fundo = 0xFF101116.toInt()
    val rubi = 0xFFD8304A.toInt()
    val rubiEscuro = 0xFF581624.toInt()
    val brilhoToque = 0x56E9465D

    /**
     * The gradient runs from cor down to fundo. A stroke is drawn only when espessura is positive:
     * rubi when selected, otherwise prata.
     */
    fun painel(raio: Float, espessura: Int, selecionado: Boolean = false, cor: Int = grafite) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(cor, fundo)
    ).apply {
        cornerRadius = raio
        if (espessura > 0) setStroke(espessura, if (selecionado) rubi else prata)
    }
}
