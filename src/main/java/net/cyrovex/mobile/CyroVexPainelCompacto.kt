/*
 * Builds a small untitled dialog pinned near the top-left of the screen, holding a scrolling
 * vertical list of fixed-height text rows. Callers fill it through titulo, linha and opcao, which
 * all append to the shared tabela layout. onStart sizes the window from the anchor view's width
 * each time the dialog is shown. Row height is fixed at construction from the anchor's height, so
 * an anchor that has not been measured yet gets the minimum row height.
 */
package net.cyrovex.mobile

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class CyroVexPainelCompacto(private val ancora: View) : Dialog(ancora.context) {
    /**
     * Row height is 2.5% of the anchor height but at least 22 dp; a 1600 px anchor gives 40 px,
     * while an anchor of height 0 falls back to dp(22).
     */
    val alturaLinha = maxOf((ancora.height * 0.025f).toInt(), dp(22))
    val tabela = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(5), dp(6), dp(5))
        setBackgroundColor(0xCC000000.toInt())
    }

    init {
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ScrollView(context).apply { addView(tabela) })
    }

    override fun onStart() {
        super.onStart()
        // Width is 28.125% of the anchor, at least 190 dp, capped at the anchor width and never
        // below 1 px; at density 1, a 1280 px anchor gives max(360, 190) = 360 px.
        val largura = maxOf((ancora.width * 0.28125f).toInt(), dp(190))
            .coerceAtMost(ancora.width.coerceAtLeast(1))
        window?.run {
            // With no dimming and a transparent window background, only the translucent black
            // table shows over the screen.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Ancora no canto superior sem encostar nas bordas da tela.
            setGravity(Gravity.TOP or Gravity.START)
            attributes = attributes.apply {
                x = dp(5)
                y = dp(5)
            }
            setLayout(largura, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun texto(valor: String, cor: Int = Color.WHITE) = TextView(context).apply {
        text = valor
        textSize = 12f
        setTextColor(cor)
        gravity = Gravity.CENTER
        isSingleLine = true
    }

    fun titulo(valor: String) = linha(texto(valor, 0xFF00FFFF.toInt()))

    fun linha(view: View) = tabela.addView(
        view,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            alturaLinha
        )
    )

    fun destaque() = RippleDrawable(
        ColorStateList.valueOf(0x99CCCC19.toInt()),
        null,
        ColorDrawable(Color.WHITE)
    )

    fun opcao(valor: String, fechar: Boolean = false, acao: () -> Unit) {
        linha(texto(valor).apply {
            // Close entries get a solid red background. Other entries get a ripple whose only
            // layer is the white mask, so they stay transparent until touched.
            background = if (fechar) ColorDrawable(0xFFCC0000.toInt()) else destaque()
            setOnClickListener { acao() }
        })
    }

    /**
     * Fractional pixels are truncated, so small values can round down.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
}
