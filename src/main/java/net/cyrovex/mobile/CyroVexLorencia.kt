/*
 * Hosts one game session as a stack of views: an OpenGL scene at the bottom, then the transparent
 * Terreno view that takes touches and paints 2D overlays, the HUD, a warning line, an exit button
 * and a black loading cover. Server events arrive through informarHud, informarInventario,
 * informarMovimento and teleportar, and player actions leave through the constructor callbacks.
 * Terreno keeps the hero's cell, walk animation, camera and targets. On each draw it hands the GL
 * view a Quadro, then paints names, balloons, ground items and spell effects. Scene files load on
 * worker threads and are applied only while geracaoMapa still matches, and informarStatus ends the
 * session for good.
 */
package net.cyrovex.mobile

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.opengl.Matrix
import android.os.SystemClock
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import java.io.IOException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import net.cyrovex.mobile.CyroVexCharacterPackets.EntradaMundo
import net.cyrovex.mobile.CyroVexHudPackets.ItemChao
import net.cyrovex.mobile.CyroVexHudPackets.Jogador
import net.cyrovex.mobile.CyroVexHudPackets.Npc
import net.cyrovex.mobile.CyroVexMovimento.Posicao

/**
 * Returns null when the asset cannot be opened; a stream that fails to decode also yields null
 * from decodeStream.
 */
fun carregarArteGm(context: Context): Bitmap? = try {
    context.assets.open("cyrovex/interface/hud-murady/gm-sign-angel.png")
        .use(BitmapFactory::decodeStream)
} catch (e: IOException) {
    null
}

/**
 * Where this file checks a Boolean callback, true means the request went out; on false it shows a
 * toast or leaves local state unchanged.
 */
