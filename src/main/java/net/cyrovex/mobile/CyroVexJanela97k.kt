/*
 * A custom View that paints one of three fixed panels (shop, vault or attribute sheet) on a
 * 190×433 logical canvas, scaled to fit, and maps touches back into the same coordinates. The
 * owner pushes state in through atualizar, informarZen, informarTrava, informarCompra and
 * atualizarFicha. Each of these stores a field and invalidates, and onDraw reads those fields.
 * Touches select grid items, request purchases or spend stat points through the injected
 * callbacks, whose Boolean result picks the status text or a toast. Nothing draws or reacts to
 * touch until onSizeChanged has set the scale.
 */
package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale

/**
 * Desenha os painéis de loja/baú e a janela de distribuição de atributos.
 */
class CyroVexJanela97k(
    context: Context,
    val tipo: Tipo,
    private val fechar: () -> Unit,
    private val personagem: CyroVexCharacterPackets.Personagem? = null,
    private var mundo: CyroVexCharacterPackets.EntradaMundo? = null,
    private val ferreiro: Boolean = false,
    private val adicionarPonto: (Int) -> Boolean = { false },
    private val comprar: (Int) -> Boolean = { false }
) : View(context) {
    // Each constant names its background asset and the title used as the content description.
    enum class Tipo(val arte: String, val titulo: String) {
        LOJA("loja", "Loja"),
        BAU("bau", "Baú"),
        ATRIBUTOS("atributos", "Atributos")
    }

    // Factor from view pixels to logical units. It stays zero until the first size change, and
    // while it is zero onDraw and onTouchEvent return at once.
    private var escala = 0f
    // Loaded eagerly, so a missing background throws at construction; the other icons load on
    // first use.
    private val fundo = imagem(context, tipo.arte)
    private val ocupado by lazy { imagem(context, "slot-ocupado") }
    private val reparar by lazy { imagem(context, "reparar") }
    private val cadeadoAberto by lazy { imagem(context, "bau-aberto") }
    private val cadeadoTrancado by lazy { imagem(context, "bau-trancado") }
    private val ponto by lazy { imagem(context, "ponto") }
    // Grid entry whose area is in logical units: 8 columns of 20-unit cells starting at (15, 50),
    // clipped to 8 columns and 15 rows. For example slot 10 gives column 2, row 1, so the left
    // edge is 55 and the top is 70.
    private data class Produto(val item: CyroVexInventarioDados.Item, val area: RectF, val arte: Bitmap?)

    private val catalogo by lazy { CyroVexArteItens(context) }
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    // Reused by every draw call so that onDraw allocates no rectangles.
    private val destino = RectF()
    private val numero = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR"))
    // selecionado is the item whose name is drawn and the target of the buy button; it survives
    // until the next atualizar.
    private var produtos: List<Produto> = emptyList(); private var selecionado: Produto? = null
    private var produtoTocado: Produto? = null
    // status starts with a loading message only for the shop.
    private var zen: Long? = null; private var trancado = false; private var status = if (tipo == Tipo.LOJA) "Carregando produtos…" else ""
    init { isClickable = true; contentDescription = tipo.titulo }

    /** Reconstrói a grade a partir da última sincronização de inventário. */
    fun atualizar(itens: List<CyroVexInventarioDados.Item>) { produtos = itens.filter { it.slot in 0 until 120 }.map { item -> val def = catalogo.definicao(item.id); val x = item.slot % 8; val y = item.slot / 8; Produto(item, RectF(15f + x * 20f, 50f + y * 20f, 15f + minOf(8, x + def.largura.coerceAtLeast(1)) * 20f, 50f + minOf(15, y + def.altura.coerceAtLeast(1)) * 20f), catalogo.imagem(item, tipo == Tipo.LOJA)) }; selecionado = null; status = if (tipo == Tipo.LOJA && itens.isEmpty()) "Loja vazia" else ""; invalidate() }

    // Only the vault draws this value; while it is null a dash is shown.
    fun informarZen(valor: Long) { zen = valor; invalidate() }
    // Picks the vault title and the padlock icon.
    fun informarTrava(valor: Boolean) { trancado = valor; invalidate() }
    // The message stays until the next atualizar or purchase request replaces it.
    fun informarCompra(estado: CyroVexHudPackets.Evento.EstadoCompra) { status = when (estado) {
        CyroVexHudPackets.Evento.EstadoCompra.CONFIRMADA -> "Compra confirmada"
        CyroVexHudPackets.Evento.EstadoCompra.RECUSADA -> "Compra recusada pelo GameServer"
        CyroVexHudPackets.Evento.EstadoCompra.SEM_RESPOSTA -> "Sem resposta do GameServer"
    }; invalidate() }

    /** Atualiza a ficha do personagem. */
    fun atualizarFicha(valor: CyroVexCharacterPackets.EntradaMundo) { mundo = valor; invalidate() }

    // The smaller ratio keeps the whole panel visible with its aspect ratio. For example a
    // 380×1000 view gives min(2, 2.31) = 2.
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { escala = minOf(w.toFloat() / LARGURA, h.toFloat() / ALTURA) }

    // Everything drawn between save and restore uses logical units.
    override fun onDraw(canvas: Canvas) {
        if (escala <= 0f) return
        canvas.save(); canvas.scale(escala, escala); desenhar(canvas, fundo, 0f, 0f, LARGURA, ALTURA)
        if (tipo == Tipo.ATRIBUTOS) desenharAtributos(canvas) else desenharComercio(canvas)
        canvas.restore()
    }

    private fun desenharAtributos(canvas: Canvas) {
        // Throws if the attribute window was built without personagem or draws before mundo has
        // been given.
        val ficha = requireNotNull(personagem); val card = requireNotNull(mundo); val atributos = card.atributos
        texto(canvas, ficha.nome, 95f, 21f, 13f); texto(canvas, CyroVexSelecao.classeNome(ficha.classe), 95f, 36f, 11f)
        texto(canvas, "Level ${ficha.nivel}", 51f, 71f, 11f); texto(canvas, "${idioma("Pontos", "Points", "Puntos")}: ${atributos.pontos}", 131f, 69f, 11f, AZUL)
        texto(canvas, "EXP ${numero.format(card.experiencia)} / ${numero.format(card.proximaExperiencia)}", 95f, 92f, 10f)
        texto(canvas, "${idioma("Pontos de fruta", "Fruit points", "Puntos de fruta")} ${card.pontosFruta} / ${card.maxPontosFruta}", 95f, 106f, 10f)
        listOf(
            idioma("Força", "Strength", "Fuerza") to atributos.forca,
            idioma("Agilidade", "Agility", "Agilidad") to atributos.agilidade,
            idioma("Vitalidade", "Vitality", "Vitalidad") to atributos.vitalidade,
            idioma("Energia", "Energy", "Energía") to atributos.energia
        ).forEachIndexed { indice, (nome, valor) ->
            val y = 131f + indice * 60f; texto(canvas, "$nome $valor", 51f, y, 10f, AZUL)
            // Plus icons appear only while points remain, at the same x range that onTouchEvent
            // tests.
            if (atributos.pontos > 0) desenhar(canvas, ponto, 125f, y - 16f, 24f, 24f)
        }
        texto(canvas, "${idioma("Vida", "Life", "Vida")} ${card.vida} / ${card.vidaMaxima}", 95f, 267f, 11f)
        texto(canvas, "Mana ${card.mana} / ${card.manaMaxima}", 95f, 327f, 11f)
    }

    private fun desenharComercio(canvas: Canvas) {
        texto(canvas, if (tipo == Tipo.BAU) { if (trancado) idioma("Baú (trancado)", "Vault (locked)", "Baúl (cerrado)") else idioma("Baú (aberto)", "Vault (open)", "Baúl (abierto)") } else idioma("Loja", "Shop", "Tienda"), 95f, 22f, 13f)
        produtos.forEach { produto ->
            val box = produto.area
            // Tiles the occupied-slot image over every cell the item covers, so a 2×3 item paints
            // six tiles.
            for (y in box.top.toInt() until box.bottom.toInt() step 20) for (x in box.left.toInt() until box.right.toInt() step 20) desenhar(canvas, ocupado, x.toFloat(), y.toFloat(), 20f, 20f)
            val arte = produto.arte
            if (arte == null) {
                // Without art, the item name is shrunk to fit the box width minus 3.
                texto(canvas, catalogo.definicao(produto.item.id).nome, box.centerX(), box.centerY() + 3f, 9f, AZUL, box.width() - 3f)
            } else {
                // Aspect-preserving fit inside a 3-unit inset. A 40×60 box with 64×64 art gives
                // min(37/64, 57/64), a centred 37-unit square.
                val escala = minOf((box.width() - 3f) / arte.width, (box.height() - 3f) / arte.height)
                val largura = arte.width * escala; val altura = arte.height * escala
                destino.set(box.centerX() - largura / 2f, box.centerY() - altura / 2f, box.centerX() + largura / 2f, box.centerY() + altura / 2f)
                catalogo.desenhar(canvas, produto.item, arte, destino, pincel)
            }
            catalogo.desenharQuantidade(canvas, produto.item, box)
        }
        // While any visible item with art has the excellent glow, the view redraws every 80 ms to
        // animate it.
        if (produtos.any { it.arte != null && catalogo.temBrilhoExcelente(it.item) }) postInvalidateDelayed(80L)
        if (tipo == Tipo.BAU) {
            texto(canvas, "Zen", 33f, 366f, 10f, AZUL)
            texto(canvas, zen?.let { numero.format(it) } ?: "—", 106f, 366f, 11f, AZUL)
            desenhar(canvas, if (trancado) cadeadoTrancado else cadeadoAberto, 126f, 390f, 24f, 24f)
        } else if (ferreiro) {
            // Two repair icons, matching the repair tap zones in onTouchEvent.
            desenhar(canvas, reparar, 85f, 365f, 24f, 24f); desenhar(canvas, reparar, 115f, 365f, 24f, 24f)
        }
        // Drawn after the grid so the name overlays the items.
        selecionado?.let { catalogo.desenharNome(canvas, it.item, it.area) }
        // The vault places status lower to clear its Zen row and padlock.
        if (status.isNotEmpty()) texto(canvas, status, 95f, if (tipo == Tipo.BAU) 427f else 414f, 11f, AZUL)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (escala <= 0f) return false; val x = event.x / escala; val y = event.y / escala
        // lastOrNull takes the item drawn last, which is the topmost. The selection is kept even
        // if the press is later cancelled.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && tipo != Tipo.ATRIBUTOS) { produtoTocado = produtos.lastOrNull { it.area.contains(x, y) }; produtoTocado?.let { selecionado = it }; invalidate() }
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) produtoTocado = null
        // DOWN and MOVE are consumed; actions happen only on UP.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        performClick()
        if (tipo == Tipo.ATRIBUTOS) {
            // Close button area.
            if (x in 20f..56f && y in 389f..427f) fechar()
            else {
                val atributos = mundo?.atributos ?: return true
                // Stat rows start at y 115, are 60 apart and 24 tall. For example y 240 gives 125
                // % 60 = 5 < 24, so index 2, which is the third entry of the list drawn above. A
                // false result means a request is pending.
                if (atributos.pontos > 0 && x in 125f..149f && y in 115f..319f && (y - 115f) % 60f < 24f && !adicionarPonto(((y - 115f) / 60f).toInt())) aviso("Aguarde a resposta do GameServer.")
            }
            return true
        }
        val tocado = produtoTocado
        produtoTocado = null
        // A release inside the same item before the long-press timeout buys it; a longer press
        // only selects it. Otherwise the button row at y 365–389 is tested.
        if (tipo == Tipo.LOJA && tocado != null && tocado.area.contains(x, y) && event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout()) solicitarCompra(tocado)
        else if (tipo == Tipo.LOJA && y in 365f..389f) { if (x in 25f..49f) selecionado?.let(::solicitarCompra); if (x in 55f..79f) aviso("Venda ainda indisponível"); if (ferreiro && (x in 85f..109f || x in 115f..139f)) aviso("Reparo ainda indisponível") }
        // Taps on the three vault buttons only show a notice.
        if (tipo == Tipo.BAU && y in 390f..414f && (x in 26f..50f || x in 76f..100f || x in 126f..150f)) aviso("Comandos do baú ainda indisponíveis")
        invalidate(); return true
    }

    // comprar receives the item's slot; false is shown as a previous purchase still pending.
    private fun solicitarCompra(produto: Produto) { status = if (comprar(produto.item.slot)) "Aguardando o GameServer…" else "Aguarde a compra anterior." }

    override fun performClick() = super.performClick()

    private fun aviso(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

    private fun idioma(pt: String, en: String, es: String) = CyroVexIdioma.texto(context, pt, en, es)

    // The shared paint is set to opaque white first, because its alpha also applies to bitmaps.
    private fun desenhar(canvas: Canvas, bitmap: Bitmap, x: Float, y: Float, w: Float, h: Float) { pincel.color = Color.WHITE; destino.set(x, y, x + w, y + h); canvas.drawBitmap(bitmap, null, destino, pincel) }

    private fun texto(canvas: Canvas, valor: String, x: Float, y: Float, tamanho: Float, cor: Int = Color.WHITE, maximo: Float = 172f) {
        // Text wider than maximo is scaled down proportionally; a 215-unit width at size 10 with
        // the default 172 becomes size 8.
        pincel.color = cor; pincel.textSize = tamanho; val largura = pincel.measureText(valor); if (largura > maximo) pincel.textSize *= maximo / largura; canvas.drawText(valor, x, y, pincel)
    }

    companion object {
        /**
         * Logical panel size that every coordinate in this class refers to.
         */
        const val LARGURA = 190f
        const val ALTURA = 433f
        private const val AZUL = 0xFF96DCFF.toInt()

        /**
         * Throws if the asset cannot be decoded.
         */
        fun imagem(context: Context, nome: String): Bitmap = context.assets.open("cyrovex/interface/paineis-97k/$nome.webp").use { requireNotNull(BitmapFactory.decodeStream(it)) }

        /**
         * Panel height is the parent height minus 8 dp margins, and width is capped at half the
         * inner width and at the panel's aspect ratio. For example a 2000×1000 parent at density 2
         * gives margin 16, height 968 and width min(984, 424) = 424. With aoLado the panel is
         * shifted left by its own width so it sits beside another panel at the right edge.
         */
        fun posicao(pai: View, aoLado: Boolean = false): FrameLayout.LayoutParams {
            val margem = (8f * pai.resources.displayMetrics.density).toInt(); val alturaInterna = pai.height - margem * 2; val altura = alturaInterna.coerceAtLeast(1)
            val largura = minOf(((pai.width - margem * 2) / 2).coerceAtLeast(1), (altura * LARGURA / ALTURA).toInt().coerceAtLeast(1))
            return FrameLayout.LayoutParams(largura, altura, Gravity.END or Gravity.TOP).apply { topMargin = margem; marginEnd = margem + if (aoLado) largura else 0 }
        }
    }
}
