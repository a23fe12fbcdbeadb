/*
 * Shows a chat panel over other content. The panel draws a translucent background with a bitmap
 * frame, shows a scrolling log of colored lines, and has a single-line input with send and close
 * image buttons. Outgoing text goes to the enviar callback, which decides whether it was accepted.
 * Incoming history arrives through atualizar, which rebuilds the whole log with formatar and
 * scrolls to the end. The frame and button bitmaps are decoded from assets while the view is
 * constructed, so a missing or unreadable file makes construction throw.
 */
package net.cyrovex.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * enviar returns true when the message was taken, which clears the field; fechar runs only from
 * the close button.
 */
class CyroVexChat97k(
    context: Context,
    private val enviar: (String) -> Boolean,
    fechar: () -> Unit
) : FrameLayout(context) {
    private val topo = arte("topo")
    private val borda = arte("borda")
    /**
     * Bitmap filtering smooths the frame pieces, because each one is stretched into a destination
     * rectangle.
     */
    private val pincel = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * One rectangle is reused for every drawBitmap in onDraw, so drawing allocates no rectangles.
     */
    private val retangulo = Rect()
    private val log = TextView(context).apply { textSize = 12f; setTextColor(0xFF96DCFF.toInt()) }
    private val rolagem = ScrollView(context).apply { addView(log) }
    private val campo = EditText(context).apply {
        hint = CyroVexIdioma.texto(context, "Mensagem", "Message", "Mensaje")
        setTextColor(Color.WHITE); setHintTextColor(0xFFBFBFBF.toInt()); setPadding(dp(6), 0, dp(4), 0)
        setSingleLine(true); textSize = 13f; setBackgroundColor(0xCC141414.toInt()); imeOptions = EditorInfo.IME_ACTION_SEND
        // Typed text is capped at 59 characters, and enviarMensagem trims it, so the sent string
        // never exceeds 59.
        filters = arrayOf(InputFilter.LengthFilter(59))
        // Only the send action is handled; other actions return false so the default editor
        // behavior still runs.
        setOnEditorActionListener { _, action, _ -> if (action != EditorInfo.IME_ACTION_SEND) false else {
            enviarMensagem(); true } }
    }

    init {
        // FrameLayout skips onDraw unless this is cleared, which would leave the frame undrawn.
        // Being clickable makes the panel consume touches instead of passing them to views
        // beneath.
        setWillNotDraw(false); isClickable = true
        val corpo = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(9), dp(8), dp(9), dp(8)) }
        // Zero height with weight 1 lets the log take all the height left above the input row.
        corpo.addView(rolagem, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val entrada = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        entrada.addView(campo, LinearLayout.LayoutParams(0, dp(32), 1f))
        // The send icon is rotated 90 degrees and the close icon is not, so both can share one
        // button builder.
        entrada.addView(
            botao("enviar", CyroVexIdioma.texto(context, "Enviar", "Send", "Enviar"), 90f) { enviarMensagem() },
            LinearLayout.LayoutParams(dp(34), dp(32))
        )
        entrada.addView(
            botao("fechar", CyroVexIdioma.texto(context, "Fechar chat", "Close chat", "Cerrar chat"), 0f) { fechar() },
            LinearLayout.LayoutParams(dp(34), dp(32))
        )
        corpo.addView(entrada, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); addView(corpo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Each call replaces the whole log. The scroll is posted so it runs after the new text is laid
     * out and reaches the real bottom.
     */
    fun atualizar(mensagens: List<Linha>) {
        log.text = formatar(mensagens)
        rolagem.post { rolagem.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onDraw(canvas: Canvas) {
        // The top strip spans the full width; offsetting it by height minus thickness copies it to
        // the bottom edge. For example, with height 200 px and thickness 5 px the bottom strip
        // covers y 195 to 200.
        canvas.drawColor(0x88000000.toInt()); val espessura = dp(5)
        retangulo.set(0, 0, width, espessura); canvas.drawBitmap(topo, null, retangulo, pincel)
        retangulo.offset(0, height - espessura); canvas.drawBitmap(topo, null, retangulo, pincel)
        // Laterais desenhadas em blocos de até 40dp.
        var y = espessura
        // The sides are tiled between the two strips and the last piece is clipped. At density 1
        // and height 100, pieces cover y 5–45, 45–85 and 85–95.
        while (y < height - espessura) {
            val fim = minOf(y + dp(40), height - espessura)
            retangulo.set(0, y, espessura, fim); canvas.drawBitmap(borda, null, retangulo, pincel)
            // The offset moves the left piece to the right edge at the same height.
            retangulo.offset(width - espessura, 0); canvas.drawBitmap(borda, null, retangulo, pincel)
            y += dp(40)
        }
    }

    override fun onDetachedFromWindow() {
        // The keyboard is hidden before detaching, while the field still has a window token.
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(campo.windowToken, 0)
        super.onDetachedFromWindow()
    }

    /**
     * Blank input is ignored. On rejection the text stays in the field and an error is shown on
     * it.
     */
    private fun enviarMensagem() {
        val mensagem = campo.text.toString().trim()
        if (mensagem.isEmpty()) return
        if (enviar(mensagem)) campo.text.clear() else campo.error = CyroVexIdioma.texto(
            context,
            "Verifique o texto e a conexão.",
            "Check the text and connection.",
            "Revisa el texto y la conexión."
        )
    }

    private fun botao(arquivo: String, descricao: String, angulo: Float, acao: () -> Unit) = ImageButton(context).apply {
        setImageBitmap(arte(arquivo)); setBackgroundColor(Color.TRANSPARENT); scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(5), dp(5), dp(5), dp(5)); rotation = angulo; contentDescription = descricao; setOnClickListener { acao() }
    }
    /**
     * requireNotNull turns a failed decode into IllegalArgumentException instead of a null bitmap.
     */
    private fun arte(nome: String) = context.assets.open("cyrovex/interface/chat-97k/$nome.webp")
        .use { requireNotNull(BitmapFactory.decodeStream(it)) }
    /**
     * Truncates to whole pixels with a minimum of 1; at density 2.75, dp(5) gives 13.
     */
    private fun dp(valor: Int) = (valor * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    data class Linha(val texto: String, val cor: Int, val fundo: Int)

    companion object {
        // Lines are joined with newlines that no span covers, and an empty list gives empty text.
        // For ["a", "bc"] the text is "a\nbc" with spans at 0–1 and 2–4.
        fun formatar(linhas: List<Linha>): CharSequence {
            val texto = SpannableStringBuilder()
            linhas.forEachIndexed { i, linha ->
                if (i > 0) texto.append('\n')
                val inicio = texto.length
                texto.append(linha.texto)
                texto.setSpan(ForegroundColorSpan(linha.cor), inicio, texto.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                texto.setSpan(BackgroundColorSpan(linha.fundo), inicio, texto.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return texto
        }
    }
}
