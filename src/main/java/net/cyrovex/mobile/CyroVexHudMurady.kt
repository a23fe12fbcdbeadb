/*
 * Draws the in-world HUD as a FrameLayout over the scene: status labels for life, mana, zen,
 * coordinates, FPS and safe zone, a menu row, a scrolling skill bar and the potion, auto and
 * attack buttons. Server data arrives through informar and updates a local copy of mundo plus the
 * skill, quest, destination and chat stores that the panels read. User actions leave only through
 * the constructor's callbacks, whose Boolean result decides whether a toast is shown. Each group
 * added with adicionar can be dragged while edit mode is on, and its offset is saved by index in
 * preferences. indisponivel ends all of this when the session stops.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.children
import androidx.core.view.isVisible
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * HUD do mundo: vida, mana, atalhos e os painéis que ele abre. O próprio layout não é clicável,
 * então um toque fora dos controles segue para o terreno abaixo.
 */
internal class CyroVexHudMurady(
    context: Context,
    private val personagem: CyroVexCharacterPackets.Personagem,
    private var mundo: CyroVexCharacterPackets.EntradaMundo,
    private val alternarInventario: () -> Unit,
    private val definirComercio: (Boolean) -> Unit,
    private val definirDirecional: (Boolean) -> Unit,
    private val enviarChat: (String) -> Boolean,
    private val enviarNpc: (Int) -> Boolean,
    private val registrarArqueiro: (Int) -> Boolean,
    private val comprarItem: (Int) -> Boolean,
    private val usarPocao: (Int) -> Boolean,
    private val enviarIdioma: (CyroVexIdioma.Idioma) -> Unit,
    private val enviarPonto: (Int) -> Boolean,
    private val atacar: (Int?) -> Unit,
    private val definirEfeitos: (Boolean, Boolean) -> Unit,
    private val atacarAutomatico: (Int) -> Unit,
    private val definirCamera360: (Boolean) -> Unit,
    private val trocarPersonagem: () -> Boolean,
    private val sair: () -> Unit,
    private val aplicarGraficos: () -> Unit
) : FrameLayout(context) {
    /**
     * Holds the option toggles and each movable group's offset under keys posicao-N-x and
     * posicao-N-y, stored in dp so they survive a change of screen density.
     */
    private val preferencias = context.getSharedPreferences("cyrovex-hud", Context.MODE_PRIVATE)
    private val graficos = CyroVexGraficos(context)
    /**
     * pt-BR grouping uses dots, so a zen balance of 1234567 is shown as "1.234.567";
     * mapasRenderizar also uses it for destination costs.
     */
    private val numero = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR"))
    private val vida = rotulo(0xFF8E1B26.toInt())
    private val mana = rotulo(0xFF1B3A8E.toInt())
    private val saldo = rotulo(CyroVexTema.grafite)
    private val coordenadas = rotulo(CyroVexTema.grafite)
    /**
     * Stays hidden until atualizarFps receives a value while the graphics option mostrarFps is on.
     */
    private val fps = rotulo(CyroVexTema.grafite).apply { isVisible = false }
    /**
     * Shown and hidden only by atualizarZonaSegura.
     */
    private val zonaSegura = rotulo(0xFF1E6B3A.toInt()).apply {
        text = idioma("Zona segura", "Safe zone", "Zona segura")
        isVisible = false
    }
    /**
     * Rebuilt from scratch by atualizarBarra each time the learned skills change.
     */
    private val barra = LinearLayout(context)
    private val botaoPocao = botao(idioma("Poção", "Potion", "Poción")) { usarPocaoRapida() }
    private val botaoAuto = botao("Auto", CyroVexHudMuradyAtaqueAutomaticoRef(this))
    /**
     * Sends the selected skill id, or null for a plain strike when no skill is chosen.
     */
    private val botaoAtacar = botao(idioma("Atacar", "Attack", "Atacar")) { atacar(magia) }
    /**
     * Hidden until "Editar posições" turns edit mode on; concluirEdicao hides it again.
     */
    private val edicao = LinearLayout(context).apply {
        isVisible = false
        addView(botao(idioma("Concluir", "Done", "Listo"), CyroVexHudMuradyConcluirEdicaoRef(this@CyroVexHudMurady)))
        addView(botao(idioma("Restaurar", "Reset", "Restaurar"), CyroVexHudMuradyRestaurarPosicoesRef(this@CyroVexHudMurady)))
    }
    // Grupos que o modo de edição arrasta; o índice de cada um nomeia a posição salva.
    private val moveis = mutableListOf<View>()
    private var editando = false
    /**
     * The group being dragged, set on ACTION_DOWN and cleared on UP or CANCEL.
     */
    private var arrastado: View? = null
    /**
     * Raw screen coordinates of the previous touch event; each ACTION_MOVE moves the group by the
     * difference from them.
     */
    private var toqueX = 0f
    private var toqueY = 0f

    /**
     * Never holds more than MENSAGENS lines; registrar drops the oldest one first.
     */
    private val mensagens = ArrayDeque<CyroVexChat97k.Linha>()
    /**
     * Keyed by skill slot, so a new entry for a slot replaces the old one.
     */
    private val habilidades = linkedMapOf<Int, CyroVexHudPackets.Habilidade>()
    /**
     * Sorted by quest id, so mostrarMissoes lists quests in ascending order.
     */
    private val missoes = sortedMapOf<Int, Int>()
    private var destinos: List<CyroVexHudPackets.Destino> = emptyList()
    private var itens: List<CyroVexInventarioDados.Item> = emptyList()
    /**
     * Item id of the healing potion on the quick button; null when the bag has none.
     */
    private var pocao: Int? = null
    /**
     * Selected skill id; null means a plain strike, and the Golpe button, whose tag is null, is
     * then the one marked.
     */
    private var magia: Int? = null
    private var automatico = false
    /**
     * Nullable so that the first call to atualizarZonaSegura always applies, whatever the value.
     */
    private var segura: Boolean? = null
    /**
     * Kept so the graphics dialog can read the current rate through its lambda.
     */
    private var ultimoFps = 0
    private var mostrarDirecional = true
    private var npcConversa: CyroVexHudPackets.Npc? = null
    private var chatAberto: CyroVexChat97k? = null
    private var janelaAtributos: CyroVexJanela97k? = null
    private var comercio: CyroVexJanela97k? = null
    private var painel: CyroVexPainelCompacto? = null
    private var arqueiro: CyroVexPainelCompacto? = null
    private var contagemArqueiro: TextView? = null

    /**
     * Attacks with the selected skill and reposts itself every INTERVALO_ATAQUE (700 ms) until
     * pararAtaqueAutomatico removes it; while magia is null a pass only reposts.
     */
    private val repetirAutomatico = object : Runnable {
        override fun run() {
            magia?.let(atacarAutomatico)
            postDelayed(this, INTERVALO_ATAQUE)
        }
    }
    /**
     * Posted only while the attack button is held; each pass attacks and schedules the next 700 ms
     * later.
     */
    private val repetirAtaque = object : Runnable {
        override fun run() {
            atacar(magia)
            postDelayed(this, INTERVALO_ATAQUE)
        }
    }

    /**
     * The order of the adicionar calls fixes each group's index in moveis and therefore its saved
     * offset: status 0, menu 1, skill bar 2, actions 3. The directional pad added later becomes 4,
     * so changing this order would move groups to another group's saved position.
     */
    init {
        val status = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(vida, mana, saldo, coordenadas, fps, zonaSegura).forEach { addView(it, LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT)) }
        }
        val menu = LinearLayout(context).apply {
            addView(botao(idioma("Inventário", "Inventory", "Inventario")) { alternarInventario() })
            addView(botao("Chat", CyroVexHudMuradyChatRef(this@CyroVexHudMurady)))
            addView(botao(idioma("Atributos", "Stats", "Atributos"), CyroVexHudMuradyAtributosRef(this@CyroVexHudMurady)))
            addView(botao(idioma("Mapas", "Maps", "Mapas"), CyroVexHudMuradyMapasRef(this@CyroVexHudMurady)))
            addView(botao(idioma("Missões", "Quests", "Misiones"), CyroVexHudMuradyMissoesRef(this@CyroVexHudMurady)))
            addView(botao(idioma("Opções", "Options", "Opciones"), CyroVexHudMuradyConfiguracoesRef(this@CyroVexHudMurady)))
        }
        val acoes = LinearLayout(context).apply {
            listOf(botaoPocao, botaoAuto, botaoAtacar).forEach { addView(it, LinearLayout.LayoutParams(dp(72), dp(44))) }
        }
        val rolagem = HorizontalScrollView(context).apply { addView(barra) }
        // Segurar o botão repete o ataque quando a opção "Repetir magia" está ligada.
        botaoAtacar.setOnTouchListener { _, evento ->
            when (evento.actionMasked) {
                // The first repeat comes 700 ms after the press, because the tap itself already
                // attacks through the click listener.
                MotionEvent.ACTION_DOWN -> if (graficos.repetirMagia) postDelayed(repetirAtaque, INTERVALO_ATAQUE)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> removeCallbacks(repetirAtaque)
            }
            // Returning false leaves the event to the Button, so its normal click still fires.
            false
        }
        adicionar(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { topMargin = dp(8); marginStart = dp(8) })
        adicionar(menu, LayoutParams(LayoutParams.WRAP_CONTENT, dp(36), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(8) })
        adicionar(rolagem, LayoutParams(dp(300), dp(36), Gravity.BOTTOM or Gravity.END).apply { bottomMargin = dp(60); marginEnd = dp(8) })
        adicionar(acoes, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { bottomMargin = dp(8); marginEnd = dp(8) })
        // Added with addView instead of adicionar, so the Done and Reset bar can't be dragged and
        // has no saved offset.
        addView(edicao, LayoutParams(LayoutParams.WRAP_CONTENT, dp(44), Gravity.CENTER))
        // Fills the labels, the skill bar and the potion button once before any server event
        // arrives.
        atualizarMundo(mundo)
        atualizarCoordenadas(CyroVexMovimento.Posicao(mundo.x, mundo.y))
        atualizarBarra()
        atualizarPocoes(emptyList())
    }

    /**
     * Its index in moveis is the number of groups added before it, 4 after init, so it has to be
     * added after init and only once.
     */
    fun adicionarDirecional(direcional: CyroVexDirecional) =
        adicionar(direcional, LayoutParams(dp(150), dp(150), Gravity.BOTTOM or Gravity.START).apply { bottomMargin = dp(8); marginStart = dp(8) })

    /**
     * Restores the saved offset in dp times density before registering the view; an offset of 20
     * dp at density 2.5 becomes 50 px.
     */
    private fun adicionar(view: View, parametros: LayoutParams) {
        addView(view, parametros)
        val densidade = resources.displayMetrics.density
        view.translationX = preferencias.getFloat("posicao-${moveis.size}-x", 0f) * densidade
        view.translationY = preferencias.getFloat("posicao-${moveis.size}-y", 0f) * densidade
        moveis += view
    }

    fun atualizarZonaSegura(segura: Boolean) {
        // Skips the update when the state is unchanged.
        if (this.segura == segura) return
        this.segura = segura
        zonaSegura.isVisible = segura
    }

    fun atualizarCoordenadas(posicao: CyroVexMovimento.Posicao) {
        coordenadas.text = "${posicao.x}, ${posicao.y}"
    }

    /**
     * A null rate hides the label but is stored as 0 for the graphics dialog.
     */
    fun atualizarFps(fps: Int?) {
        ultimoFps = fps ?: 0
        this.fps.text = "FPS $ultimoFps"
        this.fps.isVisible = fps != null && graficos.mostrarFps
    }

    /**
     * The single entry point for server events; it updates the local state and then refreshes only
     * the affected view or the window that is open.
     */
    fun informar(evento: CyroVexHudPackets.Evento) {
        when (evento) {
            is CyroVexHudPackets.Evento.Chat -> registrar(
                if (evento.privado) CyroVexChat97k.Linha("[${evento.nome}] ${evento.texto}", 0xFFFF9AD5.toInt(), 0)
                else CyroVexChat97k.Linha("${evento.nome}: ${evento.texto}", Color.WHITE, 0)
            )
            is CyroVexHudPackets.Evento.Aviso -> registrar(CyroVexChat97k.Linha(evento.texto, 0xFFFFD75A.toInt(), 0x66000000))
            is CyroVexHudPackets.Evento.Recurso -> atualizarMundo(
                when {
                    // The checks run in this order so an event for maximum life isn't taken as
                    // current life; with both flags off it sets the current mana.
                    evento.vida && evento.maximo -> mundo.copy(vidaMaxima = evento.valor)
                    evento.vida -> mundo.copy(vida = evento.valor)
                    evento.maximo -> mundo.copy(manaMaxima = evento.valor)
                    else -> mundo.copy(mana = evento.valor)
                }
            )
            // Só a forma longa do dano traz a vida restante, e ela é a do herói.
            is CyroVexHudPackets.Evento.Dano -> evento.vidaRestante?.let { atualizarMundo(mundo.copy(vida = it)) }
            is CyroVexHudPackets.Evento.DanoHeroi ->
                atualizarMundo(mundo.copy(vida = evento.vidaRestante ?: (mundo.vida - evento.valor).coerceAtLeast(0)))
            is CyroVexHudPackets.Evento.Ficha -> atualizarMundo(
                mundo.copy(
                    atributos = evento.atributos, vida = evento.vida, vidaMaxima = evento.vidaMaxima,
                    mana = evento.mana, manaMaxima = evento.manaMaxima
                )
            )
            is CyroVexHudPackets.Evento.Ponto -> pontuar(evento)
            is CyroVexHudPackets.Evento.Zen -> atualizarMundo(mundo.copy(zen = evento.saldo))
            is CyroVexHudPackets.Evento.Habilidades -> {
                // A replacing event empties the store first; after that each value is either
                // removed by slot or upserted, and the bar is rebuilt.
                if (evento.substituir) habilidades.clear()
                evento.valores.forEach { if (evento.excluir) habilidades.remove(it.slot) else habilidades[it.slot] = it }
                atualizarBarra()
            }
            is CyroVexHudPackets.Evento.Missoes -> {
                if (evento.substituir) missoes.clear()
                // A state of 0 removes the quest, so mostrarMissoes lists only quests with a
                // nonzero state.
                evento.estados.forEach { (id, estado) -> if (estado == 0) missoes.remove(id) else missoes[id] = estado }
            }
            is CyroVexHudPackets.Evento.Mapas -> destinos = evento.destinos
            is CyroVexHudPackets.Evento.Compra -> comercio?.informarCompra(evento.estado)
            is CyroVexHudPackets.Evento.Conversa.Servico -> abrirComercio()
            is CyroVexHudPackets.Evento.Conversa.Loja -> comercio?.atualizar(evento.itens)
            is CyroVexHudPackets.Evento.Conversa.ZenBau -> comercio?.informarZen(evento.guardado)
            is CyroVexHudPackets.Evento.Conversa.TravaBau -> comercio?.informarTrava(evento.trancado)
            is CyroVexHudPackets.Evento.Conversa.ArqueiroAberto -> abrirArqueiro(evento.total)
            is CyroVexHudPackets.Evento.Conversa.ArqueiroContagem -> contagemArqueiro?.text = "Registrados: ${evento.total}"
            // The Golden Archer panel is dismissed only if it was opened here.
            CyroVexHudPackets.Evento.Conversa.ArqueiroFechou -> arqueiro?.dismiss()
            else -> Unit
        }
    }

    /**
     * The only place that writes the life, mana and zen labels; it also forwards the new sheet to
     * the stats window if that window is open.
     */
    private fun atualizarMundo(valor: CyroVexCharacterPackets.EntradaMundo) {
        mundo = valor
        vida.text = "${idioma("Vida", "Life", "Vida")} ${valor.vida} / ${valor.vidaMaxima}"
        mana.text = "Mana ${valor.mana} / ${valor.manaMaxima}"
        saldo.text = "Zen ${numero.format(valor.zen)}"
        janelaAtributos?.atualizarFicha(valor)
    }

    /**
     * A null attribute means the server refused the point, and only a toast is shown.
     */
    private fun pontuar(evento: CyroVexHudPackets.Evento.Ponto) {
        val atributo = evento.atributo ?: return aviso("O ponto não foi aceito.")
        // A resposta curta só confirma o ponto: ele sai do saldo e entra no atributo.
        val atributos = evento.valores ?: mundo.atributos.run {
            when (atributo) {
                // With no full values, the index picks the attribute: 0 strength, 1 agility, 2
                // vitality, any other energy. For index 2 with 5 points and 20 vitality, the
                // result is 4 points and 21 vitality.
                0 -> copy(pontos = pontos - 1, forca = forca + 1)
                1 -> copy(pontos = pontos - 1, agilidade = agilidade + 1)
                2 -> copy(pontos = pontos - 1, vitalidade = vitalidade + 1)
                else -> copy(pontos = pontos - 1, energia = energia + 1)
            }
        }
        // Life and mana keep their current values when the reply doesn't carry them.
        atualizarMundo(mundo.copy(atributos = atributos, vida = evento.vida ?: mundo.vida, mana = evento.mana ?: mundo.mana))
    }

    private fun registrar(linha: CyroVexChat97k.Linha) {
        // With 100 lines stored, the oldest one is dropped before the new one is appended.
        if (mensagens.size == MENSAGENS) mensagens.removeFirst()
        mensagens.addLast(linha)
        chatAberto?.atualizar(mensagens.toList())
    }

    /**
     * Deselects a skill that is no longer learned, which also stops the automatic attack, before
     * rebuilding the buttons.
     */
    private fun atualizarBarra() {
        val aprendidas = habilidades.values.map { it.id }.toSet()
        if (magia != null && magia !in aprendidas) selecionarMagia(null)
        barra.removeAllViews()
        barra.addView(botao(idioma("Golpe", "Strike", "Golpe")) { selecionarMagia(null) })
        // As magias que o cliente sabe lançar ficam na barra; as aprendidas vêm primeiro.
        ((1..255).filter { CyroVexCombate.alcanceMagia(it) != null } + aprendidas).distinct()
            .sortedWith(CyroVexHudMuradyOrdenacao(aprendidas))
            .forEach { id ->
                barra.addView(botao("${idioma("Magia", "Skill", "Magia")} $id") { selecionarMagia(id) }.apply {
                    // The tag carries the skill id so that marcarBarra can compare it with magia.
                    tag = id
                    // Skills the client can cast but the hero hasn't learned stay visible, dimmed
                    // to 40 % and not clickable.
                    isEnabled = id in aprendidas
                    alpha = if (isEnabled) 1f else 0.4f
                })
            }
        marcarBarra()
    }

    /**
     * Choosing the plain strike also stops the automatic attack, because there is no skill to
     * repeat.
     */
    private fun selecionarMagia(id: Int?) {
        magia = id
        if (id == null) pararAtaqueAutomatico()
        marcarBarra()
    }

    /**
     * Marks the one button whose tag equals magia; the Golpe button has a null tag, so it is the
     * one marked when magia is null.
     */
    private fun marcarBarra() = barra.children.forEach { marcar(it, it.tag == magia) }

    /**
     * Toggles the automatic attack. Turning it on needs a selected skill, and run() attacks at
     * once before scheduling the next pass.
     */
    fun alternarAtaqueAutomatico() {
        if (automatico) return pararAtaqueAutomatico()
        if (magia == null) return aviso("Escolha uma magia para o ataque automático.")
        automatico = true
        marcar(botaoAuto, true)
        repetirAutomatico.run()
    }

    fun pararAtaqueAutomatico() {
        automatico = false
        removeCallbacks(repetirAutomatico)
        marcar(botaoAuto, false)
    }

    /**
     * Only healing potions in bag slots, at SLOTS_EQUIPAMENTO or above, count. The button shows
     * the sum over every stack of the chosen id, so stacks of 3 and 5 show "Poção 8".
     */
    fun atualizarPocoes(itens: List<CyroVexInventarioDados.Item>) {
        this.itens = itens
        val pocoes = itens.filter { it.id in CyroVexInventarioDados.POCOES_CURA && it.slot >= CyroVexInventarioDados.SLOTS_EQUIPAMENTO }
        // Se a poção do atalho acabou, o atalho passa à primeira poção de cura da bolsa.
        if (pocoes.none { it.id == pocao }) pocao = pocoes.firstOrNull()?.id
        // Para as poções a durabilidade é a quantidade da pilha, como a bolsa a mostra.
        botaoPocao.text = "${idioma("Poção", "Potion", "Poción")} ${pocoes.filter { it.id == pocao }.sumOf { it.durabilidade }}"
    }

    /** Põe a poção de cura no atalho rápido e devolve o aviso que o inventário mostra. */
    fun equiparPocao(item: CyroVexInventarioDados.Item): String {
        // If this item id isn't among the bag's healing potions, the recount that follows sets the
        // button back to the first one found.
        pocao = item.id
        atualizarPocoes(itens)
        return "Poção no atalho rápido."
    }

    /**
     * Uses the first bag stack of the chosen id. A false from usarPocao, for a pending request or
     * the cooldown, gives the wait toast.
     */
    private fun usarPocaoRapida() {
        val slot = itens.firstOrNull { it.id == pocao && it.slot >= CyroVexInventarioDados.SLOTS_EQUIPAMENTO }?.slot
            ?: return aviso("Nenhuma poção de cura no inventário.")
        if (!usarPocao(slot)) aviso("Aguarde para usar outra poção.")
    }

    /**
     * Toggles the chat window; it opens already showing the stored lines.
     */
    fun chat() {
        if (chatAberto != null) return fecharChat()
        chatAberto = CyroVexChat97k(context, enviarChat, CyroVexHudMuradyFecharChatRef(this)).also {
            addView(it, LayoutParams(dp(320), dp(170), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(52) })
            it.atualizar(mensagens.toList())
        }
    }

    /**
     * Safe to call when nothing is open, because both the remove and the reset tolerate null.
     */
    fun fecharChat() {
        chatAberto?.let(::removeView)
        chatAberto = null
    }

    /**
     * Toggles the stats window, which sends points through enviarPonto and is kept current by
     * atualizarMundo.
     */
    fun atributos() {
        if (janelaAtributos != null) return fecharAtributos()
        janelaAtributos = CyroVexJanela97k(
            context, CyroVexJanela97k.Tipo.ATRIBUTOS, CyroVexHudMuradyFecharAtributosRef(this),
            personagem, mundo, adicionarPonto = enviarPonto
        ).also { addView(it, CyroVexJanela97k.posicao(this)) }
    }

    fun fecharAtributos() {
        janelaAtributos?.let(::removeView)
        janelaAtributos = null
    }

    /**
     * Only stores the NPC and sends the request; the shop, vault or archer window opens when the
     * server answers with a Conversa event, and that handler reads npcConversa for the type and
     * name.
     */
    fun conversar(npc: CyroVexHudPackets.Npc) {
        npcConversa = npc
        if (!enviarNpc(npc.id)) aviso("Não foi possível falar com ${npc.nome}.")
    }

    // O Baú (NPC 240) abre o cofre; os demais abrem a loja, com reparo no ferreiro (251).
    private fun abrirComercio() {
        // Removes any previous shop or vault window so only one is ever attached.
        comercio?.let(::removeView)
        val tipo = if (npcConversa?.tipo == 240) CyroVexJanela97k.Tipo.BAU else CyroVexJanela97k.Tipo.LOJA
        comercio = CyroVexJanela97k(
            context, tipo, CyroVexHudMuradyFecharComercioRef(this),
            ferreiro = npcConversa?.tipo == 251, comprar = comprarItem
        ).also { addView(it, CyroVexJanela97k.posicao(this, true)) }
        definirComercio(true)
    }

    /**
     * Returns early when no window is open, so definirComercio(false) is called only for a window
     * that was actually open.
     */
    fun fecharComercio() {
        val janela = comercio ?: return
        removeView(janela)
        comercio = null
        definirComercio(false)
    }

    /**
     * The option index becomes the registration type, 0 or 1; the count label is kept so that
     * ArqueiroContagem can update it later.
     */
    private fun abrirArqueiro(total: Int) {
        val janela = CyroVexPainelCompacto(this)
        janela.titulo(npcConversa?.nome ?: "Golden Archer")
        contagemArqueiro = janela.texto("Registrados: $total").also(janela::linha)
        listOf("Registro 1", "Registro 2").forEachIndexed { tipo, rotulo ->
            janela.opcao(rotulo) { if (!registrarArqueiro(tipo)) aviso("Aguarde a resposta anterior.") }
        }
        janela.opcao("Fechar", true) { janela.dismiss() }
        arqueiro = janela
        exibirSocial(janela)
    }

    /**
     * Allows only one compact panel at a time by dismissing the previous one before showing the
     * new one.
     */
    fun exibirSocial(janela: CyroVexPainelCompacto) {
        painel?.dismiss()
        painel = janela
        janela.show()
    }

    /**
     * The typed command goes out through enviarChat; the panel stays open when sending fails, so
     * the text can be resent.
     */
    fun painelGm() {
        val janela = CyroVexPainelCompacto(this)
        janela.titulo("Comandos GM")
        val campo = EditText(context).apply {
            isSingleLine = true
            textSize = 12f
            setTextColor(Color.WHITE)
            hint = "/comando"
            setHintTextColor(Color.LTGRAY)
        }
        janela.tabela.addView(campo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        janela.opcao("Enviar") { if (enviarChat(campo.text.toString())) janela.dismiss() else aviso("Não foi possível enviar o comando.") }
        janela.opcao("Fechar", true) { janela.dismiss() }
        exibirSocial(janela)
    }

    fun mostrarMissoes() {
        val janela = CyroVexPainelCompacto(this)
        janela.titulo(idioma("Missões", "Quests", "Misiones"))
        if (missoes.isEmpty()) janela.linha(janela.texto("Nenhuma missão."))
        // Quest ids start at 0 and are shown one higher, so id 0 appears as "Missão 1".
        missoes.forEach { (id, estado) -> janela.linha(janela.texto("Missão ${id + 1} · estado $estado")) }
        janela.opcao("Fechar", true) { janela.dismiss() }
        exibirSocial(janela)
    }

    fun mapas() {
        val janela = CyroVexPainelCompacto(this)
        // Each opening starts on the first page with a new page counter.
        CyroVexHudMuradyMapasRenderizarRef(janela.tabela, this, Ref.IntRef(), POR_PAGINA, janela, janela.alturaLinha).invoke()
        exibirSocial(janela)
    }

    /**
     * The toggles read their stored values when the panel opens; each option writes the inverse,
     * calls its callback and reopens the panel so the labels show the new state. The directional
     * setting lives only in memory and isn't saved.
     */
    fun configuracoes() {
        val janela = CyroVexPainelCompacto(this)
        val ambiente = preferencias.getBoolean("efeitos-ambiente", true)
        val asas = preferencias.getBoolean("mostrar-asas", true)
        val camera360 = preferencias.getBoolean("camera360", false)
        fun estado(ligado: Boolean) = if (ligado) "ligado" else "desligado"
        fun alternar(acao: () -> Unit) {
            acao()
            janela.dismiss()
            configuracoes()
        }
        janela.titulo(idioma("Opções", "Options", "Opciones"))
        (context as? Activity)?.let { activity ->
            janela.opcao(idioma("Gráficos", "Graphics", "Gráficos")) {
                janela.dismiss()
                graficos.mostrar(activity, { ultimoFps }, aplicarGraficos)
            }
        }
        janela.opcao("${idioma("Idioma", "Language", "Idioma")} · ${CyroVexIdioma.atual(context).rotulo}") {
            janela.dismiss()
            CyroVexIdioma.escolher(context, enviarIdioma)
        }
        janela.opcao("Efeitos do ambiente: ${estado(ambiente)}") {
            alternar {
                preferencias.edit().putBoolean("efeitos-ambiente", !ambiente).apply()
                definirEfeitos(!ambiente, asas)
            }
        }
        janela.opcao("Mostrar asas: ${estado(asas)}") {
            alternar {
                preferencias.edit().putBoolean("mostrar-asas", !asas).apply()
                definirEfeitos(ambiente, !asas)
            }
        }
        janela.opcao("Câmera 360°: ${estado(camera360)}") {
            alternar {
                preferencias.edit().putBoolean("camera360", !camera360).apply()
                definirCamera360(!camera360)
            }
        }
        janela.opcao("Direcional: ${estado(mostrarDirecional)}") {
            alternar {
                mostrarDirecional = !mostrarDirecional
                definirDirecional(mostrarDirecional)
            }
        }
        janela.opcao("Editar posições") {
            janela.dismiss()
            // From here onIntercept and onTouchEvent take touches on movable groups until
            // concluirEdicao.
            editando = true
            edicao.isVisible = true
        }
        janela.opcao("Trocar personagem") {
            janela.dismiss()
            if (!trocarPersonagem()) aviso("Não foi possível trocar de personagem agora.")
        }
        janela.opcao(idioma("Sair", "Exit", "Salir")) {
            janela.dismiss()
            sair()
        }
        janela.opcao("Fechar", true) { janela.dismiss() }
        exibirSocial(janela)
    }

    /**
     * Saves each group's offset by its index in moveis, converted from px back to dp.
     */
    fun concluirEdicao() {
        editando = false
        edicao.isVisible = false
        val densidade = resources.displayMetrics.density
        preferencias.edit().apply {
            moveis.forEachIndexed { indice, view ->
                putFloat("posicao-$indice-x", view.translationX / densidade)
                putFloat("posicao-$indice-y", view.translationY / densidade)
            }
        }.apply()
    }

    /**
     * Clears the offsets on screen and removes the saved keys in a single preferences edit.
     */
    fun restaurarPosicoes() {
        preferencias.edit().apply {
            moveis.forEachIndexed { indice, view ->
                view.translationX = 0f
                view.translationY = 0f
                remove("posicao-$indice-x")
                remove("posicao-$indice-y")
            }
        }.apply()
    }

    // No modo de edição, um toque num grupo de controles o arrasta em vez de acioná-lo.
    override fun onInterceptTouchEvent(evento: MotionEvent) =
        editando && evento.actionMasked == MotionEvent.ACTION_DOWN && movelEm(evento.x, evento.y) != null

    /**
     * Active only in edit mode. Deltas come from raw screen coordinates, because moving the view
     * changes its local ones; a finger going from raw x 100 to 130 moves the group 30 px.
     */
    override fun onTouchEvent(evento: MotionEvent): Boolean {
        if (!editando) return false
        when (evento.actionMasked) {
            // A press outside every group returns false, so this view gets no more events for that
            // gesture.
            MotionEvent.ACTION_DOWN -> arrastado = movelEm(evento.x, evento.y) ?: return false
            MotionEvent.ACTION_MOVE -> arrastado?.run {
                translationX += evento.rawX - toqueX
                translationY += evento.rawY - toqueY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> arrastado = null
        }
        toqueX = evento.rawX
        toqueY = evento.rawY
        return true
    }

    /**
     * Hit-tests using the laid-out bounds plus the translation. lastOrNull lets the group added
     * later win where two overlap, and hidden groups are skipped.
     */
    private fun movelEm(x: Float, y: Float) = moveis.lastOrNull {
        it.isVisible && x >= it.left + it.translationX && x < it.right + it.translationX &&
            y >= it.top + it.translationY && y < it.bottom + it.translationY
    }

    /** Fim da sessão: para o ataque automático, fecha os painéis e desativa os controles. */
    fun indisponivel() {
        // Stops both repeating attacks, closes every window and panel, leaves edit mode and then
        // disables every child recursively; the HUD stays visible at half opacity.
        pararAtaqueAutomatico()
        removeCallbacks(repetirAtaque)
        fecharChat()
        fecharAtributos()
        fecharComercio()
        painel?.dismiss()
        editando = false
        desativar(this)
        alpha = 0.5f
    }

    /**
     * Recurses through every nested ViewGroup, so the buttons inside rows and scroll views are
     * disabled too.
     */
    private fun desativar(view: View) {
        view.isEnabled = false
        (view as? ViewGroup)?.children?.forEach(::desativar)
    }

    private fun rotulo(cor: Int) = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.WHITE)
        setBackgroundColor(cor)
        setPadding(dp(6), dp(2), dp(6), dp(2))
    }

    /**
     * Clearing the minimum sizes lets the buttons shrink to the layout params given by the
     * callers.
     */
    private fun botao(texto: String, acao: () -> Unit) = Button(context).apply {
        text = texto
        isAllCaps = false
        textSize = 12f
        setTextColor(CyroVexTema.texto)
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(8), 0, dp(8), 0)
        marcar(this, false)
        setOnClickListener { acao() }
    }

    private fun marcar(view: View, ativo: Boolean) {
        // A selected control gets the dark ruby fill, any other one graphite.
        view.background = CyroVexTema.painel(dp(8).toFloat(), dp(1), ativo, if (ativo) CyroVexTema.rubiEscuro else CyroVexTema.grafite)
    }

    private fun aviso(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

    private fun idioma(pt: String, en: String, es: String) = CyroVexIdioma.texto(context, pt, en, es)

    /**
     * Truncates toward zero: 150 dp at density 2.75 gives 412 px.
     */
    private fun dp(valor: Int) = (valor * resources.displayMetrics.density).toInt()

    companion object {
        // INTERVALO_ATAQUE spaces both the automatic and the held-button attacks.
        private const val INTERVALO_ATAQUE = 700L
        private const val MENSAGENS = 100
        private const val POR_PAGINA = 8

        // Rebuilds one page of destinations. The page count is rounded up and at least 1, so 17
        // destinations at 8 per page give 3 pages and an empty list gives 1.
        fun mapasRenderizar(
            tabela: LinearLayout,
            murady: CyroVexHudMurady,
            pagina: Ref.IntRef,
            porPagina: Int,
            janela: CyroVexPainelCompacto,
            alturaLinha: Int
        ) {
            tabela.removeAllViews()
            val destinos = murady.destinos
            val paginas = maxOf(1, (destinos.size + porPagina - 1) / porPagina)
            // Clamping keeps the shared counter valid if the destination list got shorter since
            // the last render.
            pagina.element = pagina.element.coerceIn(0, paginas - 1)
            janela.titulo("Mapas ${pagina.element + 1}/$paginas")
            if (destinos.isEmpty()) janela.linha(janela.texto("Nenhum destino recebido."))
            // Page 2 of 3 skips the first 16 destinations and shows at most the next 8.
            destinos.drop(pagina.element * porPagina).take(porPagina).forEach { destino ->
                // Destinos ainda fechados aparecem em cinza.
                val texto = "${destino.nome} · nível ${destino.nivel} · ${murady.numero.format(destino.zen)} zen" +
                    if (destino.vip > 0) " · VIP ${destino.vip}" else ""
                tabela.addView(
                    janela.texto(texto, if (destino.liberado) CyroVexTema.texto else CyroVexTema.prata),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, alturaLinha)
                )
            }
            // The page buttons change the shared IntRef and then call this renderer again with the
            // same arguments.
            val renderizar = CyroVexHudMuradyMapasRenderizarRef(tabela, murady, pagina, porPagina, janela, alturaLinha)
            if (pagina.element > 0) janela.opcao("‹ Anterior") { pagina.element--; renderizar() }
            if (pagina.element < paginas - 1) janela.opcao("Próxima ›") { pagina.element++; renderizar() }
            janela.opcao("Fechar", true) { janela.dismiss() }
        }
    }
}
