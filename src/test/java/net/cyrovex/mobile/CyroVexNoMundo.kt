package net.cyrovex.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import net.cyrovex.stubs.ConnectServerSubstituto
import net.cyrovex.stubs.GameServerSubstituto
import net.cyrovex.stubs.SombraGLSurfaceView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the launcher tests in the world: each test gets its own stand-in GameServer and
 * ConnectServer on free loopback ports (accounts [contas], password 1234, code 1234567), the
 * ConnectServer setting pointed at them, and the launcher activity under the GPU stand-in with
 * OpenGL ES 3.0. [entrarNoMundo] takes it as a user does from the first screen to a character in
 * the world with its 3D scene ready.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class], qualifiers = "w800dp-h450dp-land")
abstract class CyroVexNoMundo {
    protected open val contas = listOf("heroi", "amigo")
    protected lateinit var jogo: GameServerSubstituto
    protected lateinit var conexao: ConnectServerSubstituto
    protected lateinit var atividade: CyroVexAtividade
    protected val raiz: FrameLayout get() = atividade.findViewById(android.R.id.content)

    @Before
    fun iniciarServidores() {
        jogo = GameServerSubstituto(contas.associateWith { GameServerSubstituto.Conta("1234", "1234567") }, File("src/main/assets"), 0)
        conexao = ConnectServerSubstituto(listOf(jogo), 0)
        System.setProperty("cyrovex.connectserver.host", "127.0.0.1")
        System.setProperty("cyrovex.connectserver.port", conexao.porta.toString())
        val controle = Robolectric.buildActivity(CyroVexAtividade::class.java)
        SombraGLSurfaceView.informarGlEs30(controle.get())
        atividade = controle.setup().get()
    }

    @After
    fun fecharServidores() {
        CyroVexSession.fechar()
        conexao.close()
        jogo.close()
    }

    /** The views shown under [de], [de] first. */
    protected fun todas(de: View = raiz): List<View> = when {
        !de.isShown -> emptyList()
        de is ViewGroup -> listOf(de) + (0 until de.childCount).flatMap { todas(de.getChildAt(it)) }
        else -> listOf(de)
    }

    protected inline fun <reified T : View> vistas(de: View = raiz): List<T> = todas(de).filterIsInstance<T>()

    /** The one shown button whose text is [rotulo]. */
    protected fun botao(rotulo: String, de: View = raiz): Button = vistas<Button>(de).single { it.text.toString() == rotulo }

    /** The texts of the shown TextViews (buttons included). */
    protected fun textos(de: View = raiz) = vistas<TextView>(de).map { it.text.toString() }

    /** Runs what is due on the main looper, [ms] of its clock later. */
    protected fun ocioso(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private var tela: Bitmap? = null

    /** Draws the window once, as the display does each frame (the world hands its scene to the GPU from its draw). */
    protected fun quadro() {
        val vista = raiz.rootView
        val alvo = tela?.takeIf { it.width == vista.width && it.height == vista.height }
            ?: Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888).also { tela = it }
        vista.draw(Canvas(alvo))
    }

    /** Frames of 16 ms of the main looper's clock (each drawn and idled) until [condicao] holds, 20 s at most. */
    protected fun esperar(condicao: () -> Boolean) {
        val limite = System.nanoTime() + 20_000_000_000L
        while (!condicao()) {
            assertTrue("timed out", System.nanoTime() < limite)
            Thread.sleep(5)
            quadro()
            ocioso(16)
        }
    }

    protected fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The world screen shown, if any. */
    protected fun lorencia() = vistas<CyroVexLorencia>().singleOrNull()

    /** True when the world is shown and its loading cover (the logo) is gone: the 3D scene is ready. */
    protected fun cenaPronta() = lorencia()?.let { l -> vistas<View>(l).none { it.contentDescription == "Logo CyroVex" } } == true

    /**
     * From the first screen: Trade, the room, sign-in as [conta], a character [nome] of [classe]
     * (0 Dark Wizard, 1 Dark Knight, 2 Elf, 3 Magic Gladiator) created and selected, Entrar, and
     * the world shown with its scene ready.
     */
    protected fun entrarNoMundo(conta: String = contas.first(), nome: String = "Heroi", classe: Int = 1): CyroVexLorencia {
        // The splash times from its first draw, as on a device's first frame.
        quadro()
        ocioso(1200)
        botao("Trade  ›").performClick()
        esperar { vistas<Button>().any { it.text.startsWith("Trade 1 ") } }
        vistas<Button>().single { it.text.startsWith("Trade 1 ") }.performClick()
        esperar { vistas<EditText>().size == 2 }
        val (campoConta, campoSenha) = vistas<EditText>()
        campoConta.setText(conta)
        campoSenha.setText("1234")
        botao("Entrar").performClick()
        esperar { vistas<CyroVexSelecao>().isNotEmpty() }
        botao("Criar").performClick()
        val campos = dialogo().window!!.decorView
        vistas<EditText>(campos).single().setText(nome)
        vistas<Spinner>(campos).single().setSelection(classe)
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { nome in textos() }
        vistas<TextView>().single { it.text == nome }.let { (it.parent as View).performClick() }
        botao("Entrar").performClick()
        esperar { cenaPronta() }
        return lorencia()!!
    }
}
