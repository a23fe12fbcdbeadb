package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

class CyroVexCenaOpenGL(
    context: Context,
    private val selecao: Boolean,
    private val login: Boolean
) : GLSurfaceView(context) {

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

    data class Jogador(
        val dados: CyroVexHudPackets.Jogador,
        val x: Float,
        val y: Float,
        val z: Float,
        val angulo: Float,
        val fase: Float?
    )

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
         * Deletes the vertex array and both buffers, but not the texture name. This must run on
         * the thread whose GL context created these objects.
         */
        fun liberar() {
            GLES30.glDeleteVertexArrays(1, intArrayOf(vao), 0)
            GLES30.glDeleteBuffers(2, intArrayOf(vertices, indices), 0)
        }
    }

    private class Motor(
        private val context: Context,
        private val classe: Int,
        private val selecao: Boolean,
        private val login: Boolean,
        private val mapa: Int,
        private val pronto: (Boolean) -> Unit
    ) : GLSurfaceView.Renderer {
        private var agua: Malha? = null
        /**
         * Volatile fields here may be written by one thread and read by another; the annotation
         * makes each write visible to the next read.
         */
        @Volatile
        var anguloPrevia: Float = 0.0F
        private var cena: CyroVexLorencia.Cena? = null
        private var convesLogin: Array<FloatArray>? = null
        private var exibiu: Boolean = false
        private var faiscaGiro: Malha? = null
        private var fase: Int = 0
        private var faseCromo: Int = 0
        private var fluxoAgua: Int = 0
        @Volatile
        private var fonte: Objeto? = null
        private var grama: Malha? = null
        private var inicializado: Boolean = false
        private var inicioAmbiente: Long = 0L
        private var malhaTerreno: Malha? = null
        private var materiaisTerreno: ByteArray? = null
        private var matrizCamera: Int = 0
        private var matrizModelo: Int = 0
        private var modo: Int = 0
        private var opacidadeGolpe: Int = 0
        private var passaro: Malha? = null
        private var pesoAndar: Int = 0
        @Volatile
        var previa: Previa? = null
        private var programa: Int = 0
        @Volatile
        var quadro: Quadro? = null
        private var sombra: Malha? = null
        private var tempoVento: Int = 0
        private var texturaGrama: Int = 0
        private var totalQuadrosBk: Int = 0
        private var ultimoTickLogin: Long = 0L

        @Volatile
        var efeitosAmbiente: Boolean = true
        @Volatile
        var mostrarAsas: Boolean = true
        @Volatile
        var topoPrevia: Float = 0.12F
        private val cameraPrevia = FloatArray(16)
        private val cameraVooPrevia = FloatArray(16)
        /**
         * Starts empty, so any read before it is filled sees no entries.
         */
        private var ligacoesVoo = FloatArray(0)
        private val projecaoLogin = FloatArray(16)
        private val visaoLogin = FloatArray(16)
        private val cameraLogin = FloatArray(16)
        private val acoesLogin = IntArray(3)
        private val inicioAcoesLogin = LongArray(3)
        private val ligacoesPrevia: MutableMap<Int, FloatArray> = LinkedHashMap()
        private val limitesPrevia: MutableMap<Int, FloatArray> = LinkedHashMap()
        private var quadrosRepouso: Int = 1
        private val ligacaoRepouso = FloatArray(16)
        private val ajustesLigacaoRepouso: MutableMap<Int, FloatArray> = LinkedHashMap()
        private val solasRepouso: MutableMap<Int, List<FloatArray>> = LinkedHashMap()
        private val quadrosMedidos = AtomicInteger()
        private val modelos: MutableMap<Int, List<Malha>> = LinkedHashMap()
        private var objetos: List<Objeto> = emptyList()
        private var janelas: List<Objeto> = emptyList()
        private val contatoDosPes: MutableList<FloatArray> = ArrayList()
        private val contatoDosPesCelestial: MutableList<FloatArray> = ArrayList()
        private val contatoDosPesGuarda: MutableList<FloatArray> = ArrayList()
        private val acoesBk: MutableMap<Int, AcaoBk> = LinkedHashMap()
        private var ligacoesBk = FloatArray(0)
        private val contatoDosPesGuardaCaminhada: MutableList<FloatArray> = ArrayList()
        private val quadrosAranha = IntArray(5)
        private val inicioAranha = IntArray(5)
        private val matrizAmbiente = FloatArray(16)
        /**
         * Filled with the identity matrix at construction, so it can be passed as a model matrix
         * with no further setup.
         */
        private val identidade = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        private val heroi = FloatArray(16)
        private val empunhaduras: MutableMap<Int, FloatArray> = LinkedHashMap()
        private val costas: MutableMap<Int, FloatArray> = LinkedHashMap()
        private val empunhadura = FloatArray(16)
        private val arma = FloatArray(16)
        private val ponto = FloatArray(4)
        private val clip = FloatArray(4)
        @Volatile
        var itens3d: Set<Int> = emptySet()
            private set
        private val apoioItens: MutableMap<Int, Float> = LinkedHashMap()
        @Volatile
        private var detalhesGraficos: Int = CyroVexGraficos(context).detalhes
        private val quadrosMonstros: MutableMap<Int, IntArray> = LinkedHashMap()
        @Volatile
        private var alturasBichos: Map<Int, Float> = emptyMap()
        /**
         * Loaded on first access rather than at construction, and then kept for the life of this
         * renderer.
         */
        private val catalogoBichos: Set<Int> by lazy { carregarCatalogoBichos() }
        private val armasMagoAmaldicoado: List<CyroVexHudPackets.Arma> = listOf(
            CyroVexHudPackets.Arma(0, 165),
            CyroVexHudPackets.Arma(1, 206)
        )

        /**
         * Reads and resets the counter in one atomic step, so a frame counted between the read and
         * the reset is never lost.
         */
        fun coletarQuadros(): Int = quadrosMedidos.getAndSet(0)

        // True when ambient effects are on and the source object lies within 26 units of the frame centre.
        fun efeitosProximos(): Boolean {
            if (!efeitosAmbiente) {
                return false
            }
            // Each volatile field is read once into a local, so the null check and the distance
            // test use the same snapshot even if another thread replaces it.
            val centro = fonte ?: return false
            val atual = quadro ?: return false
            // The test is a square, not a circle. An offset of (25, 25) counts as near even though
            // it is about 35 units away, while (26, 0) does not.
            return abs(centro.x - atual.centroX) < 26.0F && abs(centro.y - atual.centroY) < 26.0F
        }
    }
}
