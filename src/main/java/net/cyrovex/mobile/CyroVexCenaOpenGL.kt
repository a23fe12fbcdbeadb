/*
 * Renders an OpenGL ES 3.0 scene in one of three modes fixed at construction: the selection
 * preview, the animated login scene, or the world scene fed by Quadro snapshots. UI-thread methods
 * write volatile fields on the private Motor renderer and then call requestRender, because the
 * surface draws only when dirty. One Runnable keeps requesting frames while anything animates, and
 * another reports Motor's frame count each second. Motor loads shaders, textures and binary model
 * files in onSurfaceCreated and reports readiness once through pronto, which is re-posted to the
 * UI thread. Every mesh is drawn through desenhar, which blends two keyframes in the vertex
 * shader.
 */
package net.cyrovex.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.opengl.GLES30
import android.opengl.GLES30.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.SystemClock
import android.util.Log
import android.view.View
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** OpenGL ES 3.0 scene renderer for characters, NPCs and skill effects. */
class CyroVexCenaOpenGL(
    context: Context,
    classe: Int,
    confirmar: (Boolean) -> Unit,
    private val atualizarFps: (Int?) -> Unit,
    private val selecao: Boolean = false,
    private val login: Boolean = false,
    mapa: Int = 0
) : GLSurfaceView(context) {
    /**
     * Set only inside the posted pronto callback, so it is read and written on the UI thread. It
     * gates both the frame-rate measurement in atualizarMedicao and the animation loop in
     * atualizarAmbiente.
     */
    private var cenaPronta = false

    /**
     * Motor calls this callback on the GL thread. post moves the work to the UI thread, so
     * cenaPronta and both Runnables change on one thread only. On failure, atualizarFps(null)
     * clears the shown rate, and atualizarMedicao, seeing cenaPronta false, posts no new
     * measurement.
     */
    private val motor = Motor(context, classe, selecao, login, mapa) {
        post {
            cenaPronta = it
            confirmar(it)
            atualizarMedicao()
            atualizarAmbiente()
            if (!it) atualizarFps(null)
        }
    }

    /**
     * Requests one frame, then reposts itself after intervaloAnimacao while the view is shown and
     * temAnimacao holds. When either stops holding, it ends the chain and clears animandoAmbiente,
     * so a later atualizarAmbiente call can start it again rather than treating it as still
     * running.
     */
    private val animarAmbiente = object : Runnable {
        override fun run() {
            if (isShown && temAnimacao()) {
                requestRender()
                postDelayed(this, intervaloAnimacao())
            } else {
                animandoAmbiente = false
            }
        }
    }

    /**
     * The login scene always animates. The other modes animate only once a preview or a world
     * frame has been handed over.
     */
    private fun temAnimacao(): Boolean = login || motor.previa != null || motor.quadro != null

    /**
     * Rounds 1000 / fps up, so the loop never asks for more frames than the configured rate. At 60
     * fps this gives (1000 + 59) / 60 = 17 ms; at 30 fps it gives 34 ms. graficos.fps must be
     * positive.
     */
    private fun intervaloAnimacao(): Long = (1000L + graficos.fps - 1L) / graficos.fps

    /**
     * Computes whether the loop should run and acts only when that answer changes. The many
     * callers can therefore invoke it freely without stacking duplicate posts of animarAmbiente.
     */
    private fun atualizarAmbiente() {
        val ativo = cenaPronta && isAttachedToWindow && isShown && windowVisibility == VISIBLE && temAnimacao()
        if (ativo == animandoAmbiente) return
        animandoAmbiente = ativo
        if (ativo) postDelayed(animarAmbiente, intervaloAnimacao())
        else removeCallbacks(animarAmbiente)
    }

    /**
     * Stays false until setRenderer has run in init. This keeps onWindowVisibilityChanged from
     * calling onResume or onPause on a GLSurfaceView that has no renderer yet.
     */
    private var configurado = false
    /**
     * Read for its fps when pacing the animation loop, and for detalhes in aplicarGraficos.
     */
    private val graficos = CyroVexGraficos(context)

    init {
        // Order matters here: the context version and the EGL config chooser must be set before
        // setRenderer, and the render mode after it, as GLSurfaceView requires.
        setEGLContextClientVersion(3)
        // The selection preview sits above the window on a translucent surface. Wherever
        // desenharPrevia clears to transparent black, the UI behind it shows through.
        if (selecao) {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
        }
        // Only the translucent selection surface needs a destination alpha channel. Every mode
        // asks for 8-bit RGB, a 24-bit depth buffer and no stencil.
        val alpha = if (selecao) 8 else 0
        setEGLConfigChooser(8, 8, 8, alpha, 24, 0)
        // Asks to keep the EGL context, and with it the loaded textures and buffers, across
        // onPause. If the device still loses the context, onSurfaceCreated runs again and reloads
        // everything.
        preserveEGLContextOnPause = true
        setRenderer(motor)
        // Frames are drawn only on requestRender. Continuous motion comes from animarAmbiente and
        // from each state-changing call below.
        renderMode = RENDERMODE_WHEN_DIRTY
        configurado = true
    }

    /**
     * Uses the height measured by motor when it has one for tipo, otherwise
     * CyroVexMonstros.alturaNome.
     */
    fun alturaNpc(tipo: Int): Float = motor.alturasBichos[tipo] ?: CyroVexMonstros.alturaNome(tipo)

    /**
     * Motor reads detalhesGraficos on every frame, so one render request is enough for the new
     * bitmask to take effect.
     */
    fun aplicarGraficos() {
        motor.detalhesGraficos = graficos.detalhes
        requestRender()
    }

    /**
     * itens3d is emptied at the start of each onSurfaceCreated and filled only after a world-mode
     * load succeeds. This therefore answers false in the selection and login modes, and while
     * loading.
     */
    fun temItem3d(id: Int): Boolean = id in motor.itens3d

    /**
     * Publishes a new snapshot for the GL thread. The loop check follows because the first frame
     * is what makes temAnimacao true.
     */
    fun atualizar(quadro: Quadro) {
        motor.quadro = quadro
        requestRender()
        atualizarAmbiente()
    }

    /**
     * Both flags are read on every frame. ambiente gates the grass, the window light and the
     * fountain effects; asas gates every wing draw.
     */
    fun definirEfeitos(ambiente: Boolean, asas: Boolean) {
        motor.efeitosAmbiente = ambiente
        motor.mostrarAsas = asas
        requestRender()
        atualizarAmbiente()
    }

    /**
     * Resets the rotation and the badge height, then builds the Previa that desenharPrevia reads.
     * Null weapon entries are dropped, but each kept weapon keeps its list index as its slot, so
     * the second entry still attaches to slot 1.
     */
    fun mostrarPersonagem(personagem: CyroVexCharacterPackets.Personagem, celestial: Boolean = false) {
        motor.anguloPrevia = 0f
        motor.topoPrevia = 0.12f
        val asa = personagem.asa
        // capa49 is true only for wing 20 together with exactly the weapons 0x15 and 0xd1 and all
        // five armour pieces 0x16. Like celestial, it sends the preview to the flight rendering.
        val capa49 = asa != null && asa == 20 && (
            personagem.armas == listOf(0x15, 0xd1) &&
                personagem.armadura == List(5) { 0x16 }
            )
        // A celestial preview always shows the same weapon pair, whatever the character carries.
        val armas = if (celestial) listOf(0x15, 0xd1) else personagem.armas
        val nativas = armas.mapIndexedNotNull { slot, item ->
            item?.let { CyroVexHudPackets.Arma(slot, it) }
        }
        // inicio anchors every animation clock of the preview, so each new character starts its
        // idle cycle at frame 0.
        motor.previa = Previa(personagem, nativas, celestial || capa49, SystemClock.uptimeMillis())
        requestRender()
        atualizarAmbiente()
    }

    /**
     * Only the angle changes, so no loop check is needed; the next frame applies it to the preview
     * matrix.
     */
    fun girarPersonagem(angulo: Float) {
        motor.anguloPrevia = angulo
        requestRender()
    }

    /**
     * Returns a fraction of the view height measured from the top (0 is the top, 1 the bottom).
     * The GL thread recomputes it only for administrator characters; otherwise it stays at the
     * 0.12 set by mostrarPersonagem.
     */
    fun topoDoPersonagem(): Float = motor.topoPrevia

    /**
     * Pauses the GL thread while the window is hidden and resumes it when the window becomes
     * visible. It then re-evaluates both UI loops, which depend on windowVisibility.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (configurado) {
            if (visibility == VISIBLE) onResume() else onPause()
            atualizarMedicao()
            atualizarAmbiente()
        }
    }

    /**
     * Only the login scene re-evaluates its loop on view visibility changes here. The other modes
     * re-evaluate when a new frame or preview arrives.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (configurado && login) atualizarAmbiente()
    }

    /**
     * isAttachedToWindow is true at this point, so a scene that became ready before attachment can
     * now start measuring and animating.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        atualizarMedicao()
        atualizarAmbiente()
    }

    /**
     * Removes both callbacks before detaching, so neither Runnable runs on a detached view.
     * Clearing the flag lets atualizarAmbiente restart the loop after a later reattach.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(medirFps)
        removeCallbacks(animarAmbiente)
        animandoAmbiente = false
        super.onDetachedFromWindow()
    }

    /**
     * Uptime of the previous sample. The rate divides the frames counted since then by the real
     * elapsed time, rather than assuming exactly 1000 ms.
     */
    private var inicioMedicao = 0L
    /**
     * Mirrors whether animarAmbiente is posted. atualizarAmbiente compares against it so that it
     * acts only on changes.
     */
    private var animandoAmbiente = false
    /**
     * Samples once a second: coletarQuadros reads and zeroes the counter, and the rate is rounded
     * to the nearest integer. For example, 59 frames in 1004 ms give (59000 + 502) / 1004 = 59.
     */
    private val medirFps = object : Runnable {
        override fun run() {
            val agora = SystemClock.uptimeMillis()
            val intervalo = agora - inicioMedicao
            val quadros = motor.coletarQuadros()
            inicioMedicao = agora
            if (intervalo > 0) atualizarFps(((quadros * 1000L + intervalo / 2L) / intervalo).toInt())
            postDelayed(this, 1000L)
        }
    }

    /**
     * Always stops the running sampler first, then restarts it only for a scene that is ready,
     * attached and visible, outside selection mode. The coletarQuadros call discards frames
     * counted before this point, so the first sample covers only the new interval.
     */
    private fun atualizarMedicao() {
        removeCallbacks(medirFps)
        if (selecao || !cenaPronta || !isAttachedToWindow || windowVisibility != VISIBLE) return
        motor.coletarQuadros()
        inicioMedicao = SystemClock.uptimeMillis()
        postDelayed(medirFps, 1000L)
    }


    /**
     * One skill use shown in a world frame. autorRemoto is null for the local hero and a player id
     * for others, matching the id that poseBk is asked for. animarCorpo false keeps the caster's
     * body out of the skill pose. passoBk scales the timing passed to CyroVexAnimacaoBk.quadro and
     * to the thrown-weapon phase.
     */
    data class Golpe(
        val id: Int,
        val x: Float,
        val y: Float,
        val angulo: Float,
        val armas: List<CyroVexHudPackets.Arma>,
        val inicio: Long,
        val autorRemoto: Int? = null,
        val animarCorpo: Boolean = true,
        val passoBk: Float = 0.54F
    )

    /**
     * Another player in a world frame, already positioned by the caller. A null fase means
     * standing, which lets desenharJogadores pick the skill, idle or rest pose; a value drives the
     * walk cycle.
     */
    data class Jogador(
        val dados: CyroVexHudPackets.Jogador,
        val x: Float,
        val y: Float,
        val z: Float,
        val angulo: Float,
        val fase: Float?
    )

    /**
     * GL objects of one uploaded mesh. porQuadro is the byte size of one frame's positions,
     * quadros the number of stored frames, and quantidade the index count passed to
     * glDrawElements.
     */
    private data class Malha(
        val vao: Int,
        val vertices: Int,
        val indices: Int,
        val textura: Int,
        val quantidade: Int,
        val porQuadro: Int,
        val quadros: Int
    ) {
        /**
         * Frees the VAO and both buffers but not the texture. lerModelos shares that texture among
         * all meshes that reference the same texture index of a file.
         */
        fun liberar() {
            GLES30.glDeleteVertexArrays(1, intArrayOf(vao), 0)
            GLES30.glDeleteBuffers(2, intArrayOf(vertices, indices), 0)
        }
    }
    /**
     * An immutable snapshot, written by the UI thread on each update and read whole by the GL
     * thread. matriz is the camera view-projection, centroX/centroY the culling centre, and solo
     * the ground height under the hero. celestial is a bitmask: bits 0 to 4 swap body parts, 0x10
     * selects the celestial foot contacts, and 0x20 enables wings and flight. brilhoCelestial uses
     * the same bits to choose which pieces glow.
     */
    data class Quadro(
        val cena: CyroVexLorencia.Cena,
        val matriz: FloatArray,
        val centroX: Float,
        val centroY: Float,
        val x: Float,
        val y: Float,
        val solo: Float,
        val angulo: Float,
        val fase: Float,
        val pesoAndar: Float,
        val apoio: CyroVexApoioParede?,
        val npcs: List<CyroVexHudPackets.Npc>,
        val armas: List<CyroVexHudPackets.Arma>,
        val jogadores: List<Jogador>,
        val celestial: Int = 0,
        val brilhoCelestial: Int = 0,
        val itensChao: List<CyroVexHudPackets.ItemChao> = emptyList(),
        val golpes: List<Golpe> = emptyList(),
    )

    /**
     * Immutable preview request. Replacing the whole object through the volatile field keeps the
     * GL thread from ever seeing a half-updated character.
     */
    private data class Previa(
        val personagem: CyroVexCharacterPackets.Personagem,
        val armas: List<CyroVexHudPackets.Arma>,
        val celestial: Boolean,
        val inicio: Long,
    )

    /**
     * A placed static object. transformacao is built once in lerObjetos; x, y and z are kept
     * separately so visivel can cull cheaply.
     */
    internal data class Objeto(
        val tipo: Int,
        val x: Float,
        val y: Float,
        val z: Float,
        val transformacao: FloatArray,
    )

    /**
     * The renderer, running on the GL thread. Volatile fields are written by the UI thread; all
     * other fields, and every GL call, stay on the GL thread. modelos maps numeric ids to meshes,
     * and its id ranges tie the loaders to the draw routines: 256 + class for bodies, 512 + type
     * for NPCs, 1024 + item for items, and 3000 and up for armour and poses.
     */
    private class Motor(
        private val context: Context,
        private val classe: Int,
        private val selecao: Boolean,
        private val login: Boolean,
        private val mapa: Int,
        private val pronto: (Boolean) -> Unit
    ) : GLSurfaceView.Renderer {
        /**
         * Set only by carregarAmbiente on map 0. desenharAmbiente reaches it only when fonte is
         * non-null, which also happens only on map 0.
         */
        private lateinit var agua: Malha
        /**
         * Rotation in degrees about Z, applied to the preview character on every frame.
         */
        @Volatile
        var anguloPrevia: Float = 0.0F
        private var cena: CyroVexLorencia.Cena? = null
        /**
         * Deck height for each crew member at each frame of the ship animation, read from
         * login-pc.dat.
         */
        private lateinit var convesLogin: Array<FloatArray>
        /**
         * Whether the first frame since this surface was created has been checked and reported
         * through pronto. It is reset in onSurfaceCreated.
         */
        private var exibiu: Boolean = false
        /**
         * Camera-facing quad drawn at the weapon during skill 41; null outside world mode.
         */
        private var faiscaGiro: Malha? = null
        /**
         * fase through opacidadeGolpe hold uniform locations looked up in onSurfaceCreated for the
         * current program. After a new context they are invalid until that method runs again.
         */
        private var fase: Int = 0
        private var faseCromo: Int = 0
        private var fluxoAgua: Int = 0
        /**
         * The first object of type FONTE on map 0. It is the centre of the birds and of the
         * additive water in desenharAmbiente, and it is null on every other map.
         */
        @Volatile
        private var fonte: Objeto? = null
        /**
         * Grass quads for the current terrain window, rebuilt in prepararTerreno. It is null off
         * map 0 or when no tile qualifies.
         */
        private var grama: Malha? = null
        /**
         * False until the mode's loading finishes without an exception, and false again after
         * falhar. onDrawFrame skips drawing while it is false, so a broken context draws nothing.
         */
        private var inicializado: Boolean = false
        /**
         * Uptime origin for the wind, the water scroll, the chrome phase, the birds and the login
         * camera.
         */
        private var inicioAmbiente: Long = 0L
        private var malhaTerreno: Malha? = null
        /**
         * Three material bytes per tile of the wrapping 256 x 256 grid, read through materialEm.
         * It is loaded only in world mode.
         */
        private lateinit var materiaisTerreno: ByteArray
        private var matrizCamera: Int = 0
        private var matrizModelo: Int = 0
        private var modo: Int = 0
        private var opacidadeGolpe: Int = 0
        private lateinit var passaro: Malha
        private var pesoAndar: Int = 0
        /**
         * Latest preview request from mostrarPersonagem. While it is null, each frame is just a
         * transparent clear.
         */
        @Volatile
        var previa: Previa? = null
        private var programa: Int = 0
        /**
         * Latest world snapshot. In world mode, onDrawFrame draws nothing until it is set.
         */
        @Volatile
        var quadro: Quadro? = null
        private var sombra: Malha? = null
        private var tempoVento: Int = 0
        private var texturaGrama: Int = 0
        /**
         * Total frames across all BK actions in magias-bk.dat. lerModelos also uses it to require
         * that the BK body models 6320..6324 and 6330..6334 have exactly this many frames, so it
         * must be set before that file's models are read.
         */
        private var totalQuadrosBk: Int = 0
        /**
         * The last 40 ms login tick on which crew actions were rolled. It keeps the random roll to
         * once per tick, however fast frames arrive.
         */
        private var ultimoTickLogin: Long = 0L

        /**
         * Gates the grass, the fountain and birds, and the window light.
         */
        @Volatile
        var efeitosAmbiente: Boolean = true
        /**
         * Gates every wing draw: walking, idle, flight and skill poses.
         */
        @Volatile
        var mostrarAsas: Boolean = true
        /**
         * Written by the GL thread during the preview draws and read by topoDoPersonagem; see
         * there for its scale.
         */
        @Volatile
        var topoPrevia: Float = 0.12F
        // Câmera em perspectiva da prévia da seleção.
        private val cameraPrevia = FloatArray(16)
        // Câmera ortográfica da prévia para os personagens que voam.
        private val cameraVooPrevia = FloatArray(16)
        /**
         * Flight bone matrices: 576 floats = 3 bones × 12 frames × 16. Frames 0..5 are used while
         * still and 6..11 while moving, as interpolarLigacaoVoo indexes them.
         */
        private var ligacoesVoo = FloatArray(0)
        // Projeção da tela de login.
        private val projecaoLogin = FloatArray(16)
        /**
         * Scratch view matrix of the login camera, rebuilt on every frame.
         */
        private val visaoLogin = FloatArray(16)
        private val cameraLogin = FloatArray(16)
        /**
         * Current action of each login crew member: 0 is the idle loop, 1 or 2 a one-shot action.
         * inicioAcoesLogin holds when that action began, in scene time.
         */
        private val acoesLogin = IntArray(3)
        private val inicioAcoesLogin = LongArray(3)
        /**
         * Per class, quadrosRepouso frames × 3 bone matrices for the idle pose, as read by
         * carregarRepouso. Slots 0 and 1 are the hands and slot 2 is the back.
         */
        private val ligacoesPrevia: MutableMap<Int, FloatArray> = LinkedHashMap()
        /**
         * Per model id, a (minimum z, maximum z) pair for each frame, taken over all parts. It is
         * filled only in selection mode.
         */
        private val limitesPrevia: MutableMap<Int, FloatArray> = LinkedHashMap()
        /**
         * Idle cycle length in frames. It stays 1 until carregarRepouso reads a value in 2..64.
         */
        private var quadrosRepouso: Int = 1
        /**
         * Scratch matrix holding the idle bone interpolated between two frames.
         */
        private val ligacaoRepouso = FloatArray(16)
        /**
         * Per class, three correction matrices from prepararLigacoesRepouso that carry the idle
         * bones onto the walk-file hold positions.
         */
        private val ajustesLigacaoRepouso: MutableMap<Int, FloatArray> = LinkedHashMap()
        /**
         * Per idle foot model id, the trajectories of the vertices that touch the ground, as read
         * by apoioDoRepouso.
         */
        private val solasRepouso: MutableMap<Int, MutableList<FloatArray>> = LinkedHashMap()
        // Contagem de quadros desenhados.
        private val quadrosMedidos = AtomicInteger()
        // Partes de malha de cada tipo de modelo.
        private val modelos: MutableMap<Int, List<Malha>> = LinkedHashMap()
        private var objetos: List<Objeto> = emptyList()
        private var janelas: List<Objeto> = emptyList()
        /**
         * Ground-contact vertex trajectories collected by lerMalha for the hero body, the
         * celestial boots, the standing guard and the walking guard.
         */
        private val contatoDosPes: MutableList<FloatArray> = ArrayList()
        private val contatoDosPesCelestial: MutableList<FloatArray> = ArrayList()
        private val contatoDosPesGuarda: MutableList<FloatArray> = ArrayList()
        /**
         * Per skill id, where its frames start in ligacoesBk and how many frames it has.
         */
        private val acoesBk: MutableMap<Int, AcaoBk> = LinkedHashMap()
        private var ligacoesBk = FloatArray(0)
        private val contatoDosPesGuardaCaminhada: MutableList<FloatArray> = ArrayList()
        // preenchidos a cada carga de aranha-lorencia.dat
        private val quadrosAranha = IntArray(5)
        private val inicioAranha = IntArray(5)
        /**
         * Scratch model matrix of the current bird.
         */
        private val matrizAmbiente = FloatArray(16)
        private val identidade = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        private val heroi = FloatArray(16)    // matriz de mundo reutilizada
        /**
         * Per class, 2 hand slots × 7 bone matrices: the rest pose followed by six walk frames.
         * costas uses the same layout for a single back bone.
         */
        private val empunhaduras: MutableMap<Int, FloatArray> = LinkedHashMap()
        private val costas: MutableMap<Int, FloatArray> = LinkedHashMap()
        /**
         * Scratch bone matrix in hero space. arma receives the world matrix heroi × empunhadura
         * that is sent to the shader.
         */
        private val empunhadura = FloatArray(16)
        private val arma = FloatArray(16)
        /**
         * Scratch vector and its clip-space projection, shared by visivel and the badge-height
         * projection.
         */
        private val ponto = FloatArray(4)
        private val clip = FloatArray(4)
        // Tipos de item que têm modelo 3D.
        @Volatile
        var itens3d: Set<Int> = emptySet()
            private set
        /**
         * Per ground item id, the lowest first-frame vertex along the item's vertical axis, over
         * all its parts. desenharItensChao lowers the item by this amount so the mesh rests on the
         * ground.
         */
        private val apoioItens: MutableMap<Int, Float> = LinkedHashMap()
        // Máscara de bits dos efeitos gráficos ligados.
        @Volatile
        var detalhesGraficos: Int = CyroVexGraficos(context).detalhes
        /**
         * Per monster type, the frame counts of its five actions, in order: 0 standing, 1 moving,
         * 2 and 3 the two attacks, 4 death. Their prefix sums locate each action inside the mesh
         * frames.
         */
        private val quadrosMonstros: MutableMap<Int, IntArray> = LinkedHashMap()
        /**
         * Weapons drawn in the idle pose of NPC type 34.
         */
        private val armasMagoAmaldicoado: List<CyroVexHudPackets.Arma> = listOf(
            CyroVexHudPackets.Arma(0, 165),
            CyroVexHudPackets.Arma(1, 206)
        )

        /**
         * Atomically reads and zeroes the count, so a frame drawn concurrently lands in exactly
         * one sample.
         */
        fun coletarQuadros(): Int = quadrosMedidos.getAndSet(0)

        // True when ambient effects are on and the source object lies within 26 units of the frame centre.
        fun efeitosProximos(): Boolean {
            if (!efeitosAmbiente) {
                return false
            }
            // fonte exists only on map 0, so on every other map this is always false.
            val centro = fonte ?: return false
            val atual = quadro ?: return false
            return abs(centro.x - atual.centroX) < 26.0F && abs(centro.y - atual.centroY) < 26.0F
        }

        /**
         * Runs for each new EGL context, so it first drops every reference to GL names from the
         * previous context and reloads everything. Selection and login load their own assets and
         * return early. The world path then loads terrain materials, the grass and chrome
         * textures, the models, and the spark and shadow quads. Any exception reaches falhar,
         * which leaves inicializado false and reports failure.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            inicializado = false
            exibiu = false
            cena = null
            malhaTerreno = null
            grama = null
            modelos.clear()
            itens3d = emptySet()
            apoioItens.clear()
            try {
                Log.i(TAG, GLES30.glGetString(
                    GLES30.GL_VERSION) + " · " + GLES30.glGetString(GLES30.GL_RENDERER))
                programa = criarPrograma()
                GLES30.glUseProgram(programa)
                matrizCamera = GLES30.glGetUniformLocation(programa, "camera")
                matrizModelo = GLES30.glGetUniformLocation(programa, "modelo")
                fase = GLES30.glGetUniformLocation(programa, "fase")
                pesoAndar = GLES30.glGetUniformLocation(programa, "pesoAndar")
                modo = GLES30.glGetUniformLocation(programa, "modo")
                fluxoAgua = GLES30.glGetUniformLocation(programa, "fluxoAgua")
                tempoVento = GLES30.glGetUniformLocation(programa, "tempoVento")
                faseCromo = GLES30.glGetUniformLocation(programa, "faseCromo")
                opacidadeGolpe = GLES30.glGetUniformLocation(programa, "opacidadeGolpe")
                // Default alpha for the fragment shader's final output. Effect passes lower it
                // temporarily and always restore 1.
                GLES30.glUniform1f(opacidadeGolpe, 1f)
                // imagem samples unit 0, the unit that desenhar binds each mesh texture to.
                GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "imagem"), 0)
                if (selecao || login) {
                    if (login) prepararLogin() else prepararPrevia()
                    inicializado = true
                    return
                }
                materiaisTerreno = CyroVexTerrenoPc.carregar(context.assets, programa, mapa)
                // Decoded without premultiplying, so texel colours are not scaled by their alpha
                // before the shader's alpha test.
                val opcoes = BitmapFactory.Options().apply { inPremultiplied = false }
                val grama = context.assets.open("cyrovex/lorencia/grama-pc.png").use {
                    requireNotNull(BitmapFactory.decodeStream(it, null, opcoes))
                }
                texturaGrama = criarTextura(grama, GLES30.GL_REPEAT)
                grama.recycle()
                // Textura de reflexo na unidade 5; sem o arquivo, usa um bitmap de 1x1.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE5)
                // A null from decodeStream falls through the elvis to the same 1x1 bitmap as a
                // missing file. criarTextura binds the result on unit 5 because that unit is
                // currently active.
                val cromo = try {
                    context.assets.open("cyrovex/lorencia/chrome01-pc.jpg").use { BitmapFactory.decodeStream(it) }
                } catch (_: IOException) { null }
                    ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                criarTextura(cromo, GLES30.GL_REPEAT)
                cromo.recycle()
                // Overrides criarTextura's mipmapped minification on unit 5, so the reflection
                // samples only the base level.
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
                GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "cromoPc"), 5)
                // Switches back to unit 0, so later texture binds in desenhar feed imagem rather
                // than cromoPc.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                GLES30.glEnable(GLES30.GL_DEPTH_TEST)
                GLES30.glDepthFunc(GLES30.GL_LEQUAL)
                GLES30.glClearColor(0.12f, 0.15f, 0.12f, 1f)
                // Must run before itens3d is published below, because lerModelos fills apoioItens
                // while it reads the item meshes.
                carregarModelos()
                val faisca = context.assets.open("cyrovex/lorencia/spark02.png").use {
                    BitmapFactory.decodeStream(it)!!
                }
                val idFaisca = criarTextura(faisca, GLES30.GL_CLAMP_TO_EDGE)
                faisca.recycle()
                // A 0.52 × 0.52 quad with one frame, standing in the local XZ plane. desenharGiro
                // turns it about Z toward the camera.
                faiscaGiro = criarMalha(
                    floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f),
                    floatArrayOf(-0.26f, 0f, -0.26f, 0.26f, 0f, -0.26f, 0.26f,
                        0f, 0.26f, -0.26f, 0f, 0.26f),
                    shortArrayOf(0, 1, 2, 0, 2, 3), 1, idFaisca)
                // Published as a copy, so temItem3d on the UI thread sees a fixed set while
                // apoioItens stays on the GL thread.
                itens3d = apoioItens.keys.toSet()
                // The birds and fountain water exist only on map 0.
                if (mapa == 0) carregarAmbiente()
                inicioAmbiente = SystemClock.uptimeMillis()
                // Quadrado sob o herói para a sombra.
                sombra = criarMalha(
                    floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
                    floatArrayOf(-0.48f, -0.37f, 0f, 0.48f, -0.37f, 0f, -0.48f, 0.37f, 0f, 0.48f, 0.37f, 0f),
                    shortArrayOf(0, 1, 3, 0, 3, 2), 1, 0)
                // Set last, so a failure anywhere above leaves drawing disabled.
                inicializado = true
            } catch (erro: Exception) {
                falhar(erro)
            }
        }

        /**
         * Login and selection build their cameras here because the cameras depend on the aspect
         * ratio; the world camera arrives ready-made in each Quadro. A zero size leaves the
         * previous matrices in place.
         */
        override fun onSurfaceChanged(gl: GL10?, largura: Int, altura: Int) {
            GLES30.glViewport(0, 0, largura, altura)
            if (login && largura > 0 && altura > 0) {
                Matrix.perspectiveM(projecaoLogin, 0, 45f, largura.toFloat() / altura, 0.2f, 90f)
            }
            // Selection camera: the eye stands 8 units back at height 0.97 and looks level at the
            // stage.
            if (selecao && largura > 0 && altura > 0) {
                val projecao = FloatArray(16)
                val visao = FloatArray(16)
                val distancia = 8f
                val alturaPalco = 0.66f
                val alturaCamera = 0.97f
                // The half-height of the view at unit distance: tan 14.9° × 0.66 ≈ 0.1756, which
                // makes fov = 2·atan(0.1756) ≈ 19.9°.
                val meioCampo = Math.tan(Math.toRadians(14.9)).toFloat() * alturaPalco
                val fov = Math.toDegrees(2 * Math.atan(meioCampo.toDouble())).toFloat()
                Matrix.perspectiveM(projecao, 0, fov, largura.toFloat() / altura, 0.1f, 20f)
                // perspectiveM leaves element 9 at zero. Element 9 multiplies eye z into clip y,
                // and since clip w is −z, it shifts every projected point by −projecao[9] in
                // normalized y. With these numbers, apoio ≈ 0.803 and projecao[9] ≈ −0.690 + 0.606
                // ≈ −0.084, so the stage rises by about 0.084.
                val apoio = 0.53f / alturaPalco
                // Desloca a projeção na vertical para posicionar o palco na tela.
                projecao[9] = -alturaCamera / (distancia * meioCampo) - (1f - 2 * apoio)
                Matrix.setLookAtM(visao, 0, 0f, -distancia, alturaCamera, 0f, 0f, alturaCamera, 0f, 0f, 1f)
                Matrix.multiplyMM(cameraPrevia, 0, projecao, 0, visao, 0)
                // Projeção ortográfica, vista de cima, para o personagem que voa.
                val meioVoo = 1.6f * alturaPalco / 0.49f
                // meioVoo = 1.6 × 0.66 / 0.49 ≈ 2.155 units of half-height, widened by the aspect
                // ratio. The window is centred 0.3 above the look-at height, so it spans about
                // −1.855 to 2.455.
                val meioVooH = meioVoo * largura / altura
                Matrix.orthoM(projecao, 0, -meioVooH, meioVooH, 0.3f - meioVoo, 0.3f + meioVoo, 0.1f, 20f)
                Matrix.setLookAtM(visao, 0, 0f, -6f, 1.9f, 0f, 0f, 0.96f, 0f, 0f, 1f)
                Matrix.multiplyMM(cameraVooPrevia, 0, projecao, 0, visao, 0)
            }
        }

        /**
         * Each mode draws only after its loading has set inicializado. The selection branch does
         * not count frames because its rate is never measured. In world mode the draw order
         * matters: opaque terrain, then grass, shadow, objects, characters and skill effects, and
         * last the additive passes, which test depth against everything already drawn but write
         * none.
         */
        override fun onDrawFrame(gl: GL10?) {
            if (login) {
                if (!inicializado) return
                try {
                    desenharLogin()
                    quadrosMedidos.incrementAndGet()
                } catch (erro: Exception) {
                    falhar(erro)
                }
                return
            }
            if (selecao) {
                if (!inicializado) return
                try {
                    desenharPrevia()
                } catch (erro: Exception) {
                    falhar(erro)
                }
                return
            }
            val atual = quadro ?: return
            if (!inicializado) return
            try {
                // Rebuilds the terrain and grass whenever the snapshot's Cena differs, by equals,
                // from the one last prepared.
                if (cena != atual.cena) prepararTerreno(atual.cena)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
                // Terrain uses the identity model matrix and pesoAndar 1, so its single frame is
                // drawn as stored. Mode 0 makes the shaders read the terrain material maps.
                GLES30.glUniformMatrix4fv(matrizCamera, 1, false, atual.matriz, 0)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, identidade, 0)
                GLES30.glUniform1f(pesoAndar, 1f)
                GLES30.glUniform1i(modo, 0)
                desenhar(requireNotNull(malhaTerreno))
                // Wind time advances 2 units per second, (t % 720000) × 0.002, and wraps back to 0
                // at 1440 after 12 minutes.
                val relogio = SystemClock.uptimeMillis()
                // O resto da divisão mantém o tempo do vento pequeno.
                GLES30.glUniform1f(tempoVento, (((relogio - inicioAmbiente) % 720000L) * 0.002f))
                (grama?.takeIf { efeitosAmbiente && detalhesGraficos and 0x10 != 0 })?.let {
                    // Mode 6 bends the grass tops in the vertex shader and tints them by the
                    // terrain light. Grass is drawn only with ambient effects on and detail bit
                    // 0x10 set.
                    GLES30.glUniform1i(modo, 6); desenhar(it)
                }
                // The shadow is blended without writing depth, so it darkens the ground but never
                // hides the objects drawn next.
                desenharSombra(atual.x, atual.y, atual.solo)
                // Dentro da taberna, o teto não é desenhado.
                val tetoSome = mapa == 0 && CyroVexTetoLorencia.dentroDaTaberna(materiaisTerreno, atual.x, atual.y)
                // Starts at −1 because desenharSombra left mode 2 set, so the first visible object
                // always writes its mode. Objects arrive sorted by tipo, which keeps same-mode
                // objects together and uniform changes rare.
                var modoObjeto = -1
                objetos.forEach { objeto ->
                    if (!marcadorInvisivelNoPc(objeto.tipo) &&
                        !(tetoSome && CyroVexTetoLorencia.eTeto(objeto.tipo)) && visivel(objeto, atual)) {
                        // Types 20..25 use mode 7, which sways vertices in proportion to their
                        // height above the object origin.
                        val m = if (objeto.tipo in 20..25) 7 else 1
                        if (modoObjeto != m) {
                            GLES30.glUniform1i(modo, m); modoObjeto = m
                        }
                        GLES30.glUniformMatrix4fv(matrizModelo, 1, false, objeto.transformacao, 0)
                        // getValue throws for an object type with no loaded model, which sends the
                        // frame to falhar. The last part of type 122 is drawn later, by
                        // desenharLuzDasJanelas, as additive window light.
                        val partes = modelos.getValue(objeto.tipo)
                        // Nos tipos 122 e 105 a última parte não é desenhada.
                        val ultimo = if (objeto.tipo != 122 && objeto.tipo != FONTE) partes.size else partes.lastIndex
                        for (i in 0 until ultimo) desenhar(partes[i])
                    }
                }
                // Everything below draws lit in mode 1 by default; routines that change the mode
                // restore 1 afterwards.
                GLES30.glUniform1i(modo, 1)
                desenharItensChao(atual)
                // Loads at most two missing monster types per frame, on this thread, before
                // desenharNpcs looks them up.
                carregarBichosVisiveis(atual.npcs)
                desenharNpcs(atual)
                desenharJogadores(atual)
                val quadroAndar = CyroVexPassada3d.quadro(atual.fase)
                Matrix.setIdentityM(heroi, 0)
                val apoio = atual.apoio
                // Bit 1 of the collision byte under the hero. When it is set, flight is off and
                // idle weapons move to the back.
                val segura = zonaSegura(atual.cena, atual.x, atual.y)
                // Flight requires no wall support, class low bits equal to 1, the 0x20 celestial
                // bit, and a tile outside the safe zone.
                val voando = apoio == null && podeVoar(classe, atual.celestial, segura)
                // The idle pose is used only when standing still, off any support and not flying,
                // and only if the class's idle model for slot 1 was loaded.
                val emRepouso = apoio == null && !voando && atual.pesoAndar <= 0f
                    && modelos.containsKey(modeloRepouso(classe, 0, 1))
                // faseCromo cycles from 0 to 1 every 3.5 s when any piece glows or any weapon is
                // level 15. Otherwise the uniform keeps the last value set.
                if (atual.brilhoCelestial != 0) {
                    GLES30.glUniform1f(faseCromo, (SystemClock.uptimeMillis() % 3500L) / 3500f)
                } else if (atual.armas.any { it.nivel == 15 }) {
                    GLES30.glUniform1f(faseCromo, (SystemClock.uptimeMillis() % 3500L) / 3500f)
                }
                // null asks for the local hero's own skill, matching Golpe.autorRemoto null.
                val poseBk = poseBk(atual, classe, null)
                val fase = faseDoRepouso()
                // The body origin height, chosen in priority order: a skill pose stands on solo;
                // the idle pose rests its soles on the terrain; seated, it is the support plus the
                // seat height minus 0.5; flying, it is solo; otherwise the walking feet rest on
                // the terrain.
                val z = if (poseBk != null) atual.solo
                    else if (emRepouso) apoioDoRepouso(atual.cena, atual.x, atual.y, atual.solo, atual.angulo, classe, atual.celestial, fase)
                    else if (apoio != null && apoio.sentado) apoio.z + apoio.alturaAssento - 0.5f
                    else if (voando) atual.solo else alturaDosPes(atual, quadroAndar)
                Matrix.translateM(heroi, 0, atual.x, atual.y, z)
                Matrix.rotateM(heroi, 0, atual.angulo, 0f, 0f, 1f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                // On a support the stored frame is drawn as is. Otherwise pesoAndar blends the
                // rest frame toward the walk frame, as in the vertex shader's mix.
                GLES30.glUniform1f(pesoAndar, if (apoio != null) 1f else atual.pesoAndar)
                // The pose is the first-frame offset into the body meshes. Frame 0 is the rest
                // pose the vertex shader reads, frames 1..6 are the walk cycle, 7 is a non-seated
                // support and 8 is seated. This is why lerMalha requires nine frames for the hero
                // body.
                val pose = when {
                    apoio?.sentado == true -> 8
                    apoio != null -> 7
                    else -> 1
                }
                when {
                    // Exactly one body path runs. Only the default walking path draws wings and
                    // weapons through the world-bone routines; the other paths attach their own.
                    poseBk != null -> desenharPoseBk(atual.celestial, atual.brilhoCelestial, atual.armas, poseBk)
                    voando -> desenharVoo(atual.celestial, atual.brilhoCelestial, atual.armas, atual.pesoAndar > 0.5f)
                    emRepouso -> desenharRepouso(classe, atual.celestial, atual.brilhoCelestial, atual.armas, segura, fase)
                    else -> {
                        // On a support the body shows only frame 7 or 8, as quadro 0 with a
                        // one-frame cycle. Walking uses frames 1..6 as a 6-frame cycle.
                        desenharCorpo(classe, atual.celestial, if (apoio != null) 0f else quadroAndar, pose,
                            if (apoio != null) 1 else 6,
                            atual.brilhoCelestial)
                        desenharAsaCelestial(classe, atual.celestial, quadroAndar, atual.pesoAndar, atual.brilhoCelestial)
                        // No weapons are drawn while the hero is on a wall support.
                        if (apoio == null) desenharArmas(atual.armas, classe, quadroAndar, atual.pesoAndar, segura)
                    }
                }
                desenharGolpes(atual)
                // Birds and fountain water need detail bit 8 and the fountain within 26 units of
                // the frame centre. Window light needs bit 2.
                if (detalhesGraficos and 8 != 0 && efeitosProximos()) desenharAmbiente(atual)
                if (efeitosAmbiente && detalhesGraficos and 2 != 0) desenharLuzDasJanelas(atual)
                // Checks the GL error state once, after the first full frame, and reports success
                // only then. pronto(true) is called once per surface.
                if (!exibiu) {
                    if (GLES30.glGetError() != GLES30.GL_NO_ERROR) throw IllegalStateException(
                        "O primeiro quadro OpenGL retornou erro")
                    exibiu = true
                    pronto(true)
                }
                // Counted only when the frame finished without an exception.
                quadrosMedidos.incrementAndGet()
            } catch (erro: Exception) {
                falhar(erro)
            }
        }

        /**
         * Assigns the terrain samplers to units 1 to 3. At the default unit 0 they would share
         * imagem's unit while having different sampler types, which GL ES rejects at draw time.
         * The clear colour is fully transparent for the translucent selection surface.
         */
        private fun prepararPrevia() {
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "mapaTerreno"), 1)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais128"), 2)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais256"), 3)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glDepthFunc(GLES30.GL_LEQUAL)
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            limitesPrevia.clear()
            // Loads, in order, the selection models, the idle bindings and models, the celestial
            // preview, the flight bones, the ground jewels and the celestial equipment. A later
            // file replaces any id an earlier one defined. Each file except voo-bk.dat must end
            // exactly after its data.
            DataInputStream(context.assets.open("cyrovex/lorencia/selecao-3d.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
            carregarRepouso("selecao-repouso.dat")
            DataInputStream(context.assets.open("cyrovex/lorencia/previa-celestial.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
            // Only the 576 bone floats of voo-bk.dat are read here; the rest of the file is left
            // unread.
            DataInputStream(context.assets.open("cyrovex/lorencia/voo-bk.dat").buffered()).use { entrada ->
                lerLigacoesVoo(entrada)
            }
            DataInputStream(context.assets.open("cyrovex/lorencia/joias-chao.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
            carregarEquipamentoCelestial()
        }

        /**
         * Format: frame count (2..64), class count, then for each class an id and frames × 3 × 16
         * floats, then a model block. solasRepouso is cleared first because, outside selection,
         * lerModelos refills it from this file's idle foot models.
         */
        private fun carregarRepouso(arquivo: String) {
            solasRepouso.clear()
            DataInputStream(context.assets.open("cyrovex/lorencia/$arquivo").buffered()).use { entrada ->
                quadrosRepouso = entrada.readUnsignedByte()
                require(quadrosRepouso in 2..64)
                ligacoesPrevia.clear()
                repeat(entrada.readUnsignedByte()) {
                    val id = entrada.readUnsignedByte()
                    // three 4x4 matrices per idle frame
                    ligacoesPrevia[id] = FloatArray(quadrosRepouso * 3 * 16) { entrada.readFloat() }
                }
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
        }

        /**
         * After the model block, login-pc.dat holds the ship's frame count, which must match model
         * 6's frames, followed by that many deck heights per crew member. The scene clock and crew
         * actions are reset, so the camera dolly and the animations restart on every new surface.
         */
        private fun prepararLogin() {
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "mapaTerreno"), 1)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais128"), 2)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais256"), 3)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glDepthFunc(GLES30.GL_LEQUAL)
            GLES30.glClearColor(0.11f, 0.16f, 0.22f, 1.0f)
            DataInputStream(context.assets.open("cyrovex/interface/login-pc.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                val quadros = entrada.readUnsignedByte()
                // deck heights must follow the ship animation (model 6) frame by frame
                check(quadros > 1 && modelos.getValue(6).first().quadros == quadros)
                convesLogin = Array(TRIPULACAO_LOGIN.size) { FloatArray(quadros) { entrada.readFloat() } }
                check(entrada.read() == -1)
            }
            inicioAmbiente = SystemClock.uptimeMillis()
            acoesLogin.fill(0)
            inicioAcoesLogin.fill(0L)
            ultimoTickLogin = 0L
        }

        /**
         * Over the first 5.12 s the camera dollies back from y = −10 to −11 (at 2560 ms it is at
         * −10.5), then stays there. It looks 10 units ahead and down, from height 5 to 3.2367.
         */
        private fun desenharLogin() {
            val tempo = SystemClock.uptimeMillis() - inicioAmbiente
            val cameraY = -10.0f - (tempo / 5120.0f).coerceIn(0.0f, 1.0f)
            Matrix.setLookAtM(visaoLogin, 0, 0.0f, cameraY, 5.0f, 0.0f, cameraY + 10.0f, 3.2367f, 0.0f, 0.0f, 1.0f)
            Matrix.multiplyMM(cameraLogin, 0, projecaoLogin, 0, visaoLogin, 0)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
            GLES30.glUniformMatrix4fv(matrizCamera, 1, false, cameraLogin, 0)
            GLES30.glUniform1f(pesoAndar, 1.0f)
            // Scrolls the textures of the scrolling modes through one full period every 4 s: tempo
            // % 4000 × 0.00025 runs from 0 to 1, negated.
            GLES30.glUniform1f(fluxoAgua, -(tempo % 4000L) * 0.00025f)
            // Opaque pass: models 3 and 1 in mode 10, and model 2 in mode 8, which scrolls its
            // texture by fluxoAgua.
            objetoLogin(3, 0.0f, -5.2f, 0.0f, 0.0f, 10)
            objetoLogin(1, 0.0f, -5.2f, 0.0f, 0.0f, 10)
            objetoLogin(2, 0.0f, -5.2f, 0.0f, 0.0f, 8)
            // Additive pass with depth writes off. Model 5 (detail bit 2) and the boats' model 4
            // (bit 4) are both drawn in mode 9, adding light without hiding the ships and crew
            // drawn afterwards.
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
            GLES30.glDepthMask(false)
            if (detalhesGraficos and 2 != 0) {
                objetoLogin(5, -1.1f, 16.0f, 0.5f, 0.0f, 9)
            }
            if (detalhesGraficos and 4 != 0) {
                for ((x, y) in BARCOS_LOGIN) {
                    objetoLogin(4, x, y, 0.0f, 180.0f, 9)
                }
            }
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
            // The ship animation advances one frame per 250 ms. With 8 frames the loop lasts 2000
            // ms, and at 1375 ms quadroBarco is 5.5, between frames 5 and 6. coerceAtMost keeps
            // float rounding from producing an index equal to the frame count.
            val totalBarco = convesLogin[0].size
            val quadroBarco = tempo % (totalBarco * 250L) * 0.004f
            val atualBarco = quadroBarco.toInt().coerceAtMost(totalBarco - 1)
            val proximoBarco = (atualBarco + 1) % totalBarco
            for ((x, y) in BARCOS_LOGIN) {
                objetoLogin(6, x, y, 0.0f, 180.0f, 1, quadroBarco)
            }
            // A 40 ms tick; crew action rolls happen at most once per tick.
            val tick = tempo / 40L
            // Crew member i uses model 10 + 3i for the idle loop and 11 + 3i and 12 + 3i for its
            // actions, all paced at one frame per 160 ms (0.00625 per ms). An idle member with
            // detail bit 1 rolls a 2-in-128 chance per tick. That is at most 25 rolls a second, or
            // about 0.39 expected action starts per second.
            TRIPULACAO_LOGIN.forEachIndexed { indice, posicao ->
                // each crew member has three models starting at 10: idle and two actions
                val atual = acoesLogin[indice]
                val tempoAcao = tempo - inicioAcoesLogin[indice]
                val quadros = modelos.getValue(indice * 3 + 10 + atual).first().quadros
                // An action ends when its clock reaches the last frame; a 10-frame action lasts 9
                // × 160 = 1440 ms.
                if (atual != 0 && tempoAcao * 0.00625f >= quadros - 1) {
                    acoesLogin[indice] = 0
                }
                if (detalhesGraficos and 1 != 0 && tick != ultimoTickLogin && acoesLogin[indice] == 0 &&
                    Random.nextInt(128) < 2
                ) {
                    acoesLogin[indice] = Random.nextInt(1, 3)
                    inicioAcoesLogin[indice] = tempo
                }
                val acao = acoesLogin[indice]
                val id = indice * 3 + 10 + acao
                val total = modelos.getValue(id).first().quadros
                // The idle loop wraps over its frames. An action plays once and holds its last
                // frame until the check above resets it.
                val quadro = if (acao == 0) {
                    tempo * 0.00625f % total
                } else {
                    ((tempo - inicioAcoesLogin[indice]) * 0.00625f).coerceAtMost(total - 1.0f)
                }
                // The deck height is interpolated with the same fraction as the ship frame, so
                // each crew member rises and falls with the deck. At quadroBarco 5.5 it is midway
                // between entries 5 and 6.
                val conves = convesLogin[indice]
                val piso = conves[atualBarco] + (conves[proximoBarco] - conves[atualBarco]) * (quadroBarco - atualBarco)
                objetoLogin(id, posicao.first, posicao.second, piso, 180.0f, 1, quadro)
            }
            // Updated after the loop, so every crew member compared against the same previous
            // tick.
            ultimoTickLogin = tick
            if (!exibiu) {
                check(GLES30.glGetError() == GLES30.GL_NO_ERROR) { "O primeiro quadro do login OpenGL retornou erro" }
                exibiu = true
                pronto(true)
            }
        }

        /**
         * Builds the model matrix in heroi (translate, then turn about Z by giro degrees) and sets
         * the shader mode. It then draws every part using that part's own frame count as the
         * cycle, so quadro wraps separately for each part.
         */
        private fun objetoLogin(id: Int, x: Float, y: Float, z: Float, giro: Float, estilo: Int, quadro: Float = 0.0f) {
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, x, y, z)
            Matrix.rotateM(heroi, 0, giro, 0.0f, 0.0f, 1.0f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glUniform1i(modo, estilo)
            for (malha in modelos.getValue(id)) {
                desenhar(malha, quadro, quadrosCiclo = malha.quadros)
            }
        }

        /**
         * Clears even with no preview, so the transparent surface shows nothing. Idle models are
         * 4000 + class × 5 + part, falling back to the class's low three bits. The cycle spans
         * 2000 ms over quadrosRepouso frames: with 10 frames and an age of 1234 ms, the phase is
         * 6.17, which means frame 6, next frame 7, fraction 0.17.
         */
        private fun desenharPrevia() {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
            val estado = previa ?: return
            if (estado.celestial) {
                desenharPreviaVoo(estado)
                confirmarPrevia()
                return
            }
            val personagem = estado.personagem
            val base = personagem.classe * 5 + 4000
            val baseFallback = (personagem.classe and 7) * 5 + 4000
            val idade = SystemClock.uptimeMillis() - estado.inicio
            val faseRepouso = idade % 2000L * quadrosRepouso / 2000.0f
            val quadro = faseRepouso.toInt()
            val proximo = (quadro + 1) % quadrosRepouso
            val fracao = faseRepouso - quadro
            val camera = cameraPrevia
            // The lowest z of part 4 at this phase. Translating by −piso sets that lowest point on
            // z = 0, so the model stands on the stage whatever its animation.
            val piso = limitePrevia(quadro, proximo, fracao, personagem, base, baseFallback, 4, 0, 0.0f)
            Matrix.setRotateM(heroi, 0, anguloPrevia, 0.0f, 0.0f, 1.0f)
            Matrix.translateM(heroi, 0, 0.0f, 0.0f, -piso)
            // The top of part 0 (1.95 when it has no limits) plus 0.11 is projected with the
            // preview camera. Its normalized y is then turned into a fraction measured from the
            // top of the view.
            if (personagem.administrador) {
                // project the top of the head to place the badge above the character
                ponto[0] = 0.0f
                ponto[1] = 0.0f
                ponto[2] = limitePrevia(quadro, proximo, fracao, personagem, base, baseFallback, 0, 1, 1.95f) - piso + 0.11f
                ponto[3] = 1.0f
                Matrix.multiplyMV(clip, 0, camera, 0, ponto, 0)
                topoPrevia = 0.5f - clip[1] * 0.5f / clip[3]
            }
            GLES30.glUniformMatrix4fv(matrizCamera, 1, false, camera, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1.0f)
            // Single-frame parts always draw frame 0; animated parts wrap the idle phase at their
            // own frame count.
            for (parte in 0 until 5) {
                val lista = modelos[idDaPartePrevia(personagem, base, baseFallback, parte)]
                if (lista != null) {
                    for (malha in lista) {
                        desenhar(malha, if (malha.quadros > 1) faseRepouso else 0.0f, quadrosCiclo = malha.quadros)
                    }
                }
            }
            // Uses the bindings for the exact class, else those of its low three bits. With
            // neither, no weapon or wing is attached.
            val ligacoes = ligacoesPrevia[personagem.classe] ?: ligacoesPrevia[personagem.classe and 7]
            if (ligacoes != null) {
                // Items 135 and 143 are not attached in the preview. Weapons use model id + 1024
                // on their slot's hand bone; the wing uses id + 5000 on bone 2.
                estado.armas
                    .filterNot { it.id == 135 || it.id == 143 }
                    .forEach { arma ->
                        anexarPrevia(quadro, proximo, ligacoes, fracao, idade, arma.id + 1024, arma.slot)
                    }
                val asa = personagem.asa
                if (asa != null) {
                    anexarPrevia(quadro, proximo, ligacoes, fracao, idade, asa + 5000, 2)
                }
            }
            confirmarPrevia()
        }

        // Equipped armour piece if its model is loaded, otherwise the base body part.
        private fun idDaPartePrevia(
                personagem: CyroVexCharacterPackets.Personagem,
                base: Int,
                baseFallback: Int,
                parte: Int,
        ): Int {
            // Armour ids are 3000 + part × 32 + item, so part 2 with item 5 gives 3069. Without
            // that model, the class body part is used, then the low-bits class part.
            val equipamento = personagem.armadura.getOrNull(parte)?.let { parte * 32 + 3000 + it }
            return if (equipamento != null && modelos.containsKey(equipamento)) equipamento
            else if (modelos.containsKey(base + parte)) base + parte
            else baseFallback + parte
        }

        /**
         * Returns the interpolated minimum (extremo 0) or maximum (extremo 1) z of the part's
         * model at this phase. A two-entry array belongs to a one-frame mesh and is returned
         * without interpolation; a missing entry returns fallback.
         */
        private fun limitePrevia(
                quadro: Int,
                proximo: Int,
                fracao: Float,
                personagem: CyroVexCharacterPackets.Personagem,
                base: Int,
                baseFallback: Int,
                parte: Int,
                extremo: Int,
                fallback: Float,
        ): Float {
            val limites = limitesPrevia[idDaPartePrevia(personagem, base, baseFallback, parte)] ?: return fallback
            if (limites.size == 2) return limites[extremo]
            val atual = limites[quadro * 2 + extremo]
            return (limites[proximo * 2 + extremo] - atual) * fracao + atual
        }

        /**
         * Interpolates the idle bone of slot parte between two frames, each frame holding 3
         * matrices; with quadro 6 and parte 1, the matrix starts at (6 × 3 + 1) × 16 = 304. Slot 2
         * keeps only the bone position, through alinharAsa, while hands use the full heroi × bone.
         * The attached mesh then animates on its own cycle of 160 ms per frame.
         */
        private fun anexarPrevia(
                quadro: Int,
                proximo: Int,
                ligacoes: FloatArray,
                fracao: Float,
                idade: Long,
                id: Int,
                parte: Int,
        ) {
            val malhas = modelos[id] ?: return
            val a = (quadro * 3 + parte) * 16
            val b = (proximo * 3 + parte) * 16
            for (i in ligacaoRepouso.indices) {
                ligacaoRepouso[i] = ligacoes[a + i] + (ligacoes[b + i] - ligacoes[a + i]) * fracao
            }
            if (parte == 2) alinharAsa(ligacaoRepouso)
            else Matrix.multiplyMM(arma, 0, heroi, 0, ligacaoRepouso, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            malhas.forEach { malha ->
                desenhar(malha, idade % (malha.quadros * 160L) / 160f, quadrosCiclo = malha.quadros)
            }
        }

        /**
         * Flight preview: body models 3900..3904, the wing 5020 on the back bone, and models 6101
         * and 6102, whose second mesh is blended. All animate at 160 ms per frame from the
         * preview's start.
         */
        private fun desenharPreviaVoo(estado: Previa) {
            val tempoVoo = SystemClock.uptimeMillis() - estado.inicio

            fun desenharPose(malha: Malha) {
                desenhar(malha, tempoVoo % (malha.quadros * 160L) / 160f, quadrosCiclo = malha.quadros)
            }

            val limitesCabeca = limitesPrevia[3900]
            // For the badge, the top of model 3900 is interpolated over that model's own frame
            // cycle and projected with the flight camera, as in the standing preview.
            if (estado.personagem.administrador && limitesCabeca != null) {
                val ciclo = limitesCabeca.size / 2
                val quadro = tempoVoo % (ciclo * 160L) / 160f
                val atual = quadro.toInt()
                val a = limitesCabeca[atual * 2 + 1]
                val b = limitesCabeca[(atual + 1) % ciclo * 2 + 1]
                ponto[0] = 0f
                ponto[1] = 0f
                ponto[2] = (b - a) * (quadro - atual) + a + 0.11f
                ponto[3] = 1f
                Matrix.multiplyMV(clip, 0, cameraVooPrevia, 0, ponto, 0)
                topoPrevia = 0.5f - clip[1] * 0.5f / clip[3]
            }
            Matrix.setRotateM(heroi, 0, anguloPrevia, 0f, 0f, 1f)
            GLES30.glUniformMatrix4fv(matrizCamera, 1, false, cameraVooPrevia, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1f)
            for (id in 3900 until 3905) {
                modelos[id]?.forEach { desenharPose(it) }
            }
            // 960 ms over 160 ms frames gives the 6-frame cycle (frames 0..5) of ligacoesVoo's
            // back bone, the one used while still.
            val quadroDorso = tempoVoo % 960L / 160f
            interpolarLigacaoVoo(2, 0, quadroDorso)
            alinharAsa(empunhadura)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            desenharPose(modelos.getValue(5020).first())
            // Restores the character matrix after the wing used arma.
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            for (id in 6101 until 6103) {
                modelos.getValue(id).forEachIndexed { i, malha ->
                    // The second mesh is blended additively without writing depth.
                    val translucida = i == 1
                    if (translucida) {
                        // Mode 10 outputs colour premultiplied by alpha. The colour adds onto the
                        // surface, and the destination alpha grows by the mesh's coverage, so the
                        // translucent surface shows the glow over the UI.
                        GLES30.glUniform1i(modo, MODO_BRILHO_PREVIA)
                        GLES30.glEnable(GLES30.GL_BLEND)
                        GLES30.glBlendFuncSeparate(
                                GLES30.GL_ONE,
                                GLES30.GL_ONE,
                                GLES30.GL_ONE,
                                GLES30.GL_ONE_MINUS_SRC_ALPHA,
                        )
                        GLES30.glDepthMask(false)
                    }
                    desenharPose(malha)
                    // Restores blending, depth writes and mode 1 for the next mesh.
                    if (translucida) {
                        GLES30.glDepthMask(true)
                        GLES30.glDisable(GLES30.GL_BLEND)
                        GLES30.glUniform1i(modo, 1)
                    }
                }
            }
        }

        /**
         * Reports the first preview frame once, after checking the GL error state.
         */
        private fun confirmarPrevia() {
            if (exibiu) return
            check(GLES30.glGetError() == GLES30.GL_NO_ERROR) {
                "O primeiro quadro da seleção 3D retornou erro"
            }
            exibiu = true
            pronto(true)
        }

        /**
         * Format: the file signature, then two texture-and-mesh pairs (water, then bird), and
         * nothing after them.
         */
        private fun carregarAmbiente() {
            DataInputStream(context.assets.open("cyrovex/lorencia/efeitos-praca.dat").buffered()).use { arquivo ->
                // File signature
                check(arquivo.readInt() == 1180186935)
                agua = lerMalha(arquivo, lerTextura(arquivo))
                passaro = lerMalha(arquivo, lerTextura(arquivo))
                check(arquivo.read() == -1)
            }
        }

        /**
         * Three birds orbit the fountain on ellipses with radii 8 × 6, 9.1 × 6.75 and 10.2 × 7.5,
         * at 0.38 rad/s (about one turn every 16.5 s). Each is offset 0.37 rad from the previous
         * and flies 2.65 above the terrain beneath it, plus 0.28 per bird, bobbing ±0.4 twice per
         * orbit.
         */
        private fun desenharAmbiente(atual: Quadro) {
            val luz = fonte ?: return
            val tempo = (SystemClock.uptimeMillis() - inicioAmbiente) / 1000.0
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1f)
            repeat(3) {
                val angulo = tempo * 0.38 + it * 0.37
                val raioX = it * 1.1f + 8f
                val raioY = it * 0.75f + 6f
                val x = luz.x + cos(angulo).toFloat() * raioX
                val y = luz.y + sin(angulo).toFloat() * raioY
                val altura =
                        atual.cena.altura(
                                floor(x).toInt(),
                                floor(y).toInt(),
                        ) / 100f + 2.65f
                val altitude = altura + it * 0.28f + sin(2.0 * angulo).toFloat() * 0.4f
                // Points each bird along its orbit velocity (−rX·sin a, rY·cos a). Models face −Y
                // at zero rotation, and a turn of θ about Z points them along (sin θ, −cos θ),
                // which gives this atan2.
                val rumo = Math.toDegrees(atan2(-raioX * sin(angulo), -raioY * cos(angulo))).toFloat()
                Matrix.setIdentityM(matrizAmbiente, 0)
                Matrix.translateM(matrizAmbiente, 0, x, y, altitude)
                Matrix.rotateM(matrizAmbiente, 0, rumo, 0f, 0f, 1f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, matrizAmbiente, 0)
                // Wing frames advance at 15 per second, with each bird offset by 2 frames.
                desenhar(passaro, ((tempo * 15.0 + it * 2) % passaro.quadros).toFloat(), quadrosCiclo = passaro.quadros)
            }
            // The water is drawn only when the fountain passes culling. Mode 4 outputs zero alpha,
            // so with ONE/ONE blending it only adds light; fluxoAgua scrolls it through one
            // texture height per second.
            if (!visivel(luz, atual)) return
            GLES30.glUniform1i(modo, 4)
            GLES30.glUniform1f(fluxoAgua, (tempo % 1.0).toFloat())
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, luz.transformacao, 0)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
            GLES30.glDepthMask(false)
            desenhar(agua, ((tempo * 15.0) % agua.quadros).toFloat(), quadrosCiclo = agua.quadros)
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        /**
         * The collision grid wraps at 256 on both axes; x = 300.7, y = 10.2 reads byte 10 × 256 +
         * 44 = 2604.
         */
        private fun zonaSegura(cena: CyroVexLorencia.Cena, x: Float, y: Float): Boolean =
                cena.colisao[(y.toInt() and 255) * 256 + (x.toInt() and 255)].toInt() and 1 != 0

        /**
         * Flight needs class low bits equal to 1, the 0x20 wing bit, and a tile outside the safe
         * zone.
         */
        private fun podeVoar(classe: Int, celestial: Int, segura: Boolean): Boolean =
                !segura and
                        ((classe and 7) == 1) and
                        ((celestial and 0x20) != 0)

        /**
         * Applies only to class low bits 1. Picks the newest strike by inicio whose author matches
         * and whose id has BK bone data, and asks CyroVexAnimacaoBk for its frame over total − 2
         * frames. A pose is returned only while that frame lies in [0, total − 1), so prenderBk
         * always has a next frame to blend toward.
         */
        private fun poseBk(atual: Quadro, classe: Int, autorRemoto: Int?): PoseBk? {
            if ((classe and 7) != 1) return null
            val recente =
                    atual.golpes
                            .filter {
                                it.animarCorpo &&
                                        it.autorRemoto == autorRemoto &&
                                        it.id in acoesBk
                            }
                            .maxByOrNull(Golpe::inicio) ?: return null
            val idade = SystemClock.uptimeMillis() - recente.inicio
            val acao = acoesBk.getValue(recente.id)
            val quadro =
                    CyroVexAnimacaoBk.quadro(
                            idade,
                            recente.passoBk,
                            acao.total - 2
                    )
            return if (quadro >= 0f && quadro < acao.total - 1) PoseBk(recente.id, acao, quadro)
            else null
        }

        /**
         * Body parts come from 6320 + part, or from 6330 + part when that part's celestial bit is
         * set. They are read at the skill's frame range inside the shared BK frame strip. Wings on
         * bone 2 animate on their own 120 ms clock.
         */
        private fun desenharPoseBk(
                celestial: Int,
                brilho: Int,
                armas: List<CyroVexHudPackets.Arma>,
                pose: PoseBk,
        ) {
            val quadro = pose.quadro
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1f)
            repeat(5) {
                val corpo = if (celestial and (1 shl it) != 0) 6330 else 6320
                modelos.getValue(corpo + it).forEach { malha ->
                    desenharEquipamento(
                            malha,
                            brilho and (1 shl it) != 0,
                            quadro,
                            pose.acao.inicio,
                            pose.acao.total,
                    )
                }
            }
            val quadroInteiro = quadro.toInt()
            if (mostrarAsas && celestial and 0x20 != 0) {
                prenderBk(pose, quadroInteiro, quadro, 2)
                val asa = modelos.getValue(5020).first()
                val fase = (SystemClock.uptimeMillis() % (asa.quadros * 120L)) / 120f
                desenharEquipamento(
                        asa,
                        brilho and 0x20 != 0,
                        fase,
                        quadrosCiclo = asa.quadros,
                )
            }
            // The slot-0 weapon is hidden during skill 41 and during the first 5 frames of skill
            // 42, while desenharGolpes draws it away from the hand.
            armas.forEach { item ->
                if (item.slot == 0 && (pose.id == 41 || (pose.id == 42 && quadro <= 5f))) {
                    return@forEach
                }
                val malhas = modelos[item.id + 1024] ?: return@forEach
                prenderBk(pose, quadroInteiro, quadro, item.slot)
                malhas.forEach {
                    desenharEquipamento(it, item.nivel == 15)
                }
            }
        }

        /**
         * ligacoesBk is bone-major: all totalQuadrosBk frames of bone 0, then bone 1, then bone 2.
         * With totalQuadrosBk 100, bone 2, action start 30 and frame 4, the matrix index is 234
         * (floats 3744..3759), blended toward the next matrix by the fractional frame.
         */
        private fun prenderBk(pose: PoseBk, indice: Int, quadro: Float, osso: Int) {
            val inicio = ((totalQuadrosBk * osso + pose.acao.inicio + indice) * 16)
            val fim = inicio + 16
            for (i in empunhadura.indices) {
                val inicioValor = ligacoesBk[inicio + i]
                empunhadura[i] =
                        inicioValor + (ligacoesBk[fim + i] - inicioValor) * (quadro - indice)
            }
            if (osso == 2) alinharAsa(empunhadura)
            else Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
        }

        /**
         * Flight body models are 6300 + part, or 6310 + part for celestial parts, over a 6-frame
         * cycle of 160 ms frames. Moving uses frames 6..11 instead of 0..5. Wings beat twice as
         * fast while moving, at 40 instead of 80 ms per frame.
         */
        private fun desenharVoo(
                celestial: Int,
                brilho: Int,
                armas: List<CyroVexHudPackets.Arma>,
                movendo: Boolean,
        ) {
            val primeiro = if (movendo) 6 else 0
            val agora = SystemClock.uptimeMillis()
            val quadro = agora % 960L / 160f
            GLES30.glUniform1f(pesoAndar, 1f)
            repeat(5) {
                val corpo = if (celestial and (1 shl it) != 0) 6310 else 6300
                modelos.getValue(corpo + it).forEach { malha ->
                    desenharEquipamento(
                            malha,
                            brilho and (1 shl it) != 0,
                            quadro,
                            primeiro,
                            6,
                    )
                }
            }
            if (mostrarAsas) {
                val asa = modelos.getValue(5020).first()
                prenderVoo(primeiro, quadro, 2)
                val intervalo = if (movendo) 40L else 80L
                desenharEquipamento(
                        asa,
                        brilho and 0x20 != 0,
                        (agora % (asa.quadros * intervalo)).toFloat() / intervalo,
                        quadrosCiclo = asa.quadros,
                )
            }
            armas.forEach { item ->
                val malhas = modelos[item.id + 1024] ?: return@forEach
                prenderVoo(primeiro, quadro, item.slot)
                malhas.forEach {
                    desenharEquipamento(it, item.nivel == 15)
                }
            }
        }

        /**
         * Places the next mesh on a flight bone: the back contributes only its position, while
         * hands use the full bone.
         */
        private fun prenderVoo(primeiro: Int, quadro: Float, osso: Int) {
            interpolarLigacaoVoo(osso, primeiro, quadro)
            if (osso == 2) alinharAsa(empunhadura)
            else Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
        }

        // Interpolates the bone matrix of a flight cycle of 6 frames into empunhadura.
        private fun interpolarLigacaoVoo(parte: Int, primeiro: Int, quadro: Float) {
            // With parte 1, primeiro 6 and quadro 2.5, base = (12 + 6) × 16 = 288, and the result
            // is blended halfway between the matrices at floats 320 and 336. Frame 5 blends toward
            // frame 0 of the same cycle.
            val indice = floor(quadro).toInt()
            val base = (parte * 12 + primeiro) * 16
            val a = indice * 16 + base
            val b = (indice + 1) % 6 * 16 + base
            for (i in empunhadura.indices) {
                val atual = ligacoesVoo[a + i]
                empunhadura[i] = (ligacoesVoo[b + i] - atual) * (quadro - indice) + atual
            }
        }

        /**
         * Keeps the hero's orientation and moves only to the bone's origin (column 3), pushed 0.15
         * along the bone's local Z axis (column 2). Wings therefore stay upright whatever the back
         * bone's rotation. The result is written into arma.
         */
        private fun alinharAsa(dorso: FloatArray) {
            heroi.copyInto(arma)
            Matrix.translateM(
                    arma,
                    0,
                    dorso[12] + dorso[8] * 0.15f,
                    dorso[13] + dorso[9] * 0.15f,
                    dorso[14] + dorso[10] * 0.15f,
            )
        }

        /**
         * Switches to the chrome glow mode for glowing pieces and then back to mode 1, so callers
         * must already be in mode 1.
         */
        private fun desenharEquipamento(
                malha: Malha,
                brilho: Boolean,
                quadro: Float = 0f,
                primeiro: Int = 0,
                quadrosCiclo: Int = 1,
        ) {
            if (brilho) GLES30.glUniform1i(modo, MODO_BRILHO_EQUIPAMENTO)
            desenhar(malha, quadro, primeiro, quadrosCiclo)
            if (brilho) GLES30.glUniform1i(modo, 1)
        }

        /**
         * Body meshes are 256 + class, else 256 + the class's low bits. For class low bits 1 with
         * exactly five parts, any part whose celestial bit is set is replaced by model 6200 +
         * part, which can glow.
         */
        private fun desenharCorpo(classe: Int, celestial: Int, quadro: Float, pose: Int, ciclo: Int, brilho: Int = 0) {
            val peças = modelos[256 + classe]
                ?: modelos[256 + (classe and 7)] ?: return
            peças.forEachIndexed { indice, peça ->
                // Peças celestiais da classe 1 trocam a malha do corpo pelas de 6200 + parte.
                val trocaCelestial = (classe and 7) == 1 && peças.size == 5 &&
                    celestial and (1 shl indice) != 0
                val variantes = if (trocaCelestial) modelos[6200 + indice] else null
                if (variantes == null) desenhar(peça, quadro, pose, ciclo)
                else {
                    variantes.forEach { variante ->
                        desenharEquipamento(variante, brilho and (1 shl indice) != 0, quadro, pose, ciclo)
                    }
                }
            }
        }

        /**
         * For each class, the correction is inverse(idle bone at idle frame 0) × walk rest bone.
         * The rest bone is the first of each slot's seven matrices, and slot 2 uses the back bone.
         * desenharRepouso multiplies the idle bone by this correction, so at idle frame 0 a weapon
         * sits exactly where the walk rest pose holds it. A non-invertible bone gets identity.
         * This requires carregarRepouso and carregarLigacoes to have run.
         */
        private fun prepararLigacoesRepouso() {
            ajustesLigacaoRepouso.clear()
            val inversa = FloatArray(16)
            ligacoesPrevia.forEach { (classe, ligacoes) ->
                val maos = empunhaduras[classe] ?: empunhaduras[classe and 7] ?: return@forEach
                val dorso = costas[classe] ?: costas[classe and 7] ?: return@forEach
                val acumulo = FloatArray(48)
                repeat(3) { slot ->
                    if (!Matrix.invertM(inversa, 0, ligacoes, slot * 16)) {
                        Matrix.setIdentityM(acumulo, slot * 16)
                        return@repeat
                    }
                    val saida = if (slot == 2) dorso else maos
                    val entrada = if (slot == 2) 0 else slot * 7 * 16
                    Matrix.multiplyMM(acumulo, slot * 16, inversa, 0, saida, entrada)
                }
                ajustesLigacaoRepouso[classe] = acumulo
            }
        }

        /**
         * A 2000 ms cycle in frame units; with 20 idle frames, 1500 ms gives 15.0.
         */
        private fun faseDoRepouso(): Float {
            val tempo = SystemClock.uptimeMillis() % 2000L
            return tempo * quadrosRepouso / 2000f
        }

        /**
         * Celestial class-1 parts use 6400 + slot. Otherwise the id is 4000 + class × 5 + slot,
         * falling back to the low bits; class 9 slot 4 tries 4049, then 4009.
         */
        private fun modeloRepouso(classe: Int, celestial: Int, slot: Int): Int {
            if ((classe and 7) == 1 && celestial and (1 shl slot) != 0)
                return 6400 + slot
            val modeloClasse = 4000 + (classe * 5 + slot)
            return if (modelos.containsKey(modeloClasse)) modeloClasse
            else 4000 + ((classe and 7) * 5 + slot)
        }

        /**
         * Finds the body height that rests the idle soles on the terrain. Each contact trajectory
         * is interpolated at the idle phase and turned by the hero angle; the terrain under it,
         * minus the contact's own height, is taken, and the highest result wins. Without contacts,
         * the given height is kept.
         */
        private fun apoioDoRepouso(
            cena: CyroVexLorencia.Cena,
            px: Float,
            py: Float,
            altura: Float,
            angulo: Float,
            classe: Int,
            celestial: Int,
            fase: Float,
        ): Float {
            val apoios = solasRepouso[modeloRepouso(classe, celestial, 4)]
                ?: return altura
            val anterior = fase.toInt()
            val proximo = (anterior + 1) % quadrosRepouso
            val tempo = fase - anterior
            val radianos = Math.toRadians(angulo.toDouble())
            val cosseno = Math.cos(radianos).toFloat()
            val seno = Math.sin(radianos).toFloat()
            val alturaChao = cena::altura
            fun solo(coordenadas: FloatArray): Float {
                fun eixo(indice: Int): Float {
                    val inicial = coordenadas[anterior * 3 + indice]
                    return inicial +
                        (coordenadas[proximo * 3 + indice] - inicial) * tempo
                }
                val x = px + eixo(0) * cosseno - eixo(1) * seno
                val y = py + eixo(0) * seno + eixo(1) * cosseno
                return CyroVexRaioTerreno.alturaNaMalha(x, y, alturaChao) / 100f - eixo(2)
            }
            return apoios.maxOfOrNull { solo(it) } ?: altura
        }

        /**
         * Draws the five idle parts, then the items. In a safe zone every item uses the back bone
         * plus posicionarArmaNasCostas; elsewhere each uses its slot's hand bone, corrected by
         * ajustesLigacaoRepouso. Wings follow on the back bone.
         */
        private fun desenharRepouso(
            classe: Int,
            celestial: Int,
            brilho: Int,
            equipamento: List<CyroVexHudPackets.Arma>,
            nasCostas: Boolean,
            fase: Float,
        ) {
            GLES30.glUniform1f(pesoAndar, 1f)
            for (slot in 0 until 5) {
                modelos[modeloRepouso(classe, celestial, slot)]?.forEach { malha ->
                    desenharEquipamento(malha, brilho and (1 shl slot) != 0, fase, quadrosCiclo = quadrosRepouso)
                }
            }
            val ligacoes = ligacoesPrevia[classe] ?: ligacoesPrevia[classe and 7] ?: return
            val anterior = fase.toInt()
            val proximo = (anterior + 1) % quadrosRepouso
            val acumulo = ajustesLigacaoRepouso[classe] ?: ajustesLigacaoRepouso[classe and 7]
            fun prender(slot: Int) {
                val inicial = (anterior * 3 + slot) * 16
                val final = (proximo * 3 + slot) * 16
                for (indice in ligacaoRepouso.indices)
                    ligacaoRepouso[indice] = ligacoes[inicial + indice] +
                        (ligacoes[final + indice] - ligacoes[inicial + indice]) * (fase - anterior)
                // Without corrections for the class, the raw idle bone is used.
                if (acumulo == null) ligacaoRepouso.copyInto(empunhadura)
                else Matrix.multiplyMM(empunhadura, 0, ligacaoRepouso, 0, acumulo, slot * 16)
            }
            fun enviar() {
                Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            }
            equipamento.forEach { item ->
                val malhas = modelos[1024 + item.id] ?: return@forEach
                prender(if (nasCostas) 2 else item.slot)
                if (nasCostas) {
                    posicionarArmaNasCostas(item.slot)
                }
                enviar()
                malhas.forEach { malha ->
                    desenharEquipamento(malha, item.nivel == 15)
                }
            }
            if (mostrarAsas && celestial and 0x20 != 0) {
                prender(2)
                alinharAsa(empunhadura)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                modelos[5020]?.forEach { malha ->
                    val milissegundos = SystemClock.uptimeMillis() %
                        (malha.quadros * 160L)
                    desenharEquipamento(
                        malha,
                        brilho and 0x20 != 0,
                        milissegundos.toFloat() / 160f,
                        quadrosCiclo = malha.quadros,
                    )
                }
            }
        }

        /**
         * Each slot holds 7 matrices: rest, then 6 walk frames. The walk matrix is interpolated
         * between frames, wrapping at the end, and then blended from rest by pesoDoQuadro. For
         * slot 1 (start 112) at frame 5.3, the matrices at 208 and 128 are mixed; weight 0 yields
         * the rest matrix.
         */
        private fun copiarLigacaoMundo(
            matrizes: FloatArray,
            inicial: Int,
            quadroAnimado: Float,
            pesoDoQuadro: Float,
        ) {
            val quadro = floor(quadroAnimado).toInt().coerceIn(0, 5)
            val inicio = inicial + (quadro + 1) * 16
            val fim = inicial + ((quadro + 1) % 6 + 1) * 16
            for (indice in empunhadura.indices) {
                val base = matrizes[inicial + indice]
                val primeiro = matrizes[inicio + indice]
                empunhadura[indice] = base +
                    ((matrizes[fim + indice] - primeiro) * (quadroAnimado - quadro) + primeiro - base) *
                    pesoDoQuadro
            }
        }

        /**
         * Wings sit on the back bone's interpolated walk position and flap on their own 160 ms
         * clock. pesoAndar is set to 1 for the wing mesh, then restored to the walk weight for the
         * weapons drawn next.
         */
        private fun desenharAsaCelestial(
            classe: Int,
            celestial: Int,
            quadroAnimado: Float,
            pesoDoQuadro: Float,
            brilho: Int = 0,
        ) {
            if (!mostrarAsas || celestial and 0x20 == 0) return
            val asas = costas[classe] ?: costas[classe and 7] ?: return
            val modelo = modelos[5020]?.firstOrNull() ?: return
            copiarLigacaoMundo(asas, 0, quadroAnimado, pesoDoQuadro)
            alinharAsa(empunhadura)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            GLES30.glUniform1f(pesoAndar, 1f)
            val milissegundos = SystemClock.uptimeMillis() % (modelo.quadros * 160L)
            val quadroAsa = milissegundos.toFloat() / 160f
            desenharEquipamento(
                modelo,
                brilho and 0x20 != 0,
                quadroAsa,
                quadrosCiclo = modelo.quadros,
            )
            GLES30.glUniform1f(pesoAndar, pesoDoQuadro)
        }

        /**
         * Hands use the slot's seven matrices at slot × 7 × 16 in empunhaduras. In a safe zone
         * every item uses the single back bone in costas, offset per slot.
         */
        private fun desenharArmas(
            equipamento: List<CyroVexHudPackets.Arma>,
            classe: Int,
            quadroAnimado: Float,
            pesoDoQuadro: Float,
            nasCostas: Boolean,
        ) {
            val ligacoes = if (nasCostas) costas else empunhaduras
            val matrizes = ligacoes[classe] ?: ligacoes[classe and 7] ?: return
            equipamento.forEach { item ->
                val malhas = modelos[1024 + item.id] ?: return@forEach
                val inicial = if (nasCostas) 0 else item.slot * 7 * 16
                copiarLigacaoMundo(matrizes, inicial, quadroAnimado, pesoDoQuadro)
                if (nasCostas) posicionarArmaNasCostas(item.slot)
                Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                malhas.forEach { malha ->
                    desenharEquipamento(malha, item.nivel == 15)
                }
            }
        }

        /**
         * Slot 0 goes to one side of the back (x −0.2) and the other slots to the other side (x
         * 0.2), each with its own fixed rotation.
         */
        private fun posicionarArmaNasCostas(slot: Int) {
            if (slot == 0) {
                Matrix.translateM(empunhadura, 0, -0.2f, 0.05f, 0.4f)
                Matrix.rotateM(empunhadura, 0, 90f, 0f, 0f, 1f)
                Matrix.rotateM(empunhadura, 0, 70f, 1f, 0f, 0f)
            } else {
                Matrix.translateM(empunhadura, 0, 0.2f, 0.15f, 0.4f)
                Matrix.rotateM(empunhadura, 0, 90f, 0f, 0f, 1f)
                Matrix.rotateM(empunhadura, 0, 180f, 0f, 1f, 0f)
                Matrix.rotateM(empunhadura, 0, -110f, 1f, 0f, 0f)
            }
        }

        /**
         * The last part of model 122 is drawn at every visible window in mode 3 (colour × 0.55,
         * zero alpha), with ONE/ONE blending and no depth writes, so it only brightens.
         */
        private fun desenharLuzDasJanelas(atual: Quadro) {
            if (janelas.isEmpty()) return
            val luz = modelos.getValue(122).last()
            GLES30.glUniform1i(modo, 3)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
            GLES30.glDepthMask(false)
            janelas.forEach { janela ->
                if (visivel(janela, atual)) {
                    GLES30.glUniformMatrix4fv(matrizModelo, 1, false, janela.transformacao, 0)
                    desenhar(luz)
                }
            }
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        /**
         * Celestial foot contacts apply only to class low bits 1, off supports, with the 0x10 bit
         * set and the contacts loaded.
         */
        private fun apoioComBotasCelestial(celestial: Int, apoio: CyroVexApoioParede?) =
            (classe and 7) == 1 && apoio == null &&
                celestial and 0x10 != 0 && contatoDosPesCelestial.isNotEmpty()

        /**
         * Each contact is a 9-frame trajectory: frame 0 is rest, 1..6 walk, and frame 7 (offset
         * 21) a support. The walk position is interpolated, blended from rest by pesoAndar and
         * turned by the hero angle. Points above 0.24 are skipped, and the highest
         * terrain-minus-height wins, else solo. With quadroAndar 3.4, frames 4 and 5 are blended
         * at 0.4.
         */
        private fun alturaDosPes(atual: Quadro, quadroAndar: Float): Float {
            val radianos = Math.toRadians(atual.angulo.toDouble())
            val cosseno = Math.cos(radianos).toFloat()
            val seno = Math.sin(radianos).toFloat()
            var altura = Float.NEGATIVE_INFINITY
            val passo = floor(quadroAndar).toInt().coerceIn(0, 5)
            val inicial = (passo + 1) * 3
            val final = ((passo + 1) % 6 + 1) * 3
            val fracao = quadroAndar - passo
            val alturaChao = atual.cena::altura
            fun coordenada(pe: FloatArray, indice: Int): Float {
                if (atual.apoio != null) return pe[21 + indice]
                val origem = pe[inicial + indice]
                val traçado = origem + (pe[final + indice] - origem) * fracao
                return pe[indice] + (traçado - pe[indice]) * atual.pesoAndar
            }
            val botasCelestial = apoioComBotasCelestial(atual.celestial, atual.apoio)
            for (pe in if (botasCelestial) contatoDosPesCelestial else contatoDosPes) {
                val y = coordenada(pe, 2)
                // Pontos do pé mais altos que 0,24 não apoiam o herói.
                if (y > 0.24f) continue
                val mundoX = atual.x + coordenada(pe, 0) * cosseno - coordenada(pe, 1) * seno
                val mundoY = atual.y + coordenada(pe, 0) * seno + coordenada(pe, 1) * cosseno
                val terreno = CyroVexRaioTerreno.alturaNaMalha(mundoX, mundoY, alturaChao) / 100f
                altura = maxOf(altura, terreno - y)
            }
            return if (altura.isFinite()) altura else atual.solo
        }

        /**
         * Items without a ground model, and items more than 16 units from the centre, are skipped.
         * Each item stands at its cell centre, lowered by its lowest vertex and raised 0.012, and
         * turned by chave % 8 × 45°. Non-jewel items also turn 90° about X, which maps their local
         * Y (the axis measured in lerMalha) onto world Z.
         */
        private fun desenharItensChao(atual: Quadro) {
            GLES30.glUniform1f(pesoAndar, 1f)
            atual.itensChao.forEach { pilha ->
                val altura = apoioItens[pilha.item.id] ?: return@forEach
                val x = pilha.x + 0.5f
                val y = pilha.y + 0.5f
                if (abs(x - atual.centroX) > 16f || abs(y - atual.centroY) > 16f) return@forEach
                val chao = CyroVexRaioTerreno.alturaNaMalha(x, y, atual.cena::altura) / 100f
                Matrix.setIdentityM(heroi, 0)
                Matrix.translateM(heroi, 0, x, y, chao - altura + 0.012f)
                Matrix.rotateM(heroi, 0, pilha.chave % 8 * 45f, 0f, 0f, 1f)
                if (!joiaComModelo(pilha.item.id)) {
                    Matrix.rotateM(heroi, 0, 90f, 1f, 0f, 0f)
                }
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                modelos[1024 + pilha.item.id]?.forEach(::desenhar)
            }
        }

        /**
         * Only skills 41 and 42 draw here, within duracaoGolpe. Skill 42 throws the slot-0 weapon
         * 0.8 ahead and 0.25 aside on an arc. With passoBk 0.54, at 215 ms the phase is 2.16, the
         * progress 0.54 and the height sin(0.54π) + 0.08 ≈ 1.07. The throw ends when the phase
         * reaches 4, at about 351 ms.
         */
        private fun desenharGolpes(atual: Quadro) {
            val agora = SystemClock.uptimeMillis()
            atual.golpes.forEach { golpe ->
                val idade = agora - golpe.inicio
                val duracao = duracaoGolpe(golpe.id)
                if (idade !in 0L until duracao || golpe.id != 41 && golpe.id != 42) return@forEach
                if (golpe.id == 42) desenharMarcasImpacto(atual, golpe, idade)
                val item = golpe.armas.firstOrNull { it.slot == 0 } ?: return@forEach
                val malhas = modelos[item.id + 1024] ?: return@forEach
                val solo = CyroVexRaioTerreno.alturaNaMalha(golpe.x, golpe.y, atual.cena::altura) / 100f
                if (golpe.id == 41) {
                    desenharGiro(golpe, tempoGiro(idade), solo, item, malhas, atual.matriz)
                    return@forEach
                }
                /* passoBk escala o avanço do golpe em quadros de 40 ms, mantendo a fração. */
                val faseGolpe = (idade - 55).toFloat() * golpe.passoBk / 40f
                if (faseGolpe !in 0f..4f) return@forEach
                val progressoGolpe = faseGolpe / 4f
                val altura = sin(progressoGolpe * Math.PI).toFloat() + 0.08f
                /* A arma avança à frente do atacante num arco de altura e gira de 65°
                 * até ficar alinhada com o rumo do golpe. */
                Matrix.setIdentityM(arma, 0)
                val rumo = Math.toRadians(golpe.angulo.toDouble())
                Matrix.translateM(
                    arma,
                    0,
                    golpe.x + (sin(rumo) * 0.80 - cos(rumo) * 0.25).toFloat(),
                    golpe.y - (cos(rumo) * 0.80 + sin(rumo) * 0.25).toFloat(),
                    solo + altura,
                )
                Matrix.rotateM(arma, 0, golpe.angulo, 0f, 0f, 1f)
                Matrix.rotateM(arma, 0, 65f * (1f - progressoGolpe), 0f, 1f, 0f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                GLES30.glUniform1f(pesoAndar, 1f)
                malhas.forEach { malha ->
                    desenharEquipamento(malha, item.nivel == 15)
                }
            }
        }

        /** Marcas de impacto do golpe 42, que esmaecem ao longo de 780 ms. */
        private fun desenharMarcasImpacto(atual: Quadro, golpe: Golpe, idade: Long) {
            val tempo = idade - 55L - 160f / golpe.passoBk
            if (tempo !in 0f..<780f) return
            /* As marcas surgem depois do avanço da arma, logo acima do chão. */
            val rumo = Math.toRadians(golpe.angulo.toDouble())
            val x = golpe.x + (sin(rumo) * .80 - cos(rumo) * .25).toFloat()
            val y = golpe.y - (cos(rumo) * .80 + sin(rumo) * .25).toFloat()
            val chao = CyroVexRaioTerreno.alturaNaMalha(x, y, atual.cena::altura) / 100f
            Matrix.setIdentityM(arma, 0)
            Matrix.translateM(arma, 0, x, y, chao + .025f)
            Matrix.rotateM(arma, 0, golpe.angulo, 0f, 0f, 1f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            GLES30.glDepthMask(false)
            GLES30.glUniform1i(modo, 12)
            GLES30.glUniform1f(opacidadeGolpe, 1f - tempo / 780f)
            listOf(6451, 6452, 6453).forEach { codigo ->
                modelos[codigo]?.forEach { malha -> desenhar(malha) }
            }
            GLES30.glUniform1f(opacidadeGolpe, 1f)
            GLES30.glUniform1i(modo, 1)
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        /**
         * Five copies, oldest first and each 40 ms behind, orbit the caster 1 unit above the
         * ground at raioGiro, moving 18° per 40 ms (450°/s). Each copy also yaws a further 30° per
         * step. Opacities are 0.3, 0.4, 0.5 and 0.6, and 1 for the newest; all copies fade after
         * 840 ms, so at 920 ms the factor is 0.5.
         */
        private fun desenharGiro(
            golpe: Golpe,
            idade: Long,
            solo: Float,
            item: CyroVexHudPackets.Arma,
            malhas: List<Malha>,
            camera: FloatArray,
        ) {
            val raio = raioGiro(item.id)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFuncSeparate(
                GLES30.GL_SRC_ALPHA,
                GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE,
                GLES30.GL_ONE_MINUS_SRC_ALPHA,
            )
            GLES30.glDepthMask(false)
            GLES30.glUniform1f(pesoAndar, 1f)
            /* Cinco cópias escalonadas de 40 ms formam um rastro acima do chão. */
            for (passado in 4 downTo 0) {
                val tempo = idade - passado * 40L
                if (tempo !in 0..999) continue
                val passos = tempo.toFloat() / 40f
                /* A órbita recua 18° a cada passo de 40 ms. */
                val orbita = golpe.angulo - 18f * passos
                val radianos = Math.toRadians(orbita.toDouble())
                Matrix.setIdentityM(arma, 0)
                Matrix.translateM(
                    arma,
                    0,
                    golpe.x + sin(radianos).toFloat() * raio,
                        golpe.y - cos(radianos).toFloat() * raio,
                        solo + 1f,
                    )
                    Matrix.rotateM(arma, 0, orbita - 30f * passos, 0f, 0f, 1f)
                    /* Deita a arma a 90° em torno do eixo Y. */
                    Matrix.rotateM(arma, 0, 90f, 0f, 1f, 0f)
                    GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                    /* As cópias mais antigas ficam mais transparentes e todas esmaecem
                     * nos últimos 160 ms. */
                    val opacidade = if (passado == 0) 1f else 0.7f - passado * 0.1f
                    GLES30.glUniform1f(
                        opacidadeGolpe,
                        opacidade * ((1000L - tempo).toFloat() / 160f).coerceAtMost(1f),
                    )
                    malhas.forEach { malha ->
                        desenharEquipamento(malha, item.nivel == 15)
                    }
                    // The spark keeps the weapon's position and turns about Z by the camera
                    // matrix's yaw, so the upright quad faces the viewer.
                    faiscaGiro?.let { faisca ->
                        val x = arma[12]
                        val y = arma[13]
                        val z = arma[14]
                        Matrix.setIdentityM(arma, 0)
                        Matrix.translateM(arma, 0, x, y, z)
                        Matrix.rotateM(
                            arma,
                            0,
                            Math.toDegrees(atan2(camera[4], camera[0]).toDouble()).toFloat(),
                            0f,
                            0f,
                            1f,
                        )
                        GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                        GLES30.glUniform1i(modo, MODO_FAISCA_GIRO)
                        desenhar(faisca)
                        GLES30.glUniform1i(modo, 1)
                    }
                }
                GLES30.glUniform1f(opacidadeGolpe, 1f)
                GLES30.glDepthMask(true)
                GLES30.glDisable(GLES30.GL_BLEND)
        }

        /**
         * Dead NPCs disappear 1600 ms after death, and NPCs outside the scene's cell range are
         * skipped. Each remaining NPC picks an action: 4 death, 2 or 3 an attack within the last
         * 630 ms, 1 moving, 0 standing. It then locates that action's frames and draws model 512 +
         * type, with type aliases and the walking-guard model.
         */
        private fun desenharNpcs(atual: Quadro) {
            val cena = atual.cena
            val agora = SystemClock.uptimeMillis()
            GLES30.glUniform1f(pesoAndar, 1f)
            atual.npcs.forEach { npc ->
                val morte = npc.morreu?.let { agora - it }
                if (morte != null && morte >= 1600L) return@forEach
                val x = npc.xVisual(agora)
                val y = npc.yVisual(agora)
                if (x.toInt() !in cena.inicioX until cena.fimX || y.toInt() !in cena.inicioY until cena.fimY) return@forEach
                val andandoGuarda = npc.guarda && npc.emMovimento(agora)
                if (npc.tipo == 34) {
                    /* O tipo 34 usa a pose de repouso com as armas do mago amaldiçoado. */
                    val solo = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                    Matrix.setIdentityM(heroi, 0)
                    Matrix.translateM(heroi, 0, x, y, solo)
                    Matrix.rotateM(heroi, 0, (npc.direcao - 1) * 45f, 0f, 0f, 1f)
                    GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                    desenharRepouso(0, 0, 0, armasMagoAmaldicoado, false, faseDoRepouso())
                    return@forEach
                }
                val tipoModelo = when (npc.tipo) {
                    /* Estes tipos usam o modelo de outro tipo. */
                    232 -> 233
                    247 -> GUARDA_COM_ALABARDA
                    else -> npc.tipo
                }
                // The walking guard model replaces the type's model only while a guard moves. A
                // type with no loaded model is skipped; carregarBichosVisiveis may load it on a
                // later frame.
                val modelo = modelos[if (andandoGuarda) MODELO_GUARDA_CAMINHADA else tipoModelo + 512] ?: return@forEach
                val solo = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                val tempoGolpe = npc.iniciouAtaque?.let { agora - it }
                val acao = when {
                    morte != null -> 4
                    // Attacks alternate by count: golpes 1, 4 and 7 use action 2, and all other
                    // counts use action 3.
                    tempoGolpe != null && tempoGolpe < 630L -> if ((npc.golpes - 1) % 3 == 0) 2 else 3
                    npc.emMovimento(agora) -> 1
                    else -> 0
                }
                // primeiroAcao sums the counts of the earlier actions; with counts 10, 8, 6, 6,
                // 12, action 3 starts at frame 24. The spider uses offsets read from its own file
                // instead.
                val quadrosAcao = if (npc.tipo == 3) quadrosAranha else quadrosMonstros[npc.tipo]
                val primeiroAcao = if (npc.tipo == 3) inicioAranha[acao]
                    else quadrosAcao?.take(acao)?.sum() ?: 0
                val ciclo = quadrosAcao?.get(acao) ?: modelo.first().quadros
                /* Duração de cada quadro, em ms, conforme o tipo e a ação. */
                val intervaloAcao = when {
                    npc.tipo == 251 -> 105L
                    npc.monstro && acao != 0 -> 90L
                    else -> 160L
                }
                // Deaths and monster attacks play from their start time. Other loops use the clock
                // plus id × 173 ms, so identical NPCs do not move in step.
                val tempoAcao = when {
                    morte != null -> morte
                    npc.monstro && acao in 2..3 -> requireNotNull(tempoGolpe)
                    else -> agora + npc.id * 173L
                }
                // A walking guard maps two strides of faseCaminhada onto one cycle. Monster
                // attacks and deaths play once and hold their last frame; everything else loops.
                // For example, a 10-frame idle at 160 ms with tempoAcao 123456 is 256 ms into its
                // loop, which is frame 1.6.
                val quadro = if (andandoGuarda) {
                    ciclo * (npc.faseCaminhada(agora) % 2f) / 2f
                } else if (npc.monstro && acao >= 2) {
                    (tempoAcao.toFloat() / intervaloAcao).coerceAtMost(ciclo - 1f)
                } else {
                    ((tempoAcao % (ciclo * intervaloAcao)).toFloat() / intervaloAcao)
                }
                /* O guarda que caminha vira para a trajetória; os demais usam as oito direções. */
                val angulo = if (andandoGuarda) {
                    // The heading comes from the visual position 16 ms before and 16 ms after now.
                    // It uses the same −Y facing convention, atan2(dx, −dy).
                    val antes = agora - 16L
                    val depois = agora + 16L
                    Math.toDegrees(
                        atan2(
                            (npc.xVisual(depois) - npc.xVisual(antes)).toDouble(),
                            (npc.yVisual(antes) - npc.yVisual(depois)).toDouble(),
                        ),
                    ).toFloat()
                } else {
                    (npc.direcao - 1) * 45f
                }
                /* Os guardas recebem sombra e apoiam os pés no relevo. */
                val altura = if (npc.guarda) {
                    desenharSombra(x, y, solo)
                    // desenharSombra left mode 2 set, so the lit mode is restored before the body
                    // is drawn.
                    GLES30.glUniform1i(modo, 1)
                    alturaDosPesGuarda(cena, x, y, solo, angulo, quadro, ciclo, andandoGuarda)
                } else {
                    solo
                }
                Matrix.setIdentityM(heroi, 0)
                Matrix.translateM(heroi, 0, x, y, altura)
                Matrix.rotateM(heroi, 0, angulo, 0f, 0f, 1f)
                // Type 251 is drawn at 95% size and animates at 105 ms per frame.
                if (npc.tipo == 251) Matrix.scaleM(heroi, 0, .95f, .95f, .95f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                val cromado = npc.tipo == 236 || npc.tipo == 43 || npc.tipo in 53..54 ||
                    npc.tipo in 78..83
                // Chrome types use mode 5, with a reflection phase that cycles every 10 s.
                if (cromado) {
                    GLES30.glUniform1i(modo, 5)
                    GLES30.glUniform1f(faseCromo, (agora - inicioAmbiente) % 10_000L * .0001f)
                }
                modelo.forEach { malha -> desenhar(malha, quadro, primeiroAcao, ciclo) }
                if (cromado) GLES30.glUniform1i(modo, 1)
            }
        }

        /**
         * Leaves mode 2 set; callers restore their own mode afterwards.
         */
        private fun desenharSombra(x: Float, y: Float, solo: Float) {
            GLES30.glUniform1i(modo, 2)
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, x, y, solo + .012f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            GLES30.glDepthMask(false)
            desenhar(requireNotNull(sombra))
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        /**
         * Skips contacts whose trajectory length differs from the current cycle × 3 (18 floats
         * match a 6-frame cycle), and skips points above 0.06. Among the rest, the highest
         * terrain-minus-height sets the body height.
         */
        private fun alturaDosPesGuarda(
            cena: CyroVexLorencia.Cena,
            x: Float,
            y: Float,
            solo: Float,
            angulo: Float,
            quadro: Float,
            quadrosCiclo: Int,
            andando: Boolean,
        ): Float {
            /* Os contatos dos pés estão no espaço local do guarda; são girados para o mundo
             * antes de sondar o relevo, e o contato mais alto apoia o corpo. */
            val radianos = Math.toRadians(angulo.toDouble())
            val cosseno = cos(radianos).toFloat()
            val seno = sin(radianos).toFloat()
            val quadroInteiro = quadro.toInt()
            val proximo = (quadroInteiro + 1) % quadrosCiclo
            val fracao = quadro - quadroInteiro
            val mundo = cena::altura
            var melhor = Float.NEGATIVE_INFINITY
            (if (andando) contatoDosPesGuardaCaminhada else contatoDosPesGuarda).forEach { contato ->
                if (contato.size != quadrosCiclo * 3) return@forEach
                fun componente(indice: Int): Float {
                    val atual = contato[quadroInteiro * 3 + indice]
                    return atual + (contato[proximo * 3 + indice] - atual) * fracao
                }
                val px = componente(0)
                val py = componente(1)
                val z = componente(2)
                if (z > .06f) return@forEach
                melhor = max(
                    melhor,
                    CyroVexRaioTerreno.alturaNaMalha(
                        x + px * cosseno - py * seno,
                        y + px * seno + py * cosseno,
                        mundo,
                    ) / 100f - z,
                )
            }
            return melhor.takeIf { it.isFinite() } ?: solo
        }

        /**
         * Other players are drawn in priority order: the skill pose when standing, then flight,
         * then the idle pose when standing and the idle model exists. Otherwise the body is drawn
         * at rest (weight 0, frame 0) or walking (weight 1, frames 1..6). Their celestial pieces
         * are drawn without glow.
         */
        private fun desenharJogadores(atual: Quadro) = atual.jogadores.forEach { jogador ->
            val classe = jogador.dados.classe
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, jogador.x, jogador.y, jogador.z)
            Matrix.rotateM(heroi, 0, jogador.angulo, 0f, 0f, 1f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            val poseBk = if (jogador.fase == null) poseBk(atual, classe, jogador.dados.id) else null
            if (poseBk != null) {
                desenharPoseBk(jogador.dados.celestial, 0, jogador.dados.armas, poseBk)
                return@forEach
            }
            val segura = zonaSegura(atual.cena, jogador.x, jogador.y)
            if (podeVoar(classe, jogador.dados.celestial, segura)) {
                desenharVoo(jogador.dados.celestial, 0, jogador.dados.armas, jogador.fase != null)
                return@forEach
            }
            if (jogador.fase == null && modeloRepouso(classe, 0, slot = 1) in modelos) {
                val fase = faseDoRepouso()
                /* Apoia a pose de repouso no relevo. */
                heroi[14] = apoioDoRepouso(
                    cena = atual.cena,
                    px = jogador.x,
                    py = jogador.y,
                    altura = jogador.z,
                    angulo = jogador.angulo,
                    classe = classe,
                    celestial = jogador.dados.celestial,
                    fase = fase,
                )
                // heroi[14] is the translation z in column-major order. The rotation about Z did
                // not mix into it, so overwriting it changes only the height.
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                desenharRepouso(
                    classe,
                    jogador.dados.celestial,
                    0,
                    jogador.dados.armas,
                    segura,
                    fase,
                )
                return@forEach
            }
            val fase = jogador.fase ?: 0f
            val peso = if (jogador.fase == null) 0f else 1f
            val quadro = CyroVexPassada3d.quadro(fase)
            GLES30.glUniform1f(pesoAndar, peso)
            desenharCorpo(classe, jogador.dados.celestial, quadro, if (jogador.fase == null) 0 else 1, if (jogador.fase == null) 1 else 6)
            desenharAsaCelestial(classe, jogador.dados.celestial, quadro, peso)
            desenharArmas(jogador.dados.armas, classe, quadro, peso, segura)
        }



		/**
		 * Per map, the object types that are never drawn.
		 */
		private fun marcadorInvisivelNoPc(tipo: Int): Boolean =
			when (mapa) {
				0 -> tipo == 133
				1 -> tipo == 15060
				2 -> tipo == 15091 || tipo == 15100
				3 -> tipo == 15038
				7 -> tipo == 15039
				else -> false
			}

		// tipos de bicho que têm arquivo extra-<tipo>.dat nos assets
		private val catalogoBichos: Set<Int> by lazy {
			// Listed once, on first use from the GL thread, and kept for the Motor's lifetime.
			// Names whose middle part is not an integer are dropped.
			context.assets.list("cyrovex/monstros")
				.orEmpty()
				.mapNotNull { item ->
					if (!item.startsWith("extra-")) {
						null
					} else {
						item.removePrefix("extra-").removeSuffix(".dat").toIntOrNull()
					}
				}
				.toSet()
		}

		/**
		 * Rejects objects more than 39 units from the centre on either axis. It then projects a
		 * point 1 unit above the object's base and accepts it when clip-space x and y both stay
		 * under w + 12; at w = 10 that allows up to 22.
		 */
		private fun visivel(objeto: Objeto, quadro: Quadro): Boolean {
			if (abs(objeto.x - quadro.centroX) > 39f || abs(objeto.y - quadro.centroY) > 39f) {
				return false
			}
			ponto[0] = objeto.x
			ponto[1] = objeto.y
			ponto[2] = objeto.z + 1f
			ponto[3] = 1f
			Matrix.multiplyMV(clip, 0, quadro.matriz, 0, ponto, 0)
			val margem = clip[3] + 12f
			return abs(clip[0]) < margem && abs(clip[1]) < margem
		}


		/**
		 * Takes at most two distinct types per frame that have an extra file and no model yet.
		 * Each file holds five action frame counts, a height read by alturaNpc, and a model block.
		 * alturasBichos is replaced by a new map, so the UI thread reading through the volatile
		 * field always sees a complete one.
		 */
		private fun carregarBichosVisiveis(npcs: List<CyroVexHudPackets.Npc>) {
			val tipos = npcs.asSequence().map { it.tipo }.distinct()
				.filter { catalogoBichos.contains(it) && !modelos.containsKey(it + 512) }
				.take(2)
			tipos.forEach { tipo ->
				val altura = DataInputStream(context.assets.open("cyrovex/monstros/extra-$tipo.dat").buffered()).use { entrada ->
					quadrosMonstros[tipo] = IntArray(5) { entrada.readUnsignedByte() }
					val lida = entrada.readFloat()
					lerModelos(entrada)
					check(entrada.read() == -1)
					lida
				}
				alturasBichos = alturasBichos + (tipo to altura)
			}
		}

		/**
		 * Disables further drawing until the next surface is created, and reports false to the UI
		 * thread through pronto.
		 */
		private fun falhar(erro: Exception) {
			inicializado = false
			Log.e(TAG, "Cena 3D indisponível", erro)
			pronto(false)
		}

		/**
		 * Order matters: idle bindings and models come first, then the hand and back bindings,
		 * then the corrections that need both. magias-bk.dat sets totalQuadrosBk before its own
		 * models are checked against it. Map 0 reads its objects from lorencia-3d.dat and picks
		 * the windows and the fountain from them; other maps read objects from their own
		 * objetos.dat.
		 */
		private fun carregarModelos() {
			carregarRepouso("mundo-repouso.dat")
			DataInputStream(context.assets.open("cyrovex/lorencia/impacto-pc.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/npcs-pc.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			contatoDosPes.clear()
			contatoDosPesCelestial.clear()
			contatoDosPesGuarda.clear()
			contatoDosPesGuardaCaminhada.clear()
			carregarLigacoes("empunhaduras.dat", 2, empunhaduras)
			carregarLigacoes("costas-armas.dat", 1, costas)
			prepararLigacoesRepouso()
			DataInputStream(context.assets.open("cyrovex/lorencia/espadas.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/lorencia-3d.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				// The hero's own body model must be present.
				check(modelos.containsKey(classe + 256))
				if (mapa == 0) {
					objetos = lerObjetos(entrada)
				}
			}
			carregarEquipamentoCelestial()
			val arquivos = context.assets.list("cyrovex/monstros").orEmpty()
			// The per-map monster file is optional. It holds a count, then each type with five
			// action frame counts, then a model block.
			if ("mapa-$mapa.dat" in arquivos) {
				DataInputStream(context.assets.open("cyrovex/monstros/mapa-$mapa.dat").buffered()).use { entrada ->
					quadrosMonstros.clear()
					repeat(entrada.readUnsignedShort()) {
						val tipo = entrada.readUnsignedShort()
						quadrosMonstros[tipo] = IntArray(5) { entrada.readUnsignedByte() }
					}
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
			}
			if (mapa == 0) {
				DataInputStream(context.assets.open("cyrovex/lorencia/guarda-caminhada.dat").buffered()).use { entrada ->
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
				DataInputStream(context.assets.open("cyrovex/lorencia/aranha-lorencia.dat").buffered()).use { entrada ->
					// cada animação da aranha começa logo após o fim da anterior
					var inicio = 0
					// With counts 8, 6, … the starts are 0, 8, 14, ….
					for (i in quadrosAranha.indices) {
						inicioAranha[i] = inicio
						val quadros = entrada.readUnsignedByte()
						require(quadros > 0)
						quadrosAranha[i] = quadros
						inicio += quadros
					}
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/magias-bk.dat").buffered()).use { entrada ->
				acoesBk.clear()
				totalQuadrosBk = 0
				// Records come in MAGIAS_BK order. Each must have CyroVexAnimacaoBk.quadros + 2
				// frames and starts where the previous record ended.
				for (magia in MAGIAS_BK) {
					val quadros = entrada.readUnsignedByte()
					check(quadros == CyroVexAnimacaoBk.quadros(magia) + 2)
					acoesBk[magia] = AcaoBk(totalQuadrosBk, quadros)
					totalQuadrosBk += quadros
				}
				ligacoesBk = FloatArray(totalQuadrosBk * 3 * 16) { entrada.readFloat() }
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/voo-bk.dat").buffered()).use { entrada ->
				lerLigacoesVoo(entrada)
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			if (mapa == 0) {
				janelas = objetos.filter { it.tipo == 122 }
				fonte = objetos.firstOrNull { it.tipo == FONTE }
				return
			}
			DataInputStream(context.assets.open(CyroVexMapas.pasta(mapa) + "/objetos.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				objetos = lerObjetos(entrada)
				check(entrada.read() == -1)
			}
		}

		/**
		 * Replaces the whole array; voo-bk.dat starts with these 576 floats.
		 */
		private fun lerLigacoesVoo(entrada: DataInputStream) {
			ligacoesVoo = FloatArray(576) { entrada.readFloat() }
		}

		/**
		 * Heights per monster type, read with the extra files. The map is replaced, never mutated,
		 * so the UI thread can read it through alturaNpc.
		 */
		@Volatile var alturasBichos: Map<Int, Float> = emptyMap(); private set

        /**
         * Each object holds a type, a position, rotations about X, Y and Z in degrees, and a
         * uniform scale. The matrix is T · Rz · Ry · Rx · S, so the scale applies first and the Z
         * rotation last. The result is stably sorted by type, which lets onDrawFrame group objects
         * of the same mode.
         */
        private fun lerObjetos(entrada: DataInputStream): List<Objeto> {
            val total = entrada.readUnsignedShort()
            val objetos = ArrayList<Objeto>(total)
            for (i in 0 until total) {
                val id = entrada.readUnsignedShort()
                val x = entrada.readFloat()
                val y = entrada.readFloat()
                val z = entrada.readFloat()
                val rotacaoX = entrada.readFloat()
                val rotacaoY = entrada.readFloat()
                val rotacaoZ = entrada.readFloat()
                val escala = entrada.readFloat()
                val transformacao = FloatArray(16)
                Matrix.setIdentityM(transformacao, 0)
                Matrix.translateM(transformacao, 0, x, y, z)
                Matrix.rotateM(transformacao, 0, rotacaoZ, 0f, 0f, 1f)
                Matrix.rotateM(transformacao, 0, rotacaoY, 0f, 1f, 0f)
                Matrix.rotateM(transformacao, 0, rotacaoX, 1f, 0f, 0f)
                Matrix.scaleM(transformacao, 0, escala, escala, escala)
                objetos.add(Objeto(id, x, y, z, transformacao))
            }
            return objetos.sortedBy { it.tipo }
        }

        /**
         * Format: a class count, then for each class an id and total × 7 × 16 floats. Outside
         * selection, the hero's class must be present.
         */
        private fun carregarLigacoes(arquivo: String, total: Int, destino: MutableMap<Int, FloatArray>) {
            destino.clear()
            DataInputStream(context.assets.open("cyrovex/lorencia/$arquivo").buffered()).use { entrada ->
                val classes = entrada.readUnsignedByte()
                for (i in 0 until classes) {
                    val classeLigada = entrada.readUnsignedByte()
                    // 7 matrizes 4x4 por quadro
                    destino[classeLigada] = FloatArray(total * 7 * 16) { entrada.readFloat() }
                }
            }
            check(selecao || destino.containsKey(classe))
        }

        private fun carregarEquipamentoCelestial() {
            DataInputStream(context.assets.open("cyrovex/lorencia/equipamento-celestial.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
        }

        /**
         * Format: signature, textures, then models, each with an id, a part count, and for each
         * part a texture index and a mesh. A repeated id replaces and frees the earlier meshes.
         * Each part is routed by id to foot contacts, BK frame checks, selection height limits or
         * ground-item rest heights.
         */
        private fun lerModelos(entrada: DataInputStream) {
            // Assinatura "GL97" no início do arquivo
            check(entrada.readInt() == 0x474C3937)
            val texturas = IntArray(entrada.readUnsignedShort()) { lerTextura(entrada) }
            val totalModelos = entrada.readUnsignedShort()
            for (i in 0 until totalModelos) {
                val id = entrada.readUnsignedShort()
                val partes = entrada.readUnsignedShort()
                modelos.remove(id)?.forEach { it.liberar() }
                if (selecao) {
                    limitesPrevia.remove(id)
                }
                val malhas = ArrayList<Malha>(partes)
                for (parte in 0 until partes) {
                    val textura = texturas[entrada.readUnsignedShort()]
                    // Part 0 of models 6100 and 5020 clamps its texture at the edges instead of
                    // repeating it.
                    if ((id == 6100 || id == 5020) && parte == 0) {
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textura)
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
                    }
                    // Idle foot models (6404, and 4004..4054 when id % 5 is 4) feed solasRepouso,
                    // and 6204 feeds the celestial boots. The hero body feeds the walking
                    // contacts, and every part but the last of models 761 and the walking guard
                    // feeds the guard contacts.
                    val pes = when {
                        !selecao && (id == 6404 || (id in 4004..4054 && id % 5 == 4)) ->
                            solasRepouso.getOrPut(id) { ArrayList() }
                        !selecao && id == 6204 -> contatoDosPesCelestial
                        id == classe + 256 -> contatoDosPes
                        id == 761 && parte < partes - 1 -> contatoDosPesGuarda
                        id == MODELO_GUARDA_CAMINHADA && parte < partes - 1 -> contatoDosPesGuardaCaminhada
                        else -> null
                    }
                    val quadrosEsperados = totalQuadrosBk.takeIf {
                        it > 0 && (id in 6320..6324 || id in 6330..6334)
                    }
                    val idPrevia = id.takeIf { selecao && (it in 3000..4054 || it in 6400..6404) }
                    val itemChao = (id - 1024).takeIf { !selecao && it in 0 until 512 }
                    malhas.add(lerMalha(entrada, textura, pes, idPrevia, quadrosEsperados, itemChao))
                }
                modelos[id] = malhas
            }
        }

        /**
         * Reads a 32-bit length limited to 1..4194304 bytes (4 MiB), then the encoded image bytes.
         * They are decoded without premultiplied alpha and uploaded with repeat wrap.
         */
        private fun lerTextura(entrada: DataInputStream): Int {
            val tamanho = entrada.readInt()
            require(tamanho in 1..4194304)
            val bytes = ByteArray(tamanho)
            entrada.readFully(bytes)
            val opcoes = BitmapFactory.Options()
            opcoes.inPremultiplied = false
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opcoes))
            val textura = criarTextura(bitmap, GLES30.GL_REPEAT)
            bitmap.recycle()
            return textura
        }

        /**
         * Format: frame count, index count, vertex count, then the UVs, the positions frame after
         * frame as 16-bit fixed point, and 16-bit indices. A position is the raw value / 500, so a
         * raw 250 is 0.5 and the range is about ±65.5. Frames must be 1..64 unless
         * quadrosEsperados forces an exact count.
         */
        private fun lerMalha(
            entrada: DataInputStream,
            textura: Int,
            pes: MutableList<FloatArray>? = null,
            idPrevia: Int? = null,
            quadrosEsperados: Int? = null,
            itemChao: Int? = null
        ): Malha {
            val quadros = entrada.readUnsignedByte()
            val contagemIndices = entrada.readInt()
            val total = entrada.readUnsignedShort()
            val quadrosValidos = if (quadrosEsperados == null) quadros in 1..64 else quadros == quadrosEsperados
            require(quadrosValidos && contagemIndices in 3..1000000 && total > 0)
            val uv = FloatArray(total * 2) { entrada.readFloat() }
            val pontos = FloatArray(quadros * total * 3) { entrada.readShort() / 500f }
            val indices = ShortArray(contagemIndices) { entrada.readShort() }
            // Jewels with models measure Z and other items measure Y, over the first frame's
            // vertices. This matches the 90° X turn that desenharItensChao gives non-jewel items.
            if (itemChao != null) {
                val eixoVertical = if (joiaComModelo(itemChao)) 2 else 1
                val minimo = (0 until total).minOf { pontos[it * 3 + eixoVertical] }
                apoioItens.merge(itemChao, minimo) { atual, novo -> min(atual, novo) }
            }
            if (idPrevia != null) {
                // Pares (mínimo, máximo) de altura por quadro
                val limites = limitesPrevia.getOrPut(idPrevia) {
                    FloatArray(quadros * 2) { if (it % 2 == 0) Float.POSITIVE_INFINITY else Float.NEGATIVE_INFINITY }
                }
                // Parts of the same id share one array, so all of them must have the same frame
                // count; the limits cover every part.
                require(limites.size == quadros * 2)
                for (quadro in 0 until quadros) {
                    val minimo = quadro * 2
                    for (vertice in 0 until total) {
                        val z = pontos[(quadro * total + vertice) * 3 + 2]
                        limites[minimo] = min(limites[minimo], z)
                        limites[minimo + 1] = max(limites[minimo + 1], z)
                    }
                }
            }
            // Walking contact lists need 9 frames and ignore the last one when testing contact. A
            // vertex is kept when it is at or below 0.045 in any tested frame; for idle soles, the
            // threshold is 0.045 above the mesh's lowest z over all frames.
            if (pes != null) {
                val eCaminhada = pes === contatoDosPes || pes === contatoDosPesCelestial
                require(!eCaminhada || quadros == 9)
                val quadrosDeContato = if (eCaminhada) quadros - 1 else quadros
                var limiteContato = 0.045f
                if (solasRepouso.values.any { it === pes }) {
                    limiteContato = 0.045f + (2 until pontos.size step 3).minOf { pontos[it] }
                }
                for (vertice in 0 until total) {
                    val inicio = vertice * 3
                    // Guarda a trajetória dos vértices que tocam o chão em algum quadro
                    if ((0 until quadrosDeContato).any { pontos[it * total * 3 + inicio + 2] <= limiteContato }) {
                        // Element it holds axis it % 3 of this vertex at frame it / 3.
                        pes.add(FloatArray(quadros * 3) { pontos[it / 3 * total * 3 + inicio + it % 3] })
                    }
                }
            }
            return criarMalha(uv, pontos, indices, quadros, textura)
        }

        /**
         * Builds a (w+1) × (h+1) vertex grid over the Cena window, with heights divided by 100 and
         * UVs spanning 0..1. Each cell gets two triangles; for w = 2, cell 0 uses 0, 1, 4 and 0,
         * 4, 3. Indices are 16-bit, so the grid can hold at most 65536 vertices. The old terrain
         * and grass buffers are freed first.
         */
        private fun prepararTerreno(novo: CyroVexLorencia.Cena) {
            malhaTerreno?.liberar()
            val w = novo.fimX - novo.inicioX
            val h = novo.fimY - novo.inicioY
            val uv = FloatArray((w + 1) * (h + 1) * 2)
            val pontos = FloatArray((w + 1) * (h + 1) * 3)
            for (y in 0..h) {
                for (x in 0..w) {
                    val i = (w + 1) * y + x
                    pontos[i * 3] = (novo.inicioX + x).toFloat()
                    pontos[i * 3 + 1] = (novo.inicioY + y).toFloat()
                    pontos[i * 3 + 2] = novo.altura(novo.inicioX + x, novo.inicioY + y) / 100f
                    uv[i * 2] = x.toFloat() / w
                    uv[i * 2 + 1] = y.toFloat() / h
                }
            }
            // Dois triângulos por célula da grade
            val indices = ShortArray(w * h * 6)
            var p = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val inicio = (w + 1) * y + x
                    indices[p++] = inicio.toShort()
                    indices[p++] = (inicio + 1).toShort()
                    indices[p++] = (inicio + w + 2).toShort()
                    indices[p++] = inicio.toShort()
                    indices[p++] = (inicio + w + 2).toShort()
                    indices[p++] = (inicio + w + 1).toShort()
                }
            }
            malhaTerreno = criarMalha(uv, pontos, indices, 1, 0)
            grama?.liberar()
            grama = criarGrama(novo, w, h)
            cena = novo
        }

        /**
         * Map 0 only. A tile gets grass when channel 0 of its material is 0 and channel 2 is 0 at
         * all four corners. Each quad stands on the tile diagonal, from (x, y) to (x+1, y+1). Its
         * top edge is raised 1.28 and shifted −0.5 in x, a shift the vertex shader undoes to find
         * the blade root.
         */
        private fun criarGrama(
            cena: CyroVexLorencia.Cena,
            tamanhoX: Int,
            tamanhoY: Int
        ): Malha? {
            if (mapa != 0) return null

            var tiles = 0
            val uvs = FloatArray(
                tamanhoX * tamanhoY * 8
            )
            val pontos = FloatArray(
                tamanhoX * tamanhoY * 12
            )
            val ids = ShortArray(
                tamanhoX * tamanhoY * 6
            )
            for (y in cena.inicioY until cena.fimY) {
                for (x in cena.inicioX until cena.fimX) {
                    if (
                        materialEm(x, y, 0) != 0 ||
                        materialEm(x, y, 2) != 0 ||
                        materialEm(x + 1, y, 2) != 0 ||
                        materialEm(x, y + 1, 2) != 0 ||
                        materialEm(x + 1, y + 1, 2) != 0
                    ) {
                        continue
                    }

                    // Picks one of the four grass columns in the texture per tile.
                    val fase = (
                        (
                            (x + ((y xor (y shr 2)) * 73))
                            and 3
                        ) * 0.25f
                    )
                    // Corners 0 and 1 are the top edge, and odd corners lie at (x+1, y+1). For the
                    // column offset, x = 10 and y = 5 give 5 xor 1 = 4, 4 × 73 = 292, and (10 +
                    // 292) and 3 = 2, so fase is 0.5.
                    for (canto in 0 until 4) {
                        val deslocamentoX = canto and 1
                        val acima = canto < 2
                        val mundoX = x + deslocamentoX
                        val posicao = (
                            tiles * 12 +
                                canto * 3
                            )
                        val imagem = (
                            tiles * 8 +
                                canto * 2
                            )
                        pontos[posicao] = (
                            mundoX -
                                if (acima) 0.5f
                                else 0f
                            )
                        pontos[posicao + 1] = (
                            y + deslocamentoX
                                ).toFloat()
                        pontos[posicao + 2] = (
                            cena.altura(
                                mundoX,
                                y + deslocamentoX
                            ) / 100f +
                                if (acima) 1.28f
                                else 0f
                            )
                        uvs[imagem] = fase +
                            deslocamentoX * 0.25f
                        uvs[imagem + 1] = if (acima) {
                            0f
                        } else {
                            1f
                        }
                    }
                    val primeiro = tiles * 4
                    val indice = tiles * 6
                    ids[indice] = primeiro.toShort()
                    ids[indice + 1] = (primeiro + 1).toShort()
                    ids[indice + 2] = (primeiro + 3).toShort()
                    ids[indice + 3] = primeiro.toShort()
                    ids[indice + 4] = (primeiro + 3).toShort()
                    ids[indice + 5] = (primeiro + 2).toShort()
                    tiles++
                }
            }

            // The arrays were sized for every tile and are trimmed to the tiles actually used.
            return if (tiles == 0) {
                null
            } else {
                criarMalha(
                    uvs.copyOf(tiles * 8),
                    pontos.copyOf(tiles * 12),
                    ids.copyOf(tiles * 6),
                    1,
                    texturaGrama
                )
            }
        }

        // Terrain is a wrapping 256x256 grid with three material bytes per tile.
        private fun materialEm(
            x: Int,
            y: Int,
            canal: Int
        ): Int {
            // Coordinates wrap: x = −1 reads column 255, and x = 256 reads column 0.
            val tile = (
                ((y and 0xff) *
                    256) +
                    (x and 0xff)
                )
            return (
                materiaisTerreno[
                    tile * 3 + canal
                ].toInt() and 0xff
            )
        }

        /**
         * Creates a trilinear, mipmapped texture with the given wrap mode and leaves it bound on
         * the active unit. onSurfaceCreated relies on that binding when it adjusts unit 5.
         */
        private fun criarTextura(
            bitmap: Bitmap,
            borda: Int
        ): Int {
            val ids = IntArray(1)
            glGenTextures(1, ids, 0)
            glBindTexture(GL_TEXTURE_2D, ids[0])
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR_MIPMAP_LINEAR
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                borda
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                borda
            )
            GLUtils.texImage2D(
                GL_TEXTURE_2D,
                0,
                bitmap,
                0
            )
            glGenerateMipmap(GL_TEXTURE_2D)
            return ids[0]
        }

        /**
         * Vertex buffer layout: all UVs first, then the positions of every frame in order.
         * Attributes 1, 2 and 3 start at frame 0; desenhar later moves 1 and 2 for animated
         * meshes, while 3 stays at frame 0 as the rest pose. The VAO also records the index buffer
         * binding. porQuadro is one frame's byte size: 100 vertices give 300 floats, or 1200
         * bytes.
         */
        private fun criarMalha(
            uvs: FloatArray,
            pontos: FloatArray,
            ids: ShortArray,
            quadros: Int,
            textura: Int
        ): Malha {
            val buffers = IntArray(2)
            val arrays = IntArray(1)
            glGenBuffers(2, buffers, 0)
            glGenVertexArrays(1, arrays, 0)
            glBindVertexArray(arrays[0])

            val vertices = ByteBuffer.allocateDirect(
                (uvs.size + pontos.size) * 4
            ).order(
                ByteOrder.nativeOrder()
            ).asFloatBuffer()
            vertices.put(uvs).put(pontos).flip()
            glBindBuffer(
                GL_ARRAY_BUFFER,
                buffers[0]
            )
            glBufferData(
                GL_ARRAY_BUFFER,
                vertices.remaining() * 4,
                vertices,
                GL_STATIC_DRAW
            )

            val indices = ByteBuffer.allocateDirect(
                ids.size * 2
            ).order(
                ByteOrder.nativeOrder()
            ).asShortBuffer()
            indices.put(ids).flip()
            glBindBuffer(
                GL_ELEMENT_ARRAY_BUFFER,
                buffers[1]
            )
            glBufferData(
                GL_ELEMENT_ARRAY_BUFFER,
                indices.remaining() * 2,
                indices,
                GL_STATIC_DRAW
            )

            val pt0 = uvs.size * 4
            glVertexAttribPointer(
                0,
                2,
                GL_FLOAT,
                false,
                0,
                0
            )
            glVertexAttribPointer(
                1,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            glVertexAttribPointer(
                2,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            glVertexAttribPointer(
                3,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            for (i in 0 until 4) {
                glEnableVertexAttribArray(i)
            }

            return Malha(
                arrays[0],
                buffers[0],
                buffers[1],
                textura,
                ids.size,
                pontos.size / quadros * 4,
                quadros
            )
        }

        /**
         * Binds the VAO and the texture. For animated meshes, it repoints attributes 1 and 2 at
         * frame primeiro + floor(quadro) and the next frame within the cycle, and sets fase to the
         * fraction. The offsets skip the UV block of porQuadro × 2 / 3 bytes (800 for 100
         * vertices). With primeiro 1, a cycle of 6 and quadro 5.25, frames 6 and 1 are blended at
         * 0.25.
         */
        private fun desenhar(
            malha: Malha,
            quadro: Float = 0f,
            primeiro: Int = 0,
            quadrosCiclo: Int = 1
        ) {
            glBindVertexArray(malha.vao)
            glBindTexture(
                GL_TEXTURE_2D,
                malha.textura
            )
            if (malha.quadros > 1) {
                val atual = floor(quadro).toInt()
                    .coerceIn(0, quadrosCiclo - 1)
                val indiceAtual = primeiro + atual
                val indiceProximo = primeiro +
                    (atual + 1) % quadrosCiclo
                val pt0 = malha.porQuadro * 2 / 3
                glBindBuffer(
                    GL_ARRAY_BUFFER,
                    malha.vertices
                )
                glVertexAttribPointer(
                    1,
                    3,
                    GL_FLOAT,
                    false,
                    0,
                    pt0 + malha.porQuadro * indiceAtual
                )
                glVertexAttribPointer(
                    2,
                    3,
                    GL_FLOAT,
                    false,
                    0,
                    pt0 + malha.porQuadro * indiceProximo
                )
                glUniform1f(
                    fase,
                    quadro - atual
                )
            } else {
                glUniform1f(fase, 0f)
            }
            glDrawElements(
                GL_TRIANGLES,
                malha.quantidade,
                GL_UNSIGNED_SHORT,
                0
            )
        }

        /**
         * Compiles the trimmed source. A failed compile throws with the driver log, which
         * onSurfaceCreated turns into falhar.
         */
        private fun compilar(
            tipo: Int,
            fonte: String
        ): Int {
            val id = glCreateShader(tipo)
            glShaderSource(id, fonte.trimIndent())
            glCompileShader(id)
            val status = IntArray(1)
            glGetShaderiv(
                id,
                GL_COMPILE_STATUS,
                status,
                0
            )
            if (status[0] != GL_TRUE) {
                error(
                    glGetShaderInfoLog(id)
                )
            }
            return id
        }

        private fun criarPrograma(): Int {
            // Vertex stage: pose = mix(rest, mix(frame, next, fase), pesoAndar), so pesoAndar 0
            // shows the rest frame whatever the frame index. Mode 6 sways grass tops by up to 0.10
            // and tints them by luzTerreno at the blade root. Mode 7 sways by 5% of the height
            // above the object origin, capped at 0.10. Mode 0 passes on the terrain light and the
            // tile's blend alpha.
            val vert = compilar(
                GL_VERTEX_SHADER,
                """
                #version 300 es
                layout(location=0) in vec2 uv;
                layout(location=1) in vec3 ponto;
                layout(location=2) in vec3 proximo;
                layout(location=3) in vec3 repouso;
                uniform mat4 camera;
                uniform mat4 modelo;
                uniform float fase;
                uniform float pesoAndar;
                uniform float tempoVento;
                uniform highp int modo;
                uniform highp usampler2D mapaTerreno;
                uniform highp sampler2D luzTerreno;
                out vec2 textura;
                out vec3 mundo;
                out vec4 materialTerreno;
                void main() {
                    vec3 pose = mix(
                        repouso,
                        mix(ponto, proximo, fase),
                        pesoAndar
                    );
                    vec4 posicao = modelo * vec4(pose, 1.0);
                    materialTerreno = vec4(1.0);
                    if (modo == 6) {
                        float topo = 1.0 - uv.y;
                        vec2 raiz = ponto.xy +
                            vec2(topo * 0.5, 0.0);
                        posicao.y += sin(
                            raiz.x * 5.0 + tempoVento
                        ) * 0.10 * topo;
                        materialTerreno.rgb = texelFetch(
                            luzTerreno,
                            ivec2(raiz) & ivec2(255),
                            0
                        ).rgb;
                    } else if (modo == 7) {
                        float altura = max(
                            posicao.z - modelo[3].z,
                            0.0
                        );
                        posicao.y += sin(
                            modelo[3].x * 5.0 + tempoVento
                        ) * min(altura * 0.05, 0.10);
                    }
                    gl_Position = camera * posicao;
                    mundo = posicao.xyz;
                    textura = uv;
                    if (modo == 0) {
                        ivec2 tile = ivec2(ponto.xy) &
                            ivec2(255);
                        float alpha = float(
                            texelFetch(mapaTerreno, tile, 0).b
                        ) / 255.0;
                        materialTerreno = vec4(
                            texelFetch(
                                luzTerreno,
                                tile,
                                0
                            ).rgb,
                            alpha
                        );
                    }
                }
                """
            )
            // Fragment stage, by mode: 0 is terrain, which blends in a second material by alpha,
            // or replaces it fully when all four corners hold 255. 2 is the shadow disc, 4, 8 and
            // 9 scrolling water, 10 premultiplied glow, 3 window light, and 12 faded skill meshes.
            // Other modes discard alpha below 0.25; modes 1, 5, 7 and 11 are lit by a face normal
            // from screen derivatives, between 0.72 and 1.02. Modes 11 and 5 add a moving chrome
            // reflection.
            val frag = compilar(
                GL_FRAGMENT_SHADER,
                """
                #version 300 es
                precision highp float;
                in vec2 textura;
                in vec3 mundo;
                in vec4 materialTerreno;
                uniform sampler2D imagem;
                uniform sampler2D cromoPc;
                uniform float faseCromo;
                uniform float opacidadeGolpe;
                uniform float fluxoAgua;
                uniform highp int modo;
                uniform highp usampler2D mapaTerreno;
                uniform highp sampler2DArray materiais128;
                uniform highp sampler2DArray materiais256;
                uniform int totalMateriais;
                uniform int materiaisPequenos;
                out vec4 cor;
                vec3 amostrar(
                    int id,
                    vec2 dx,
                    vec2 dy
                ) {
                    if (totalMateriais == 14) {
                        float escala = ((materiaisPequenos >> id) & 1) == 1
                            ? 0.5
                            : 0.25;
                        return textureGrad(
                            materiais256,
                            vec3(mundo.xy * escala, float(id)),
                            dx * escala,
                            dy * escala
                        ).rgb;
                    }
                    const int fatias[9] = int[9](
                        0,
                        0,
                        1,
                        1,
                        2,
                        2,
                        3,
                        3,
                        4
                    );
                    float camada = float(fatias[id]);
                    if (id == 0 || id == 2 || id == 5 || id == 7) {
                        return textureGrad(
                            materiais256,
                            vec3(mundo.xy * 0.25, camada),
                            dx * 0.25,
                            dy * 0.25
                        ).rgb;
                    }
                    return textureGrad(
                        materiais128,
                        vec3(mundo.xy * 0.5, camada),
                        dx * 0.5,
                        dy * 0.5
                    ).rgb;
                }
                void main() {
                    if (modo == 0) {
                        vec2 dx = dFdx(mundo.xy);
                        vec2 dy = dFdy(mundo.xy);
                        ivec2 tile = ivec2(floor(mundo.xy)) &
                            ivec2(255);
                        uvec2 mapa = texelFetch(
                            mapaTerreno,
                            tile,
                            0
                        ).rg;
                        float alpha = materialTerreno.a;
                        vec3 base = amostrar(
                            int(mapa.r),
                            dx,
                            dy
                        );
                        if (mapa.g < uint(totalMateriais)) {
                            uint a = texelFetch(
                                mapaTerreno,
                                tile,
                                0
                            ).b;
                            uint b = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(1, 0)) &
                                    ivec2(255),
                                0
                            ).b;
                            uint c = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(1, 1)) &
                                    ivec2(255),
                                0
                            ).b;
                            uint d = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(0, 1)) &
                                    ivec2(255),
                                0
                            ).b;
                            if (
                                min(min(a, b), min(c, d)) == 255u
                            ) {
                                base = amostrar(
                                    int(mapa.g),
                                    dx,
                                    dy
                                );
                            } else if (alpha > 0.25) {
                                base = mix(
                                    base,
                                    amostrar(int(mapa.g), dx, dy),
                                    alpha
                                );
                            }
                        }
                        cor = vec4(base * materialTerreno.rgb, 1.0);
                        return;
                    }
                    if (modo == 2) {
                        float sombra = 1.0 - smoothstep(
                            0.08,
                            0.5,
                            length(textura - 0.5)
                        );
                        cor = vec4(
                            0.07,
                            0.05,
                            0.03,
                            sombra * 0.46
                        );
                        return;
                    }
                    if (modo == 4) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.85, 0.0);
                        return;
                    }
                    if (modo == 8) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb, 1.0);
                        return;
                    }
                    if (modo == 9) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.65, 0.0);
                        return;
                    }
                    vec4 base = texture(imagem, textura);
                    if (modo == 10) {
                        // A superfície da seleção usa alfa pré-multiplicado.
                        vec3 brilho = base.rgb * base.a;
                        float opacidade = max(
                            brilho.r,
                            max(brilho.g, brilho.b)
                        );
                        cor = vec4(brilho, opacidade);
                        return;
                    }
                    if (modo == 3) {
                        cor = vec4(base.rgb * 0.55, 0.0);
                        return;
                    }
                    if (modo == 12) {
                        cor = vec4(
                            base.rgb,
                            base.a * opacidadeGolpe
                        );
                        return;
                    }
                    if (base.a < 0.25) {
                        discard;
                    }
                    if (modo == 6) {
                        cor = vec4(base.rgb * materialTerreno.rgb, 1.0);
                        return;
                    }
                    float luz = 1.0;
                    if (modo == 1 || modo == 5 ||
                        modo == 7 || modo == 11) {
                        vec3 normal = normalize(
                            cross(dFdx(mundo), dFdy(mundo))
                        );
                        luz = 0.72 + 0.30 * max(
                            dot(
                                normal,
                                normalize(
                                    vec3(-0.40, -0.55, 0.76)
                                )
                            ),
                            0.0
                        );
                        if (modo == 11) {
                            vec2 uvCromo = normal.yz * 0.5 +
                                vec2(
                                    faseCromo,
                                    faseCromo * 2.0
                                );
                            vec3 reflexo = texture(
                                cromoPc,
                                uvCromo
                            ).rgb * vec3(0.46, 0.54, 0.85);
                            cor = vec4(
                                base.rgb * luz + reflexo,
                                opacidadeGolpe
                            );
                            return;
                        }
                        if (modo == 5) {
                            // O PC soma Chrome01 em movimento sobre a textura base do Golden Archer.
                            vec2 uvCromo = normal.yz * 0.5 +
                                vec2(
                                    faseCromo,
                                    faseCromo * 2.0
                                );
                            vec3 reflexo = texture(
                                cromoPc,
                                uvCromo
                            ).rgb * vec3(
                                1.0,
                                0.50,
                                0.0
                            );
                            cor = vec4(
                                base.rgb * (0.8 * luz) +
                                    reflexo,
                                1.0
                            );
                            return;
                        }
                    }
                    cor = vec4(base.rgb * luz, opacidadeGolpe);
                }
                """
            )

            // Shaders are deleted right after linking; GL keeps them alive while they are attached
            // to the program.
            val id = glCreateProgram()
            glAttachShader(id, vert)
            glAttachShader(id, frag)
            glLinkProgram(id)
            glDeleteShader(vert)
            glDeleteShader(frag)
            val status = IntArray(1)
            glGetProgramiv(
                id,
                GL_LINK_STATUS,
                status,
                0
            )
            if (status[0] != GL_TRUE) {
                error(
                    glGetProgramInfoLog(id)
                )
            }
            return id
        }

        /**
         * A skill's slice of the BK frame strip: its first frame and its frame count, which is two
         * more than CyroVexAnimacaoBk.quadros.
         */
        private data class AcaoBk(
            val inicio: Int,
            val total: Int
        )

        /**
         * A resolved skill pose: the skill id, its slice, and the fractional frame inside that
         * slice.
         */
        private data class PoseBk(
            val id: Int,
            val acao: AcaoBk,
            val quadro: Float
        )
    }

    companion object {
        const val TAG = "CyroVexOpenGL"

        /**
         * Items whose ground model is measured along Z. All other items are turned 90° about X
         * when they lie on the ground.
         */
        fun joiaComModelo(id: Int): Boolean =
            id == 399 ||
                id == 461 ||
                id == 462 ||
                id == 464 ||
                id == 470

        const val FONTE = 105
        const val GUARDA_COM_ALABARDA = 249
        const val MODELO_GUARDA_CAMINHADA = 780
        /**
         * Skill 41's spin starts 120 ms after the strike; tempoGiro subtracts this delay.
         */
        private const val ATRASO_GIRO_MS = 120L
        const val tempoUmaVoltaGiro = 920L
        /**
         * The order of the skill records in magias-bk.dat.
         */
        val MAGIAS_BK = listOf(18, 19, 20, 21, 22, 23, 41, 42, 43, 47, 48, 49)
        fun tempoGiro(idade: Long): Long = idade - ATRASO_GIRO_MS
        /**
         * Items 96..127 spin at a radius of 1.8; all other items, and null, spin at 1.5.
         */
        fun raioGiro(item: Int?): Float =
            if (item != null && item in 96..127) 1.8f else 1.5f

        /**
         * Branch order matters: 41 and 18 are also in MAGIAS_BK but get 1280 and 750 ms. The other
         * listed skills get 1800 ms, and everything else 580 ms.
         */
        fun duracaoGolpe(id: Int): Long = when (id) {
            41 -> 1280L
            18 -> 750L
            in MAGIAS_BK -> 1800L
            else -> 580L
        }
        /**
         * Positions of the three login ships; the login boat overlays are drawn at the same
         * points.
         */
        val BARCOS_LOGIN = listOf(-7f to 7f, 4f to 4f, -2f to -4f)
        /**
         * Deck positions of the crew members; index i also selects models 10 + 3i to 12 + 3i and
         * convesLogin[i].
         */
        val TRIPULACAO_LOGIN = listOf(-2f to -7.5f, -2.4f to -7.7f, 4f to 0.5f)

        // Shaders da cena em GLSL ES 3.00.
        const val VERTEX = """
            #version 300 es
            layout(location=0) in vec2 uv;
            layout(location=1) in vec3 ponto;
            layout(location=2) in vec3 proximo;
            layout(location=3) in vec3 repouso;
            uniform mat4 camera;
            uniform mat4 modelo;
            uniform float fase;
            uniform float pesoAndar;
            uniform float tempoVento;
            uniform highp int modo;
            uniform highp usampler2D mapaTerreno;
            uniform highp sampler2D luzTerreno;
            out vec2 textura;
            out vec3 mundo;
            out vec4 materialTerreno;
            void main() {
                vec3 pose = mix(repouso, mix(ponto, proximo, fase), pesoAndar);
                vec4 posicao = modelo * vec4(pose, 1.0);
                materialTerreno = vec4(1.0);
                if (modo == 6) {
                    float topo = 1.0 - uv.y;
                    vec2 raiz = ponto.xy + vec2(topo * 0.5, 0.0);
                    posicao.y += sin(raiz.x * 5.0 + tempoVento) * 0.10 * topo;
                    materialTerreno.rgb = texelFetch(luzTerreno, ivec2(raiz) & ivec2(255), 0).rgb;
                } else if (modo == 7) {
                    float altura = max(posicao.z - modelo[3].z, 0.0);
                    posicao.y += sin(modelo[3].x * 5.0 + tempoVento) * min(altura * 0.05, 0.10);
                }
                gl_Position = camera * posicao;
                mundo = posicao.xyz;
                textura = uv;
                if (modo == 0) {
                    ivec2 tile = ivec2(ponto.xy) & ivec2(255);
                    float alpha = float(texelFetch(mapaTerreno, tile, 0).b) / 255.0;
                    materialTerreno = vec4(texelFetch(luzTerreno, tile, 0).rgb, alpha);
                }
            }
        """
        /**
         * Matches the inline fragment source that criarPrograma compiles; changing one copy does
         * not change the other.
         */
        const val FRAGMENT = """
            #version 300 es
            precision highp float;
            in vec2 textura;
            in vec3 mundo;
            in vec4 materialTerreno;
            uniform sampler2D imagem;
            uniform sampler2D cromoPc;
            uniform float faseCromo;
            uniform float opacidadeGolpe;
            uniform float fluxoAgua;
            uniform highp int modo;
            uniform highp usampler2D mapaTerreno;
            uniform highp sampler2DArray materiais128;
            uniform highp sampler2DArray materiais256;
            uniform int totalMateriais;
            uniform int materiaisPequenos;
            out vec4 cor;
            vec3 amostrar(int id, vec2 dx, vec2 dy) {
                if (totalMateriais == 14) {
                    float escala = ((materiaisPequenos >> id) & 1) == 1 ? 0.5 : 0.25;
                    return textureGrad(materiais256, vec3(mundo.xy * escala, float(id)), dx * escala, dy * escala).rgb;
                }
                const int fatias[9] = int[9](0, 0, 1, 1, 2, 2, 3, 3, 4);
                float camada = float(fatias[id]);
                if (id == 0 || id == 2 || id == 5 || id == 7) {
                    return textureGrad(materiais256, vec3(mundo.xy * 0.25, camada), dx * 0.25, dy * 0.25).rgb;
                }
                return textureGrad(materiais128, vec3(mundo.xy * 0.5, camada), dx * 0.5, dy * 0.5).rgb;
            }
            void main() {
                if (modo == 0) {
                    vec2 dx = dFdx(mundo.xy);
                    vec2 dy = dFdy(mundo.xy);
                    ivec2 tile = ivec2(floor(mundo.xy)) & ivec2(255);
                    uvec2 mapa = texelFetch(mapaTerreno, tile, 0).rg;
                    float alpha = materialTerreno.a;
                    vec3 base = amostrar(int(mapa.r), dx, dy);
                    if (mapa.g < uint(totalMateriais)) {
                        uint a = texelFetch(mapaTerreno, tile, 0).b;
                        uint b = texelFetch(mapaTerreno, (tile + ivec2(1, 0)) & ivec2(255), 0).b;
                        uint c = texelFetch(mapaTerreno, (tile + ivec2(1, 1)) & ivec2(255), 0).b;
                        uint d = texelFetch(mapaTerreno, (tile + ivec2(0, 1)) & ivec2(255), 0).b;
                        if (min(min(a, b), min(c, d)) == 255u) {
                            base = amostrar(int(mapa.g), dx, dy);
                        } else if (alpha > 0.25) {
                            base = mix(base, amostrar(int(mapa.g), dx, dy), alpha);
                        }
                    }
                    cor = vec4(base * materialTerreno.rgb, 1.0);
                    return;
                }
                if (modo == 2) {
                    float sombra = 1.0 - smoothstep(0.08, 0.5, length(textura - 0.5));
                    cor = vec4(0.07, 0.05, 0.03, sombra * 0.46);
                    return;
                }
                if (modo == 4) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.85, 0.0);
                    return;
                }
                if (modo == 8) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb, 1.0);
                    return;
                }
                if (modo == 9) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.65, 0.0);
                    return;
                }
                vec4 base = texture(imagem, textura);
                if (modo == 10) {
                    // A superfície da seleção usa alfa pré-multiplicado.
                    vec3 brilho = base.rgb * base.a;
                    float opacidade = max(brilho.r, max(brilho.g, brilho.b));
                    cor = vec4(brilho, opacidade);
                    return;
                }
                if (modo == 3) {
                    cor = vec4(base.rgb * 0.55, 0.0);
                    return;
                }
                if (modo == 12) {
                    cor = vec4(base.rgb, base.a * opacidadeGolpe);
                    return;
                }
                if (base.a < 0.25) discard;
                if (modo == 6) {
                    cor = vec4(base.rgb * materialTerreno.rgb, 1.0);
                    return;
                }
                float luz = 1.0;
                if (modo == 1 || modo == 5 || modo == 7 || modo == 11) {
                    vec3 normal = normalize(cross(dFdx(mundo), dFdy(mundo)));
                    luz = 0.72 + 0.30 * max(dot(normal, normalize(vec3(-0.4, -0.55, 0.76))), 0.0);
                    if (modo == 11) {
                        vec2 uvCromo = normal.yz * 0.5 + vec2(faseCromo, faseCromo * 2.0);
                        vec3 reflexo = texture(cromoPc, uvCromo).rgb * vec3(0.46, 0.54, 0.85);
                        cor = vec4(base.rgb * luz + reflexo, opacidadeGolpe);
                        return;
                    }
                    if (modo == 5) {
                        // O PC soma Chrome01 em movimento sobre a textura base do Golden Archer.
                        vec2 uvCromo = normal.yz * 0.5 + vec2(faseCromo, faseCromo * 2.0);
                        vec3 reflexo = texture(cromoPc, uvCromo).rgb * vec3(1.0, 0.5, 0.0);
                        cor = vec4(base.rgb * (0.8 * luz) + reflexo, 1.0);
                        return;
                    }
                }
                cor = vec4(base.rgb * luz, opacidadeGolpe);
            }
        """
        /**
         * Shader modes: 10 is the premultiplied glow for the selection surface, 11 the chrome glow
         * on equipment, and 12 skill meshes faded by opacidadeGolpe.
         */
        const val MODO_BRILHO_PREVIA = 10
        const val MODO_BRILHO_EQUIPAMENTO = 11
        const val MODO_FAISCA_GIRO = 12
    }
}
