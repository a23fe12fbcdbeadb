/*
 * Draws an animated PvP emblem with the kill count above a point on a canvas. The sprite sheet is
 * chosen by the kill milestone reached, and the frame is chosen from a clock time. Returns false
 * when nothing is drawn.
 */
package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

class CyroVexEmblemasPvp(private val context: Context) {
    private val marcos = intArrayOf(1, 10, 25, 50, 100, 250, 500, 1000, 2500)
    private val atlas = mutableMapOf<Int, Bitmap?>()
    private val origem = Rect()
    private val destino = RectF()
    private val pintura = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 10f * context.resources.displayMetrics.density
        setShadowLayer(2f, 0f, 1f, Color.BLACK)
    }

    fun desenhar(canvas: Canvas, x: Float, y: Float, abates: Int, agora: Long): Boolean {
        // Index of the last milestone reached, plus one: 30 kills gives level 3, and 0 kills gives
        // 0.
        val nivel = marcos.indexOfLast { abates >= it } + 1
        if (nivel == 0) {
            return false
        }
        val lado = canvas.height * .074f
        if (x !in 0f..canvas.width.toFloat() || y !in 0f..canvas.height.toFloat()) {
            return false
        }
        // Decoded sheets are kept per level; a sheet that fails to decode makes the call return
        // false.
        val imagem = atlas.getOrPut(nivel) {
            context.assets.open("cyrovex/emblemas-pvp/Pvp$nivel.png").use(BitmapFactory::decodeStream)
        } ?: return false
        // Folha de 8 colunas com quadros de 128 px, animada a 30 quadros por segundo em ciclos de 2 s.
        val frame = ((agora % 2_000 * 30) / 1_000).toInt()
        val esquerda = (frame % 8) * 128
        val topo = (frame / 8) * 128
        origem.set(esquerda, topo, esquerda + 128, topo + 128)
        // A square whose side is 7.4% of the canvas height, with its bottom centre at (x, y).
        destino.set(x - lado / 2f, y - lado, x + lado / 2f, y)
        canvas.drawBitmap(imagem, origem, destino, pintura)
        canvas.drawText(abates.toString(), x, y - lado * .06f, pintura)
        return true
    }
}
