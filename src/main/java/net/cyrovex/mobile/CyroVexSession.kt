/*
 * Runs one game-server session on a background thread: connect, greeting, login, the character
 * list, then a loop that reads server packets and writes the requests that are waiting. Actions
 * handed to the UI, the Abrir* objects built in listar and entrar, carry the session number and
 * socket; they pass through naSessao and only store a request in the Sessao holders under its
 * lock. pendentes, on each pass of the loop, turns those holders into packets. tratar clears them
 * when the reply arrives, so most kinds of request allow one in flight. abrir closes any earlier
 * session first, and UI callbacks stop once fechar marks the session closed.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.os.SystemClock
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexCharacterPackets.EntradaMundo
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem
import net.cyrovex.mobile.CyroVexGamePackets.Companion.corresponde
import net.cyrovex.mobile.CyroVexHudPackets.Evento
import net.cyrovex.mobile.CyroVexIdioma.Idioma
import net.cyrovex.mobile.CyroVexInventarioDados.Item
import net.cyrovex.mobile.CyroVexInventarioDados.Movimento
import net.cyrovex.mobile.CyroVexMovimento.Posicao
import net.cyrovex.mobile.CyroVexProtocol.Saudacao

/** Recebe a lista de personagens com as ações selecionar, criar e apagar. */
internal typealias AoListar = (List<Personagem>, (Personagem) -> Boolean, (String, Int) -> Boolean, (Personagem, String) -> Boolean) -> Unit

/** Recebe a entrada no mundo com as ações do mundo, na ordem do construtor de CyroVexLorencia. */
internal typealias AoEntrar = (
    Personagem, EntradaMundo, (List<Posicao>) -> Boolean, (Movimento) -> Boolean, (String) -> Boolean,
    (ByteArray) -> Boolean, (Int) -> Boolean, (Int) -> Boolean, (Int) -> Boolean, (Int) -> Boolean,
    (Int, Boolean) -> Boolean, (Idioma) -> Unit, (Int) -> Boolean, (Int, Posicao) -> Boolean,
    (Int, Int, Int?, Posicao) -> Boolean, (Int) -> Boolean, () -> Boolean, (Item) -> Boolean,
) -> Unit

/**
 * A sessão com o GameServer: conecta, entra na conta, cuida da seleção de personagens e, no
 * mundo, lê os pacotes do servidor e envia os pedidos que os Abrir* deixam nos seus holders.
 * Só a thread da sessão usa a rede; as ações apenas conferem e guardam o pedido.
 */
internal object CyroVexSession {
    /**
     * The short read timeout of the world loop, so pending requests are sent about every 50 ms
     * even when the server is quiet.
     */
    private const val ESPERA_LEITURA = 50
    private const val INTERVALO_KEEP_ALIVE = 10_000L
    /**
     * Minimum time in ms between two accepted potion uses.
     */
    private const val INTERVALO_POCAO = 500L

    /**
     * Each session gets a new number, so actions still holding an older number are refused by
     * naSessao.
     */
    private var contador = 0L
    /**
     * Written under this object's lock but read without it in naSessao, hence volatile.
     */
    @Volatile private var sessao: Sessao? = null

    /**
     * Per-session state. The Ref holders are shared with the Abrir* actions on the UI thread and
     * the session thread, and both touch them only while holding the Sessao's lock.
     */
    private class Sessao(val numero: Long, val socket: Socket) {
        @Volatile var fechada = false
        /**
         * Set from the accepted greeting before the loop starts; its indice is the hero's own id
         * in movement replies and events.
         */
        lateinit var saudacao: Saudacao
        val personagens = Ref.ObjectRef<List<Personagem>?>()
        val escolha = Ref.ObjectRef<Personagem?>()
        val edicao = Ref.ObjectRef<ByteArray?>()
        val pedidoMovimento = Ref.ObjectRef<List<Posicao>?>()
        val portalPendente = Ref.ObjectRef<Int?>()
        val posicaoServidor = Ref.ObjectRef<Posicao?>()
        /**
         * Uptime in ms before which solicitarMovimento refuses a new route.
         */
        val podeAndarApos = Ref.LongRef()
        val pedidoItem = Ref.ObjectRef<Movimento?>()
        val orbPendente = Ref.ObjectRef<Item?>()
        val ataquePendente = Ref.ObjectRef<ByteArray?>()
        val posePendente = Ref.ObjectRef<ByteArray?>()
        val pocaoPendente = Ref.ObjectRef<Int?>()
        val podeUsarPocaoApos = Ref.LongRef()
        val pontoPendente = Ref.ObjectRef<Int?>()
        val aguardandoPonto = Ref.BooleanRef()
        val idiomaPendente = Ref.ObjectRef<Idioma?>()
        val compraPendente = Ref.BooleanRef()
        val trocaSolicitada = Ref.BooleanRef()
        val mensagens = ArrayDeque<ByteArray>()
        val conversaNpc = ArrayDeque<ByteArray>()
        val inventario = CyroVexInventarioDados()
        // What the session thread already sent of the holders that stay set until their reply.
        var edicaoEnviada: ByteArray? = null
        var entradaEnviada = false
        var movimentoEnviado: List<Posicao>? = null
        var portalEnviado = false
        var trocaEnviada = false
        var itemEnviado = false
        /**
         * The encoded item packet built by moverItem; it is sent only while pedidoItem is pending.
         */
        var pacoteItem: ByteArray? = null
        /**
         * The item that sat in the destination slot when the move was asked, used to confirm the
         * move.
         */
        var destinoAnterior: Item? = null
        /**
         * The current map, used to pace routes; updated by the entry and teleport replies.
         */
        var mapa = 0
        /**
         * A create or delete result held back until the refreshed list has been shown.
         */
        var textoEdicao: String? = null
    }

