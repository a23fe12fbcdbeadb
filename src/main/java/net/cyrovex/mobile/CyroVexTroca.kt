/*
 * Draws a two-party item trade screen on a fixed 190x433 design canvas scaled to the view, and
 * turns taps into requests sent through the constructor callbacks. The local side's item moves,
 * Zen amount and confirmation are sent first. Item moves and Zen are applied only when the
 * server's reply reaches informar. While pendente or zenPendente is set, podeEditar blocks further
 * edits. A change to either offer clears both confirmations, bumps revisao and closes any open
 * reconfirmation dialog, so its confirm button sees a stale revision and does nothing. cancelar
 * sends packet 61 and leaves the screen in the closing state.
 */
package net.cyrovex.mobile

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale

/**
 * enviar and mover report whether the request went out; the view marks state as pending or changed
 * only when they return true.
 */
internal class CyroVexTroca(
    context: Context,
    private val remoto: String,
    private val heroi: String,
    private val saldo: () -> Long,
    private val enviar: (ByteArray) -> Boolean,
    private val mover: (CyroVexInventarioDados.Movimento) -> Boolean,
) : View(context) {
    private val catalogo = CyroVexArteItens(context)
    /**
     * Both offers map a grid slot index, 0 to 31, to the item whose top-left cell sits there; hit
     * tests take the first matching entry in insertion order.
     */
    private val propria = linkedMapOf<Int, CyroVexInventarioDados.Item>()
    private val remota = linkedMapOf<Int, CyroVexInventarioDados.Item>()
    private val fundo = arte("troca")
    private val grade = arte("troca-slot")
    private val ocupado = arte("slot-ocupado")
    private val fundoZen = arte("troca-zen")
    private val moeda = arte("troca-moeda")
    private val confirma = arte("troca-confirma")
    private val confirmada = arte("troca-confirmada")
    private val cancela = arte("troca-cancela")
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
    }
    private val destino = RectF()
    private val numero: NumberFormat = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR"))
    private var zenRemoto = 0L
    private var zenProprio = 0L
    /**
     * Amount sent but not yet answered by a ZenEnviado event; while non-null, editing and
     * confirming are blocked.
     */
    private var zenPendente: Long? = null
    /**
     * Item move sent but not yet answered by a Movimento event; it is kept so the reply can be
     * applied to propria.
     */
    private var pendente: CyroVexInventarioDados.Movimento? = null
    private var confirmado = false
    /**
     * Set after the first confirmation that was sent; every later confirmation must pass through
     * the reconfirmation dialog.
     */
    private var confirmouAntes = false
    private var outroConfirmou = false
    /**
     * Counts offer changes; the reconfirmation dialog captures it and confirms only if it is
     * unchanged.
     */
    private var revisao = 0
    private var janelaConfirmacao: Dialog? = null
    private var encerrando = false
    private var itemFocado: Pair<CyroVexInventarioDados.Item, RectF>? = null

    private var escala = 0f

    init {
        isClickable = true
        contentDescription = "Troca com $remoto"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Fits the design canvas inside the view without distortion, e.g. a 380x1000 view gives
        // min(2.0, 2.31) = 2.0.
        escala = minOf(w / 190f, h / 433f)
    }

    override fun onDraw(canvas: Canvas) {
        // Before the first layout escala is 0, so nothing is drawn and touches are ignored.
        if (escala <= 0f) return
        canvas.save()
        canvas.scale(escala, escala)
        desenhar(canvas, fundo, 0f, 0f, 190f, 433f)
        rotulo(canvas, "Troca", 95f, 22f, 13f, center = true)
        rotulo(canvas, remoto, 20f, 56f)
        rotulo(canvas, heroi, 20f, 261f)
        desenharOferta(canvas, remota, 70f)
        desenharOferta(canvas, propria, 270f)
        desenharZen(canvas, zenRemoto, 160f)
        desenharZen(canvas, zenProprio, 360f)
        // The upper icon shows the other side's confirmation and the lower one at y 390 shows this
        // side's.
        desenhar(canvas, if (outroConfirmou) confirmada else confirma, 140f, 185f, 24f, 24f)
        desenhar(canvas, moeda, 26f, 390f, 24f, 24f)
        desenhar(canvas, if (confirmado) confirmada else confirma, 97f, 390f, 24f, 24f)
        desenhar(canvas, cancela, 137f, 390f, 24f, 24f)
        // The first matching state wins, so closing hides pending, and pending hides the local
        // confirmation.
        val status = when {
            encerrando -> "Encerrando troca…"
            pendente != null || zenPendente != null -> "Aguardando o servidor…"
            confirmado -> "Aguardando a outra confirmação."
            else -> "Toque num item da bolsa para oferecer."
        }
        rotulo(canvas, status, 95f, 218f, 9f, center = true)
        itemFocado?.let { (item, area) -> catalogo.desenharNome(canvas, item, area) }
        canvas.restore()
    }

    private fun desenharOferta(canvas: Canvas, oferta: Map<Int, CyroVexInventarioDados.Item>, topo: Float) {
        // Background cells, 8 per row: slot 9 lands at x 15 + 1*20 = 35 and y topo + 20.
        repeat(32) { slot ->
            desenhar(canvas, grade, 15f + slot % 8 * 20f, topo + slot / 8 * 20f, 20f, 20f)
        }
        oferta.forEach { (slot, item) ->
            val area = areaOferta(slot, item, topo)
            // Tiles the occupied-cell art over every 20-unit cell the item's clipped area covers.
            for (y in area.top.toInt() until area.bottom.toInt() step 20) {
                for (x in area.left.toInt() until area.right.toInt() step 20) {
                    desenhar(canvas, ocupado, x.toFloat(), y.toFloat(), 20f, 20f)
                }
            }
            catalogo.poseInventario(item)?.let { bitmap ->
                val proporcao = minOf((area.width() - 4f) / bitmap.width, (area.height() - 4f) / bitmap.height)
                val largura = bitmap.width * proporcao / 2f
                val altura = bitmap.height * proporcao / 2f
                destino.set(
                    area.centerX() - largura,
                    area.centerY() - altura,
                    area.centerX() + largura,
                    area.centerY() + altura,
                )
                catalogo.desenhar(canvas, item, bitmap, destino, pincel)
            }
            catalogo.desenharQuantidade(canvas, item, area)
            catalogo.desenharNivel(canvas, item, area)
        }
    }

    // The offer grid is 8 columns by 4 rows of 20-unit cells; item areas are clipped to it.
    private fun areaOferta(slot: Int, item: CyroVexInventarioDados.Item, topo: Float): RectF {
        val definicao = catalogo.definicao(item.id)
        val esquerda = 15f + slot % 8 * 20f
        val alto = topo + slot / 8 * 20f
        // For example slot 7 with width 2 starts at x 155 and its right edge is clipped from 195
        // to 175.
        return RectF(
            esquerda,
            alto,
            minOf(175f, esquerda + definicao.largura * 20f),
            minOf(topo + 80f, alto + definicao.altura * 20f),
        )
    }

    private fun desenharZen(canvas: Canvas, valor: Long, y: Float) {
        desenhar(canvas, fundoZen, 50f, y, 113f, 18f)
        rotulo(canvas, "Zen", 20f, y + 13f, color = 0xFF96DCFF.toInt())
        rotulo(canvas, numero.format(valor), 61f, y + 13f, color = 0xFF96DCFF.toInt())
    }

    private fun rotulo(canvas: Canvas, texto: String, x: Float, y: Float, size: Float = 11f, center: Boolean = false, color: Int = Color.WHITE) {
        pincel.color = color
        pincel.textSize = size
        pincel.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(texto, x, y, pincel)
    }

    private fun arte(nome: String): Bitmap = CyroVexJanela97k.imagem(context, nome)

    private fun desenhar(canvas: Canvas, imagem: Bitmap, x: Float, y: Float, w: Float, h: Float) {
        destino.set(x, y, x + w, y + h)
        pincel.color = Color.WHITE
        canvas.drawBitmap(imagem, null, destino, pincel)
    }

    /**
     * Returns the bag list without items already in the local offer, compared by equality.
     */
    fun ocultar(slots: List<CyroVexInventarioDados.Item>): List<CyroVexInventarioDados.Item> =
        slots.filter { it !in propria.values }

    /**
     * x and y are in the parent's coordinates, since the view's own position is subtracted; null
     * coordinates mean place anywhere.
     */
    fun oferecer(item: CyroVexInventarioDados.Item, x: Float?, y: Float?) {
        if (item in propria.values || escala <= 0f) return
        // Converts the drop point to a slot, e.g. local (60, 295) gives row 1, column 2, slot 10.
        val destino = if (x != null && y != null) {
            val localX = (x - getX()) / escala
            val localY = (y - getY()) / escala
            // Drops outside the local grid, 15..175 by 270..350 in design units, are ignored.
            if (localX !in 15f..<175f || localY !in 270f..<350f) return
            ((localY - 270f) / 20f).toInt() * 8 + ((localX - 15f) / 20f).toInt()
        } else null
        // With a target slot only that slot is tried; without one every slot is scanned in order.
        val slot = primeiroEspaco(item, destino)
        if (slot == null) aviso("Sem espaço nessa posição da oferta.")
        else moverItem(item, slot, 1)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (escala <= 0f) return false
        // Down and move events are consumed so the gesture keeps arriving, but only the release
        // acts.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        performClick()
        val x = event.x / escala
        val y = event.y / escala
        itemFocado = null
        when {
            // Hit boxes of the Zen, confirm and cancel buttons, in design units.
            y in 388f..425f && x in 18f..58f -> if (podeEditar()) editarZen()
            y in 388f..425f && x in 89f..125f -> if (!encerrando) pedirConfirmacao()
            y in 388f..425f && x in 130f..172f -> cancelar()
            else -> {
                // A tap on a remote item shows its name, since itemFocado was cleared above; a tap
                // on an own item asks to remove it with move type 2.
                remota.entries.firstOrNull { (slot, item) -> areaOferta(slot, item, 70f).contains(x, y) }
                    ?.let { itemFocado = it.value to areaOferta(it.key, it.value, 70f) }
                propria.entries.firstOrNull { (slot, item) -> areaOferta(slot, item, 270f).contains(x, y) }
                    ?.takeIf { podeEditar() }
                    ?.let { moverItem(it.value, it.key, 2) }
            }
        }
        invalidate()
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    fun cancelar() {
        // The closing flag is set only once the cancel packet is sent, and it then blocks all
        // editing and repeated cancels.
        if (!encerrando && enviar(CyroVexSocial.pacote(61))) {
            encerrando = true
            invalidate()
        }
    }

    /**
     * Editing needs no pending request, no local confirmation and no closing trade.
     */
    private fun podeEditar(): Boolean = pendente == null && zenPendente == null && !confirmado && !encerrando

    private fun pedirConfirmacao() {
        // Tapping confirm while confirmed sends a withdrawal instead.
        if (confirmado) return confirmar(false)
        // A trade with no items and no Zen on either side cannot be confirmed.
        if (!podeEditar() || (propria.isEmpty() && remota.isEmpty() && zenProprio == 0L && zenRemoto == 0L)) return
        if (!confirmouAntes) return confirmar(true)
        // Snapshot compared when the dialog's confirm button is pressed.
        val atual = revisao
        val janela = Dialog(context).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val tela = rootView
        // The dialog is sized against a 640x480 reference layout of the root view.
        val escalaJanela = minOf(tela.width / 640f, tela.height / 480f)
        val painel = FrameLayout(context).apply {
            background = textura("troca-reconfirmar")
        }
        listOf(
            "Os níveis e opções de alguns itens",
            "foram alterados no Trade.",
            "Verifique se o item é",
            "o mesmo item que você quer negociar.",
        ).forEachIndexed { index, texto ->
            val linha = TextView(context).apply {
                text = texto
                gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(escalaJanela, 11).toFloat())
                // The last line is drawn red, the others amber.
                setTextColor(if (index == 3) 0xFFFF1919.toInt() else 0xFFFFB300.toInt())
                includeFontPadding = false
            }
            // Lines are 18 units tall, stacked from 29 units below the panel top.
            painel.addView(linha, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                px(escalaJanela, 18),
            ).apply { topMargin = px(escalaJanela, 29 + index * 18) })
        }
        botao(painel, escalaJanela, "troca-reconfirmar-ok", "Confirmar", 21) {
            // Confirms only if no offer changed, the view is attached and editing is still
            // allowed; the dialog closes either way.
            if (revisao == atual && isAttachedToWindow && podeEditar()) confirmar(true)
            janela.dismiss()
        }
        botao(painel, escalaJanela, "troca-reconfirmar-voltar", "Cancelar", 120) {
            janela.dismiss()
        }
        janela.setContentView(painel)
        // Any dismissal, including from informar or detachment, clears the reference.
        janela.setOnDismissListener { janelaConfirmacao = null }
        janelaConfirmacao = janela
        janela.show()
        // Places the dialog at the top centre, 100 units down, at 213x130 units, with no dimming
        // and a transparent frame so the texture shows.
        janela.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            attributes = attributes.apply {
                y = px(escalaJanela, 100)
            }
            setLayout(px(escalaJanela, 213), px(escalaJanela, 130))
        }
    }

    /**
     * Never returns less than 1, e.g. 1 * 0.5 would give 0 and becomes 1.
     */
    private fun px(escala: Float, valor: Int): Int = (valor * escala).toInt().coerceAtLeast(1)

    private fun textura(nome: String): BitmapDrawable =
        BitmapDrawable(resources, arte(nome)).apply { gravity = Gravity.FILL }

    private fun botao(
        painel: FrameLayout,
        escalaJanela: Float,
        arte: String,
        descricao: String,
        x: Int,
        acao: () -> Unit,
    ) {
        painel.addView(View(context).apply {
            contentDescription = descricao
            background = StateListDrawable().apply {
                // The pressed state is added first because a StateListDrawable uses the first
                // matching entry, and the empty state set matches every state.
                addState(intArrayOf(android.R.attr.state_pressed), textura("$arte-pressionado"))
                addState(IntArray(0), textura(arte))
            }
            setOnClickListener { acao() }
        }, FrameLayout.LayoutParams(px(escalaJanela, 70), px(escalaJanela, 21)).apply {
            leftMargin = px(escalaJanela, x)
            topMargin = px(escalaJanela, 90)
        })
    }

    override fun onDetachedFromWindow() {
        // Closes the dialog so it does not outlive the view's window.
        janelaConfirmacao?.dismiss()
        super.onDetachedFromWindow()
    }

    private fun confirmar(valor: Boolean) {
        // Confirmation waits while a move or Zen change is pending; the local flag changes as soon
        // as the packet is sent, without a server reply.
        if (pendente != null || zenPendente != null ||
            !enviar(CyroVexSocial.pacote(60, if (valor) 1 else 0))
        ) return
        confirmado = valor
        if (valor) confirmouAntes = true
        invalidate()
    }

    fun informar(evento: CyroVexSocial.Evento) {
        when (evento) {
            is CyroVexSocial.Evento.Oferta -> {
                val item = evento.item
                // A null item means the other side removed what was in that slot.
                if (item == null) {
                    remota.remove(evento.slot)
                } else {
                    remota[evento.slot] = item
                }
                // Any change to the remote offer resets both confirmations.
                confirmado = false
                outroConfirmou = false
            }
            is CyroVexSocial.Evento.Zen -> {
                zenRemoto = evento.valor
                confirmado = false
                outroConfirmou = false
            }
            is CyroVexSocial.Evento.ZenEnviado -> {
                // Replies with nothing pending are ignored; a refusal drops the pending amount and
                // keeps the previous offer.
                val valor = zenPendente ?: return
                zenPendente = null
                if (evento.aceito) {
                    zenProprio = valor
                    confirmado = false
                    outroConfirmou = false
                }
            }
            is CyroVexSocial.Evento.Confirmacao -> {
                // Only estado 1 marks the other side as confirmed; estado 2 also clears the local
                // confirmation.
                if (evento.estado == 2) confirmado = false
                outroConfirmou = evento.estado == 1
            }
            is CyroVexSocial.Evento.Movimento -> {
                // Replies without a pending move are ignored; move type 1 places the item at the
                // target slot, any other type removes that slot.
                val atual = pendente ?: return
                pendente = null
                if (evento.aceito) {
                    if (atual.troca == 1) {
                        propria[atual.destino] = atual.origem
                    } else {
                        propria.remove(atual.destino)
                    }
                    confirmado = false
                    outroConfirmou = false
                } else {
                    aviso("O servidor recusou o movimento do item.")
                }
            }
            else -> return
        }
        // Every handled event except a Confirmacao with estado other than 2 counts as a revision;
        // unknown events returned earlier without a redraw.
        if (evento !is CyroVexSocial.Evento.Confirmacao || evento.estado == 2) {
            revisao++
            janelaConfirmacao?.dismiss()
        }
        invalidate()
    }

    private fun editarZen() {
        val campo = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Ten digits still parse as a Long, so values above the limit are caught by the range
            // check, not by parsing.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
            setText(zenProprio.toString())
            selectAll()
        }
        AlertDialog.Builder(context)
            .setTitle("Oferecer Zen")
            .setView(campo)
            .setNegativeButton("Voltar", null)
            .setPositiveButton("Aplicar") { _, _ ->
                val valor = campo.text.toString().toLongOrNull()
                // The amount already offered counts as available, capped at 2,000,000,000, e.g.
                // balance 500 with 100 offered allows 0 to 600.
                val máximo = minOf(saldo() + zenProprio, 2_000_000_000L)
                if (valor == null || valor !in 0..máximo) {
                    aviso("Digite um valor dentro do saldo disponível.")
                } else if (valor != zenProprio && isAttachedToWindow && !encerrando) {
                    // Value is sent as four little-endian bytes.
                    val bytes = IntArray(4) { index -> (valor ushr (index * 8)).toInt() and 0xff }
                    // For example 1000 is sent as 232, 3, 0, 0; zenProprio changes only when the
                    // ZenEnviado reply accepts it.
                    if (enviar(CyroVexSocial.pacote(58, 0, *bytes))) {
                        zenPendente = valor
                        invalidate()
                    }
                }
            }
            .show()
    }

    private fun aviso(texto: String) {
        Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()
    }

    private fun moverItem(item: CyroVexInventarioDados.Item, slot: Int, tipo: Int) {
        // Type 1 adds the item to the offer and type 2 removes it; the move stays pending until
        // informar receives the reply.
        if (!podeEditar() || !isAttachedToWindow) return
        val movimento = CyroVexInventarioDados.Movimento(item, slot, tipo)
        if (mover(movimento)) {
            pendente = movimento
            invalidate()
        }
    }

    // Finds the first slot of the 8x4 offer grid where the item fits without overlapping.
    private fun primeiroEspaco(item: CyroVexInventarioDados.Item, destino: Int?): Int? {
        // Marks each cell covered by an offered item by linear index slot + row*8 + column,
        // clamped to the last cell.
        val ocupados = BooleanArray(32)
        propria.forEach { (slot, existente) ->
            val definicao = catalogo.definicao(existente.id)
            repeat(definicao.altura) { linha ->
                repeat(definicao.largura) { coluna ->
                    ocupados[(slot + linha * 8 + coluna).coerceAtMost(31)] = true
                }
            }
        }
        val definicao = catalogo.definicao(item.id)
        // A slot fits if the item stays inside 8 columns and 4 rows and every covered cell is
        // free, e.g. a 2x3 item at slot 14 (column 6, row 1) fits when those six cells are empty.
        return (destino?.let { it..it } ?: ocupados.indices).firstOrNull { slot ->
            val coluna = slot % 8
            val linha = slot / 8
            coluna + definicao.largura <= 8 && linha + definicao.altura <= 4 &&
                (0 until definicao.altura).all { dy ->
                    (0 until definicao.largura).all { dx -> !ocupados[slot + dy * 8 + dx] }
                }
        }
    }
}
