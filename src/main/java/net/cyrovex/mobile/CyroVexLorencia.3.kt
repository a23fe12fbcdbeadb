package net.cyrovex.mobile

import android.content.res.AssetManager
import android.graphics.Color
import android.text.InputFilter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import java.io.IOException

class CyroVexLorencia : FrameLayout {

  private lateinit var hud: CyroVexHudMurady
  private lateinit var direcional: CyroVexDirecional
  private lateinit var enviarChat: (String) -> Boolean
  private lateinit var enviarSocial: (ByteArray) -> Boolean
  private lateinit var moverItem: (CyroVexInventarioDados.Movimento) -> Boolean
  private lateinit var aprenderMagia: (CyroVexInventarioDados.Item) -> Boolean
  private lateinit var terreno: Terreno
  private lateinit var nomePersonagem: String
  private var mapaAtual: Int = 0
  private var saldoInventario: Long = 0
  private var mostrarDirecional: Boolean = false
  private var carregandoCena: Boolean = false
  private var geracaoMapa: Int = 0
  private var sessaoEncerrada: Boolean = false
  private var ultimosItens: List<CyroVexInventarioDados.Item>? = null
  private var inventario: CyroVexInventario? = null
  private var troca: CyroVexTroca? = null

  fun conversarNpc(npc: CyroVexHudPackets.Npc) {
    direcional.parar()
    hud.conversar(npc)
  }

  fun abrirComandosGm() {
    direcional.parar()
    hud.painelGm()
  }