    fun abrir(
        activity: Activity,
        conta: String,
        senha: String,
        endereco: InetSocketAddress,
        status: (String) -> Unit,
        personagens: AoListar,
        resultadoEdicao: (String) -> Unit,
        entrada: AoEntrar,
        movimento: (List<Posicao>) -> Unit,
        teleporte: (CyroVexMapas.Teleporte) -> Unit,
        inventario: (List<Item>) -> Unit,
        resultadoItem: (String) -> Unit,
        evento: (Evento) -> Unit,
    ) {
        // Ends any running session first, so only one socket and thread are live at a time.
        fechar()
        // Shares the lock with fechar, so the counter and the current session change together.
        val s = synchronized(this) { Sessao(++contador, Socket()).also { sessao = it } }
        // Every callback runs on the UI thread, and only until fechar ends this session.
        fun naTela(acao: () -> Unit) = activity.runOnUiThread { if (!s.fechada) acao() }
        Thread {
            try {
                if (!CyroVexCrypto.validar(activity)) {
                    naTela { status("Arquivos de chaves inválidos.") }
                    return@Thread
                }
                val transporte = CyroVexKeyDerivation.calcular("", "").transporte()
                val emissor = CyroVexC3Sender(CyroVexLoginPacket.chainXorKey()) { CyroVexSimpleModulus.codificar(activity, it) }
                val socket = s.socket
                // Connects with a 5 s timeout and allows 10 s per read while logging in and
                // loading the list.
                socket.connect(endereco, 5_000)
                socket.soTimeout = 10_000
                val entradaRede = DataInputStream(socket.getInputStream())
                val saida = socket.getOutputStream()
                // Reads exactly 12 greeting bytes; a greeting that can't be parsed or isn't
                // accepted ends the thread with a status message.
                val saudacao = ByteArray(12).also(entradaRede::readFully)
                s.saudacao = CyroVexProtocol.lerSaudacao(saudacao)?.takeIf { it.aceito } ?: run {
                    naTela { status("O GameServer recusou a conexão.") }
                    return@Thread
                }
                val pacotes = CyroVexGamePackets(entradaRede, transporte) { CyroVexSimpleModulusDecode.decodificar(activity, it) }
                fun c1(pedido: ByteArray) = CyroVexGamePackets.montarC1(pedido, transporte)
                // C1 packets get the transport keys only; C3 packets are first framed by the
                // sender and then encrypted.
                fun c3(pedido: ByteArray) = CyroVexTransport.criptografar(emissor.montar(pedido), transporte)
                // A rejected account or password ends the thread, showing the builder's message
                // when it has one.
                val login = try {
                    CyroVexLoginPacket.montar(conta, senha, SystemClock.uptimeMillis())
                } catch (e: IllegalArgumentException) {
                    naTela { status(e.message ?: "Conta ou senha inválida.") }
                    return@Thread
                }
                // Install id, language and login go out in this order and are flushed together
                // before the login reply is awaited.
                saida.write(CyroVexHwidWire.preparar(CyroVexInstallId.obter(activity), transporte))
                saida.write(c3(CyroVexIdioma.pacote(CyroVexIdioma.atual(activity))))
                saida.write(c3(login))
                saida.flush()
                val resultado = pacotes.aguardarLogin()
                // Only result 1 continues; every other code is turned into a message by
                // textoLogin.
                if (resultado != 1) {
                    naTela { status(textoLogin(resultado)) }
                    return@Thread
                }
                saida.write(CyroVexGamePackets.pedidoLista(transporte))
                saida.flush()
                listar(s, pacotes.aguardarPersonagens(), ::naTela, personagens)
                // From here every read waits at most ESPERA_LEITURA, so the loop alternates
                // quickly between reading and sending.
                socket.soTimeout = ESPERA_LEITURA
                var ultimoKeepAlive = SystemClock.uptimeMillis()
                while (!s.fechada) {
                    // The reader asks for the long 10 s timeout while a packet is partly read and
                    // the short one otherwise.
                    val pacote = pacotes.lerSeDisponivel { longo -> socket.soTimeout = if (longo) 10_000 else ESPERA_LEITURA }
                    if (pacote != null) {
                        // A reply that tratar returns is wrapped as C1 and written before the
                        // pending requests.
                        tratar(s, pacote, ::naTela, transporte, personagens, resultadoEdicao, entrada, movimento,
                            teleporte, inventario, resultadoItem, evento)?.let { saida.write(c1(it)) }
                    }
                    // Keep-alives are sent only in the world, when a server position is known, and
                    // at most one every 10 s.
                    if (s.posicaoServidor.element != null && SystemClock.uptimeMillis() - ultimoKeepAlive >= INTERVALO_KEEP_ALIVE) {
                        ultimoKeepAlive = SystemClock.uptimeMillis()
                        saida.write(c1(CyroVexGamePackets.keepAlive(ultimoKeepAlive)))
                    }
                    // Collected under the session lock, written outside it, and flushed once per
                    // pass.
                    pendentes(s, transporte, emissor, ::c1, ::c3).forEach(saida::write)
                    saida.flush()
                }
            } catch (e: IOException) {
                // When fechar closes the socket this exception also fires, but naTela drops the
                // message because the session is already marked closed.
                naTela { status(if (s.posicaoServidor.element != null) "Conexão com o GameServer perdida." else "Falha na conexão com o GameServer.") }
            } catch (e: RuntimeException) {
                naTela { status("Resposta inválida do GameServer.") }
            } finally {
                // Every way out of the thread closes the socket, including the early returns.
                runCatching { s.socket.close() }
            }
        }.start()
    }

