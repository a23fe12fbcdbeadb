package net.cyrovex.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import net.cyrovex.mobile.CyroVexGamePackets.Companion.corresponde
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The world's social and HUD jobs from the launcher: chat, a private message, a trade and a party
 * invite with a second player, the in-game settings, switching character and exit. The second
 * player is [Amigo], a raw client on the stand-in GameServer.
 */
class CyroVexSocialTelaTest : CyroVexNoMundo() {
    /**
     * A second player on the project's own codec pieces: the greeting reader, C1 frames
     * (montarC1), C3 frames (CyroVexC3Sender with the key files), the packet reader and the
     * request builders. It creates and enters a Dark Knight [nome] on account [conta] at the
     * start cell, then keeps every packet the server sends it.
     */
    class Amigo(porta: Int, conta: String, val nome: String) : AutoCloseable {
        private val socket = Socket("127.0.0.1", porta).apply { soTimeout = 10_000 }
        private val transporte = CyroVexKeyDerivation.calcular("", "").transporte()
        private val enc1 = File("src/main/assets/cyrovex/Enc1.dat").readBytes()
        private val dec2 = File("src/main/assets/cyrovex/Dec2.dat").readBytes()
        private val emissor = CyroVexC3Sender(CyroVexLoginPacket.chainXorKey()) { CyroVexSimpleModulus.codificarComChaves(enc1, it) }
        private val entrada = DataInputStream(socket.getInputStream())
        private val pacotes = CyroVexGamePackets(entrada, transporte) { CyroVexSimpleModulusDecode.decodificarComChaves(dec2, it) }
        val id = CyroVexProtocol.lerSaudacao(ByteArray(12).also(entrada::readFully))!!.indice
        /** What the server sent after world entry, headers stripped. */
        val recebidos = CopyOnWriteArrayList<ByteArray>()

        init {
            enviar(CyroVexLoginPacket.montar(conta, "1234", 0), c3 = true)
            assertEquals(1, pacotes.aguardarLogin())
            enviar(f3(CyroVexCharacterPackets.pedidoCriar(nome, 1)!!, 0x01))
            while (!pacotes.ler().corresponde(0xF3, 0x01)) continue
            enviar(f3(CyroVexCharacterPackets.pedidoEntrada(CyroVexCharacterPackets.Personagem(0, nome, 1, 1)), 0x03))
            socket.soTimeout = 0
            thread(isDaemon = true) { runCatching { while (true) recebidos += pacotes.ler() } }
        }

        private fun f3(pedido: ByteArray, sub: Int) = pedido.also {
            it[0] = 0xC1.toByte(); it[1] = it.size.toByte(); it[2] = 0xF3.toByte(); it[3] = sub.toByte()
        }

        /** A whole client packet (C1 header included), framed as the session frames it. */
        fun enviar(pedido: ByteArray, c3: Boolean = CyroVexSocial.criptografar(pedido[2].toInt() and 0xFF)) = synchronized(this) {
            socket.getOutputStream().write(
                if (c3) CyroVexTransport.criptografar(emissor.montar(pedido), transporte) else CyroVexGamePackets.montarC1(pedido, transporte),
            )
        }

        fun eventos() = recebidos.mapNotNull { CyroVexHudPackets.ler(it) ?: CyroVexSocial.ler(it) }

        /** The hero's id, from the players this one saw on arrival. */
        fun heroi() = eventos().filterIsInstance<CyroVexHudPackets.Evento.JogadoresEntraram>().first().valores.single().id

        override fun close() = socket.close()
    }

    private var amigo: Amigo? = null

    @After
    fun fecharAmigo() {
        amigo?.close()
    }

    /** The hero in the world, then the second player beside it, seen by the hero's screen. */
    private fun doisNoMundo(): Amigo {
        entrarNoMundo()
        val outro = Amigo(jogo.porta, "amigo", "Amigo").also { amigo = it }
        esperar { outro.eventos().any { it is CyroVexHudPackets.Evento.JogadoresEntraram } }
        return outro
    }