class CyroVexLorencia(
    context: Context,
    personagem: CyroVexCharacterPackets.Personagem,
    mundo: CyroVexCharacterPackets.EntradaMundo,
    cena: CyroVexLorencia.Cena,
    solicitarMovimento: (List<CyroVexMovimento.Posicao>) -> Boolean,
    private val moverItem: (CyroVexInventarioDados.Movimento) -> Boolean,
    private val enviarChat: (String) -> Boolean,
    private val enviarSocial: (ByteArray) -> Boolean,
    enviarNpc: (Int) -> Boolean,
    registrarArqueiro: (Int) -> Boolean,
    comprarItem: (Int) -> Boolean,
    usarPocao: (Int) -> Boolean,
    enviarPose: (Int, Boolean) -> Boolean,
    enviarIdioma: (CyroVexIdioma.Idioma) -> Unit,
    enviarPonto: (Int) -> Boolean,
    solicitarPortal: (Int, CyroVexMovimento.Posicao) -> Boolean,
    solicitarAtaque: (Int, Int, Int?, CyroVexMovimento.Posicao) -> Boolean,
    pegarItem: (Int) -> Boolean,
    trocarPersonagem: () -> Boolean,
    private val aprenderMagia: (CyroVexInventarioDados.Item) -> Boolean,
    sair: () -> Unit
) : FrameLayout(context) {
    /**
     * Shown only by informarStatus, once the session has ended.
     */
    private val voltarDaSessao = Button(context).apply {
        text = CyroVexIdioma.texto(context, "Sair", "Exit", "Salir")
        isAllCaps = false
        isVisible = false
        setOnClickListener { sair() }
    }
    private val aviso = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setBackgroundColor(Color.rgb(62, 21, 27))
        isVisible = false
    }
    /**
     * A black, elevated, clickable cover that swallows touches while a scene loads; it starts
     * visible and is lifted when the GL view reports success. The logo width is the screen width
     * in dp, clamped to 200..360, minus 32: a 411dp screen gives a 328×164dp logo.
     */
    private val carregamento = LinearLayout(context).apply {
        elevation = dp(24).toFloat()
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        isClickable = true
        val largura = resources.configuration.screenWidthDp.coerceIn(200, 360) - 32
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Logo CyroVex"
            val imagem = try {
                context.assets.open("cyrovex/interface/LoginCyroVexMarcaRubi.webp").use(BitmapFactory::decodeStream)
            } catch (e: IOException) {
                null
            }
            setImageBitmap(imagem)
            if (imagem == null) isVisible = false
        }, LinearLayout.LayoutParams(dp(largura), dp(largura / 2)))
    }
    /**
     * Built before most other fields; it receives bound references to this view's methods, which
     * it only invokes after construction has finished.
     */
    private val terreno: Terreno = Terreno(
        context, cena, mundo, personagem.nome, solicitarMovimento, enviarPose,
        this::atualizarCoordenadas, this::conversarNpc, this::abrirComandosGm, this::menuJogador,
        this::soltarItemSelecionado, this::atualizarZonaSegura,
        solicitarPortal, solicitarAtaque, pegarItem, personagem.classe, this::recarregarCena
    )
    private val classe = personagem.classe
    private val nomePersonagem = personagem.nome
    private var mapaAtual = mundo.mapa
    // Incremented on every map change so that late scene loads are ignored.
    private var geracaoMapa = 0
    /**
     * reqGlEsVersion packs the major version in the upper 16 bits, so 0x30000 means OpenGL ES 3.0
     * or later; a missing service counts as 0.
     */
    private val suportaOpenGl = (context.getSystemService(ActivityManager::class.java)
        ?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000
    /**
     * Must stay after suportaOpenGl, classe and geracaoMapa, because criarCena3d reads them during
     * construction; null when the device lacks GL ES 3.0.
     */
    private var cena3d: CyroVexCenaOpenGL? = criarCena3d(mapaAtual, geracaoMapa)
    private var inventario: CyroVexInventario? = null
    private var saldoInventario = mundo.zen
    private var troca: CyroVexTroca? = null
    private var carregandoCena = false
    private var sessaoEncerrada = false
    /**
     * Joystick input goes straight to Terreno: andarNaDirecao while held and soltarDirecional on
     * release.
     */
    private val direcional = CyroVexDirecional(context, terreno::andarNaDirecao, terreno::soltarDirecional)
    private var mostrarDirecional = true

    /**
     * The third callback toggles the joystick preference, and the trailing lambda asks the current
     * GL view, if any, to reapply graphics settings.
     */
    private val hud = CyroVexHudMurady(
        context, personagem, mundo, this::alternarInventario, this::definirComercio,
        { enabled ->
            mostrarDirecional = enabled
            atualizarDirecional()
        },
        this::enviarChatOuComando,
        enviarNpc, registrarArqueiro, comprarItem, usarPocao, enviarIdioma, enviarPonto,
        terreno::atacar, this::definirEfeitos, terreno::atacarAutomatico,
        terreno::definirCamera360, trocarPersonagem, sair
    ) { cena3d?.aplicarGraficos() }

    /**
     * Children are added bottom to top, so the GL view lies under Terreno, which lies under the
     * HUD; the loading cover is added last so it covers everything.
     */
    init {
        cena3d?.let {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            terreno.cena3d = it
        }
        addView(terreno, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(hud, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The safe-zone indicator starts from the spawn cell; after that, Terreno refreshes it on
        // each frame while 3D is active.
        hud.atualizarZonaSegura(CyroVexCombate.zonaSegura(CyroVexMovimento.Posicao(mundo.x, mundo.y), cena.colisao))
        hud.adicionarDirecional(direcional)
        addView(aviso, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(58)
        })
        addView(
            voltarDaSessao,
            LayoutParams(dp(84), dp(44), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(8)
                marginEnd = dp(8)
            }
        )
        addView(carregamento, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Without a GL view the session ends immediately with a message instead of a map.
        if (cena3d == null) informarStatus("Este dispositivo não oferece OpenGL ES 3.0 para abrir o mapa.")
    }

    /**
     * Reached through criarCena3d's generation-filtered callback. Success enables Terreno and
     * lifts the cover unless the session already ended; failure ends the session with the map's
     * name.
     */
    private fun confirmarCena3d(ativa: Boolean) {
        terreno.ativarCena3d(ativa)
        if (ativa) {
            if (!sessaoEncerrada) carregamento.isVisible = false
        } else {
            carregamento.isVisible = true
            informarStatus("Falha ao iniciar o cenário 3D de ${CyroVexMapas.nome(mapaAtual)}.")
        }
    }

    /**
     * Ends the session: it closes any trade, disables Terreno and the joystick, marks the HUD
     * unavailable and shows the message with the exit button. Nothing in this class clears
     * sessaoEncerrada, so later teleports and item drops are refused.
     */
    fun informarStatus(texto: String) {
        sessaoEncerrada = true
        fecharPainelTroca()
        terreno.isEnabled = false
        direcional.parar()
        direcional.isEnabled = false
        hud.indisponivel()
        aviso.text = texto
        aviso.isVisible = true
        voltarDaSessao.isVisible = true
        carregamento.isVisible = false
    }

    /**
     * Forwards the server's route to Terreno, which compares it with any walk it predicted
     * locally.
     */
    fun informarMovimento(caminho: List<CyroVexMovimento.Posicao>) {
        terreno.confirmar(caminho)
    }

    /**
     * The status callback captures the generation it was built for, so a view created for
     * generation 2 that reports after a teleport raised it to 3 is ignored. The ambient and wings
     * effects are read from the cyrovex-hud preferences, and both default to on.
     */
    private fun criarCena3d(mapa: Int, geracao: Int) =
        if (suportaOpenGl) {
            CyroVexCenaOpenGL(
                context,
                classe,
                { ativa -> if (geracaoMapa == geracao) confirmarCena3d(ativa) },
                this::atualizarFps,
                mapa = mapa
            ).also { view ->
                context.getSharedPreferences("cyrovex-hud", Context.MODE_PRIVATE).run {
                    view.definirEfeitos(
                        getBoolean("efeitos-ambiente", true),
                        getBoolean("mostrar-asas", true)
                    )
                }
            }
        } else {
            null
        }

    /**
     * Reaches only the current GL view; a view created later takes its settings from the
     * cyrovex-hud preferences instead.
     */
    internal fun definirEfeitos(ambiente: Boolean, asas: Boolean) {
        cena3d?.definirEfeitos(ambiente, asas)
    }

    /**
     * On the same map, a teleport only moves the hero inside Terreno. A map change also removes
     * the GL view, raises geracaoMapa and loads the new Cena on a worker thread. The posted result
     * is applied only if the view is still attached, the generation still matches and the session
     * is alive. Success builds a new GL view, and failure ends the session.
     */
    fun teleportar(destino: CyroVexMapas.Teleporte) {
        if (sessaoEncerrada) return
        direcional.parar()
        inventario?.limparSelecao()
        if (destino.trocarViewport) hud.fecharComercio()
        val trocarMapa = destino.mapa != mapaAtual
        // Turning 3D off first makes Terreno refuse touches, walking and attacks until the new GL
        // view reports success.
        if (trocarMapa) terreno.ativarCena3d(false)
        hud.pararAtaqueAutomatico()
        // Same-map teleports let Terreno check whether the loaded window still has margin; a map
        // change skips that check because a full load follows.
        terreno.teleportar(destino, !trocarMapa)
        if (!trocarMapa) return
        mapaAtual = destino.mapa
        // Captured so that a load started by an earlier teleport can tell it has been superseded.
        val geracao = ++geracaoMapa
        carregandoCena = true
        carregamento.isVisible = true
        cena3d?.let(::removeView)
        cena3d = null
        terreno.cena3d = null
        Thread {
            // runCatching also turns the size check in carregar and the error() for unknown maps
            // into a failure result, instead of letting them escape the worker.
            val cena = runCatching { Companion.carregar(context.assets, destino.x, destino.y, destino.mapa) }
            post {
                if (isAttachedToWindow && geracaoMapa == geracao && !sessaoEncerrada) {
                    carregandoCena = false
                    cena.onSuccess { novaCena ->
                        terreno.atualizarCena(novaCena)
                        criarCena3d(destino.mapa, geracao)?.also { view ->
                            cena3d = view
                            terreno.cena3d = view
                            // Index 0 keeps the new GL view under Terreno and the HUD, matching
                            // the order built in init.
                            addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                            terreno.invalidate()
                        }
                    }
                    cena.exceptionOrNull()?.also {
                        Log.w("CyroVexLorencia", "Falha ao carregar mapa ${destino.mapa}", it)
                        informarStatus("Não foi possível carregar ${CyroVexMapas.nome(destino.mapa)}.")
                    }
                }
            }
        }.start()
    }

    /**
     * Social events are handled only by informarSocial. Every other event passes through several
     * checks in turn: attributes, zen balance and chat balloons. A final when then routes scene
     * events to Terreno and the rest to the HUD, so Ficha, Ponto, Zen and Chat events still reach
     * hud.informar.
     */
    fun informarHud(evento: CyroVexHudPackets.Evento) {
        (evento as? CyroVexSocial.Evento)?.let(::informarSocial) ?: run {
            when (evento) {
                is CyroVexHudPackets.Evento.Ficha -> terreno.atualizarAtributos(evento.atributos)
                is CyroVexHudPackets.Evento.Ponto -> evento.valores?.let(terreno::atualizarAtributos)
                else -> Unit
            }
            (evento as? CyroVexHudPackets.Evento.Zen)?.saldo?.let {
                saldoInventario = it
                inventario?.informarZen(it)
            } ?: (evento as? CyroVexHudPackets.Evento.Conversa.ZenBau)?.inventario?.let {
                saldoInventario = it
                inventario?.informarZen(it)
            }
            if (evento is CyroVexHudPackets.Evento.Chat) {
                // Only public chat gets a balloon; text starting with [POST] in any letter case,
                // or with @, ~ or /, draws none.
                if (!evento.privado && !evento.texto.startsWith("[POST]", true)
                    && evento.texto.firstOrNull() !in listOf('@', '~', '/')
                ) terreno.falaJogador(evento.nome, evento.texto)
            } else if (evento is CyroVexHudPackets.Evento.Conversa.Fala) {
                terreno.falaNpc(evento.id, evento.texto)
            }
            when (evento) {
                is CyroVexHudPackets.Evento.Npcs -> terreno.atualizarNpcs(evento)
                is CyroVexHudPackets.Evento.VidaMonstros -> terreno.atualizarVidaMonstros(evento.porcentagens)
                is CyroVexHudPackets.Evento.AbatesEspada -> terreno.atualizarAbates(evento)
                is CyroVexHudPackets.Evento.Magia -> terreno.mostrarMagia(evento)
                is CyroVexHudPackets.Evento.ItensChao -> terreno.adicionarItensChao(evento.itens)
                is CyroVexHudPackets.Evento.RetirarItensChao -> terreno.retirarItensChao(evento.chaves)
                is CyroVexHudPackets.Evento.JogadoresEntraram -> terreno.incluirJogadores(evento.valores)
                is CyroVexHudPackets.Evento.ArmaJogador -> terreno.atualizarArmaJogador(evento)
                is CyroVexHudPackets.Evento.CelestialJogador -> terreno.atualizarCelestialJogador(evento)
                else -> hud.informar(evento)
            }
        }
    }


  /**
   * Holds full 256×256 height and collision grids, plus the bounds of the window loaded around the
   * hero, where 0 and 256 mark the map edges; mapa switches Lorencia-only features in Terreno.
   */
  class Cena(
    val alturas: ByteArray,
    val colisao: ByteArray,
    val inicioX: Int,
    val inicioY: Int,
    val fimX: Int,
    val fimY: Int,
    val mapa: Int = 0
  ) {
    /**
     * Coordinates wrap with and 0xFF, so x = 256 reads column 0 and x = -1 reads column 255. The
     * unsigned byte is scaled by 1.5: a byte of 200 gives 300, which Terreno divides by 100 for
     * the 3D side.
     */
    fun altura(x: Int, y: Int): Float =
      (alturas[(y and 0xFF) * 256 + (x and 0xFF)].toInt() and 0xFF) * 1.5f
  }

  /**
   * Last inventory from the server; it is replayed into a panel created later and filtered through
   * an open trade.
   */
  private var ultimosItens: List<CyroVexInventarioDados.Item>? = null

  fun conversarNpc(npc: CyroVexHudPackets.Npc) {
    direcional.parar()
    hud.conversar(npc)
  }

  fun abrirComandosGm() {
    direcional.parar()
    hud.painelGm()
  }

  /**
   * The first word is matched against each social action's command, ignoring case, and /pt also
   * means PARTY; any other text goes out as chat. For a social command, the optional second word
   * names the target. True is returned even when no nearby player is found, after a toast.
   */
  fun enviarChatOuComando(texto: String): Boolean {
    val partes = texto.trim().split(Regex("\\s+"), limit = 2)
    val acao = CyroVexSocial.Acao.entries.firstOrNull {
      it.comando.equals(partes[0], true)
    } ?: if (partes[0].equals("/pt", true)) CyroVexSocial.Acao.PARTY else null
    if (acao == null) return enviarChat(texto)
    val alvo = terreno.interlocutor(partes.getOrNull(1))
    if (alvo == null) avisoSocial("Selecione um jogador próximo.") else solicitarSocial(acao, alvo)
    return true
  }

  /**
   * Ignored while a trade is open. Each social action sends a request to this player, and Mensagem
   * privada opens a second panel.
   */
  fun menuJogador(jogador: CyroVexHudPackets.Jogador) {
    if (troca != null) return
    direcional.parar()
    val janela = CyroVexPainelCompacto(this)
    janela.titulo(jogador.nome)
    CyroVexSocial.Acao.entries.forEach { acao ->
      janela.opcao(acao.titulo) {
        janela.dismiss()
        solicitarSocial(acao, jogador)
      }
    }
    janela.opcao("Mensagem privada") {
      janela.dismiss()
      mensagemPrivada(jogador.nome)
    }
    janela.opcao("Fechar", fechar = true) { janela.dismiss() }
    hud.exibirSocial(janela)
  }

  private fun mensagemPrivada(nome: String) {
    val janela = CyroVexPainelCompacto(this)
    janela.titulo("Mensagem para $nome")
    val campo = EditText(context)
    campo.isSingleLine = true
    campo.textSize = 12f
    campo.setTextColor(Color.WHITE)
    // Input is capped at 59 characters before CyroVexHudPackets.chat builds the packet.
    campo.filters = arrayOf(InputFilter.LengthFilter(59))
    campo.hint = "Digite a mensagem"
    campo.setHintTextColor(Color.LTGRAY)
    janela.tabela.addView(campo, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    janela.opcao("Enviar") {
      // o byte 2 do pacote de chat marca a mensagem como privada
      val pacote = CyroVexHudPackets.chat(nome, campo.text.toString())?.also { it[2] = 2 }
      // A null packet leaves the panel open without a toast; only a successful send closes it.
      if (pacote != null) {
        if (enviarSocial(pacote)) janela.dismiss()
        else avisoSocial("Não foi possível enviar a mensagem.")
      }
    }
    janela.opcao("Fechar", fechar = true) { janela.dismiss() }
    hud.exibirSocial(janela)
  }

  private fun solicitarSocial(acao: CyroVexSocial.Acao, jogador: CyroVexHudPackets.Jogador) {
    val enviado = enviarSocial(CyroVexSocial.solicitar(acao, jogador.id))
    avisoSocial(if (enviado) "Pedido enviado a ${jogador.nome}." else "Não foi possível enviar o pedido.")
  }

  /**
   * Convite opens a non-cancelable panel. Resposta with estado 1 starts a trade: it closes any
   * previous trade and the shop, opens the inventory with walking blocked, and wires the
   * inventory's offer and cancel hooks to the new panel. Encerrada closes the trade. Other events
   * go to the open trade, and item movements refresh the bag.
   */
  private fun informarSocial(evento: CyroVexSocial.Evento) {
    if (evento is CyroVexSocial.Evento.Convite) {
      val origem = evento.nome ?: terreno.nomeJogador(evento.id) ?: "Outro jogador"
      val janela = CyroVexPainelCompacto(this)
      janela.setCancelable(false)
      janela.titulo(evento.acao.titulo)
      janela.linha(janela.texto("$origem enviou um convite."))
      janela.opcao("Aceitar") { responder(evento, janela, true) }
      janela.opcao("Recusar", fechar = true) { responder(evento, janela, false) }
      hud.exibirSocial(janela)
    } else if (evento is CyroVexSocial.Evento.Resposta) {
      if (evento.estado == 1) {
        fecharPainelTroca()
        direcional.parar()
        hud.fecharComercio()
        definirComercio(true)
        CyroVexTroca(context, evento.nome, nomePersonagem, { saldoInventario }, enviarSocial, moverItem).also { painel ->
          addView(painel, CyroVexJanela97k.posicao(this, true))
          inventario?.oferecerNaTroca = painel::oferecer
          inventario?.cancelarTroca = painel::cancelar
          troca = painel
        }
      } else {
        avisoSocial("A troca não foi aceita.")
      }
    } else if (evento is CyroVexSocial.Evento.Encerrada) {
      fecharPainelTroca()
      avisoSocial(
        when (evento.estado) {
          0 -> "Troca cancelada."
          1 -> "Troca concluída."
          else -> "O servidor encerrou a troca."
        }
      )
    } else {
      troca?.informar(evento)
      if (evento is CyroVexSocial.Evento.Movimento) atualizarBolsa()
    }
  }

  /**
   * Wired only to the Convite panel, so the cast holds; the panel stays open if the reply cannot
   * be sent.
   */
  private fun responder(
    evento: CyroVexSocial.Evento,
    janela: CyroVexPainelCompacto,
    aceitar: Boolean
  ) {
    val convite = evento as CyroVexSocial.Evento.Convite
    if (enviarSocial(CyroVexSocial.responder(convite.acao, aceitar, convite.id))) janela.dismiss()
    else avisoSocial("Não foi possível enviar a resposta.")
  }

  /**
   * Returns at once when there is no trade, so repeated calls do nothing. Clearing troca before
   * atualizarBolsa lets items hidden by the trade show again, and definirComercio(false) closes
   * the inventory and allows walking.
   */
  private fun fecharPainelTroca() {
    val painel = troca ?: return
    troca = null
    removeView(painel)
    inventario?.oferecerNaTroca = null
    inventario?.cancelarTroca = null
    atualizarBolsa()
    definirComercio(false)
  }

  /**
   * Does nothing until the first inventory arrives; during a trade the list passes through
   * troca.ocultar first.
   */
  private fun atualizarBolsa() {
    val itens = ultimosItens ?: return
    inventario?.atualizar(troca?.ocultar(itens) ?: itens)
  }

  private fun avisoSocial(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

  /**
   * Slot 0..1 weapons and celestial parts go to Terreno for drawing, while the bag and the potion
   * bar receive the full list.
   */
  fun informarInventario(itens: List<CyroVexInventarioDados.Item>) {
    ultimosItens = itens
    terreno.atualizarArmas(itens)
    atualizarBolsa()
    hud.atualizarPocoes(itens)
  }

  /**
   * Blocked during a trade. Opening closes the attributes panel, and closing also closes the shop.
   */
  fun alternarInventario() {
    if (troca != null) return
    val abrir = inventario?.visibility != VISIBLE
    if (abrir) hud.fecharAtributos() else hud.fecharComercio()
    definirInventario(abrir)
  }

  /**
   * comercioAberto makes Terreno refuse walking and attacks, and makes soltarItem refuse drops;
   * the inventory follows the same flag.
   */
  fun definirComercio(aberto: Boolean) {
    terreno.comercioAberto = aberto
    definirInventario(aberto)
  }

  /**
   * The panel is created on first opening, and closing before that does nothing. A new panel
   * starts GONE with the last known items, then takes the requested visibility. The joystick is
   * hidden while the inventory shows.
   */
  private fun definirInventario(aberto: Boolean) {
    if (!aberto && inventario == null) return
    val painel =
      inventario
        ?: CyroVexInventario(
          context,
          saldoInventario,
          moverItem,
          ::alternarInventario,
          hud::equiparPocao,
          aprenderMagia,
          ::soltarItem
        )
          .also {
            it.visibility = GONE
            ultimosItens?.let(it::atualizar)
            addView(it, CyroVexJanela97k.posicao(this))
            inventario = it
          }
    painel.visibility = if (aberto) VISIBLE else GONE
    atualizarDirecional()
  }

  /**
   * Hiding the joystick also stops any held direction, so Terreno is not left walking with an
   * invisible stick.
   */
  private fun atualizarDirecional() {
    val visivel = mostrarDirecional && inventario?.visibility != VISIBLE
    if (!visivel) direcional.parar()
    direcional.visibility = if (visivel) VISIBLE else GONE
  }

  fun informarResultadoItem(mensagem: String) {
    inventario?.informarMovimento(mensagem)
  }

  fun atualizarCoordenadas(posicao: CyroVexMovimento.Posicao) = hud.atualizarCoordenadas(posicao)

  fun atualizarZonaSegura(segura: Boolean) = hud.atualizarZonaSegura(segura)

  /**
   * True only when an inventory exists and reports that it handled the drop; Terreno then skips
   * its own tap handling.
   */
  fun soltarItemSelecionado(x: Float, y: Float): Boolean =
    inventario?.soltarSelecionado(x, y) == true

  /**
   * Refused during a trade, after the session ended, while a scene loads, with the shop open, or
   * when no ground cell lies under the point. The inventory shows a waiting message if the move
   * was accepted and a busy message otherwise.
   */
  fun soltarItem(item: CyroVexInventarioDados.Item, x: Float, y: Float): Boolean {
    if (troca != null || sessaoEncerrada || carregandoCena || terreno.comercioAberto) return false
    val alvo = terreno.chaoNoToque(x, y) ?: return false
    val aceito =
      moverItem(CyroVexInventarioDados.Movimento(item, item.slot, chao = alvo))
    inventario?.informarMovimento(
      if (aceito) "Aguardando o GameServer…" else "Aguarde a resposta anterior."
    )
    return aceito
  }

  fun atualizarFps(fps: Int?) = hud.atualizarFps(fps)

  /**
   * Reloads the window around destino when Terreno reports that 19 cells or fewer remain to a
   * window edge that is not a map edge. For a window starting at x = 40, destino.x = 59 leaves 19,
   * which is not more than 19, so a reload starts. carregandoCena keeps one load at a time, and
   * only Terreno's Cena is swapped; the GL view stays.
   */
  private fun recarregarCena(destino: CyroVexMovimento.Posicao) {
    if (carregandoCena || terreno.temMargem(destino)) return
    carregandoCena = true
    val mapa = mapaAtual
    val geracao = geracaoMapa
    Thread(
      {
        val novaCena = runCatching { carregar(context.assets, destino.x, destino.y, mapa) }
        post {
          // descarta o resultado se o mapa mudou durante o carregamento
          if (geracaoMapa != geracao) return@post
          carregandoCena = false
          if (isAttachedToWindow) novaCena.onSuccess(terreno::atualizarCena)
        }
      }
    ).start()
  }

  private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

  /**
   * The window spans 35 cells on each side plus the centre, clamped to the map: x = 10 gives 0..46
   * and x = 240 gives 205..256. Both grids are read whole. Lorencia keeps its collision file
   * beside the heights, while other maps use mundos/collision-N.dat. A wrong file size throws
   * IllegalArgumentException, and a missing asset throws IOException.
   */
  companion object {
    @Throws(IOException::class)
    fun carregar(
      assets: AssetManager,
      x: Int,
      y: Int,
      mapa: Int = 0
    ): Cena {
      val meio = 35
      val inicioX = (x - meio).coerceAtLeast(0)
      val inicioY = (y - meio).coerceAtLeast(0)
      val fimX = (x + meio + 1).coerceAtMost(256)
      val fimY = (y + meio + 1).coerceAtMost(256)
      val pasta = CyroVexMapas.pasta(mapa)
      val alturas = assets.open("$pasta/height.dat").use { it.readBytes() }
      val caminhoColisao = if (mapa == 0) "$pasta/collision.dat" else "cyrovex/mundos/collision-$mapa.dat"
      val colisao = assets.open(caminhoColisao).use { it.readBytes() }
      require(alturas.size == 256 * 256 && colisao.size == 256 * 256)
      return Cena(alturas, colisao, inicioX, inicioY, fimX, fimY, mapa)
    }
  }

    // Terreno responde ao toque visual: andar para uma célula ou atacar um personagem visível.
    // Handles touch and hover input, picks targets in the 3D scene, follows the hero with the
    // camera and animates the walk along the path.
    @SuppressLint("ClickableViewAccessibility")
    private class Terreno(
        context: Context,
        private var cena: Cena,
        mundo: EntradaMundo,
        private val nomeHeroi: String,
        private val solicitar: (List<Posicao>) -> Boolean,
        private val enviarPose: (Int, Boolean) -> Boolean,
        private val atualizarCoordenadas: (Posicao) -> Unit,
        private val conversarNpc: (Npc) -> Unit,
        private val abrirComandosGm: () -> Unit,
        private val abrirMenuJogador: (Jogador) -> Unit,
        private val soltarItemSelecionado: (Float, Float) -> Boolean,
        private val atualizarZonaSegura: (Boolean) -> Unit,
        private val solicitarPortal: (Int, Posicao) -> Boolean,
        private val solicitarAtaque: (Int, Int, Int?, Posicao) -> Boolean,
        private val pegarItem: (Int) -> Boolean,
        classeHeroi: Int,
        private val verificarCena: (Posicao) -> Unit,
    ) : View(context) {
        /**
         * Scratch vectors for projetarNome. telaX and telaY read clipNome, so they must follow the
         * successful projection they belong to, before any other projection overwrites it.
         */
        private val pontoNome = floatArrayOf(0f, 0f, 0f, 1f)
        private val clipNome = FloatArray(4)
        private val tintaNome = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT
            textSize = 12f * resources.displayMetrics.scaledDensity
        }
        private val tintaBalao = Paint()
        /**
         * Range of the plain attack for this class, used when atacar receives no spell.
         */
        private val alcanceAtaque = CyroVexCombate.alcance(classeHeroi)
        private val tintaSeloGm = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                0f,
                0f,
                1f,
                0xffe03125.toInt(),
                0xff8a1015.toInt(),
                Shader.TileMode.CLAMP,
            )
        }
        /**
         * Static GM seal, used only when the animated sheet is unavailable.
         */
        private val arteGm = carregarArteGm(context)

        // Só aceita a folha animada no tamanho esperado (1024×512).
        private val arteGmAnimada = try {
            context.assets.open("cyrovex/interface/hud-murady/gm-sign-animada.png")
                .use { BitmapFactory.decodeStream(it)?.takeIf { s -> s.width == 1024 && s.height == 512 } }
        } catch (e: IOException) {
            null
        }
        private val destinoGm = RectF()
        private val quadroGm = Rect()
        private val tintaArteGm = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * True when this hero is a GM: a seal is drawn over the hero's name and tapping it opens
         * GM commands.
         */
        private val gm = mundo.administrador
        private val areaGm = RectF()

        private var jogadorEmFoco: String? = null

        private val emblemasPvp = CyroVexEmblemasPvp(context)
        /**
         * Kill counts of other players by id; an entry is removed when its count drops to zero or
         * the player leaves.
         */
        private val abatesPvp = mutableMapOf<Int, Int>()
        private var abatesHeroi = 0

        /**
         * The hero's own count is stored even when zero, while other players keep an entry only
         * while their total is positive.
         */
        fun atualizarAbates(evento: CyroVexHudPackets.Evento.AbatesEspada) {
            if (evento.proprio) {
                abatesHeroi = evento.total
            } else if (evento.total > 0) {
                abatesPvp[evento.id] = evento.total
            } else {
                abatesPvp.remove(evento.id)
            }
            invalidate()
        }

        /**
         * Keyed by the server's item key, so an item reported again replaces its old entry;
         * insertion order is kept.
         */
        private val itensChao = linkedMapOf<Int, ItemChao>()
        private val arteChao by lazy { CyroVexArteItens(context) }
        private val pinturaChao = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            textAlign = Paint.Align.CENTER
        }
        private val caixaChao = RectF()
        /**
         * Label boxes already placed in the current frame, used to stack overlapping ground
         * labels.
         */
        private val rotulosChao = mutableListOf<RectF>()

        private var agilidadeHeroi = mundo.atributos.agilidade

        // Cada linha do TSV: id da arma, tabulação, velocidade.
        private val velocidadeArmas: Map<Int, Int> by lazy {
            // Read the first time a spell event has weapons to look up; a line without a tab or
            // with a non-numeric column throws at that point.
            context.assets.open("cyrovex/lorencia/velocidade-armas.tsv").bufferedReader().useLines { linhas ->
                linhas.associate { linha ->
                    val colunas = linha.split('\t')
                    colunas[0].toInt() to colunas[1].toInt()
                }
            }
        }

        /**
         * Only agility is kept; mostrarMagia uses it to speed up the hero's own spell animation.
         */
        fun atualizarAtributos(atributos: CyroVexCharacterPackets.Atributos) {
            agilidadeHeroi = atributos.agilidade
        }

        /**
         * One entry per author, because mostrarMagia drops an author's other spells when a new one
         * starts.
         */
        private val magiasVisiveis = mutableMapOf<Pair<Int, Int>, MagiaVisivel>()
        private val pinturaMagia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val caixaMagia = RectF()
        /**
         * Other players within 20 cells of the camera as of the last drawn frame; touch tests,
         * nomeJogador and interlocutor read this list rather than jogadores.
         */
        private var jogadoresNaTela = emptyList<CyroVexCenaOpenGL.Jogador>()

        private val falasNpc = mutableMapOf<Int, FalaBalao>()
        private val falasJogador = mutableMapOf<String, FalaBalao>()
        // Último portal ativado enquanto o apelido permanece dentro da região de
        // acionamento; impede envios repetidos a cada reconciliação de posição.
        private var ultimoPortal: Int? = null
        /**
         * Posted 2.2 s after a press that focused someone; focar cancels it whenever it runs.
         */
        private val limparFoco = Runnable { focar(null, null) }

        // Abre o menu do jogador pressionado se ele ainda estiver na tela.
        private val segurarJogador = Runnable {
            val alvo = jogadorPressionado ?: return@Runnable
            if (jogadoresNaTela.any { it.dados.id == alvo.id }) {
                menuAbertoNoToque = true
                abrirMenuJogador(alvo)
            }
        }
        /**
         * Assigned by the outer view when a GL view exists, and null while a new map loads.
         */
        var cena3d: CyroVexCenaOpenGL? = null
        var comercioAberto = false
        private var jogadorPressionado: Jogador? = null
        /**
         * Set when a long press opened the player menu, so the following ACTION_UP is not also
         * treated as a tap.
         */
        private var menuAbertoNoToque = false
        /**
         * posicao is the hero's logical cell, updated when a walk completes or the server
         * confirms. heroiX and heroiY are the drawn point at cell centres (+0.5) and move smoothly
         * during a walk. centroX and centroY are the camera centre, which eases toward the hero.
         */
        private var posicao = Posicao(mundo.x, mundo.y)
        private var heroiX = mundo.x + 0.5f
        private var heroiY = mundo.y + 0.5f
        private var centroX = mundo.x + 0.5f
        private var centroY = mundo.y + 0.5f
        /**
         * Relies on cena, a constructor property that is already set at this point.
         */
        private var zCentro = alturaInterpolada(centroX, centroY)
        private var direcao = mundo.direcao and 7
        /**
         * Last cell of a route sent but not yet confirmed; while it is set, podeAndar refuses new
         * movement.
         */
        private var destinoSolicitado: Posicao? = null
        // Mantém a intenção de entrar no apoio até o servidor confirmar a chegada.
        private var apoioSolicitado: CyroVexApoioParede? = null
        // Último encosto ao qual o servidor permitiu que o tronco se encaixe.
        private var apoioAtivo: CyroVexApoioParede? = null
        /**
         * Gait phase in 0..1, one cycle per 2.42 cells walked; pesoCaminhada blends from idle (0)
         * to walking (1).
         */
        private var faseCaminhada = 0f
        private var pesoCaminhada = 0f
        /**
         * Uptime in ms when the current caminho started animating.
         */
        private var inicioCaminho = 0L
        /**
         * While the joystick is held, keeps the walking pose for 110 ms after a step ends, so
         * chained steps do not drop to idle in between.
         */
        private var manterPoseAte = 0L
        /**
         * Route being animated, with the starting cell first; empty while standing.
         */
        private var caminho = emptyList<Posicao>()
        // Rota já iniciada localmente, à espera da confirmação do servidor.
        private var previsao: List<Posicao>? = null
        /**
         * Gait distance left over from the previous joystick step, so the next step continues the
         * cycle instead of restarting it.
         */
        private var distanciaAnimacao = 0f
        private var ultimoQuadroCamera = 0L
        /**
         * Camera pitch. It returns to 41.5 when 360° mode is turned off and stays within 30..68
         * while dragging.
         */
        private var elevacaoCamera = 41.5f
        private var camera360 = context.getSharedPreferences("cyrovex-hud", Context.MODE_PRIVATE).getBoolean("camera360", false)
        private var girandoCamera = false
        private var toqueCameraX = 0f
        private var toqueCameraY = 0f
        /**
         * Set once a second finger touches; the gesture then counts as neither a tap nor a camera
         * drag.
         */
        private var toqueMultiplo = false
        // Giro horizontal da câmera, em graus.
        private var giroCamera = 0f
        /**
         * Pinch zoom factor, starting at 1.12 and limited to 0.85..1.7.
         */
        private var zoomCamera = 1.12f
        private var usarCena3d = false
        /**
         * Projection from the last frame drawn with a visible GL view. It is null until then, so
         * every hit test returns null.
         */
        private var matriz3d: FloatArray? = null
        // Direção do controle analógico, girada pela câmera a cada passo pedido.
        private var direcionalAtivo = false
        private var direcionalX = 0f
        private var direcionalY = 0f
        // ID do alvo selecionado.
        private var alvoCombate: Int? = null
        // Ao concluir a rota de aproximação, ataca o alvo com a magia guardada.
        private var aproximandoParaAtacar = false
        // Magia escolhida para continuar ao atingir o alcance do alvo.
        private var magiaAoChegar: Int? = null
        /**
         * Highlighted NPC; focus on a player is kept by name in jogadorEmFoco.
         */
        private var npcEmFoco: Int? = null
        /**
         * Bit n of both masks stands for the celestial part in inventory slot n + 2; the glow mask
         * only has bits for level 15 parts.
         */
        private var brilhoCelestial = 0
        private var celestialEquipado = 0
        private var falaArqueiroAlternada = false
        /**
         * Stays 0 until the first archer is seen; after that it holds the uptime before which the
         * archer stays silent.
         */
        private var proximaFalaArqueiro = 0L

        // Dois dedos ampliam ou reduzem a câmera de forma limitada.
        private val gestoZoom = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Example: zoom 1.12 pinched by 1.2 becomes 1.344, while 1.6 pinched by 1.2 would
                // give 1.92 and is clamped to 1.7.
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val proximo = (zoomCamera * detector.scaleFactor).coerceIn(0.85f, 1.7f)
                    if (proximo != zoomCamera) {
                        zoomCamera = proximo
                        invalidate()
                    }
                    return true
                }
            },
        ).apply {
            // Double-tap-and-drag and stylus-button scaling are off, so only two-finger pinches
            // zoom.
            isQuickScaleEnabled = false
            isStylusScaleEnabled = false
        }
        /**
         * Movement up to this many pixels still counts as a tap.
         */
        private val limiteToque = ViewConfiguration.get(context).scaledTouchSlop

        private val apoiosLorencia: List<CyroVexApoioParede> by lazy { CyroVexApoioParede.ler(context) }
        /**
         * Computed once, from the collision grid of the scene loaded at first use, and reused
         * while on map 0.
         */
        private val colisaoLorencia: ByteArray by lazy {
            CyroVexApoioParede.colisao(cena.colisao, apoiosLorencia)
        }

        // Os assentos de apoio só existem em Lorencia (mapa 0).
        private val apoios: List<CyroVexApoioParede>
            get() = if (cena.mapa == 0) apoiosLorencia else emptyList()
        /**
         * Paths use this grid, which includes the seats; attacks, safe-zone checks and NPC
         * movement use the plain collision grid.
         */
        private val colisaoComAssentos: ByteArray
            get() = if (cena.mapa == 0) colisaoLorencia else cena.colisao
        /**
         * Derived as (direcao − 1) × 45: direcao 3 faces 90°, and direcao 0 gives −45°, which
         * acompanharCamera normalises to 315°.
         */
        private var angulo3d = ((direcao - 1) * 45f)
        private val npcs = linkedMapOf<Int, Npc>()
        /**
         * Health percentages by monster id. An id present here gets a health bar, and only such
         * monsters can be picked by auto-attack.
         */
        private var vidaMonstros: Map<Int, Int> = emptyMap()

        fun atualizarVidaMonstros(porcentagens: Map<Int, Int>) {
            vidaMonstros = porcentagens
            invalidate()
        }

        private val tintaVida = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 12f * resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD
        }
        /**
         * Snapshot of npcs, rebuilt after changes, so drawing and hit tests iterate a list that
         * does not change under them.
         */
        private var npcsVisiveis = emptyList<Npc>()
        /**
         * Players by id. An id moves between this map and npcs, because each arrival removes the
         * id from the other map.
         */
        private val jogadores = linkedMapOf<Int, JogadorEmCena>()
        private var armasEquipadas = emptyList<CyroVexHudPackets.Arma>()

        /**
         * Marked clickable with a description, so accessibility services treat the scene as a tap
         * target.
         */
        init {
            isClickable = true
            contentDescription = "Cenário do jogo. Toque em um ponto para andar."
        }

        /**
         * PLUS blending adds the spark colours to the pixels below, brightening them instead of
         * covering them.
         */
        private val tintaFaisca = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            blendMode = BlendMode.PLUS
        }
        private val quadroExplosao = Rect()
        private val portais: List<CyroVexMapas.Portal> by lazy {
            CyroVexMapas.lerPortais(context.assets)
        }
        /**
         * Index 0 is the plain spark and index 1 the white variant.
         */
        private val faiscas: List<Bitmap> by lazy {
            (1..2).map { i ->
                context.assets.open("cyrovex/lorencia/spark0$i.png").use { BitmapFactory.decodeStream(it) }
            }
        }
        private val explosaoEspada: Bitmap by lazy {
            context.assets.open("cyrovex/lorencia/explosao-espada.png").use { BitmapFactory.decodeStream(it) }
        }

        // Células ocupadas pelos jogadores: a posição interpolada atual e o destino de cada um.
        private fun celulasDosJogadores(): Set<CyroVexMovimento.Posicao> {
            if (jogadores.isEmpty()) return emptySet()
            val agora = SystemClock.uptimeMillis()
            return buildSet {
                for (jogador in jogadores.values) {
                    val progresso = jogador.progresso(agora)
                    add(
                        CyroVexMovimento.Posicao(
                            jogador.x(progresso).toInt(),
                            jogador.y(progresso).toInt()
                        )
                    )
                    add(CyroVexMovimento.Posicao(jogador.dados.x, jogador.dados.y))
                }
            }
        }

        /**
         * Route from the hero's cell that avoids collisions, seats, and every cell another player
         * occupies or is heading to.
         */
        private fun caminhoLivre(alvo: CyroVexMovimento.Posicao): List<CyroVexMovimento.Posicao> =
            CyroVexMovimento.caminho(posicao, alvo, colisaoComAssentos, celulasDosJogadores())

        /**
         * Turning 360° mode off resets yaw and pitch to their defaults; zoom is kept.
         */
        fun definirCamera360(ativa: Boolean) {
            camera360 = ativa
            if (!ativa) {
                giroCamera = 0f
                elevacaoCamera = 41.5f
            }
            invalidate()
        }

        /**
         * Speech for an NPC that is not currently known is dropped.
         */
        fun falaNpc(id: Int, texto: String) {
            if (npcs.containsKey(id)) guardarFala(falasNpc, id, texto)
        }

        fun falaJogador(nome: String, texto: String) {
            // Only the hero or a known player gets a balloon, so chat from names not in the scene
            // is not drawn.
            if (nome == nomeHeroi || jogadores.values.any { it.dados.nome == nome }) {
                guardarFala(falasJogador, nome, texto)
            }
        }

        /**
         * A line is shown for (length × 2 + 160) × 40 ms, so 20 characters stay 8 s. The delayed
         * removal checks identity, so an older timer never removes a newer line under the same
         * key.
         */
        private fun <T> guardarFala(
            falas: MutableMap<T, FalaBalao>,
            chave: T,
            texto: String
        ) {
            if (texto.isBlank()) return
            val duracao = (texto.length * 2L + 160) * 40
            val fala = FalaBalao(texto, SystemClock.uptimeMillis() + duracao)
            falas[chave] = fala
            invalidate()
            postDelayed({
                if (falas[chave] === fala) {
                    falas.remove(chave)
                    invalidate()
                }
            }, duracao)
        }

        /**
         * Off hides the GL view and blocks touches, walking and attacks. On only lifts that block;
         * the GL view is not made visible here.
         */
        fun ativarCena3d(ativa: Boolean) {
            usarCena3d = ativa
            if (!ativa) cena3d?.visibility = GONE
            invalidate()
        }

        fun adicionarItensChao(novos: List<CyroVexHudPackets.ItemChao>) {
            novos.forEach { itensChao[it.chave] = it }
            invalidate()
        }

        fun retirarItensChao(chaves: List<Int>) {
            chaves.forEach(itensChao::remove)
            invalidate()
        }

        /**
         * Spells without a known range are ignored. A repeat from the same author within 120 ms
         * (920 ms for spell 41), or while its body animation still runs, is dropped. Animation
         * speed is the average of the known weapon speeds, plus agility / 15 for the hero: weapons
         * 20 and 30 with agility 150 give 25 + 10 = 35. The body animates unless it is the hero's
         * own spell cast while walking.
         */
        fun mostrarMagia(evento: CyroVexHudPackets.Evento.Magia) {
            CyroVexCombate.alcanceMagia(evento.id) ?: return
            val chave = evento.autor to evento.id
            val agora = SystemClock.uptimeMillis()
            magiasVisiveis[chave]?.let { anterior ->
                val idade = agora - anterior.inicio
                val minimo = if (evento.id == 41) 920L else 120L
                if (idade < minimo ||
                    (
                        anterior.animarCorpo &&
                            CyroVexAnimacaoBk.emCurso(evento.id, idade, anterior.passoBk)
                        )
                ) {
                    return
                }
            }
            val armasEvento = if (evento.proprio) armasEquipadas
                else jogadores[evento.autor]?.dados?.armas.orEmpty()
            val velocidadesArmas =
                armasEvento.mapNotNull { velocidadeArmas[it.id] }
            val velocidadeBk = if (velocidadesArmas.isEmpty()) 0 else velocidadesArmas.average().toInt()
            // Keeps one visual per author, so an earlier different spell from the same author is
            // cut off.
            magiasVisiveis.keys.removeAll { it.first == evento.autor && it != chave }
            val magia = MagiaVisivel(
                evento,
                agora,
                !evento.proprio || caminho.isEmpty(),
                CyroVexAnimacaoBk.passo(
                    evento.id,
                    velocidadeBk + (if (evento.proprio) agilidadeHeroi else 0) / 15
                )
            )
            magiasVisiveis[chave] = magia
            invalidate()
        }

        /**
         * Entraram turns ids from players into NPCs. Sairam clears target, focus, speech and kills
         * for each id, and skips the redraw when no id was known. Ataque and Morte only affect
         * living monsters, and a death also clears the target. Movimento goes to moverJogador for
         * players, which redraws on its own, or moves the NPC on the plain collision grid. Unknown
         * ids return without a redraw.
         */
        fun atualizarNpcs(evento: CyroVexHudPackets.Evento.Npcs) {
            var atualizado = true

            when (evento) {
                is CyroVexHudPackets.Evento.Npcs.Entraram -> evento.valores.forEach {
                    jogadores.remove(it.id)
                    npcs[it.id] = it
                }
                is CyroVexHudPackets.Evento.Npcs.Sairam -> {
                    atualizado = false
                    evento.ids.forEach { id ->
                        jogadores.remove(id)?.let {
                            if (alvoCombate == id) {
                                alvoCombate = null
                                aproximandoParaAtacar = false
                            }
                            falasJogador.remove(it.dados.nome)
                            if (jogadorEmFoco == it.dados.nome) jogadorEmFoco = null
                            atualizado = true
                        }
                        abatesPvp.remove(id)
                        if (npcs.remove(id) != null) {
                            falasNpc.remove(id)
                            if (npcEmFoco == id) npcEmFoco = null
                            atualizado = true
                        }
                    }
                    if (!atualizado) return
                }
                is CyroVexHudPackets.Evento.Npcs.Ataque ->
                    npcs[evento.id]?.takeIf { it.monstro && it.morreu == null }?.let {
                        npcs[evento.id] = it.copy(
                            direcao = evento.direcao,
                            golpes = it.golpes + 1,
                            iniciouAtaque = SystemClock.uptimeMillis()
                        )
                    } ?: return
                is CyroVexHudPackets.Evento.Npcs.Morte ->
                    npcs[evento.id]?.takeIf { it.monstro && it.morreu == null }?.let {
                        npcs[evento.id] = it.copy(morreu = SystemClock.uptimeMillis())
                        if (alvoCombate == evento.id) {
                            alvoCombate = null
                            aproximandoParaAtacar = false
                        }
                    } ?: return
                is CyroVexHudPackets.Evento.Npcs.Movimento -> jogadores[evento.id]?.let {
                    moverJogador(it, evento)
                    return
                } ?: npcs[evento.id]?.let {
                    npcs[evento.id] = it.mover(
                        evento.x,
                        evento.y,
                        evento.direcao,
                        SystemClock.uptimeMillis(),
                        cena.colisao
                    )
                } ?: return
            }

            if (atualizado) {
                // Rebuilt after every change, so the drawn list matches npcs.
                npcsVisiveis = npcs.values.toList()
                invalidate()
            }
        }

        /**
         * Arriving players replace any NPC with the same id.
         */
        fun incluirJogadores(novos: List<CyroVexHudPackets.Jogador>) {
            novos.forEach {
                npcs.remove(it.id)
                jogadores[it.id] = JogadorEmCena(it)
            }
            npcsVisiveis = npcs.values.toList()
            invalidate()
        }

        /**
         * A missing direction keeps the old facing and jumps to the new cell. A distance of 0 or
         * more than 18.5 cells jumps with the new facing. Otherwise the walk starts from the
         * current interpolated point at 385 ms per cell: from (10.5, 10.5) to cell (12, 10), dx is
         * 2 and dy 0, giving 770 ms at angle atan2(2, 0) = 90°.
         */
        private fun moverJogador(
            atual: JogadorEmCena,
            evento: CyroVexHudPackets.Evento.Npcs.Movimento
        ) {
            val dados = atual.dados.copy(
                x = evento.x,
                y = evento.y,
                direcao = evento.direcao ?: atual.dados.direcao
            )
            val agora = SystemClock.uptimeMillis()
            val progresso = atual.progresso(agora)
            val xAtual = atual.x(progresso)
            val yAtual = atual.y(progresso)
            val dx = dados.x + 0.5f - xAtual
            val dy = dados.y + 0.5f - yAtual
            val distancia = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            jogadores[evento.id] = if (evento.direcao == null) {
                JogadorEmCena(dados, angulo = atual.angulo)
            } else if (distancia == 0f || distancia > 18.5f) {
                // Sem deslocamento ou com salto longo, o jogador é posto direto na nova célula.
                JogadorEmCena(dados)
            } else {
                val angulo = Math.toDegrees(atan2(dx, -dy).toDouble()).toFloat()
                // Caminhada animada a partir da posição interpolada atual.
                JogadorEmCena(dados, xAtual, yAtual, agora, distancia * 385f, angulo)
            }
            invalidate()
        }

        /**
         * Slots 0..1 become the hero's weapons. In slots 2..7, bit slot − 2 is set when the item
         * is that part's celestial id, and level 15 also sets the glow bit: a level 15 part in
         * slot 4 sets bit 2 (value 4) in both masks.
         */
        fun atualizarArmas(itens: List<CyroVexInventarioDados.Item>) {
            armasEquipadas = itens
                .filter { it.slot in 0..1 }
                .map { CyroVexHudPackets.Arma(it.slot, it.id, it.nivel) }
            var equipado = 0
            var brilhante = 0
            itens.filter { it.slot in 2..7 && it.id == CyroVexHudPackets.idCelestial(it.slot - 2) }
                .forEach {
                    equipado = equipado or (1 shl it.slot - 2)
                    if (it.nivel == 15) brilhante = brilhante or (1 shl it.slot - 2)
                }
            celestialEquipado = equipado
            brilhoCelestial = brilhante
            invalidate()
        }

        /**
         * Sets or clears the bit for one part of another player's celestial set.
         */
        fun atualizarCelestialJogador(evento: CyroVexHudPackets.Evento.CelestialJogador) {
            val jogador = jogadores[evento.id] ?: return
            val bit = 1 shl evento.parte
            jogadores[evento.id] = jogador.copy(
                dados = jogador.dados.copy(
                    celestial = if (evento.equipado) jogador.dados.celestial or bit
                        else jogador.dados.celestial and bit.inv()
                )
            )
            invalidate()
        }

        /**
         * Replaces the weapon in one slot; a null item just empties the slot.
         */
        fun atualizarArmaJogador(evento: CyroVexHudPackets.Evento.ArmaJogador) {
            val jogador = jogadores[evento.id] ?: return
            jogadores[evento.id] = jogador.copy(
                dados = jogador.dados.copy(
                    armas = jogador.dados.armas.filterNot { it.slot == evento.slot } +
                        listOfNotNull(evento.item?.let {
                            CyroVexHudPackets.Arma(evento.slot, it)
                        })
                )
            )
            invalidate()
        }

        /**
         * True when every side has more than 19 cells left to the window edge, or sits on the map
         * edge.
         */
        fun temMargem(destino: CyroVexMovimento.Posicao) =
            (cena.inicioX == 0 || destino.x - cena.inicioX > 19) &&
                (cena.inicioY == 0 || destino.y - cena.inicioY > 19) &&
                (cena.fimX == 256 || cena.fimX - destino.x > 19) &&
                (cena.fimY == 256 || cena.fimY - destino.y > 19)

        /**
         * Only the camera height needs recomputing; the hero keeps his position in the new grid.
         */
        fun atualizarCena(nova: Cena) {
            cena = nova
            zCentro = alturaInterpolada(centroX, centroY)
            invalidate()
        }

        // Encosta no apoio quando o servidor aceita a pose.
        private fun encostar(apoio: CyroVexApoioParede) {
            // No pose is sent when this support is already active. repousar ends any walk pose,
            // and a seated support snaps the heading into 0..360, so −90 becomes 270.
            if (apoioAtivo == apoio ||
                !enviarPose(apoio.direcao, apoio.sentado)
            ) return
            repousar()
            apoioAtivo = apoio
            direcao = apoio.direcao
            if (apoio.sentado) {
                angulo3d = ((apoio.angulo % 360f) + 360f) % 360f
            }
            invalidate()
        }

        /**
         * Clears the target, ground items, health bars and spells. A viewport change, or a map
         * change (atualizarRegiao false), also drops NPCs, players, speech and focus. Route, seat
         * and portal state is reset, then the hero and camera jump to the destination. Same-map
         * teleports also check whether the loaded window needs a reload.
         */
        fun teleportar(destino: CyroVexMapas.Teleporte, atualizarRegiao: Boolean) {
            alvoCombate = null
            aproximandoParaAtacar = false
            itensChao.clear()
            vidaMonstros = emptyMap()
            magiasVisiveis.clear()
            // Troca de viewport ou teleporte sem região atualizada descarta a cena anterior.
            if (destino.trocarViewport || !atualizarRegiao) {
                abatesPvp.clear()
                npcs.clear()
                npcsVisiveis = emptyList()
                jogadores.clear()
                jogadoresNaTela = emptyList()
                falasNpc.clear()
                falasJogador.clear()
                focar(null, null)
            }
            previsao = null
            caminho = emptyList()
            destinoSolicitado = null
            apoioSolicitado = null
            apoioAtivo = null
            ultimoPortal = null
            repousar()
            direcao = destino.direcao
            angulo3d = (direcao - 1) * 45f
            concluirPosicao(CyroVexMovimento.Posicao(destino.x, destino.y))
            posicionar(posicao.x + 0.5f, posicao.y + 0.5f, true)
            if (atualizarRegiao) {
                verificarCena(posicao)
            }
            invalidate()
        }

        fun confirmar(rota: List<CyroVexMovimento.Posicao>) {
            // A route shorter than two cells moves nothing, so a pending seat and a pending
            // approach attack are dropped.
            if (rota.size < 2) {
                apoioSolicitado = null
                aproximandoParaAtacar = false
            }
            destinoSolicitado = null
            val antecipada = previsao
            previsao = null
            // A rota confirmada é a mesma já iniciada localmente.
            if (antecipada != null && antecipada == rota) {
                // atualizarCaminhada does not run concluirCaminhada while a prediction is pending,
                // so a local walk that has already ended is completed here.
                if (caminho.isEmpty()) {
                    concluirCaminhada(rota.last())
                }
                invalidate()
                return
            }
            // A route that differs from the prediction restarts the animation from its first cell.
            // A single cell, or an empty route after a prediction, snaps the hero back, either to
            // that cell or to where the prediction started.
            if (rota.size > 1) {
                iniciarRota(rota)
            } else if (rota.size == 1 || antecipada != null) {
                caminho = emptyList()
                repousar()
                concluirPosicao(requireNotNull(rota.singleOrNull() ?: antecipada?.first()))
                posicionar(posicao.x + 0.5f, posicao.y + 0.5f, true)
                verificarCena(posicao)
            }
            invalidate()
        }

        fun andarNaDirecao(horizontal: Float, vertical: Float) {
            aproximandoParaAtacar = false
            direcionalAtivo = true
            direcionalX = horizontal
            direcionalY = vertical
            continuarDirecional()
        }

        /**
         * Rotates the stick by the camera yaw: at 90°, a push right (1, 0) becomes horizontal 0
         * and vertical −1. One step is requested at a time, only when podeAndar allows, and it
         * starts locally at once. If the request is refused, the next animation frame tries again.
         */
        private fun continuarDirecional() {
            if (!direcionalAtivo || !podeAndar()) return
            val rad = Math.toRadians(giroCamera.toDouble())
            val cos = cos(rad).toFloat()
            val sin = sin(rad).toFloat()
            val horizontal = direcionalX * cos + direcionalY * sin
            val vertical = direcionalY * cos - direcionalX * sin
            val rota = CyroVexMovimento.passoDirecional(
                posicao, horizontal, vertical, colisaoComAssentos, celulasDosJogadores()
            )
            if (rota.isNotEmpty() && !solicitarRota(rota, true)) postInvalidateOnAnimation()
        }

        /**
         * The pose is reset only when no route is animating; otherwise the current walk finishes
         * first.
         */
        fun soltarDirecional() {
            direcionalAtivo = false
            if (caminho.isEmpty()) {
                repousar()
            }
            invalidate()
        }

        private fun repousar() {
            distanciaAnimacao = 0f
            manterPoseAte = 0L
        }

        /**
         * Blocks new movement and attacks while 3D is off, the view is disabled, the shop is open,
         * a route is animating, or a request awaits confirmation.
         */
        private fun podeAndar() = usarCena3d && isEnabled && !comercioAberto &&
            caminho.isEmpty() && destinoSolicitado == null

        private fun portalNaPosicao(posicao: CyroVexMovimento.Posicao) =
            portais.firstOrNull { it.contem(cena.mapa, posicao) }

        /**
         * A portal fires once: ultimoPortal blocks the same id until the hero stops on a
         * non-portal cell. After that, a pending approach attack fires without approaching again,
         * and the joystick continues.
         */
        private fun concluirCaminhada(destino: CyroVexMovimento.Posicao) {
            concluirPosicao(destino)
            val portal = portalNaPosicao(destino)
            if (portal != null && portal.id != ultimoPortal && solicitarPortal(portal.id, destino)) {
                ultimoPortal = portal.id
                soltarDirecional()
                return
            }
            if (portal == null) ultimoPortal = null
            if (aproximandoParaAtacar) {
                aproximandoParaAtacar = false
                atacar(magiaAoChegar, aproximar = false)
            }
            continuarDirecional()
        }

        fun atacar(magia: Int?) = atacar(magia, aproximar = true)

        fun atacarAutomatico(magia: Int) = atacar(magia, aproximar = true, automatico = true)

        /**
         * Checks run in order. Auto-attack gives up while the stick is held, without a spell, or
         * for self spells. Then movement must be allowed, the skill must have a range, and the
         * hero must be outside the safe zone. Self spells and manual area spells are sent at once.
         * Otherwise a target is chosen and checked against the safe zone, then attacked if in
         * range or approached along a path.
         */
        private fun atacar(magia: Int?, aproximar: Boolean, automatico: Boolean = false) {
            if (automatico && (
                    direcionalAtivo ||
                        magia == null ||
                        CyroVexCombate.magiaNoProprioPersonagem(magia)
                    )
            ) return
            if (!podeAndar()) return

            // Sem magia, usa o alcance do golpe básico.
            val alcance = if (magia == null) alcanceAtaque else CyroVexCombate.alcanceMagia(magia)
            if (alcance == null) {
                if (!automatico) avisarCombate("Esta habilidade ainda não está disponível no Android.")
                return
            }
            val colisao = cena.colisao
            if (CyroVexCombate.zonaSegura(posicao, colisao)) {
                if (!automatico) avisarCombate("O combate está bloqueado na zona segura.")
                return
            }
            // Magias no próprio personagem não precisam de alvo.
            if (magia != null && CyroVexCombate.magiaNoProprioPersonagem(magia)) {
                solicitarAtaque(-1, direcao, magia, posicao)
                return
            }

            // Magia de área envia o alvo atual, se houver.
            if (!automatico && magia != null && CyroVexCombate.magiaEmArea(magia)) {
                solicitarAtaque(alvoCombate ?: -1, direcao, magia, posicao)
                return
            }

            // Personagens têm prioridade; o ataque automático só escolhe monstros.
            val jogador = alvoCombate
                ?.takeUnless { automatico }
                ?.let(jogadores::get)
                ?.dados
            // Falls back to the nearest valid monster within 10 cells, by straight-line distance,
            // only when no player is targeted.
            val monstro = alvoCombate?.let(npcs::get)?.takeIf {
                it.monstro && it.morreu == null && (!automatico || alvoAutomaticoValido(it))
            } ?: if (jogador == null) {
                npcsVisiveis
                    .asSequence()
                    .filter { it.monstro && it.morreu == null && (!automatico || alvoAutomaticoValido(it)) }
                    .filter {
                        val alvo = CyroVexMovimento.Posicao(it.x, it.y)
                        // Monstro próximo fora da zona segura.
                        CyroVexCombate.noAlcance(posicao, alvo, 10) &&
                            !CyroVexCombate.zonaSegura(alvo, colisao)
                    }
                    .minByOrNull { hypot((it.x - posicao.x).toFloat(), (it.y - posicao.y).toFloat()) }
            } else {
                null
            }
            val alvo = jogador?.id ?: monstro?.id ?: run {
                if (!automatico) avisarCombate("Nenhum inimigo próximo.")
                return
            }

            val destino = jogador?.let { CyroVexMovimento.Posicao(it.x, it.y) }
                ?: monstro?.let { CyroVexMovimento.Posicao(it.x, it.y) } ?: return
            if (CyroVexCombate.zonaSegura(destino, colisao)) {
                if (!automatico) avisarCombate("O combate está bloqueado na zona segura.")
                return
            }
            // The facing changes only if the request went out, and attacking leaves any active
            // support.
            if (CyroVexCombate.noAlcance(posicao, destino, alcance)) {
                val rumo = CyroVexCombate.direcao(posicao, destino, direcao)
                if (solicitarAtaque(alvo, rumo, magia, destino)) {
                    direcao = rumo
                    apoioAtivo = null
                    invalidate()
                }
                return
            }

            // Anda até a primeira célula da rota que fica no alcance, sem passar por portais.
            if (aproximar) {
                // parada > 0 keeps the hero's own cell from counting as the stop. The route keeps
                // cells 0..parada, so parada 3 sends four cells. Auto-attack does not set
                // aproximandoParaAtacar, so its arrival does not chain a hit.
                val caminho = caminhoLivre(destino)
                val parada = caminho.indexOfFirst {
                    CyroVexCombate.noAlcance(it, destino, alcance) &&
                        !CyroVexCombate.zonaSegura(it, colisao) && portalNaPosicao(it) == null
                }
                if (parada > 0 && caminho.take(parada + 1).all { portalNaPosicao(it) == null } && solicitarRota(caminho.take(parada + 1), antecipar = false)) {
                    alvoCombate = alvo
                    magiaAoChegar = magia
                    aproximandoParaAtacar = !automatico
                    return
                }
            }
            if (!automatico) avisarCombate("Aproxime-se do alvo para atacar.")
        }

        /**
         * A monster qualifies only with a known health value, within 10 cells, and outside the
         * safe zone.
         */
        private fun alvoAutomaticoValido(npc: CyroVexHudPackets.Npc): Boolean {
            val posicao = CyroVexMovimento.Posicao(npc.x, npc.y)
            return npc.id in vidaMonstros &&
                CyroVexCombate.noAlcance(this.posicao, posicao, 10) &&
                !CyroVexCombate.zonaSegura(posicao, cena.colisao)
        }

        private fun avisarCombate(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

        /**
         * Routes shorter than two cells are ignored. A route is cut at the first later cell on a
         * portal other than ultimoPortal, so an 8-cell route with a portal at index 5 sends 6
         * cells. After a successful send, the destination blocks further requests until confirmar.
         * With antecipar, the walk also starts locally as a prediction.
         */
        private fun solicitarRota(
            rota: List<CyroVexMovimento.Posicao>,
            antecipar: Boolean = false
        ): Boolean {
            if (rota.size < 2) return false

            // A rota enviada para no primeiro portal ainda não usado.
            val parada = rota.indexOfFirst { posicao ->
                posicao != rota.first() &&
                    portalNaPosicao(posicao)?.takeIf { it.id != ultimoPortal } != null
            }
            val enviada = if (parada >0) rota.take(parada + 1) else rota
            if (!solicitar(enviada)) return false

            apoioAtivo = null
            apoioSolicitado = null
            destinoSolicitado = enviada.last()
            direcao = CyroVexMovimento.direcao(enviada[0], enviada[1])
            if (antecipar) {
                previsao = enviada
                iniciarRota(enviada)
            }
            invalidate()
            return true
        }

        /**
         * Starting to move stops the body animation of the hero's own spells. The region check
         * uses the last cell, so a reload can begin before arrival.
         */
        private fun iniciarRota(rota: List<CyroVexMovimento.Posicao>) {
            caminho = rota
            if (rota.size > 1) {
                magiasVisiveis.values
                    .filterTo(mutableListOf()) { it.evento.proprio }
                    .forEach { it.animarCorpo = false }
            }
            inicioCaminho = SystemClock.uptimeMillis()
            verificarCena(rota.last())
        }

        /**
         * A pending seat is applied only if it can be used from the cell reached.
         */
        private fun concluirPosicao(destino: CyroVexMovimento.Posicao) {
            posicao = destino
            atualizarCoordenadas(destino)
            val apoio = apoioSolicitado ?: return
            apoioSolicitado = null
            if (apoio.podeApoiar(destino)) encostar(apoio)
        }

        /**
         * Returns false without handling the touch while disabled or without 3D. DOWN records the
         * start point and focus and arms the long-press menu for another player. MOVE beyond the
         * touch slop becomes a camera drag. UP, for a plain tap, tries in order: a dragged
         * inventory item, the GM seal, a ground item, a player or monster target, an NPC, a wall
         * support, and finally the ground.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!isEnabled || !usarCena3d) return false
            gestoZoom.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    menuAbertoNoToque = false
                    toqueCameraX = event.x
                    toqueCameraY = event.y
                    girandoCamera = false
                    toqueMultiplo = false
                    val npc = npcNoPonteiro(event)
                    jogadorPressionado = if (npc == null) outroJogadorNoPonteiro(event) else null
                    if (jogadorPressionado != null) {
                        // A long press opens the player menu through segurarJogador, if that
                        // player is still on screen.
                        postDelayed(segurarJogador, ViewConfiguration.getLongPressTimeout().toLong())
                    }
                    focar(npc, if (npc == null) jogadorNoPonteiro(event) else null)
                    if (npcEmFoco != null || jogadorEmFoco != null) {
                        postDelayed(limparFoco, 2200L)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!toqueMultiplo && width > 0 && height > 0) {
                        val dx = event.x - toqueCameraX
                        val dy = event.y - toqueCameraY
                        // Small movements still count as a tap.
                        if (!girandoCamera && hypot(dx, dy) <= limiteToque) return true
                        removeCallbacks(segurarJogador)
                        if (!girandoCamera) focar(null, null)
                        girandoCamera = true
                        // Without 360° mode the drag is consumed but the camera stays. With it,
                        // dragging across the full width turns 360°, and across the full height
                        // moves pitch by 68 within 30..68.
                        if (!camera360) return true
                        giroCamera = (giroCamera + dx * 360f / width) % 360f
                        elevacaoCamera = (elevacaoCamera + dy * 68f / height).coerceIn(30f, 68f)
                        toqueCameraX = event.x
                        toqueCameraY = event.y
                        invalidate()
                    }
                    return true
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    removeCallbacks(segurarJogador)
                    toqueMultiplo = true
                    focar(null, null)
                }
            }
            if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(segurarJogador)
                jogadorPressionado = null
            }
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                removeCallbacks(segurarJogador)
                jogadorPressionado = null
                // Drags, multi-finger gestures and long-press menus do not count as taps.
                if (girandoCamera || toqueMultiplo || menuAbertoNoToque) return true
                performClick()
                if (soltarItemSelecionado(event.x, event.y)) return true
                if (gm && areaGm.contains(event.x, event.y)) {
                    abrirComandosGm()
                    return true
                }
                if (podeAndar()) {
                    val item = itemNoToque(event)
                    if (item != null) {
                        val destino = CyroVexMovimento.Posicao(item.x, item.y)
                        // Items within two cells are picked up directly, and farther ones get a
                        // walk to their cell.
                        if (CyroVexCombate.noAlcance(posicao, destino, 2)) {
                            pegarItem(item.chave)
                        } else {
                            solicitarRota(caminhoLivre(destino))
                        }
                        return true
                    }
                    val npc = npcNoPonteiro(event)
                    val jogador = if (npc == null) outroJogadorNoPonteiro(event) else null
                    // Tapping a player or monster makes it the target; tapping anything else
                    // clears the target.
                    alvoCombate = jogador?.id ?: npc?.takeIf { it.monstro }?.id
                    aproximandoParaAtacar = false
                    if (jogador == null && npc?.monstro != true) {
                        if (npc != null) {
                            // Talking to an NPC needs both axes within five cells.
                            if (abs(posicao.x - npc.x) <= 5 && abs(posicao.y - npc.y) <= 5) {
                                conversarNpc(npc)
                            } else {
                                Toast.makeText(context, "Aproxime-se para falar com o NPC.", Toast.LENGTH_SHORT).show()
                            }
                            return true
                        }
                        val apoio = matriz3d?.let {
                            CyroVexCameraOpenGL.apoioNoToque(it, event.x, event.y, width, height, cena, apoios)
                        }
                        if (apoio != null) {
                            val ocupadas = celulasDosJogadores()
                            // A seat occupied by another player is ignored.
                            if (apoio.celula in ocupadas) return true
                            val rota = apoio.rota(posicao, cena.colisao, colisaoComAssentos, ocupadas)
                            // Already in place, so the pose is sent without walking.
                            if (rota.isEmpty() && apoio.podeApoiar(posicao)) {
                                encostar(apoio)
                                return true
                            }
                            if (rota.isNotEmpty()) {
                                // The seat is remembered only once the route was sent;
                                // concluirPosicao applies it on arrival.
                                if (solicitarRota(rota)) apoioSolicitado = apoio
                                return true
                            }
                        }
                        val matriz = matriz3d
                        if (matriz != null) {
                            val alvo = CyroVexCameraOpenGL.alvo(matriz, event.x, event.y, width, height, cena)
                            if (alvo != null) {
                                solicitarRota(caminhoLivre(alvo))
                                return true
                            }
                        }
                        return true
                    }
                    invalidate()
                    return true
                }
            }
            return true
        }

        /**
         * Mouse or stylus hover focuses the NPC or player under the pointer and clears focus on
         * exit; the event is consumed only when something lies under it.
         */
        override fun onHoverEvent(event: MotionEvent): Boolean {
            if (!usarCena3d) return super.onHoverEvent(event)
            val ativo = event.actionMasked != MotionEvent.ACTION_HOVER_EXIT
            val npc = if (ativo) npcNoPonteiro(event) else null
            val jogador = if (ativo && npc == null) jogadorNoPonteiro(event) else null
            focar(npc, jogador)
            return npc != null || jogador != null || super.onHoverEvent(event)
        }

        /**
         * Looks only at players drawn in the last frame.
         */
        fun nomeJogador(id: Int): String? =
            jogadoresNaTela.firstOrNull { it.dados.id == id }?.dados?.nome

        // Player within two cells of the hero: by name, else the current target or focus, else the only one nearby.
        fun interlocutor(nome: String?): CyroVexHudPackets.Jogador? {
            // Nearby means within two cells on both axes. A given name is matched ignoring case
            // and is then the only rule used.
            val proximos = jogadoresNaTela.map { it.dados }
                .filter { abs(it.x - posicao.x) <= 2 && abs(it.y - posicao.y) <= 2 }
            if (nome != null) return proximos.firstOrNull { it.nome.equals(nome, ignoreCase = true) }
            return proximos.firstOrNull {
                val alvo = alvoCombate
                (alvo != null && it.id == alvo) || it.nome == jogadorEmFoco
            } ?: proximos.singleOrNull()
        }

        private fun npcNoPonteiro(event: MotionEvent): CyroVexHudPackets.Npc? =
            matriz3d?.let { CyroVexCameraOpenGL.npcNoToque(it, event.x, event.y, width, height, cena, npcsVisiveis) }

        fun chaoNoToque(x: Float, y: Float): CyroVexMovimento.Posicao? =
            matriz3d?.let { CyroVexCameraOpenGL.alvo(it, x, y, width, height, cena) }

        /**
         * Other players are tested before the hero; the hero's feet height comes from the terrain,
         * scaled by 1/100.
         */
        private fun jogadorNoPonteiro(event: MotionEvent): String? {
            val matriz = matriz3d ?: return null
            outroJogadorNoPonteiro(event)?.let { return it.nome }
            return if (sobreModelo(event, matriz, heroiX, heroiY, alturaInterpolada(heroiX, heroiY) / 100f)) nomeHeroi else null
        }

        private fun outroJogadorNoPonteiro(evento: MotionEvent): CyroVexHudPackets.Jogador? {
            val matriz = matriz3d ?: return null
            return jogadoresNaTela.firstOrNull { sobreModelo(evento, matriz, it.x, it.y, it.z) }?.dados
        }

        // Tests the pointer against a box spanning the model's feet to two units above them on screen.
        private fun sobreModelo(evento: MotionEvent, matriz: FloatArray, x: Float, y: Float, z: Float): Boolean {
            // Each projection overwrites clipNome, so base must be read before the second call.
            // The box reaches 0.4 × its height to each side: base 600 px and top 400 px give ±80
            // px around the centre.
            if (!projetarNome(matriz, x, y, z)) return false
            val base = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height
            if (!projetarNome(matriz, x, y, 2f + z)) return false
            val topo = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height
            val centro = (clipNome[0] * 0.5f / clipNome[3] + 0.5f) * width
            val largura = (base - topo) * 0.4f
            return evento.y in topo..base && abs(evento.x - centro) <= largura
        }

        /**
         * Every call cancels the pending focus timeout, and a redraw happens only when focus
         * actually changes.
         */
        private fun focar(npc: CyroVexHudPackets.Npc?, jogador: String?) {
            removeCallbacks(limparFoco)
            val id = npc?.id
            if (npcEmFoco == id && jogadorEmFoco == jogador) return
            npcEmFoco = id
            jogadorEmFoco = jogador
            invalidate()
        }

        /**
         * Overridden for the ClickableViewAccessibility lint; it reports the click as handled.
         */
        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * Without imediato only the hero moves, and the camera catches up over the next frames.
         */
        private fun posicionar(x: Float, y: Float, imediato: Boolean = false) {
            heroiX = x
            heroiY = y
            if (imediato) {
                centroX = x
                centroY = y
                zCentro = alturaInterpolada(x, y)
            }
        }

        // Eases the camera centre, height, heading and walk weight towards their targets each frame.
        private fun acompanharCamera() {
            val agora = SystemClock.uptimeMillis()
            // Clamped to 1..32 ms so that a stalled frame does not make the camera jump. At 16 ms,
            // the centre closes 1 − e^(−16/90) ≈ 16% of the gap and the height about 21%.
            val intervalo = (agora - ultimoQuadroCamera).coerceIn(1L, 32L)
            ultimoQuadroCamera = agora
            val dx = heroiX - centroX
            val dy = heroiY - centroY
            val assentou = abs(dx) + abs(dy) < 0.008f
            val ajuste = if (assentou) 1f else 1f - exp(-intervalo / 90f)
            centroX += dx * ajuste
            centroY += dy * ajuste
            val alturaCamera = alturaInterpolada(centroX, centroY)
            val ajusteAltura = 1f - exp(-intervalo * 0.015f)
            zCentro = aproximarAltura(zCentro, alturaCamera, ajusteAltura)
            val anguloAlvo = ((apoioAtivo?.angulo ?: ((direcao - 1) * 45f)) % 360f + 360f) % 360f
            // Shortest signed turn in −180..180: a target of 10° from 350° gives 20°. The heading
            // eases only while turning into a support; otherwise it snaps.
            val diferencaAngulo = (anguloAlvo - angulo3d + 540f) % 360f - 180f
            val virando = apoioAtivo != null && abs(diferencaAngulo) > 0.5f
            angulo3d = if (virando) (angulo3d + diferencaAngulo * ajusteAltura + 360f) % 360f else anguloAlvo
            // The walking weight rises with a 42 ms time constant and falls with a 64 ms one, and
            // it stays up for as long as the joystick pose hold lasts.
            var alvoPeso = if (caminho.isEmpty() && (!direcionalAtivo || manterPoseAte <= agora)) 0f else 1f
            val transicao = abs(pesoCaminhada - alvoPeso) > 0.012f
            if (transicao) {
                val tempo = if (alvoPeso > pesoCaminhada) 42f else 64f
                alvoPeso = pesoCaminhada + (1f - exp(-intervalo / tempo)) * (alvoPeso - pesoCaminhada)
            }
            pesoCaminhada = alvoPeso
            // Keeps requesting frames until the camera, height, heading and walk weight have
            // settled.
            if (!assentou || zCentro != alturaCamera || virando || transicao) {
                postInvalidateOnAnimation()
            }
        }

        /**
         * Within 0.25 the height snaps to the target, so easing ends instead of approaching
         * forever.
         */
        private fun aproximarAltura(atual: Float, alvo: Float, ajuste: Float): Float =
            if (abs(atual - alvo) < 0.25f) alvo else (alvo - atual) * ajuste + atual

        // Bilinear interpolation of the terrain height between the four surrounding cells.
        private fun alturaInterpolada(x: Float, y: Float): Float {
            // At (10.25, 10.5) the four cells weigh 0.375, 0.125, 0.375 and 0.125. Cells past 255
            // wrap through Cena.altura.
            val ix = floor(x).toInt()
            val iy = floor(y).toInt()
            val fx = x - ix
            val fy = y - iy
            return cena.altura(ix, iy) * (1f - fx) * (1f - fy) + cena.altura(ix + 1, iy) * fx * (1f - fy) +
                cena.altura(ix, iy + 1) * (1f - fx) * fy + cena.altura(ix + 1, iy + 1) * fx * fy
        }

        /**
         * Advances the route by elapsed time scaled by the map's visual rhythm, one segment at a
         * time: with 300 ms steps, 450 ms lands halfway through the second step. Diagonal steps
         * add 1.414 cells to the gait phase, so one straight step plus half a diagonal gives
         * (0.707 + 1) / 2.42 ≈ 0.71. At the end the hero rests, or under the joystick keeps the
         * pose for 110 ms. Completion runs here only when no prediction awaits confirmation.
         */
        private fun atualizarAnimacao() {
            val agora = SystemClock.uptimeMillis()
            if (caminho.isEmpty()) {
                // An expired hold returns to idle, and the joystick may then start the next step.
                if (manterPoseAte > 0L && agora >= manterPoseAte) repousar()
                continuarDirecional()
                if (caminho.isEmpty()) return
            }
            var tempo = (agora - inicioCaminho).coerceAtLeast(0L) * CyroVexMovimento.ritmoVisual(cena.mapa)
            var distancia = distanciaAnimacao
            for (i in 0 until caminho.lastIndex) {
                val origem = caminho[i]
                val destino = caminho[i + 1]
                direcao = CyroVexMovimento.direcao(origem, destino)
                val duracao = CyroVexMovimento.duracaoPasso(direcao)
                // Even directions are diagonal steps.
                val comprimento = if (direcao % 2 == 0) 1.4142135f else 1f
                if (tempo < duracao) {
                    val progressoBruto = (tempo / duracao).toFloat()
                    // Stops short of a seat cell so the sit pose can take over.
                    val assento = apoioSolicitado?.takeIf { it.sentado && destino == it.celula }
                    // A seat step stops at 66% of the cell, so the seated pose can take over from
                    // there.
                    val progresso = if (assento != null) progressoBruto.coerceAtMost(0.66f) else progressoBruto
                    posicionar(
                        origem.x + 0.5f + (destino.x - origem.x) * progresso,
                        origem.y + 0.5f + (destino.y - origem.y) * progresso
                    )
                    faseCaminhada = (comprimento * progresso + distancia) / 2.42f % 1f
                    postInvalidateOnAnimation()
                    return
                }
                tempo -= duracao
                distancia += comprimento
            }
            val destino = caminho.last()
            caminho = emptyList()
            faseCaminhada = distancia / 2.42f % 1f
            if (direcionalAtivo) {
                distanciaAnimacao = distancia % 2.42f
                manterPoseAte = agora + 110L
                postInvalidateDelayed(110L)
            } else {
                repousar()
            }
            posicionar(destino.x + 0.5f, destino.y + 0.5f)
            if (previsao == null) {
                concluirCaminhada(destino)
                continuarDirecional()
            }
        }

        /**
         * Each frame advances the walk and refreshes the safe-zone flag and the camera. While the
         * GL view is visible, it then builds the projection, collects players within 20 cells and
         * body spells, and hands them to the GL view as a Quadro. Finally it paints the 2D overlay
         * on top.
         */
        override fun onDraw(canvas: Canvas) {
            if (width <= 0 || height <= 0) return
            atualizarAnimacao()
            if (usarCena3d) {
                // The drawn position is clamped to 0..255 so the safe-zone lookup stays inside the
                // grid.
                atualizarZonaSegura(
                    CyroVexCombate.zonaSegura(
                        CyroVexMovimento.Posicao(heroiX.toInt().coerceIn(0, 255), heroiY.toInt().coerceIn(0, 255)),
                        cena.colisao
                    )
                )
            }
            acompanharCamera()
            cena3d?.takeIf { it.visibility == View.VISIBLE }?.let { gl ->
                val matriz = CyroVexCameraOpenGL.projetar(
                    width, height, centroX, centroY, zCentro / 100f, giroCamera, elevacaoCamera, zoomCamera
                )
                matriz3d = matriz
                // Sentado num apoio, o herói é desenhado na posição do assento.
                val parede = apoioAtivo?.takeIf { it.sentado }
                val heroiVisualX = parede?.x ?: heroiX
                val heroiVisualY = parede?.y ?: heroiY
                val solo = CyroVexRaioTerreno.alturaNaMalha(heroiVisualX, heroiVisualY, cena::altura) / 100f
                val agora = SystemClock.uptimeMillis()

                val proximos = jogadores.values.mapNotNull { emCena ->
                    val progresso = emCena.progresso(agora)
                    val x = emCena.x(progresso)
                    val y = emCena.y(progresso)
                    if (abs(x - centroX) >= 20f || abs(y - centroY) >= 20f) return@mapNotNull null
                    val altura = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                    // Another player's gait phase is the distance from his walk start, and a
                    // walking player keeps frames coming.
                    val fase = if (progresso < 1f) {
                        postInvalidateOnAnimation()
                        hypot(x - emCena.xAnterior, y - emCena.yAnterior) / 2.42f % 1f
                    } else {
                        null
                    }
                    CyroVexCenaOpenGL.Jogador(emCena.dados, x, y, altura, emCena.angulo, fase)
                }

                // Only body spells become a Golpe. The hero's use his drawn position and weapons;
                // other authors must be among the nearby players, and their spells are dropped
                // otherwise.
                val golpes = magiasVisiveis.values
                    .filter { CyroVexCenaOpenGL.MAGIAS_BK.contains(it.evento.id) }
                    .map { magia ->
                        val autor = proximos.firstOrNull { it.dados.id == magia.evento.autor }
                        when {
                            magia.evento.proprio -> CyroVexCenaOpenGL.Golpe(
                                magia.evento.id, heroiVisualX, heroiVisualY, angulo3d, armasEquipadas, magia.inicio,
                                animarCorpo = magia.animarCorpo,
                                passoBk = magia.passoBk
                            )
                            autor != null -> CyroVexCenaOpenGL.Golpe(
                                magia.evento.id, autor.x, autor.y, autor.angulo, autor.dados.armas, magia.inicio,
                                autor.dados.id,
                                passoBk = magia.passoBk
                            )
                            else -> null
                        }
                    }
                    .filterNotNull()

                gl.atualizar(
                    CyroVexCenaOpenGL.Quadro(
                        cena, matriz, centroX, centroY, heroiVisualX, heroiVisualY, solo, angulo3d,
                        faseCaminhada, pesoCaminhada, apoioAtivo, npcsVisiveis, armasEquipadas, proximos,
                        celestialEquipado, brilhoCelestial, itensChao.values.toList(), golpes
                    )
                )
                jogadoresNaTela = proximos

                if (usarCena3d) {
                    desenharChao(canvas, matriz)
                    desenharMagias(canvas, matriz, agora)
                    falarArqueiroProximo(agora)
                    // When seated, the name rides above the seat height instead of the ground.
                    val alturaNome = if (parede != null) {
                        parede.z + parede.alturaAssento + 0.88f
                    } else {
                        solo + 2.1f
                    }
                    // Cleared every frame, so the GM tap area only exists where the hero's seal
                    // was drawn this frame.
                    areaGm.setEmpty()
                    desenharBalao(
                        canvas, matriz, heroiVisualX, heroiVisualY, alturaNome, nomeHeroi, falasJogador[nomeHeroi],
                        jogadorEmFoco == nomeHeroi, gm, npc = false, gmInterativo = gm
                    )
                    // The emblem sits higher when the GM seal is drawn, and a true result from
                    // desenhar asks for another frame in 33 ms.
                    if (projetarNome(matriz, heroiVisualX, heroiVisualY, alturaNome + if (gm) 0.93f else 0.44f) &&
                        emblemasPvp.desenhar(canvas, telaX(), telaY(), abatesHeroi, agora)
                    ) {
                        postInvalidateDelayed(33L)
                    }

                    for (jogador in proximos) {
                        val nome = jogador.dados.nome
                        val balao = falasJogador[nome]
                        val emFoco = jogadorEmFoco == nome || alvoCombate == jogador.dados.id
                        desenharBalao(
                            canvas, matriz, jogador.x, jogador.y, jogador.z + 2.1f, nome, balao, emFoco,
                            jogador.dados.gm, npc = false, gmInterativo = false
                        )
                        val abates = abatesPvp[jogador.dados.id] ?: 0
                        val alturaEmblema = jogador.z + if (jogador.dados.gm) 3.03f else 2.54f
                        if (abates > 0 && projetarNome(matriz, jogador.x, jogador.y, alturaEmblema) &&
                            emblemasPvp.desenhar(canvas, telaX(), telaY(), abates, agora)
                        ) {
                            postInvalidateDelayed(33L)
                        }
                    }

                    // A arte animada de GM precisa de novos quadros enquanto houver um GM em cena.
                    if (arteGmAnimada != null && (gm || proximos.any { it.dados.gm })) {
                        postInvalidateDelayed(50L)
                    }

                    // Dead NPCs are skipped. An NPC is drawn only when focused, targeted, speaking
                    // or with a known health value, and its health bar replaces the name balloon
                    // unless it is speaking.
                    for (npc in npcsVisiveis) {
                        if (npc.morreu != null) continue
                        val balao = falasNpc[npc.id]
                        val emFoco = npcEmFoco == npc.id || alvoCombate == npc.id
                        val vida = vidaMonstros[npc.id]
                        if (!emFoco && balao == null && vida == null) continue
                        val xVisual = npc.xVisual(agora)
                        val yVisual = npc.yVisual(agora)
                        val nz = CyroVexRaioTerreno.alturaNaMalha(xVisual, yVisual, cena::altura) / 100f
                        val alturaNpc = nz + gl.alturaNpc(npc.tipo)
                        if (vida != null && projetarNome(matriz, xVisual, yVisual, alturaNpc)) {
                            desenharVidaMonstro(canvas, npc.nome, vida)
                        }
                        if (vida != null && balao == null) continue
                        desenharBalao(canvas, matriz, xVisual, yVisual, alturaNpc, npc.nome, balao, emFoco, gm = false, npc = true, gmInterativo = false)
                    }
                }

                // NPCs within 16 cells keep frames coming at about 30 per second, so their
                // interpolated moves stay animated.
                if (usarCena3d && npcsVisiveis.any { abs(it.x - centroX) < 16f && abs(it.y - centroY) < 16f }) {
                    postInvalidateDelayed(33L)
                }
            }
        }

        /**
         * The first nearby archer arms a 5 s delay. After that, its two lines alternate every 24 s
         * while one stays within 8 cells of the camera.
         */
        private fun falarArqueiroProximo(agora: Long) {
            if (agora < proximaFalaArqueiro) return
            // Tipo 236: arqueiro que fala com o herói quando ele passa perto.
            val arqueiro = npcsVisiveis.firstOrNull {
                it.tipo == 236 && abs(it.x - centroX) < 8f && abs(it.y - centroY) < 8f
            } ?: return
            if (proximaFalaArqueiro == 0L) {
                proximaFalaArqueiro = agora + 5000L
                return
            }
            proximaFalaArqueiro = agora + 24000L
            val fala = if (falaArqueiroAlternada) {
                CyroVexIdioma.texto(
                    context,
                    "Colete Rena no seu invent\u00e1rio.",
                    "Register the sign in game.",
                    "Registra el signo en el juego."
                )
            } else {
                CyroVexIdioma.texto(
                    context,
                    "Quando voc\u00ea registra o Rena, ele acumula.",
                    "Visit our homepage.",
                    "Cambio de Renas."
                )
            }
            falaArqueiroAlternada = !falaArqueiroAlternada
            falaNpc(arqueiro.id, fala)
        }

        /**
         * The height is measured from the terrain mesh at (x, y).
         */
        private fun projetarChao(matriz: FloatArray, x: Float, y: Float, altura: Float): Boolean =
            projetarNome(matriz, x, y, CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f + altura)

        /**
         * Converts clip space to pixels: x/w of 0.5 maps to 75% of the width. telaY flips the
         * axis, so +1 is the top edge.
         */
        private fun telaX(): Float = (clipNome[0] * 0.5f / clipNome[3] + 0.5f) * width

        private fun telaY(): Float = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height

        // Item do chão mais próximo do toque, dentro de 19dp.
        private fun itemNoToque(evento: MotionEvent): CyroVexHudPackets.ItemChao? {
            val matriz = matriz3d ?: return null
            // Returns the item whose projected point is closest to the touch, skipping items
            // behind the camera.
            return itensChao.values.asSequence()
                .mapNotNull { item ->
                    if (!projetarChao(matriz, item.x + 0.5f, item.y + 0.5f, 0.1f)) return@mapNotNull null
                    val distancia = hypot(evento.x - telaX(), evento.y - telaY())
                    if (distancia <= resources.displayMetrics.density * 19f) item to distancia else null
                }
                .minByOrNull { it.second }
                ?.first
        }

        /**
         * Draws items within 16 cells whose ground point is on screen. A 2D icon appears only when
         * the GL view has no 3D model for the item. Each label moves up by its own height while it
         * overlaps a label already placed this frame, then is clamped to the top. Items flagged by
         * joiaComModelo get gold text.
         */
        private fun desenharChao(canvas: Canvas, matriz: FloatArray) {
            val escala = resources.displayMetrics.density
            val tamanho = 19f * escala
            rotulosChao.clear()
            for (item in itensChao.values) {
                if (abs(item.x - centroX) > 16f || abs(item.y - centroY) > 16f) continue
                if (!projetarChao(matriz, item.x + .5f, item.y + .5f, .01f)) continue
                val centroX = telaX()
                val baseY = telaY()
                if (centroX !in 0f..width.toFloat() || baseY !in 0f..height.toFloat()) continue
                val joia = CyroVexCenaOpenGL.joiaComModelo(item.item.id)
                if (cena3d?.temItem3d(item.item.id) != true) {
                    arteChao.imagem(item.item)?.let { imagem ->
                        val proporcao = tamanho / max(imagem.width, imagem.height)
                        val metade = imagem.width * proporcao / 2f
                        caixaChao.set(centroX - metade, baseY - imagem.height * proporcao, centroX + metade, baseY)
                        pinturaChao.color = Color.WHITE
                        canvas.drawBitmap(imagem, null, caixaChao, pinturaChao)
                    }
                }
                val nome = arteChao.nome(item.item)
                pinturaChao.textSize = 12f * escala
                pinturaChao.typeface = Typeface.DEFAULT_BOLD
                val preenchimento = 4f * escala
                // The width is capped at the view width so that the coerceIn below always has a
                // valid range.
                val largura = (pinturaChao.measureText(nome) + preenchimento * 2).coerceAtMost(width.toFloat())
                val esquerda = (centroX - largura / 2f).coerceIn(0f, width - largura)
                val altura = 17f * escala
                val rodape = (baseY - tamanho - preenchimento).coerceIn(altura, height.toFloat())
                val caixa = RectF(esquerda, rodape - altura, esquerda + largura, rodape)
                while (rotulosChao.any { RectF.intersects(it, caixa) }) caixa.offset(0f, -altura)
                if (caixa.top < 0f) caixa.offsetTo(caixa.left, 0f)
                rotulosChao.add(caixa)
                pinturaChao.color = Color.argb(220, 16, 16, 13)
                canvas.drawRoundRect(caixa, preenchimento / 2f, preenchimento / 2f, pinturaChao)
                pinturaChao.color = if (joia) Color.rgb(255, 209, 106) else Color.WHITE
                canvas.drawText(nome, caixa.centerX(), caixa.bottom - preenchimento, pinturaChao)
            }
        }

        /**
         * The bar hangs just below the projected point and is 52 dp wide, so 40% health fills 20.8
         * dp. The shadow is cleared afterwards because the paint is reused.
         */
        private fun desenharVidaMonstro(canvas: Canvas, nome: String, vida: Int) {
            val centroX = telaX()
            val baseY = telaY()
            if (centroX !in 0f..width.toFloat() || baseY !in 0f..height.toFloat()) return
            val escala = resources.displayMetrics.density
            val largura = 52f * escala
            val altura = 4f * escala
            val esquerda = centroX - largura / 2f
            val topo = baseY
            tintaVida.color = 0xDB180D0C.toInt()
            canvas.drawRect(esquerda, topo, esquerda + largura, topo + altura, tintaVida)
            tintaVida.color = 0xFFE04436.toInt()
            canvas.drawRect(esquerda, topo, esquerda + largura * vida / 100f, topo + altura, tintaVida)
            tintaVida.color = Color.WHITE
            tintaVida.setShadowLayer(2f * escala, 0f, escala, Color.BLACK)
            canvas.drawText("$nome  $vida%", centroX, topo - 3f * escala, tintaVida)
            tintaVida.clearShadowLayer()
        }

        /**
         * Opacity is clamped to 0..1 before it is scaled to an alpha of 0..255.
         */
        private fun desenharFaisca(canvas: Canvas, x: Float, y: Float, raio: Float,
                                    opacidade: Float, branca: Boolean) {
            tintaFaisca.alpha = (opacidade.coerceIn(0f, 1f) * 255).toInt()
            caixaMagia.set(x - raio, y - raio, x + raio, y + raio)
            canvas.drawBitmap(faiscas[if (branca) 1 else 0],
                null, caixaMagia, tintaFaisca)
        }


        /** Explosao na area atingida, junto com faiscas que saltam para fora do solo. */
        private fun desenharImpactoEspada(canvas: Canvas, matriz: FloatArray,
                                          x: Float, y: Float, escala: Float, idade: Float) {
            // The sprite is a 4×4 sheet: 16 frames of 40 ms cover the 640 ms life, and each frame
            // is inset by a pixel so neighbouring frames are not sampled. Eight sparks fly out at
            // 45° steps to 1.5 cells, hopping on a sine arc that peaks at half life.
            if (idade !in 0f..<640f || !projetarChao(matriz, x, y, .10f)) return
            val origemX = telaX()
            val origemY = telaY()
            val quadro = (idade / 40f).toInt()
            val sprite = explosaoEspada
            val colunas = 4
            val largura = sprite.width / colunas
            val altura = sprite.height / colunas
            val left = (quadro % colunas) * largura
            val top = (quadro / colunas) * altura
            quadroExplosao.set(left + 1, top + 1, left + largura - 1, top + altura - 1)
            val raio = escala * (.55f + idade / 900f)
            caixaMagia.set(origemX - raio, origemY - raio, origemX + raio, origemY + raio)
            tintaFaisca.alpha = ((1f - idade / 640f) * 255).toInt()
            canvas.drawBitmap(sprite, quadroExplosao, caixaMagia, tintaFaisca)
            repeat(8) { i ->
                val angulo = i * Math.PI / 4.0
                val afastamento = idade / 640f
                val alturaSalto = sin(afastamento * Math.PI).toFloat()
                val saltoX = x + (cos(angulo).toFloat() * afastamento * 1.5f)
                val saltoY = y + (sin(angulo).toFloat() * afastamento * 1.5f)
                val saltoZ = .15f + alturaSalto * .55f
                if (projetarChao(matriz, saltoX, saltoY, saltoZ)) {
                    desenharFaisca(canvas, telaX(), telaY(), .18f * escala,
                        1f - afastamento, i % 2 == 0)
                }
            }
        }

        /**
         * Finished visuals are purged first, and frames keep coming while any remain. Body spells
         * other than 42, 43, 47, 48 and 49 are left to the GL view. Spell 42 draws a sword
         * explosion, 43 and 47 draw thrust sparks, 49 a fireball and 48 an oval ring; the rest
         * draw a line to the target or an arc.
         */
        private fun desenharMagias(canvas: Canvas, matriz: FloatArray, agora: Long) {
            magiasVisiveis.values.removeAll { visual ->
                val animacao = agora - visual.inicio
                animacao >= CyroVexCenaOpenGL.duracaoGolpe(visual.evento.id) &&
                    (!visual.animarCorpo || !CyroVexAnimacaoBk.emCurso(
                        visual.evento.id, animacao, visual.passoBk))
            }
            if (magiasVisiveis.isEmpty()) return
            postInvalidateOnAnimation()
            magiasVisiveis.values.forEach { visual ->
                val evento = visual.evento
                val idade = agora - visual.inicio
                val efeitoSobreCorpo = evento.id in CyroVexCenaOpenGL.MAGIAS_BK &&
                    evento.id !in listOf(42, 43, 47, 48, 49)
                if (efeitoSobreCorpo) return@forEach
                // With passoBk 2, spell 42 lasts 55 + 80 + 640 = 775 ms, and spells 43 and 47 last
                // 55 + 100 = 155 ms.
                val duracaoEfeito = when (evento.id) {
                    42 -> 55f + 160f / visual.passoBk + 640f
                    43, 47 -> 55f + 200f / visual.passoBk
                    else -> 580f
                }
                // Spell 41 has no cutoff here, though the purge above still removes it.
                if (evento.id != 41 && idade >= duracaoEfeito) return@forEach
                val origemRemota = jogadoresNaTela.firstOrNull { it.dados.id == evento.autor }
                val origemNpc = npcs[evento.autor]
                val origemX = when {
                    evento.proprio -> heroiX
                    origemRemota != null -> origemRemota.x
                    origemNpc != null -> origemNpc.xVisual(agora)
                    else -> return@forEach
                }
                val origemY = when {
                    evento.proprio -> heroiY
                    origemRemota != null -> origemRemota.y
                    origemNpc != null -> origemNpc.yVisual(agora)
                    else -> return@forEach
                }
                val destinoRemoto = jogadoresNaTela.firstOrNull { it.dados.id == evento.alvo }
                val destinoNpc = evento.alvo?.let { npcs[it] }
                // The target point is an explicit cell centre first, then the targeted player,
                // then the targeted NPC.
                val destinoX = evento.x?.plus(.5f)
                    ?: destinoRemoto?.x ?: destinoNpc?.xVisual(agora)
                val destinoY = evento.y?.plus(.5f)
                    ?: destinoRemoto?.y ?: destinoNpc?.yVisual(agora)
                if (!projetarChao(matriz, origemX, origemY, .72f)) return@forEach
                val telaOrigemX = telaX()
                val telaOrigemY = telaY()
                if (!projetarChao(matriz, origemX + 1f, origemY, .72f)) return@forEach
                // escala is the on-screen length of one cell at the caster, clamped to 14..120 px.
                val escala = hypot(telaX() - telaOrigemX, telaY() - telaOrigemY).coerceIn(14f, 120f)
                val progresso = (idade / 580f).coerceAtMost(1f)
                if (evento.id == 42) {
                    val angulo = if (evento.proprio) angulo3d else origemRemota?.angulo ?: return@forEach
                    val radianos = Math.toRadians(angulo.toDouble())
                    // The area centre lies 0.8 cell ahead and 0.25 to the side, so facing 0° puts
                    // it at (x − 0.25, y − 0.8).
                    val centroAreaX = origemX + (sin(radianos) * .80 - cos(radianos) * .25).toFloat()
                    val centroAreaY = origemY - (cos(radianos) * .80 + sin(radianos) * .25).toFloat()
                    // The age is offset by the swing delay, so the explosion starts when the blade
                    // lands.
                    desenharImpactoEspada(canvas, matriz, centroAreaX, centroAreaY, escala,
                        idade - 55f - 160f / visual.passoBk)
                    return@forEach
                }
                if (evento.id == 43 || evento.id == 47) {
                    val angulo = if (evento.proprio) angulo3d else origemRemota?.angulo ?: return@forEach
                    val hitCenterX = if (origemRemota != null) origemRemota.x else origemX
                    val hitCenterY = if (origemRemota != null) origemRemota.y else origemY
                    val centroAlturaTerreno = CyroVexRaioTerreno.alturaNaMalha(
                        hitCenterX, hitCenterY, cena::altura) / 100f
                    val radianos = Math.toRadians(angulo.toDouble())
                    repeat(3) { estocada ->
                        // Quadro atual da estocada, contado a partir do fim do atraso inicial de 55 ms.
                        val quadroReal = (idade - 55f) * visual.passoBk / 40f
                        val centroImpacto = if (evento.id == 43) 2.2f else 3.0f
                        // Each stab glows within a window 1.4 frames wide around its centre: spell
                        // 43's second stab peaks at frame 2.58 and is at half strength at 3.28.
                        val proximidade = (1f - abs(quadroReal - (centroImpacto + estocada * .38f)) / 1.4f).coerceAtLeast(0f)
                        if (proximidade == 0f) return@repeat
                        val distanciaBase = when (estocada) { 0 -> .48f; 1 -> .74f; else -> 1.45f }
                        val distancia = distanciaBase * if (evento.id == 43) 1.25f else 1f
                        val alvoX = origemX + sin(radianos).toFloat() * distancia
                        val alvoY = origemY - cos(radianos).toFloat() * distancia
                        val alvoZ = centroAlturaTerreno + 1.1f
                        if (projetarNome(matriz, alvoX, alvoY, alvoZ)) {
                            val raioFaisca = (.23f + proximidade * .23f) * escala
                            desenharFaisca(canvas, telaX(), telaY(), raioFaisca, proximidade, estocada != 0)
                        }
                    }
                    return@forEach
                }
                // The fireball travels from caster to target over 580 ms; without a target point
                // nothing is drawn.
                if (evento.id == 49) {
                    if (destinoX != null && destinoY != null &&
                        projetarChao(matriz, origemX + (destinoX - origemX) * progresso,
                            origemY + (destinoY - origemY) * progresso, .85f)) {
                        pinturaMagia.style = Paint.Style.FILL
                        pinturaMagia.color = 0xD8FF7324.toInt()
                        canvas.drawCircle(telaX(), telaY(), escala * .25f, pinturaMagia)
                        pinturaMagia.color = 0xFFFFEAA8.toInt()
                        canvas.drawCircle(telaX(), telaY(), escala * .13f, pinturaMagia)
                        pinturaMagia.style = Paint.Style.STROKE
                    }
                    return@forEach
                }
                // The ring grows from 0.65 to 2.3 × escala and fades out over 580 ms.
                val raio = escala * (.65f + progresso * 1.65f)
                val cor = when (evento.id) { 43 -> 0xFF78CFFF.toInt(); 48 -> 0xFFFFAD42.toInt(); else -> 0xFFE2A2FF.toInt() }
                repeat(2) { camada ->
                    pinturaMagia.color = if (camada == 0) cor else Color.WHITE
                    pinturaMagia.alpha = ((if (camada == 0) 170 else 225) * (1f - progresso)).toInt()
                    pinturaMagia.strokeWidth = (if (camada == 0) .21f else .065f) * escala
                    caixaMagia.set(telaOrigemX - raio, telaOrigemY - raio * .48f, telaOrigemX + raio, telaOrigemY + raio * .48f)
                    when {
                        evento.id == 48 -> canvas.drawOval(caixaMagia, pinturaMagia)
                        destinoX != null && destinoY != null &&
                            projetarChao(matriz, destinoX, destinoY, .45f) ->
                            canvas.drawLine(telaOrigemX, telaOrigemY, telaX(), telaY(), pinturaMagia)
                        else -> canvas.drawArc(caixaMagia, 55f + progresso * 100f, 105f, false, pinturaMagia)
                    }
                }
            }
        }

        /**
         * Writes the clip-space point into clipNome; w > 0 means the point lies in front of the
         * camera.
         */
        private fun projetarNome(matriz: FloatArray, x: Float, y: Float, z: Float): Boolean {
            pontoNome[0] = x; pontoNome[1] = y; pontoNome[2] = z
            Matrix.multiplyMV(clipNome, 0, matriz, 0, pontoNome, 0)
            return clipNome[3] > 0f
        }

        // Draws the name tag, the speech lines and the GM seal above a world point.
        private fun desenharBalao(
            canvas: Canvas, matriz: FloatArray, x: Float, y: Float, z: Float,
            nome: String, fala: FalaBalao?, focado: Boolean, gm: Boolean, npc: Boolean,
            gmInterativo: Boolean,
        ) {
            // Nothing is drawn unless the entity is a GM, focused or speaking.
            if (!gm && !focado && fala == null) return
            if (!projetarNome(matriz, x, y, z)) return
            val w = clipNome[3]
            val nx = (.5f + .5f * clipNome[0] / w) * width
            var ny = (.5f - .5f * clipNome[1] / w) * height

            // Expired speech is ignored even before its removal timer runs.
            val texto = fala?.takeIf { SystemClock.uptimeMillis() < it.ate }?.texto
            // Long speech is split into two lines at the last space that fits.
            val linhas = if (texto == null) emptyList() else {
                // Lines wrap at 17 × the text size, and the split falls back to the measured cut
                // when no space lies before it.
                val maximo = tintaNome.textSize * 17f
                val corte = tintaNome.breakText(texto, true, maximo, null)
                if (corte != texto.length && corte != 0) {
                    val espaco = texto.lastIndexOf(' ', corte).takeIf { it > 0 } ?: corte
                    listOf(texto.substring(0, espaco), texto.substring(espaco).trimStart())
                } else {
                    listOf(texto)
                }
            }
            val altura = tintaNome.descent() - tintaNome.ascent()
            // The box rises by one line for each speech line plus one for the name, so it sits
            // above the point.
            if (focado || texto != null) ny -= altura * (linhas.size + 1)

            if (focado || texto != null) {
                val larguraNome = tintaNome.measureText(nome)
                val largura = maxOf(
                    larguraNome,
                    linhas.maxOfOrNull { tintaNome.measureText(it) } ?: 0f,
                ) / 2f + altura * .25f
                tintaBalao.color = 0x96143250.toInt()
                canvas.drawRect(nx - largura, ny, nx + largura, ny + altura, tintaBalao)
                tintaNome.color = if (npc) 0xFF96FFF0.toInt() else 0xFFC8DCFF.toInt()
                canvas.drawText(nome, nx, ny - tintaNome.ascent(), tintaNome)
                tintaBalao.color = 0x960A1E32.toInt()
                tintaNome.color = 0xFFE6DCC8.toInt()
                linhas.forEachIndexed { i, linha ->
                    val topo = ny + (i + 1) * altura
                    canvas.drawRect(nx - largura, topo, nx + largura, topo + altura, tintaBalao)
                    canvas.drawText(linha, nx, topo - tintaNome.ascent(), tintaNome)
                }
            }
            if (gm) {
                val textura = arteGmAnimada ?: arteGm
                if (textura != null) {
                    val lado = tintaNome.textSize * 3f
                    destinoGm.set(nx - lado / 2f, ny - lado, nx + lado / 2f, ny)
                    // Only the hero's own seal becomes the tappable GM area.
                    if (gmInterativo) areaGm.set(destinoGm)
                    val quadro = if (arteGmAnimada == null) null else {
                        // Animated art: 8x4 sheet of 128px frames, 50 ms per frame.
                        val frame = (SystemClock.uptimeMillis() / 50L % 32L).toInt()
                        val esquerda = frame % 8 * 128
                        val cima = frame / 8 * 128
                        quadroGm.set(esquerda, cima, esquerda + 128, cima + 128)
                        quadroGm
                    }
                    canvas.drawBitmap(textura, quadro, destinoGm, tintaArteGm)
                } else {
                    // Fallback seal: a red gradient disc with GM at two thirds of the text size;
                    // the size is restored afterwards because the paint is shared.
                    val metade = tintaNome.textSize * .72f
                    val cy = ny - metade
                    if (gmInterativo) areaGm.set(nx - metade * 1.4f, cy - metade * 1.4f,
                        nx + metade * 1.4f, cy + metade * 1.4f)
                    canvas.save()
                    canvas.translate(nx, cy)
                    canvas.scale(metade, metade)
                    canvas.drawCircle(0f, 0f, 1f, tintaSeloGm)
                    canvas.restore()
                    tintaNome.color = Color.WHITE
                    val tamanhoTexto = tintaNome.textSize
                    tintaNome.textSize = tamanhoTexto * .67f
                    canvas.drawText("GM", nx, cy - (tintaNome.ascent() + tintaNome.descent()) / 2f,
                        tintaNome)
                    tintaNome.textSize = tamanhoTexto
                }
            }
        }

        /**
         * ate is the uptime in ms until which the line is shown.
         */
        private data class FalaBalao(val texto: String, val ate: Long)

        /**
         * Interpolates from the previous point to the new cell centre over duracao ms starting at
         * inicio; a duracao of 0 means the player has already arrived, with progress 1.
         */
        private data class JogadorEmCena(
            val dados: CyroVexHudPackets.Jogador,
            val xAnterior: Float = dados.x + .5f,
            val yAnterior: Float = dados.y + .5f,
            val inicio: Long = 0,
            val duracao: Float = 0f,
            val angulo: Float = (dados.direcao - 1) * 45f, // direcao classica oito angulos
        ) {
            fun progresso(agora: Long): Float = if (duracao == 0f) 1f
            else ((agora - inicio) / duracao).coerceIn(0f, 1f)

            fun x(progresso: Float): Float = xAnterior + ((dados.x + .5f) - xAnterior) * progresso

            fun y(progresso: Float): Float = yAnterior + ((dados.y + .5f) - yAnterior) * progresso
        }

        /**
         * animarCorpo is mutable so that starting a walk can stop the hero's own body animation.
         */
        private data class MagiaVisivel(
            val evento: CyroVexHudPackets.Evento.Magia,
            val inicio: Long,
            var animarCorpo: Boolean,
            val passoBk: Float,
        )
    }
}