    /**
     * Takes the session out under the lock, then sets the closed flag before closing the socket,
     * so the loop ends and no further callback reaches the UI.
     */
    fun fechar() {
        val s = synchronized(this) { sessao.also { sessao = null } } ?: return
        s.fechada = true
        runCatching { s.socket.close() }
    }

    private fun textoLogin(resultado: Int) = when (resultado) {
        0 -> "Senha incorreta."
        2 -> "Conta inexistente."
        3 -> "Esta conta já está conectada."
        else -> "O GameServer recusou a entrada (código $resultado)."
    }

    /**
     * Shows a new list: the choice is cleared and entradaEnviada reset, so the next selection
     * sends a fresh entry request.
     */
    private fun listar(
        s: Sessao,
        lista: List<Personagem>,
        naTela: (() -> Unit) -> Unit,
        personagens: AoListar,
    ) {
        synchronized(s) {
            s.personagens.element = lista
            s.escolha.element = null
            s.entradaEnviada = false
        }
        // The actions are built with this session's number and socket, so they stop working once a
        // newer session replaces it.
        naTela {
            personagens(
                lista,
                AbrirSelecionar(s.numero, s.socket, s.escolha, s.edicao, s.personagens),
                AbrirCriar(s.personagens, s.numero, s.socket, s.escolha, s.edicao),
                AbrirDeletar(s.personagens, s.numero, s.socket, s.escolha, s.edicao),
            )
        }
    }

