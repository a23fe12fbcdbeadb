package net.cyrovex.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.time.Duration
import net.cyrovex.stubs.ConnectServerSubstituto
import net.cyrovex.stubs.GameServerSubstituto
import net.cyrovex.stubs.SombraGLSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The jobs before the world, each started from the launcher activity as a user does (clicks on
 * the real views), under the GPU stand-in with OpenGL ES 3.0, against the stand-in servers on
 * loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class])
class CyroVexAtividadeTest {
    private val atividade = run {
        servidores
        val controle = Robolectric.buildActivity(CyroVexAtividade::class.java)
        SombraGLSurfaceView.informarGlEs30(controle.get())
        controle.setup().get()
    }
    private val raiz: FrameLayout = atividade.findViewById(android.R.id.content)

    @After
    fun fim() = CyroVexSession.fechar()

    /** The views shown under [de], [de] first. */
    private fun todas(de: View): List<View> = when {
        !de.isShown -> emptyList()
        de is ViewGroup -> listOf(de) + (0 until de.childCount).flatMap { todas(de.getChildAt(it)) }
        else -> listOf(de)
    }

    private inline fun <reified T : View> vistas(de: View = raiz): List<T> = todas(de).filterIsInstance<T>()

    private fun botao(rotulo: String, de: View = raiz): Button = vistas<Button>(de).single { it.text.toString() == rotulo }

    private fun textos(de: View = raiz) = vistas<TextView>(de).map { it.text.toString() }

    private fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    private fun esperar(condicao: () -> Boolean) {
        val limite = System.nanoTime() + 20_000_000_000L
        while (!condicao()) {
            assertTrue("timed out", System.nanoTime() < limite)
            Thread.sleep(10)
            ocioso()
        }
    }

    /** The first screen drawn, as a display does (the splash times from its first draw), and its minimum time past. */
    private fun primeiraTela() {
        val tela = raiz.rootView
        tela.draw(Canvas(Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
    }

    /** From the first screen: Trade, a room opened, the sign-in form up. */
    private fun abrirSala(): Pair<EditText, EditText> {
        primeiraTela()
        botao("Trade  ›").performClick()
        esperar { vistas<Button>().any { it.text.startsWith("Trade 1 ") } }
        vistas<Button>().single { it.text.startsWith("Trade 1 ") }.performClick()
        esperar { vistas<EditText>().size == 2 }
        val (conta, senha) = vistas<EditText>()
        return conta to senha
    }

    private fun entrar(conta: String) {
        val (campoConta, campoSenha) = abrirSala()
        campoConta.setText(conta)
        campoSenha.setText("1234")
        botao("Entrar").performClick()
        esperar { selecao() != null }
    }

    private fun selecao() = vistas<CyroVexSelecao>().singleOrNull()

    @Test
    fun salaAbertaSenhaMostradaLoginRecusadoEAceitoEVoltar() {
        val (conta, senha) = abrirSala()
        assertTrue("the splash has left", vistas<View>().none { it.contentDescription == "Logo CyroVex" })

        senha.setText("1234")
        val olho = vistas<ImageButton>().single()
        olho.performClick()
        assertNull("shown", senha.transformationMethod)
        olho.performClick()
        assertTrue("hidden", senha.transformationMethod is PasswordTransformationMethod)

        conta.setText("dora")
        senha.setText("")
        botao("Entrar").performClick()
        esperar { "Senha deve ter de 1 a 10 caracteres." in textos() }
        senha.setText("errada")
        botao("Entrar").performClick()
        esperar { "Senha incorreta." in textos() }
        assertNull(selecao())
        senha.setText("1234")
        botao("Entrar").performClick()
        esperar { selecao() != null }
        assertTrue("Esta conta não tem personagens." in textos())

        botao("Voltar").performClick()
        assertNull(selecao())
        assertTrue(vistas<EditText>().isEmpty())
        assertTrue(botao("Menu").isShown && botao("Trade  ›").isShown)
    }

    @Test
    fun menuAbreConfiguracoesESai() {
        primeiraTela()
        fun acao(rotulo: String) {
            botao("Menu").performClick()
            val popup = shadowOf(atividade.application).latestPopupWindow
            botao(rotulo, popup.contentView).performClick()
            ocioso()
        }
        acao("Configurações")
        val dialogo = ShadowDialog.getLatestDialog()
        fun painel() = dialogo.window!!.decorView
        vistas<RadioButton>(painel()).single { it.text == "60" }.performClick()
        assertEquals(60, CyroVexGraficos(atividade).fps)
        assertTrue(vistas<RadioButton>(painel()).single { it.text == "60" }.isChecked)
        vistas<Switch>(painel()).single { it.text == "Luzes" }.performClick()
        assertEquals(31 and 2.inv(), CyroVexGraficos(atividade).detalhes)
        botao("×", painel()).performClick()
        assertFalse(dialogo.isShowing)

        acao("Sair do jogo")
        assertTrue(atividade.isFinishing)
    }

    @Test
    fun personagemCriadoApagadoESelecionadoEntraNoMundo() {
        entrar("eva")
        fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
        fun campo() = vistas<EditText>(dialogo().window!!.decorView).single()
        fun criar(nome: String) {
            botao("Criar").performClick()
            campo().setText(nome)
            dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        criar("um nome")
        assertTrue("an invalid name keeps the dialog open", dialogo().isShowing)
        assertEquals("Use até 10 caracteres, sem espaços.", campo().error)
        dialogo().dismiss()
        criar("Heroi")
        esperar { "Heroi" in textos() }
        criar("Outro")
        esperar { "Outro" in textos() }
        assertTrue("Dark Wizard - Level 1" in textos())

        fun apagar(codigo: String) {
            vistas<TextView>().single { it.text == "Outro" }.let { (it.parent as View).performClick() }
            botao("Deletar").performClick()
            campo().setText(codigo)
            dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        apagar("7654321")
        esperar { "Código pessoal incorreto." in textos() }
        apagar("1234567")
        esperar { "Outro" !in textos() }
        assertTrue("Heroi" in textos())

        vistas<TextView>().single { it.text == "Heroi" }.let { (it.parent as View).performClick() }
        botao("Entrar").performClick()
        esperar { vistas<CyroVexLorencia>().isNotEmpty() }
        assertNull(selecao())
    }

    companion object {
        /** One GameServer and its ConnectServer for the class, on free ports; the setting points at them. */
        val servidores by lazy {
            val contas = listOf("dora", "eva").associateWith { GameServerSubstituto.Conta("1234", "1234567") }
            val jogo = GameServerSubstituto(contas, File("src/main/assets"), 0)
            val conexao = ConnectServerSubstituto(listOf(jogo), 0)
            System.setProperty("cyrovex.connectserver.host", "127.0.0.1")
            System.setProperty("cyrovex.connectserver.port", conexao.porta.toString())
            jogo to conexao
        }
    }
}
