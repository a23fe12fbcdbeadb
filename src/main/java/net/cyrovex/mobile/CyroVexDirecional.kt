/*
 * On-screen joystick view that turns one tracked finger into a walking direction. Touch events
 * feed atualizarDirecao, which stores a vector of length at most 1 and reports it through andar,
 * or calls pararDeAndar inside a small dead zone. It then invalidates so that onDraw moves the
 * knob by that vector. parar clears the tracked pointer and the vector, and runs on release,
 * cancel and detach.
 */
package net.cyrovex.mobile

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

class CyroVexDirecional(
    context: Context,
    private val andar: (Float, Float) -> Unit,
    private val pararDeAndar: () -> Unit,
) : View(context) {
    private val aro = context.assets.carregar("cyrovex/interface/direcional-murady.webp")
    private val centro = context.assets.carregar("cyrovex/interface/direcional-centro-murady.webp")
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val area = RectF()
    private var horizontal = 0f
    private var vertical = 0f
    private var dedo = MotionEvent.INVALID_POINTER_ID

    init {
        contentDescription = "Direcional de caminhada. Segure na direção desejada."
    }

    override fun onDraw(canvas: Canvas) {
        val lado = minOf(width, height).toFloat()
        val centroX = width / 2f
        val centroY = height / 2f
        canvas.desenhar(aro, centroX, centroY, lado / 2f)
        // The knob moves at most 22% of the shorter side from the centre, because the vector's
        // length never exceeds 1.
        canvas.desenhar(centro, centroX + horizontal * lado * .22f, centroY + vertical * lado * .22f, lado * .145f)
    }

    private fun Canvas.desenhar(imagem: Bitmap, x: Float, y: Float, raio: Float) {
        area.set(x - raio, y - raio, x + raio, y + raio)
        drawBitmap(imagem, null, area, pincel)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dedo = event.getPointerId(0)
                requestUnbufferedDispatch(event)
                atualizarDirecao(event.getX(0), event.getY(0))
            }
            // Only the finger from ACTION_DOWN steers; findPointerIndex gives -1 once that finger
            // is gone, and the event is then ignored.
            MotionEvent.ACTION_MOVE -> event.findPointerIndex(dedo).takeIf { it >= 0 }
                ?.let { atualizarDirecao(event.getX(it), event.getY(it)) }
            // A second finger lifting does not stop walking; only lifting the tracked finger does.
            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.actionIndex) == dedo) parar()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parar()
        }
        return true
    }

    private fun atualizarDirecao(x: Float, y: Float) {
        val dx = x - width / 2f
        val dy = y - height / 2f
        val distancia = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val limite = minOf(width, height) * .34f
        // Dividing by the larger of the two keeps the length at most 1: in a 200x200 view limite
        // is 68, so a touch 50 px right gives horizontal about 0.74, and one 100 px right gives
        // exactly 1.
        val divisor = maxOf(limite, distancia)
        // Toques muito perto do centro não movem o personagem.
        val ativo = distancia > limite * .12f
        horizontal = if (ativo) dx / divisor else 0f
        vertical = if (ativo) dy / divisor else 0f
        if (ativo) andar(horizontal, vertical) else pararDeAndar()
        invalidate()
    }

    fun parar() {
        dedo = MotionEvent.INVALID_POINTER_ID
        horizontal = 0f
        vertical = 0f
        pararDeAndar()
        invalidate()
    }

    override fun onDetachedFromWindow() {
        parar()
        super.onDetachedFromWindow()
    }

    /**
     * Throws when the image cannot be opened or decoded, so a bad asset fails construction instead
     * of drawing nothing.
     */
    private fun AssetManager.carregar(caminho: String) = open(caminho).use { requireNotNull(BitmapFactory.decodeStream(it)) }
}