    /** Cuida de um pacote do servidor; devolve a resposta C1 que a sessão deve enviar, se houver. */
    private fun tratar(
        s: Sessao,
        p: ByteArray,
        naTela: (() -> Unit) -> Unit,
        transporte: CyroVexTransport.Chaves,
        personagens: AoListar,
        resultadoEdicao: (String) -> Unit,
        entrada: AoEntrar,
        movimento: (List<Posicao>) -> Unit,
        teleporte: (CyroVexMapas.Teleporte) -> Unit,
        inventario: (List<Item>) -> Unit,
        resultadoItem: (String) -> Unit,
        evento: (Evento) -> Unit,
    ): ByteArray? {
        // The first byte picks the handler; the subcode checks use corresponde.
        val op = p[0].toInt() and 0xFF
        when {
            // The MainCheck challenge: C1 06 03 00 b2 b3.
            op == 0x03 && p.size == 4 -> return CyroVexGamePackets.responderMainCheck(p)
            // The list also arrives after a character switch, so the world state is cleared before
            // it is shown; a held create or delete result is then reported.
            p.corresponde(0xF3, 0x00) -> {
                synchronized(s) { limparMundo(s) }
                listar(s, CyroVexCharacterPackets.lerLista(p.copyOfRange(2, p.size)), naTela, personagens)
                s.textoEdicao?.let { texto -> naTela { resultadoEdicao(texto) } }
                s.textoEdicao = null
            }
            (p.corresponde(0xF3, 0x01) || p.corresponde(0xF3, 0x02)) && p.size == 3 -> {
                // Byte 1 tells create, 1, from delete; byte 2 is the result code.
                val criacao = p[1].toInt() == 1
                synchronized(s) { s.edicao.element = null }
                val texto = when (p[2].toInt() and 0xFF) {
                    1 -> if (criacao) "Personagem criado." else "Personagem apagado."
                    0 -> if (criacao) "Este nome já está em uso." else "Código pessoal incorreto."
                    else -> if (criacao) "Não há espaço para outro personagem." else "Personagem não encontrado."
                }
                // On success the holder is already cleared and the list is requested again by
                // returning that request as the reply; the message waits in textoEdicao.
                if (p[2].toInt() == 1) {
                    // The list is asked again, and the result is told once the new list is shown.
                    s.textoEdicao = texto
                    return byteArrayOf(0xC1.toByte(), 0x04, 0xF3.toByte(), 0x00)
                }
                naTela { resultadoEdicao(texto) }
            }
            // Records map and position even without a chosen character, but enters the world only
            // if a choice exists.
            p.corresponde(0xF3, 0x03) -> {
                val mundo = CyroVexCharacterPackets.lerEntrada(p)
                val personagem = synchronized(s) {
                    s.mapa = mundo.mapa
                    s.posicaoServidor.element = Posicao(mundo.x, mundo.y)
                    s.escolha.element
                } ?: return null
                naTela { entrar(s, personagem, mundo, entrada) }
            }
            // Opcodes 0x10 and 0x11 carry movement replies; anything lerResposta can't read as one
            // goes to the HUD parser.
            op == 0x10 || op == 0x11 -> {
                val resposta = CyroVexMovimento.lerResposta(p, s.saudacao.indice)
                if (resposta == null) {
                    CyroVexHudPackets.ler(p)?.let { naTela { evento(it) } }
                    return null
                }
                // Clears the route holders and takes the server position. If the request ended at
                // (130, 120) and an uncorrected reply lands there, the whole route is replayed;
                // any other reply shows only the final cell.
                val rota = synchronized(s) {
                    val pedido = s.pedidoMovimento.element
                    s.pedidoMovimento.element = null
                    s.movimentoEnviado = null
                    s.posicaoServidor.element = resposta.posicao
                    // A reply that ends where the request did confirms the whole route.
                    if (!resposta.correcao && pedido != null && pedido.last() == resposta.posicao) pedido else listOf(resposta.posicao)
                }
                naTela { movimento(rota) }
            }
            // A teleport cancels the pending portal and route and moves the session to the new map
            // and cell.
            op == 0x1C -> CyroVexMapas.lerTeleporte(p)?.let { destino ->
                synchronized(s) {
                    s.portalPendente.element = null
                    s.portalEnviado = false
                    s.pedidoMovimento.element = null
                    s.movimentoEnviado = null
                    s.mapa = destino.mapa
                    s.posicaoServidor.element = Posicao(destino.x, destino.y)
                }
                naTela { teleporte(destino) }
            }
            op == 0x24 || op == 0x23 -> {
                val (pedido, retorno) = synchronized(s) {
                    // A reply with no pending item request is ignored.
                    val pedido = s.pedidoItem.element ?: return null
                    val retorno = when {
                        // Trade moves don't touch the inventory; they are reported as a social
                        // event, and a 0x24 reply counts as success when byte 1 is 0.
                        pedido.troca != 0 -> null
                        op == 0x24 -> s.inventario.confirmarMovimento(pedido, s.destinoAnterior, p)
                        else -> s.inventario.confirmarQueda(pedido.origem, p)
                    }
                    s.pedidoItem.element = null
                    s.itemEnviado = false
                    pedido to retorno
                }
                if (pedido.troca != 0) {
                    naTela { evento(CyroVexSocial.Evento.Movimento(op == 0x24 && p.size >= 2 && p[1].toInt() == 0)) }
                } else if (retorno != null) {
                    val texto = when {
                        !retorno.confirmado -> "O servidor recusou o movimento."
                        op == 0x23 -> "Item largado no chão."
                        else -> "Item movido."
                    }
                    naTela {
                        inventario(retorno.itens)
                        resultadoItem(texto)
                    }
                }
            }
            else -> {
                // Every other packet is offered to the inventory first, then checked for special
                // replies, then passed to the parsers in order until one returns an event.
                synchronized(s) { s.inventario.receber(p) }?.let { naTela { inventario(it) } }
                if (op == 0x32) {
                    synchronized(s) { s.compraPendente.element = false }
                    // A purchase counts as confirmed only when the reported slot lies in the bag
                    // range, from SLOTS_EQUIPAMENTO up to TOTAL_SLOTS.
                    val confirmada = CyroVexInventarioDados.resultadoCompra(p) in CyroVexInventarioDados.SLOTS_EQUIPAMENTO until CyroVexInventarioDados.TOTAL_SLOTS
                    naTela { evento(Evento.Compra(if (confirmada) Evento.EstadoCompra.CONFIRMADA else Evento.EstadoCompra.RECUSADA)) }
                }
                // The F3 06 reply frees enviarPonto to accept the next point.
                if (p.corresponde(0xF3, 0x06)) synchronized(s) { s.aguardandoPonto.element = false }
                val lido = CyroVexHudPackets.ler(p) ?: CyroVexNpcPackets.ler(p) ?: CyroVexSocial.ler(p)
                // The parsers can't know the hero's id: the hero's own skills and kill count are marked here.
                when {
                    lido is Evento.Magia && lido.autor == s.saudacao.indice -> lido.copy(proprio = true)
                    lido is Evento.AbatesEspada && lido.id == s.saudacao.indice -> lido.copy(proprio = true)
                    else -> lido
                }?.let { naTela { evento(it) } }
            }
        }
        return null
    }