    /**
     * Holds a finger on the other player, who stands on the hero's cell, until the player menu
     * opens (a hold that finds no one yet is cancelled, so the hero doesn't walk); returns the menu.
     */
    private fun menuDoJogador(): Dialog {
        fun menu() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && "Amigo" in textos(it.window!!.decorView) }
        esperar {
            val (x, y) = naTela(135.5f, 129.5f, 1f)!!
            toque(terreno(), MotionEvent.ACTION_DOWN, x, y)
            ocioso(ViewConfiguration.getLongPressTimeout() + 50L)
            toque(terreno(), if (menu() != null) MotionEvent.ACTION_UP else MotionEvent.ACTION_CANCEL, x, y)
            menu() != null
        }
        return menu()!!
    }

    /** Clicks the shown dialog's row [rotulo] (a CyroVexPainelCompacto option). */
    private fun opcao(janela: Dialog, rotulo: String) =
        vistas<TextView>(janela.window!!.decorView).single { it.text.toString() == rotulo }.performClick()

    private fun opcoes(): Dialog {
        botao("Opções").performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun chatAberto(): CyroVexChat97k {
        if (vistas<CyroVexChat97k>().isEmpty()) botao("Chat").performClick()
        return vistas<CyroVexChat97k>().single()
    }

    private fun registroDoChat() = vistas<TextView>(chatAberto()).filter { it !is EditText }.joinToString("\n") { it.text.toString() }

    @Test
    fun chatEMensagemPrivada() {
        val outro = doisNoMundo()
        val chat = chatAberto()
        vistas<EditText>(chat).single().setText("ola a todos")
        vistas<ImageButton>(chat).single { it.contentDescription == "Enviar" }.performClick()
        esperar { "Heroi: ola a todos" in registroDoChat() }
        esperar { CyroVexHudPackets.Evento.Chat("Heroi", "ola a todos") in outro.eventos() }
        // The chat window covers the middle of the screen.
        vistas<ImageButton>(chat).single { it.contentDescription == "Fechar chat" }.performClick()

        val menu = menuDoJogador()
        opcao(menu, "Mensagem privada")
        val janela = ShadowDialog.getLatestDialog()
        vistas<EditText>(janela.window!!.decorView).single().setText("so para voce")
        opcao(janela, "Enviar")
        esperar { CyroVexHudPackets.Evento.Chat("Heroi", "so para voce", privado = true) in outro.eventos() }
        assertFalse(janela.isShowing)
        assertFalse("a whisper is not sent to the map", "so para voce" in registroDoChat())

        outro.enviar(CyroVexHudPackets.chat("Heroi", "recebido")!!.also { it[2] = 2 })
        esperar { "[Amigo] recebido" in registroDoChat() }
    }

    @Test
    fun trocaComOutroJogador() {
        val outro = doisNoMundo()
        outro.enviar(CyroVexSocial.solicitar(CyroVexSocial.Acao.TRADE, outro.heroi()))
        esperar { ShadowDialog.getLatestDialog()?.let { "Amigo enviou um convite." in textos(it.window!!.decorView) } == true }
        opcao(ShadowDialog.getLatestDialog(), "Aceitar")
        esperar { vistas<CyroVexTroca>().isNotEmpty() }
        esperar { outro.eventos().contains(CyroVexSocial.Evento.Resposta(1, "Heroi")) }

        // The hero offers its healing potions (bag slot 12) with a tap on them in the open bag.
        val bolsa = vistas<CyroVexInventario>().single()
        val projecao = CyroVexEspelhoInventario.projetar(bolsa.width, bolsa.height)
        tocar(bolsa, projecao.esquerda + 25f * projecao.escala, 210f * projecao.escala)
        esperar { outro.eventos().any { it is CyroVexSocial.Evento.Oferta } }
        val oferta = outro.eventos().filterIsInstance<CyroVexSocial.Evento.Oferta>().single()
        assertEquals(listOf(0, 449, 3), listOf(oferta.slot, oferta.item!!.id, oferta.item!!.durabilidade))

        // The other offers 500 zen; the hero confirms first, and nothing moves yet.
        outro.enviar(CyroVexSocial.pacote(0x3A, 0, 500 and 0xFF, 500 ushr 8, 0, 0))
        esperar { CyroVexSocial.Evento.ZenEnviado(true) in outro.eventos() }
        ocioso(100)
        val troca = vistas<CyroVexTroca>().single()
        val escala = minOf(troca.width / 190f, troca.height / 433f)
        tocar(troca, 107f * escala, 400f * escala)
        esperar { CyroVexSocial.Evento.Confirmacao(1) in outro.eventos() }
        assertEquals("only the bag of world entry", 1, outro.recebidos.count { it.corresponde(0xF3, 0x10) })

        outro.enviar(CyroVexSocial.pacote(0x3C, 1))
        esperar { vistas<CyroVexTroca>().isEmpty() }
        assertEquals("Troca concluída.", ShadowToast.getTextOfLatestToast())
        esperar { "Zen 10.500" in textos(lorencia()!!) }
        esperar { CyroVexSocial.Evento.Encerrada(1) in outro.eventos() }
        val bolsaDoOutro = outro.recebidos.last { it.corresponde(0xF3, 0x10) }
        assertTrue(CyroVexInventarioDados().receber(bolsaDoOutro)!!.any { it.id == 449 && it.durabilidade == 3 })
        assertEquals(CyroVexHudPackets.Evento.Zen(9_500), outro.eventos().last { it is CyroVexHudPackets.Evento.Zen })
    }

    @Test
    fun conviteDeGrupo() {
        val outro = doisNoMundo()
        opcao(menuDoJogador(), "Grupo")
        assertEquals("Pedido enviado a Amigo.", ShadowToast.getTextOfLatestToast())
        esperar { outro.eventos().any { it is CyroVexSocial.Evento.Convite } }
        assertEquals(CyroVexSocial.Evento.Convite(CyroVexSocial.Acao.PARTY, outro.heroi()), outro.eventos().last { it is CyroVexSocial.Evento.Convite })
        outro.enviar(CyroVexSocial.responder(CyroVexSocial.Acao.PARTY, true, outro.heroi()))
        esperar { "Amigo aceitou o convite de grupo." in registroDoChat() }
    }

    @Test
    fun configuracoesIdiomaEEfeitos() {
        entrarNoMundo()
        opcao(opcoes(), "Idioma · Português")
        val escolha = ShadowDialog.getLatestDialog() as AlertDialog
        escolha.listView.performItemClick(null, CyroVexIdioma.Idioma.entries.indexOf(CyroVexIdioma.Idioma.INGLES), 0)
        assertEquals(CyroVexIdioma.Idioma.INGLES, CyroVexIdioma.atual(atividade))
        esperar { "Idioma 0 ativo." in registroDoChat() }

        opcao(opcoes(), "Efeitos do ambiente: ligado")
        assertFalse(atividade.getSharedPreferences("cyrovex-hud", 0).getBoolean("efeitos-ambiente", true))
        val painel = ShadowDialog.getLatestDialog()
        assertTrue("Efeitos do ambiente: desligado" in textos(painel.window!!.decorView))
    }

    @Test
    fun trocarPersonagemVoltaALista() {
        val outro = doisNoMundo()
        opcao(opcoes(), "Trocar personagem")
        esperar { vistas<CyroVexSelecao>().isNotEmpty() }
        assertEquals(null, lorencia())
        assertTrue("Heroi" in textos())
        esperar { CyroVexHudPackets.Evento.Npcs.Sairam(listOf(outro.heroi())) in outro.eventos() }
    }

    @Test
    fun sairVoltaAoMenu() {
        val outro = doisNoMundo()
        opcao(opcoes(), "Sair")
        esperar { lorencia() == null && vistas<CyroVexSelecao>().isEmpty() }
        assertTrue("Trade  ›" in textos())
        esperar { CyroVexHudPackets.Evento.Npcs.Sairam(listOf(outro.heroi())) in outro.eventos() }
    }
}
