package net.cyrovex.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
 * Base of the launcher tests in the world: each test gets its own stand-in GameServer on a free
 * loopback port (accounts [contas], password 1234, code 1234567, "mestre" a GM account), listed by the class's stand-in
 * ConnectServer [conexao] that the setting points at, and the launcher activity under the GPU stand-in with
 * OpenGL ES 3.0. [entrarNoMundo] takes it as a user does from the first screen to a character in
 * the world with its 3D scene ready.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class], qualifiers = "w800dp-h450dp-land")
abstract class CyroVexNoMundo {
    protected open val contas = listOf("heroi", "amigo", "mestre")
    protected lateinit var jogo: GameServerSubstituto
    /** The stand-in's accounts, with their characters as the server keeps them. */
    protected lateinit var contasNoJogo: Map<String, GameServerSubstituto.Conta>
    protected lateinit var atividade: CyroVexAtividade
    protected val raiz: FrameLayout get() = atividade.findViewById(android.R.id.content)

    @Before
    fun iniciarServidores() {
        contasNoJogo = contas.associateWith { GameServerSubstituto.Conta("1234", "1234567", gm = it == "mestre") }
        jogo = GameServerSubstituto(contasNoJogo, File("src/main/assets"), 0)
        // The client reads the ConnectServer setting once, so one ConnectServer serves the class; it lists this test's GameServer.
        salas.clear()
        salas += jogo
        conexao
        val controle = Robolectric.buildActivity(CyroVexAtividade::class.java)
        SombraGLSurfaceView.informarGlEs30(controle.get())
        atividade = controle.setup().get()
    }

    @After
    fun fecharServidores() {
        CyroVexSession.fechar()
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

    /** The texts drawn on canvases (names, life bars, panels' contents) in the last [quadro]. */
    protected var desenhados: List<String> = emptyList()

    /** Draws the window once, as the display does each frame (the world hands its scene to the GPU from its draw). */
    protected fun quadro() {
        val vista = raiz.rootView
        val alvo = tela?.takeIf { it.width == vista.width && it.height == vista.height }
            ?: Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888).also { tela = it }
        val textos = mutableListOf<String>()
        vista.draw(object : Canvas(alvo) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                textos += text
                super.drawText(text, x, y, paint)
            }
        })
        desenhados = textos
    }

    /** Sends one touch event [acao] at ([x], [y]) of [vista] through the window, as a finger does. */
    protected fun toque(vista: View, acao: Int, x: Float, y: Float, inicio: Long = SystemClock.uptimeMillis()) {
        val janela = IntArray(2).also(vista::getLocationInWindow)
        val evento = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), acao, janela[0] + x, janela[1] + y, 0)
        vista.rootView.dispatchTouchEvent(evento)
        evento.recycle()
        ocioso()
    }

    /** A tap on [vista] at ([x], [y]), or a drag from there to ([ateX], [ateY]) of the same view. */
    protected fun tocar(vista: View, x: Float, y: Float, ateX: Float = x, ateY: Float = y) {
        val inicio = SystemClock.uptimeMillis()
        toque(vista, MotionEvent.ACTION_DOWN, x, y, inicio)
        if (ateX != x || ateY != y) toque(vista, MotionEvent.ACTION_MOVE, ateX, ateY, inicio)
        toque(vista, MotionEvent.ACTION_UP, ateX, ateY, inicio)
    }

    /** The world's ground view (it takes the taps on the scene). */
    protected fun terreno(): View = vistas<View>(lorencia()!!).single { it.javaClass.simpleName == "Terreno" }

    /**
     * Where the point ([x], [y], height [z]) of the map shows on the ground view, in its pixels,
     * by the camera matrix of its last frame; null when off screen.
     */
    protected fun naTela(x: Float, y: Float, z: Float = 0f): Pair<Float, Float>? {
        val vista = terreno()
        val campo = vista.javaClass.getDeclaredField("matriz3d").apply { isAccessible = true }
        val matriz = campo.get(vista) as FloatArray
        val clip = FloatArray(4)
        Matrix.multiplyMV(clip, 0, matriz, 0, floatArrayOf(x, y, z, 1f), 0)
        if (clip[3] <= 0f) return null
        val px = (clip[0] / clip[3] * 0.5f + 0.5f) * vista.width
        val py = (0.5f - clip[1] / clip[3] * 0.5f) * vista.height
        return (px to py).takeIf { px in 0f..vista.width.toFloat() && py in 0f..vista.height.toFloat() }
    }

    /** A tap on the ground at the centre of cell ([x], [y]), which must show on screen. */
    protected fun tocarCelula(x: Int, y: Int, z: Float = 0f) {
        quadro()
        val (px, py) = requireNotNull(naTela(x + 0.5f, y + 0.5f, z)) { "cell $x,$y off screen" }
        tocar(terreno(), px, py)
    }

    /** The hero's cell as the HUD shows it ("x, y"). */
    protected fun coordenadas() = textos(lorencia()!!).firstOrNull { Regex("\\d+, \\d+").matches(it) }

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

    /** The first screen drawn, as a display does (the splash times from its first draw), and its minimum time past. */
    protected fun primeiraTela() {
        quadro()
        ocioso(1200)
    }

    /** From the first screen: Trade, a room opened, the sign-in form up; its account and password fields. */
    protected fun abrirSala(): Pair<EditText, EditText> {
        primeiraTela()
        botao("Trade  ›").performClick()
        esperar { vistas<Button>().any { it.text.startsWith("Trade 1 ") } }
        vistas<Button>().single { it.text.startsWith("Trade 1 ") }.performClick()
        esperar { vistas<EditText>().size == 2 }
        val (conta, senha) = vistas<EditText>()
        return conta to senha
    }

    /** From the first screen: a room opened and signed in as [conta], the character screen up. */
    protected fun entrar(conta: String) {
        val (campoConta, campoSenha) = abrirSala()
        campoConta.setText(conta)
        campoSenha.setText("1234")
        botao("Entrar").performClick()
        esperar { vistas<CyroVexSelecao>().isNotEmpty() }
    }

    /**
     * From the first screen: Trade, the room, sign-in as [conta], a character [nome] of [classe]
     * (0 Dark Wizard, 1 Dark Knight, 2 Elf, 3 Magic Gladiator) created and selected, Entrar, and
     * the world shown with its scene ready.
     */
    protected fun entrarNoMundo(conta: String = contas.first(), nome: String = "Heroi", classe: Int = 1): CyroVexLorencia {
        entrar(conta)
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

    companion object {
        private val salas = mutableListOf<GameServerSubstituto>()

        /** The stand-in ConnectServer on a free port, the setting pointed at it. */
        val conexao by lazy {
            ConnectServerSubstituto(salas, 0).also {
                System.setProperty("cyrovex.connectserver.host", "127.0.0.1")
                System.setProperty("cyrovex.connectserver.port", it.porta.toString())
            }
        }
    }
}