    /**
     * Called under the session lock; it clears the world holders and queues, but not the one-shot
     * attack, pose, potion or language holders.
     */
    private fun limparMundo(s: Sessao) {
        s.trocaSolicitada.element = false
        s.trocaEnviada = false
        s.posicaoServidor.element = null
        s.pedidoMovimento.element = null
        s.movimentoEnviado = null
        s.portalPendente.element = null
        s.portalEnviado = false
        s.pedidoItem.element = null
        s.itemEnviado = false
        s.orbPendente.element = null
        s.compraPendente.element = false
        s.aguardandoPonto.element = false
        s.mensagens.clear()
        s.conversaNpc.clear()
    }

    /**
     * Runs on the UI thread. The actions are passed in AoEntrar's order, and chat shares the
     * message queue with the raw social sender.
     */
    private fun entrar(
        s: Sessao,
        personagem: Personagem,
        mundo: EntradaMundo,
        entrada: AoEntrar,
    ) {
        val numero = s.numero
        val socket = s.socket
        val social = AbrirEnfileirarMensagem(numero, socket, s.mensagens)
        entrada(
            personagem,
            mundo,
            AbrirSolicitarMovimento(numero, socket, s.pedidoMovimento, s.portalPendente, s.posicaoServidor, s.podeAndarApos),
            AbrirMoverItem(numero, socket, s.pedidoItem, s.orbPendente),
            { texto -> CyroVexHudPackets.chat(personagem.nome, texto)?.let(social) ?: false },
            social,
            AbrirSolicitarNpc(numero, socket, s.conversaNpc),
            AbrirRegistrarNoArqueiro(numero, socket, s.conversaNpc),
            AbrirComprarItem(numero, socket, s.compraPendente, s.conversaNpc),
            AbrirUsarPocao(numero, socket, s.pocaoPendente, s.podeUsarPocaoApos),
            AbrirSolicitarPose(numero, socket, s.pedidoMovimento, s.posePendente),
            AbrirEnviarIdioma(numero, socket, s.idiomaPendente),
            AbrirEnviarPonto(numero, socket, s.pontoPendente, s.aguardandoPonto),
            AbrirSolicitarPortal(numero, socket, s.pedidoMovimento, s.portalPendente, s.posicaoServidor),
            AbrirSolicitarAtaque(numero, socket, s.pedidoMovimento, s.portalPendente, s.ataquePendente, s.saudacao, s.posicaoServidor),
            AbrirPegarItem(numero, socket, s.portalPendente, s.mensagens),
            AbrirTrocarPersonagem(numero, socket, s.posicaoServidor, s.trocaSolicitada),
            AbrirAprenderMagia(numero, socket, s.pedidoItem, s.orbPendente),
        )
    }

    /** Monta, na thread da sessão, os pacotes que as ações deixaram pendentes. */
    private fun pendentes(
        s: Sessao,
        transporte: CyroVexTransport.Chaves,
        emissor: CyroVexC3Sender,
        c1: (ByteArray) -> ByteArray,
        c3: (ByteArray) -> ByteArray,
    ): List<ByteArray> = synchronized(s) {
        // Order of output: edit, entry, route, portal, attack, pose, potion, orb, point, language,
        // item move, switch, NPC queue, messages. Holders that last until their reply are sent
        // once through the sent markers, while the one-shot holders are cleared after being read.
        val saida = mutableListOf<ByteArray>()
        // Identity, not content, decides whether the edit request is new.
        s.edicao.element?.takeIf { it !== s.edicaoEnviada }?.let {
            s.edicaoEnviada = it
            saida += c1(it)
        }
        s.escolha.element?.takeIf { !s.entradaEnviada }?.let {
            s.entradaEnviada = true
            // The entry request gets the F3 header with subcode 3 here, on the session thread.
            saida += c1(CyroVexCharacterPackets.pedidoEntrada(it).also(::cabecalhoF3).also { p -> p[3] = 0x03 })
        }
        s.pedidoMovimento.element?.takeIf { it !== s.movimentoEnviado }?.let {
            s.movimentoEnviado = it
            saida += c1(CyroVexMovimento.pedido(it))
        }
        s.portalPendente.element?.takeIf { !s.portalEnviado }?.let {
            s.portalEnviado = true
            saida += c1(CyroVexMapas.pedidoPortal(it))
        }
        s.ataquePendente.element?.let { saida += c1(it) }
        s.ataquePendente.element = null
        s.posePendente.element?.let { saida += c1(it) }
        s.posePendente.element = null
        // The potion holder is cleared even if no request could be built for its slot, so a bad
        // slot is dropped, not retried.
        s.pocaoPendente.element?.let { slot -> CyroVexNpcPackets.usarPocao(slot)?.let { saida += CyroVexNpcPackets.codificarPedido(it, transporte, emissor) } }
        s.pocaoPendente.element = null
        s.orbPendente.element?.let { orb -> CyroVexNpcPackets.usarPocao(orb.slot)?.let { saida += CyroVexNpcPackets.codificarPedido(it, transporte, emissor) } }
        s.orbPendente.element = null
        s.pontoPendente.element?.let { saida += c1(CyroVexHudPackets.ponto(it)) }
        s.pontoPendente.element = null
        s.idiomaPendente.element?.let { saida += c3(CyroVexIdioma.pacote(it)) }
        s.idiomaPendente.element = null
        // The item packet is sent only once, and only while its request is still pending.
        s.pacoteItem?.takeIf { !s.itemEnviado && s.pedidoItem.element != null }?.let {
            s.itemEnviado = true
            saida += c1(it)
        }
        if (s.trocaSolicitada.element && !s.trocaEnviada) {
            s.trocaEnviada = true
            saida += c3(byteArrayOf(0xC1.toByte(), 0x05, 0xF1.toByte(), 0x02, 0x01))
        }
        // Both queues are drained completely on every pass.
        while (s.conversaNpc.isNotEmpty()) saida += CyroVexNpcPackets.codificarPedido(s.conversaNpc.removeFirst(), transporte, emissor)
        while (s.mensagens.isNotEmpty()) {
            val mensagem = s.mensagens.removeFirst()
            // The byte after the C1 length decides, message by message, whether it goes out
            // encrypted as C3 or plain as C1.
            saida += if (CyroVexSocial.criptografar(mensagem[2].toInt() and 0xFF)) c3(mensagem) else c1(mensagem)
        }
        saida
    }