  fun enviarChatOuComando(texto: String): Boolean {
    // The first word is the command and the rest is the target name. A text that matches no action
    // is sent as ordinary chat.
    val partes = texto.trim().split(Regex("\\s+"), limit = 2)
    val acao = CyroVexSocial.Acao.entries.firstOrNull {
      it.comando.equals(partes[0], true)
    } ?: if (partes[0].equals("/pt", true)) CyroVexSocial.Acao.PARTY else null
    if (acao == null) return enviarChat(texto)
    val alvo = terreno.interlocutor(partes.getOrNull(1))
    if (alvo == null) avisoSocial("Selecione um jogador próximo.") else solicitarSocial(acao, alvo)
    // True means the text was consumed, even when no player was selected.
    return true
  }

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
    janela.opcao("Fechar", primario = true) { janela.dismiss() }
    hud.exibirSocial(janela)
  }

  private fun mensagemPrivada(nome: String) {
    val janela = CyroVexPainelCompacto(this)
    janela.titulo("Mensagem para $nome")
    val campo = EditText(context)
    campo.isSingleLine = true
    campo.textSize = 12f
    campo.setTextColor(Color.WHITE)
    // The text is limited to 59 characters.
    campo.filters = arrayOf(InputFilter.LengthFilter(59))
    campo.hint = "Digite a mensagem"
    campo.setHintTextColor(Color.LTGRAY)
    janela.tabela.addView(campo, LinearLayout.LayoutParams(-1, -2))
    janela.opcao("Enviar") {
      // o byte 2 do pacote de chat marca a mensagem como privada
      val pacote = CyroVexHudPackets.chat(nome, campo.text.toString())?.also { it[2] = 2 }
      // A null packet leaves the window open without any notice.
      if (pacote != null) {
        if (enviarSocial(pacote)) janela.dismiss()
        else avisoSocial("Não foi possível enviar a mensagem.")
      }
    }
    janela.opcao("Fechar", primario = true) { janela.dismiss() }
    hud.exibirSocial(janela)
  }

  private fun solicitarSocial(acao: CyroVexSocial.Acao, jogador: CyroVexHudPackets.Jogador) {
    val enviado = enviarSocial(CyroVexSocial.solicitar(acao, jogador.id))
    avisoSocial(if (enviado) "Pedido enviado a ${jogador.nome}." else "Não foi possível enviar o pedido.")
  }

  private fun informarSocial(evento: CyroVexSocial.Evento) {
    if (evento is CyroVexSocial.Evento.Convite) {
      val origem = evento.nome ?: terreno.nomeJogador(evento.id) ?: "Outro jogador"
      val janela = CyroVexPainelCompacto(this)
      janela.setCancelable(false)
      janela.titulo(evento.acao.titulo)
      janela.linha(janela.texto("$origem enviou um convite."))
      janela.opcao("Aceitar") { responder(evento, janela, true) }
      janela.opcao("Recusar", primario = true) { responder(evento, janela, false) }
      hud.exibirSocial(janela)
    } else if (evento is CyroVexSocial.Evento.Resposta) {
      if (evento.estado == 1) {
        // Any earlier trade panel is closed first. Opening commerce creates the inventory, so the
        // hooks below always find a panel to attach to.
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

  private fun responder(
    evento: CyroVexSocial.Evento,
    janela: CyroVexPainelCompacto,
    aceitar: Boolean
  ) {
    // This is only reached from the invitation dialog, so the event is always a Convite.
    val convite = evento as CyroVexSocial.Evento.Convite
    if (enviarSocial(CyroVexSocial.responder(convite.acao, aceitar, convite.id))) janela.dismiss()
    else avisoSocial("Não foi possível enviar a resposta.")
  }

  private fun fecharPainelTroca() {
    val painel = troca ?: return
    // The trade is cleared before the bag is refreshed, so items hidden during the trade show
    // again.
    troca = null
    removeView(painel)
    inventario?.oferecerNaTroca = null
    inventario?.cancelarTroca = null
    atualizarBolsa()
    definirComercio(false)
  }

  private fun atualizarBolsa() {
    val itens = ultimosItens ?: return
    // During a trade, items offered in it are left out of the bag.
    inventario?.atualizar(troca?.ocultar(itens) ?: itens)
  }

  private fun avisoSocial(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

  fun informarInventario(itens: List<CyroVexInventarioDados.Item>) {
    ultimosItens = itens
    terreno.atualizarArmas(itens)
    atualizarBolsa()
    hud.atualizarPocoes(itens)
  }

  fun alternarInventario() {
    if (troca != null) return
    val abrir = inventario?.visibility != VISIBLE
    if (abrir) hud.fecharAtributos() else hud.fecharComercio()
    definirInventario(abrir)
  }

  fun definirComercio(aberto: Boolean) {
    terreno.comercioAberto = aberto
    definirInventario(aberto)
  }

  private fun definirInventario(aberto: Boolean) {
    // Closing an inventory that was never created does nothing. A new panel starts hidden and gets
    // the last known items.
    if (!aberto && inventario == null) return
    val painel =
      inventario
        ?: CyroVexInventario(
          context,
          saldoInventario,
          moverItem,
          ::alternarInventario,
          hud::texto,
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

  private fun atualizarDirecional() {
    // The joystick is hidden while the inventory is open, and it is stopped before being hidden.
    val visivel = mostrarDirecional && inventario?.visibility != VISIBLE
    if (!visivel) direcional.parar()
    direcional.visibility = if (visivel) VISIBLE else GONE
  }

  fun informarResultadoItem(mensagem: String) {
    inventario?.informarMovimento(mensagem)
  }

  fun atualizarCoordenadas(posicao: CyroVexMovimento.Posicao) = hud.atualizarCoordenadas(posicao)

  fun atualizarZonaSegura(segura: Boolean) = hud.atualizarZonaSegura(segura)

  fun soltarItemSelecionado(x: Float, y: Float): Boolean =
    inventario?.soltarSelecionado(x, y) == true

  fun soltarItem(item: CyroVexInventarioDados.Item, x: Float, y: Float): Boolean {
    // Dropping is refused during a trade, after the session ends, while a scene loads, or while
    // commerce is open.
    if (troca != null || sessaoEncerrada || carregandoCena || terreno.comercioAberto) return false
    val alvo = terreno.chaoNoToque(x, y) ?: return false
    val aceito =
      moverItem(CyroVexInventarioDados.Movimento(item, item.slot, alvo = alvo))
    inventario?.informarMovimento(
      if (aceito) "Aguardando o GameServer…" else "Aguarde a resposta anterior."
    )
    return aceito
  }

  fun atualizarFps(fps: Int?) = hud.atualizarFps(fps)

  private fun recarregarCena(destino: CyroVexMovimento.Posicao) {
    // Only one load runs at a time, and no load starts while the destination still has margin
    // inside the current scene.
    if (carregandoCena || terreno.temMargem(destino)) return
    carregandoCena = true
    val mapa = mapaAtual
    val geracao = geracaoMapa
    // The map and generation are copied before the thread starts, so a map change during the load
    // can be detected when the result arrives.
    Thread(
      {
        val novaCena = runCatching { carregar(context.assets, destino.x, destino.y, mapa) }
        // The scene is applied on the UI thread. A failed load, including a wrong file size, is
        // swallowed by runCatching, and the current scene stays.
        post {
          // descarta o resultado se o mapa mudou durante o carregamento
          if (geracaoMapa != geracao) return@post
          carregandoCena = false
          if (isAttachedToWindow) novaCena.onSuccess(terreno::atualizarCena)
        }
      }
    ).start()
  }

  private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

  companion object {
    @Throws(IOException::class)
    fun carregar(
      assets: AssetManager,
      x: Int,
      y: Int,
      mapa: Int = 0
    ): Cena {
      val meio = 35
      // The window spans 35 cells on each side and is clamped to the 256-cell grid; the end is
      // exclusive. For x=10 this gives 0..46, and for x=250 it gives 215..256.
      val inicioX = (x - meio).coerceAtLeast(0)
      val inicioY = (y - meio).coerceAtLeast(0)
      val fimX = (x + meio + 1).coerceAtMost(256)
      val fimY = (y + meio + 1).coerceAtMost(256)
      val pasta = CyroVexMapas.pasta(mapa)
      val alturas = assets.open("$pasta/height.dat").use { it.readBytes() }
      // Map 0 keeps its collision file in its own folder, while the other maps read it from the
      // shared worlds folder.
      val caminhoColisao = if (mapa == 0) "$pasta/collision.dat" else "cyrovex/mundos/collision-$mapa.dat"
      val colisao = assets.open(caminhoColisao).use { it.readBytes() }
      // Both files must hold exactly one byte per cell of the 256x256 grid.
      require(alturas.size == 256 * 256 && colisao.size == 256 * 256)
      return Cena(alturas, colisao, inicioX, inicioY, fimX, fimY, mapa)
    }
  }
}
