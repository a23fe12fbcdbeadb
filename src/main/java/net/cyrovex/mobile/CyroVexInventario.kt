/*
 * Draws an inventory window as a custom View in a fixed 190 x 433 local coordinate space, scaled
 * and shifted by a projection, and turns taps, drags, long presses and hovers into the callbacks
 * passed to the constructor. atualizar rebuilds the list of placed items from server data: it
 * resolves each slot into a rectangle through the mirror layout and art from the catalog, then
 * drops any selection, held item, tooltip or spin that no longer matches. onDraw paints from that
 * list plus the shared state (selected slot, held item, last move message, spinning item).
 * onTouchEvent records the item under the finger on ACTION_DOWN and decides on ACTION_UP between
 * closing, trading, moving, dropping, equipping, learning or picking up.
 */
package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.PopupWindow
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/**
 * The Boolean callbacks report whether a request was sent: on false the view shows "Aguarde a
 * resposta anterior.". equiparPocao returns the text to display, and soltarNoChao receives
 * coordinates in the parent's space (view position plus touch offset).
 */
internal class CyroVexInventario(
    context: Context,
    zen: Long,
    private val mover: (CyroVexInventarioDados.Movimento) -> Boolean,
    private val fechar: () -> Unit,
    private val equiparPocao: (CyroVexInventarioDados.Item) -> String,
    private val aprenderMagia: (CyroVexInventarioDados.Item) -> Boolean,
    private val soltarNoChao: (CyroVexInventarioDados.Item, Float, Float) -> Boolean
) : View(context) {

    private val fundo = CyroVexJanela97k.imagem(context, "inventario")
    private val ocupado = CyroVexJanela97k.imagem(context, "slot-ocupado")
    private val catalogo = CyroVexArteItens(context)
    private val espelho = CyroVexEspelhoInventario.pc
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    /**
     * Reused for every bitmap draw, so no rectangle is allocated per frame.
     */
    private val destino = RectF()
    private val quadroGiro = Rect()
    /**
     * pt-BR integer grouping turns 1234567 into "1.234.567".
     */
    private val numero = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR"))
    private var dinheiro = numero.format(zen)
    private var posicionados: List<Posicionado> = emptyList()
    private var carregado = false
    /**
     * The highlighted slot whose details fill the bottom panel; itemNaMao is the item picked up by
     * a tap that waits for a second tap naming its destination.
     */
    private var slotSelecionado: Int? = null
    private var itemNaMao: CyroVexInventarioDados.Item? = null
    // Mensagem do último movimento; quando presente, substitui os detalhes do item.
    private var mensagemMovimento: String? = null
    /**
     * While non-null the view is in trade mode: onTouchEvent routes gestures to it, and
     * soltarSelecionado refuses to drop.
     */
    var oferecerNaTroca: ((CyroVexInventarioDados.Item, Float?, Float?) -> Unit)? = null
    var cancelarTroca: (() -> Unit)? = null
    /**
     * The item under the finger at ACTION_DOWN, kept until ACTION_UP or ACTION_CANCEL.
     */
    private var origemGesto: Posicionado? = null
    private var toqueX = 0f
    private var toqueY = 0f
    /**
     * Starts from a zero size; onDraw and onTouchEvent do nothing while its escala is not
     * positive.
     */
    private var projecao = CyroVexEspelhoInventario.projetar(0, 0)
    // Descrições usadas na dica do item, criadas só quando necessárias.
    private val descricoes by lazy { CyroVexDescricaoItem(context) }
    private var dica: PopupWindow? = null
    private var itemNaDica: CyroVexInventarioDados.Item? = null
    /**
     * The item whose spin atlas is animated; inicioGiro is the uptime when that animation started.
     */
    private var itemEmGiro: CyroVexInventarioDados.Item? = null
    private var inicioGiro = 0L

    init {
        isClickable = true
        contentDescription = "Inventário do personagem"
    }

    /**
     * Items are sorted by slot, so later cells draw over earlier ones and itemEm's lastOrNull
     * picks the topmost. Reconciliation compares items by equality, so a changed item also clears
     * the held item, tooltip or spin.
     */
    fun atualizar(itens: List<CyroVexInventarioDados.Item>) {
        carregado = true
        posicionados = itens.sortedBy { it.slot }.map { item ->
            val definicao = catalogo.definicao(item.id)
            val caixa = espelho.area(item.slot, definicao.largura, definicao.altura)
            Posicionado(
                item = item,
                definicao = definicao,
                area = RectF(caixa.x, caixa.y, caixa.direita, caixa.base),
                imagem = catalogo.poseInventario(item)
            )
        }
        if (posicionados.none { it.item.slot == slotSelecionado }) {
            slotSelecionado = null
        }
        if (posicionados.none { it.item == itemNaMao }) {
            itemNaMao = null
        }
        if (itemNaDica != null && posicionados.none { it.item == itemNaDica }) {
            fecharDica()
        }
        if (itemEmGiro != null && posicionados.none { it.item == itemEmGiro }) {
            girar(null)
        }
        invalidate()
    }

    fun informarMovimento(mensagem: String) {
        mensagemMovimento = mensagem
        invalidate()
    }

    /**
     * Returns false when nothing is held, when the view is hidden or when trading. Otherwise it
     * returns true even if the ground drop is refused, and it clears the selection only when
     * soltarNoChao succeeds.
     */
    fun soltarSelecionado(x: Float, y: Float): Boolean {
        val item = itemNaMao ?: return false
        if (visibility != VISIBLE || oferecerNaTroca != null) return false
        if (soltarNoChao(item, x, y)) limparSelecao()
        return true
    }

    fun limparSelecao() {
        itemNaMao = null
        slotSelecionado = null
        fecharDica()
        girar(null)
        invalidate()
    }

    fun informarZen(zen: Long) {
        dinheiro = numero.format(zen)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputed on every resize, because both drawing and touch mapping depend on it.
        projecao = CyroVexEspelhoInventario.projetar(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val escala = projecao.escala
        if (escala <= 0f) return
        canvas.save()
        // Only a horizontal offset is applied before the uniform scale, so local y is the view y
        // divided by escala.
        canvas.translate(projecao.esquerda, 0f)
        canvas.scale(escala, escala)
        destino.set(0f, 0f, LARGURA, ALTURA)
        pincel.color = Color.WHITE
        canvas.drawBitmap(fundo, null, destino, pincel)
        texto(
            canvas,
            CyroVexIdioma.texto(context, "Inventário", "Inventory", "Inventario"),
            95f,
            22f,
            13f,
            Color.WHITE
        )
        posicionados.forEach { item ->
            val area = item.area
            val marcado = item.item.slot == slotSelecionado
            // Only grid slots, at or above SLOTS_EQUIPAMENTO, are tiled with the 20-unit occupied
            // texture; a 40 x 60 area gets 2 x 3 tiles.
            if (item.item.slot >= CyroVexInventarioDados.SLOTS_EQUIPAMENTO) {
                pincel.color = Color.WHITE
                var y0 = area.top.toInt()
                while (y0 < area.bottom.toInt()) {
                    var x0 = area.left.toInt()
                    while (x0 < area.right.toInt()) {
                        destino.set(
                            x0.toFloat(),
                            y0.toFloat(),
                            x0 + 20f,
                            y0 + 20f
                        )
                        canvas.drawBitmap(ocupado, null, destino, pincel)
                        x0 += 20
                    }
                    y0 += 20
                }
            }
            if (marcado) {
                // Translucent highlight, alpha 0x88, drawn inset one unit inside the cell.
                pincel.color = 0x88AC7338.toInt()
                canvas.drawRect(area.left + 1f, area.top + 1f, area.right - 1f, area.bottom - 1f, pincel)
            }
            item.imagem?.let { imagem ->
                val fator = minOf(
                    (area.width() - 4f) / imagem.width,
                    (area.height() - 4f) / imagem.height
                )
                val metade = fator / 2f
                destino.set(
                    area.centerX() - imagem.width * metade,
                    area.centerY() - imagem.height * metade,
                    area.centerX() + imagem.width * metade,
                    area.centerY() + imagem.height * metade
                )
                // Only the item in itemEmGiro animates, and only when the catalog supplies a spin
                // atlas for its id.
                val giro = if (item.item == itemEmGiro) {
                    catalogo.giroInventario(item.item.id)
                } else {
                    null
                }
                if (giro != null) {
                    // Atlas de 6 x 4 quadros, percorrido a cada 800 ms.
                    val decorrido = (SystemClock.uptimeMillis() - inicioGiro) % 800L
                    // 24 frames per 800 ms cycle: 500 ms elapsed gives frame 15, which is column 3
                    // and row 2 of the atlas.
                    val quadro = (decorrido * 24L / 800L).toInt()
                    val largura = giro.width / 6
                    val altura = giro.height / 4
                    val x = quadro % 6 * largura
                    val y = quadro / 6 * altura
                    quadroGiro.set(x, y, x + largura, y + altura)
                    catalogo.desenhar(canvas, item.item, giro, destino, pincel, quadroGiro)
                    // Requests the next frame for as long as the item is drawn spinning.
                    postInvalidateOnAnimation()
                } else {
                    catalogo.desenhar(canvas, item.item, imagem, destino, pincel)
                }
            } ?: texto(
                canvas,
                item.definicao.nome,
                area.centerX(),
                area.centerY() + 3f,
                9f,
                corTexto,
                area.width() - 3f
            )
            // Quantidade do item sobre a célula.
            catalogo.desenharQuantidade(canvas, item.item, area)
            // Nível do item sobre a célula.
            catalogo.desenharNivel(canvas, item.item, area)
        }
        // Redraws every 80 ms while any drawn item has the excellent glow, so the glow keeps
        // moving.
        if (posicionados.any { it.imagem != null && catalogo.temBrilhoExcelente(it.item) }) {
            postInvalidateDelayed(80)
        }
        texto(canvas, "Zen", 32f, 381f, 10f, 0xFF96DCFF.toInt())
        texto(canvas, dinheiro, 107f, 381f, 11f, 0xFF96DCFF.toInt())
        val selecionado = posicionados.firstOrNull { it.item.slot == slotSelecionado }
        if (selecionado != null) {
            val item = selecionado.item
            val corNome = if (item.excelente) 0xFF8BDB8D.toInt() else corTexto
            texto(canvas, catalogo.nome(item), 117f, 407f, 12f, corNome, 120f)
            val info = mutableListOf<String>(
                (if (item.id in 448..456) "Qtd. " else "Dur. ") + item.durabilidade
            )
            if (item.sorte) info += "Sorte"
            if (item.habilidade) info += "Habilidade"
            val linha = info.joinToString("  ·  ")
            texto(
                canvas,
                mensagemMovimento ?: if (itemNaMao == item) {
                    "Toque onde quer soltar"
                } else {
                    linha
                },
                117f,
                422f,
                10f,
                Color.WHITE,
                120f
            )
            catalogo.desenharNome(canvas, item, selecionado.area)
        } else {
            // With nothing selected the panel shows loading or empty status, unless a move message
            // is pending.
            val status = when {
                !carregado -> "Aguardando itens do servidor…"
                posicionados.isEmpty() -> "Inventário vazio"
                else -> ""
            }
            texto(canvas, mensagemMovimento ?: status, 117f, 410f, 10f, Color.WHITE, 120f)
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val escala = projecao.escala
        if (escala <= 0f) return false
        val x = projecao.xLocal(event.x)
        val y = projecao.yLocal(event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the horizontal range is checked, so touches left of the window are not
                // consumed and reach views beneath.
                if (x !in 0f..LARGURA) return false
                fecharDica()
                toqueX = x
                toqueY = y
                origemGesto = itemEm(x, y)
                girar(origemGesto?.item)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Manhattan distance above 8 local units counts as a drag: dx 5 and dy 4 give 9,
                // which stops the spin.
                if (abs(x - toqueX) + abs(y - toqueY) > 8f) girar(null)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                origemGesto = null
                girar(null)
                return true
            }
            MotionEvent.ACTION_UP -> {
                performClick()
                val arrastou = abs(x - toqueX) + abs(y - toqueY) > 8f
                val alvo = itemEm(x, y)
                val gesto = origemGesto
                if (arrastou || alvo?.item != gesto?.item) girar(null)
                // A drag moves the item touched at ACTION_DOWN, while a tap moves the previously
                // held item, giving a two-tap move.
                val origem = if (arrastou) gesto?.item else itemNaMao
                origemGesto = null
                val slot = espelho.slotEm(x, y)
                // In trade mode only the corner button or grid items are handled: a drag offers
                // with parent coordinates, a tap on the same item offers with null coordinates,
                // and every other branch below is skipped.
                oferecerNaTroca?.let { oferecer ->
                    when {
                        // Toque simples no botão do canto cancela a troca; fora da
                        // troca, o mesmo botão fecha o inventário.
                        !arrastou &&
                            x in 20f..56f &&
                            y in 389f..427f -> cancelarTroca?.invoke()
                        gesto == null || gesto.item.slot < CyroVexInventarioDados.SLOTS_EQUIPAMENTO -> Unit
                        arrastou -> oferecer(
                            gesto.item,
                            this.x + event.x,
                            this.y + event.y
                        )
                        alvo?.item == gesto.item -> oferecer(gesto.item, null, null)
                    }
                    invalidate()
                    return true
                }
                // The corner button area, 20..56 by 389..427, closes the window on a plain tap.
                if (!arrastou && x in 20f..56f && y in 389f..427f) fechar()
                else if (origem != null && slot != null) {
                    // Dropping on an item targets that item's slot, otherwise the slot under the
                    // point; the item's own slot just clears the selection.
                    val destino = alvo?.item?.slot ?: slot
                    if (destino == origem.slot) limparSelecao()
                    else {
                        if (mover(CyroVexInventarioDados.Movimento(origem, destino))) {
                            limparSelecao()
                            mensagemMovimento = "Aguardando o GameServer…"
                        } else mensagemMovimento = "Aguarde a resposta anterior."
                    }
                } else if (arrastou && origem != null && x !in 0f..LARGURA) {
                    if (soltarNoChao(origem, this.x + event.x, this.y + event.y)) limparSelecao()
                } else if (
                    !arrastou &&
                    alvo != null &&
                    alvo.item == gesto?.item &&
                    alvo.item.id in CyroVexInventarioDados.POCOES_CURA &&
                    event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()
                ) {
                    slotSelecionado = alvo.item.slot
                    mensagemMovimento = equiparPocao(alvo.item)
                } else if (
                    !arrastou &&
                    alvo != null &&
                    alvo.item == gesto?.item &&
                    alvo.item.slot >= CyroVexInventarioDados.SLOTS_EQUIPAMENTO &&
                    CyroVexInventarioDados.ensinaHabilidade(alvo.item.id)
                ) {
                    slotSelecionado = alvo.item.slot
                    mensagemMovimento =
                        if (aprenderMagia(alvo.item)) "Aguardando o GameServer…"
                        else "Aguarde a resposta anterior."
                } else if (!arrastou) {
                    slotSelecionado = alvo?.item?.slot
                    itemNaMao = alvo?.item
                    mensagemMovimento = null
                    alvo?.let { mostrarDica(it) }
                }
                invalidate()
                return true
            }
        }
        return true
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // Spin and tooltip follow the hover pointer, and hover exit clears both; the event is
        // consumed only while over an item.
        val alvo = if (event.actionMasked != MotionEvent.ACTION_HOVER_EXIT && !(projecao.escala <= 0f)) {
            itemEm(
                projecao.xLocal(event.x),
                projecao.yLocal(event.y)
            )
        } else {
            null
        }
        girar(alvo?.item)
        if (alvo == null) fecharDica() else mostrarDica(alvo)
        return alvo != null || super.onHoverEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * The last match wins, which is the topmost cell in the slot-sorted drawing order.
     */
    private fun itemEm(x: Float, y: Float): Posicionado? =
        posicionados.lastOrNull { it.area.contains(x, y) }

    private fun texto(
        canvas: Canvas,
        valor: String,
        x: Float,
        y: Float,
        tamanho: Float,
        cor: Int,
        limite: Float = 176f
    ) {
        pincel.color = cor
        pincel.textSize = tamanho
        val medido = pincel.measureText(valor)
        // Shrinks the font in proportion when the text is too wide: 240 units at size 10 with
        // limite 120 draws at size 5. Each call sets the size again before measuring.
        if (medido > limite) pincel.textSize *= limite / medido
        canvas.drawText(valor, x, y, pincel)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Hiding the view clears the held item, selection, tooltip and spin.
        if (visibility != VISIBLE) limparSelecao()
    }

    override fun onDetachedFromWindow() {
        fecharDica()
        super.onDetachedFromWindow()
    }

    private fun girar(item: CyroVexInventarioDados.Item?) {
        // Restarts the clock only on a change, so repeated hover events over one item do not reset
        // the animation.
        if (itemEmGiro == item) return
        itemEmGiro = item
        inicioGiro = SystemClock.uptimeMillis()
        invalidate()
    }

    private fun mostrarDica(item: Posicionado) {
        // Skips the work when the same item is already shown or the view is not on screen.
        if (itemNaDica == item.item || !isAttachedToWindow || !isShown) return
        fecharDica()
        val localizacao = IntArray(2)
        getLocationInWindow(localizacao)
        val densidade = resources.displayMetrics.density
        val margem = (8f * densidade).toInt()
        // The tooltip sits left of the view: at most 260 dp wide, capped by the space left of the
        // view minus two margins, and never below 1 px.
        val largura = (260f * densidade).toInt().coerceAtMost(
            localizacao[0] - margem * 2
        ).coerceAtLeast(1)
        val texto = TextView(context).apply {
            val cabecalho = listOf(catalogo.nome(item.item))
            text = (cabecalho + descricoes.linhas(item.item)).joinToString("\n")
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(if (item.item.excelente) 0xFF92E89A.toInt() else 0xFFFFDE9A.toInt())
            setPadding(margem, margem, margem, margem)
            background = GradientDrawable().apply {
                setColor(0xEF110E14.toInt())
                setStroke(1, 0xFFBD9B5F.toInt())
            }
        }
        texto.measure(
            MeasureSpec.makeMeasureSpec(largura, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val altura = texto.measuredHeight
        // Centres the tooltip on the item's cell in window pixels, clamped between the top margin
        // and the bottom of the root view.
        val y = (
            localizacao[1] + item.area.centerY() * projecao.escala - altura / 2
            ).toInt().coerceIn(margem, (rootView.height - altura - margem).coerceAtLeast(margem))
        dica = PopupWindow(texto, largura, altura, false).apply {
            // Not touchable and not focusable, so gestures keep reaching the inventory while it is
            // open.
            isTouchable = false
            showAtLocation(this@CyroVexInventario, Gravity.TOP or Gravity.LEFT, localizacao[0] - largura - margem, y)
        }
        itemNaDica = item.item
    }

    private fun fecharDica() {
        dica?.dismiss()
        dica = null
        itemNaDica = null
    }

    /**
     * One drawable item: area is in the window's local units, and imagem is null when the catalog
     * has no inventory pose.
     */
    private data class Posicionado(
        val item: CyroVexInventarioDados.Item,
        val definicao: CyroVexArteItens.Definicao,
        val area: RectF,
        val imagem: Bitmap?
    )

    companion object {
        /**
         * The design size of the window in local units; the projection scales it to the view.
         */
        private const val LARGURA = 190f
        private const val ALTURA = 433f
        private val corTexto = CyroVexTema.texto
    }
}