    /**
     * Fills the C1 marker, the total length and the F3 code; callers then set the subcode at index
     * 3.
     */
    private fun cabecalhoF3(pedido: ByteArray) {
        pedido[0] = 0xC1.toByte()
        pedido[1] = pedido.size.toByte()
        pedido[2] = 0xF3.toByte()
    }

    /** Runs an action only for the current session on its own socket, holding its lock. */
    private inline fun naSessao(atual: Long, socket: Socket, acao: (Sessao) -> Boolean): Boolean {
        // Reads the volatile reference once, so the number, socket and closed checks all apply to
        // the same session.
        val s = sessao
        // Actions from session 3 return false once session 4 is open, or once this socket is
        // closed.
        if (s == null || s.numero != atual || s.socket !== socket || socket.isClosed) return false
        return synchronized(s) { acao(s) }
    }

    fun selecionar(
        atual: Long, socket: Socket, escolha: Ref.ObjectRef<Personagem?>, edicao: Ref.ObjectRef<ByteArray?>,
        personagens: Ref.ObjectRef<List<Personagem>?>, personagem: Personagem,
    ): Boolean = naSessao(atual, socket) {
        // Only one character may be chosen, with no create or delete pending, and only from the
        // list currently shown.
        if (escolha.element != null || edicao.element != null || personagens.element?.contains(personagem) != true) return@naSessao false
        escolha.element = personagem
        true
    }

    fun criar(
        personagens: Ref.ObjectRef<List<Personagem>?>, atual: Long, socket: Socket, escolha: Ref.ObjectRef<Personagem?>,
        edicao: Ref.ObjectRef<ByteArray?>, nome: String, classe: Int,
    ): Boolean = naSessao(atual, socket) {
        // A null builder result means the name or class was refused, and the request is not
        // stored.
        val pedido = CyroVexCharacterPackets.pedidoCriar(nome, classe)
        if (pedido == null || personagens.element == null || escolha.element != null || edicao.element != null) return@naSessao false
        cabecalhoF3(pedido)
        pedido[3] = 0x01
        edicao.element = pedido
        true
    }

    fun deletar(
        personagens: Ref.ObjectRef<List<Personagem>?>, atual: Long, socket: Socket, escolha: Ref.ObjectRef<Personagem?>,
        edicao: Ref.ObjectRef<ByteArray?>, personagem: Personagem, senha: String,
    ): Boolean = naSessao(atual, socket) {
        // Deleting needs a character from the current list and a request the builder accepts for
        // this password.
        val pedido = CyroVexCharacterPackets.pedidoDeletar(personagem, senha)
        if (pedido == null || personagens.element?.contains(personagem) != true || escolha.element != null || edicao.element != null) {
            return@naSessao false
        }
        cabecalhoF3(pedido)
        pedido[3] = 0x02
        edicao.element = pedido
        true
    }

    fun solicitarMovimento(
        atual: Long, socket: Socket, pedidoMovimento: Ref.ObjectRef<List<Posicao>?>, portalPendente: Ref.ObjectRef<Int?>,
        posicaoServidor: Ref.ObjectRef<Posicao?>, podeAndarApos: Ref.LongRef, posicoes: List<Posicao>,
    ): Boolean = naSessao(atual, socket) { s ->
        val agora = SystemClock.uptimeMillis()
        // One route at a time, none while a portal is pending, only in the world, only after the
        // pace time, and only if the route can be encoded.
        if (pedidoMovimento.element != null || portalPendente.element != null || posicaoServidor.element == null ||
            agora < podeAndarApos.element || runCatching { CyroVexMovimento.pedido(posicoes) }.isFailure
        ) return@naSessao false
        // Stores a copy, so later changes to the caller's list don't affect the request.
        pedidoMovimento.element = posicoes.toList()
        // The next route waits until this one has been walked at the map's pace.
        podeAndarApos.element = agora + CyroVexMovimento.intervaloEntreRotas(posicoes, s.mapa)
        true
    }

    fun solicitarPortal(
        atual: Long, socket: Socket, pedidoMovimento: Ref.ObjectRef<List<Posicao>?>, portalPendente: Ref.ObjectRef<Int?>,
        posicaoServidor: Ref.ObjectRef<Posicao?>, portal: Int, origem: Posicao,
    ): Boolean = naSessao(atual, socket) {
        // Refused while a route or portal is pending and for numbers outside 1..255.
        if (portalPendente.element != null || pedidoMovimento.element != null || posicaoServidor.element == null || portal !in 1..255) {
            return@naSessao false
        }
        portalPendente.element = portal
        true
    }

    /** Arguments: target id or -1, direction, skill or null, the target's position. */
    fun solicitarAtaque(
        atual: Long, socket: Socket, pedidoMovimento: Ref.ObjectRef<List<Posicao>?>, portalPendente: Ref.ObjectRef<Int?>,
        ataquePendente: Ref.ObjectRef<ByteArray?>, saudacao: Saudacao, posicaoServidor: Ref.ObjectRef<Posicao?>,
        x: Int, y: Int, alvo: Int?, origem: Posicao,
    ): Boolean = naSessao(atual, socket) {
        // One attack at a time, and none while a route or portal is pending.
        val posicao = posicaoServidor.element
        if (pedidoMovimento.element != null || portalPendente.element != null || ataquePendente.element != null || posicao == null) {
            return@naSessao false
        }
        // A spell on the character itself names the player's own index.
        val id = if (x < 0 && alvo != null && CyroVexCombate.magiaNoProprioPersonagem(alvo)) saudacao.indice else x
        // Any exception from the packet builders becomes a refused attack instead of reaching the
        // caller.
        ataquePendente.element = runCatching {
            if (alvo == null) CyroVexCombate.pedido(id, y) else CyroVexCombate.pedidoMagia(alvo, id, posicao, origem, y)
        }.getOrNull() ?: return@naSessao false
        true
    }

    /** The pose request: C1 05 18 direction seated(1/0). */
    fun solicitarPose(
        atual: Long, socket: Socket, pedidoMovimento: Ref.ObjectRef<List<Posicao>?>, posePendente: Ref.ObjectRef<ByteArray?>,
        pose: Int, ativa: Boolean,
    ): Boolean = naSessao(atual, socket) {
        // The pose is refused while a route is pending or another pose waits, and only directions
        // 0..7 are allowed.
        if (pedidoMovimento.element != null || posePendente.element != null || pose !in 0..7) return@naSessao false
        posePendente.element = byteArrayOf(0xC1.toByte(), 0x05, 0x18, pose.toByte(), if (ativa) 1 else 0)
        true
    }

    fun enfileirarMensagem(atual: Long, socket: Socket, mensagens: ArrayDeque<ByteArray>, mensagem: ByteArray): Boolean =
        naSessao(atual, socket) {
            // Accepts only C1 frames whose length byte equals the size: a 5-byte message needs
            // byte 1 to be 5.
            if (mensagem.size < 3 || mensagem[0] != 0xC1.toByte() || (mensagem[1].toInt() and 0xFF) != mensagem.size) {
                return@naSessao false
            }
            // Queues a copy, so the caller can reuse its array.
            mensagens.addLast(mensagem.copyOf())
            true
        }

    fun solicitarNpc(atual: Long, socket: Socket, conversaNpc: ArrayDeque<ByteArray>, npc: Int?): Boolean =
        naSessao(atual, socket) {
            // A null id asks to close the conversation; an id the builder refuses isn't queued.
            val pedido = if (npc == null) CyroVexNpcPackets.fechar() else CyroVexNpcPackets.falar(npc) ?: return@naSessao false
            conversaNpc.addLast(pedido)
            true
        }

    fun registrarNoArqueiro(atual: Long, socket: Socket, conversaNpc: ArrayDeque<ByteArray>, arqueiro: Int): Boolean =
        naSessao(atual, socket) {
            conversaNpc.addLast(CyroVexNpcPackets.registrarNoArqueiro(arqueiro) ?: return@naSessao false)
            true
        }

    fun comprarItem(
        atual: Long, socket: Socket, compraPendente: Ref.BooleanRef, conversaNpc: ArrayDeque<ByteArray>, item: Int,
    ): Boolean = naSessao(atual, socket) {
        // Only one purchase at a time; the flag is cleared when the 0x32 result arrives.
        if (compraPendente.element) return@naSessao false
        conversaNpc.addLast(CyroVexNpcPackets.comprar(item) ?: return@naSessao false)
        compraPendente.element = true
        true
    }

    fun usarPocao(
        atual: Long, socket: Socket, pocaoPendente: Ref.ObjectRef<Int?>, podeUsarPocaoApos: Ref.LongRef, pocao: Int,
    ): Boolean = naSessao(atual, socket) {
        val agora = SystemClock.uptimeMillis()
        // Spaced by INTERVALO_POCAO: an accepted use at uptime 10 000 blocks the next until 10
        // 500.
        if (pocaoPendente.element != null || agora < podeUsarPocaoApos.element || CyroVexNpcPackets.usarPocao(pocao) == null) {
            return@naSessao false
        }
        pocaoPendente.element = pocao
        podeUsarPocaoApos.element = agora + INTERVALO_POCAO
        true
    }

    fun enviarPonto(
        atual: Long, socket: Socket, pontoPendente: Ref.ObjectRef<Int?>, aguardandoPonto: Ref.BooleanRef, ponto: Int,
    ): Boolean = naSessao(atual, socket) {
        // A new point is accepted only after the previous one's F3 06 reply, and only for indexes
        // 0..3.
        if (aguardandoPonto.element || ponto !in 0..3) return@naSessao false
        pontoPendente.element = ponto
        aguardandoPonto.element = true
        true
    }

    fun enviarIdioma(atual: Long, socket: Socket, idiomaPendente: Ref.ObjectRef<Idioma?>, idioma: Idioma) {
        // Nothing is checked beyond the session; a newer language simply replaces one not yet
        // sent.
        naSessao(atual, socket) {
            idiomaPendente.element = idioma
            true
        }
    }

    /** The pick-up request: C1 05 22 key(hi) key(lo). */
    fun pegarItem(
        atual: Long, socket: Socket, portalPendente: Ref.ObjectRef<Int?>, mensagens: ArrayDeque<ByteArray>, item: Int,
    ): Boolean = naSessao(atual, socket) {
        // Keys go up to 0x7FFF and are split high byte first, so 0x1234 is sent as 0x12 then 0x34.
        if (portalPendente.element != null || item !in 0..0x7FFF) return@naSessao false
        mensagens.addLast(byteArrayOf(0xC1.toByte(), 0x05, 0x22, (item ushr 8).toByte(), item.toByte()))
        true
    }

    fun moverItem(
        atual: Long, socket: Socket, pedidoItem: Ref.ObjectRef<Movimento?>, orbPendente: Ref.ObjectRef<Item?>,
        movimento: Movimento,
    ): Boolean = naSessao(atual, socket) { s ->
        if (pedidoItem.element != null || orbPendente.element != null) return@naSessao false
        // A move to the floor and a move inside the inventory are encoded differently; a null from
        // either refuses the request.
        val pacote = if (movimento.chao != null) {
            s.inventario.pedidoParaChao(movimento)
        } else {
            s.inventario.pedidoMovimento(movimento)?.let { CyroVexItemMoveNativo.codificar(it.origem, it.destino, it.item) }
        } ?: return@naSessao false
        // Stores the packet, the previous occupant of the destination and the pending move
        // together, so the 0x24 or 0x23 reply can be checked against them.
        s.pacoteItem = pacote
        s.itemEnviado = false
        s.destinoAnterior = s.inventario.itemNo(movimento.destino)
        pedidoItem.element = movimento
        true
    }

    /** A skill orb is used like a potion: the 0x26 request with its slot. */
    fun aprenderMagia(
        atual: Long, socket: Socket, pedidoItem: Ref.ObjectRef<Movimento?>, orbPendente: Ref.ObjectRef<Item?>, orb: Item,
    ): Boolean = naSessao(atual, socket) { s ->
        if (pedidoItem.element != null || orbPendente.element != null || !CyroVexInventarioDados.ensinaHabilidade(orb.id) ||
            s.inventario.itemNo(orb.slot) != orb || CyroVexNpcPackets.usarPocao(orb.slot) == null
        ) return@naSessao false
        // Refused unless the item teaches a skill and still sits in its slot; pendentes then sends
        // it as a potion use.
        orbPendente.element = orb
        true
    }

    /** The switch request: F1 02 01 as C3; the server answers with the character list. */
    fun trocarPersonagem(
        atual: Long, socket: Socket, posicaoServidor: Ref.ObjectRef<Posicao?>, trocaSolicitada: Ref.BooleanRef,
    ): Boolean = naSessao(atual, socket) {
        // Only in the world and only once; limparMundo resets the flag when the character list
        // returns.
        if (posicaoServidor.element == null || trocaSolicitada.element) return@naSessao false
        trocaSolicitada.element = true
        true
    }
}
