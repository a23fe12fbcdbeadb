package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CyroVexCenaOpenGL(
    context: Context,
    private val selecao: Boolean,
    private val login: Boolean,
) : GLSurfaceView(context) {
    class Motor(private val context: Context,
                private val classe: Int,
                private val selecao: Boolean,
                private val login: Boolean,
                private val mapa: Int,
                private val pronto: (Boolean) -> Unit) : Renderer {
        private lateinit var materiaisTerreno: ByteArray
        private var programa = 0
        private var matrizCamera = 0
        private var matrizModelo = 0
        private var fase = 0
        private var pesoAndar = 0
        private var modo = 0
        private var faseCromo = 0
        private var fluxoAgua = 0
        private var tempoVento = 0
        private var opacidadeGolpe = 0
        @Volatile
        private var quadro: Quadro? = null
        private var cena: CyroVexLorencia.Cena? = null
        private var malhaTerreno: Malha? = null
        private var grama: Malha? = null
        private var sombra: Malha? = null
        private var faiscaGiro: Malha? = null
        private var texturaGrama = 0
        private var inicioAmbiente = 0L
        private var inicializado = false
        private var exibiu = false
        @Volatile
        private var efeitosAmbiente = false
        // Câmera em perspectiva da prévia da seleção.
        private val cameraPrevia = FloatArray(16)
        // Câmera ortográfica da prévia para os personagens que voam.
        private val cameraVooPrevia = FloatArray(16)
        // Projeção da tela de login.
        private val projecaoLogin = FloatArray(16)
        // Contagem de quadros desenhados.
        private val quadrosMedidos = AtomicInteger()
        // Partes de malha de cada tipo de modelo.
        private val modelos = HashMap<Int, List<Malha>>()
        private var objetos: List<Objeto> = emptyList()
        private val identidade = FloatArray(16)
        private val heroi = FloatArray(16)
        // Tipos de item que têm modelo 3D.
        @Volatile private var itens3d: Set<Int> = emptySet()
        private val apoioItens = HashMap<Int, Float>()

        // Máscara de bits dos efeitos gráficos ligados.
        @Volatile var detalhesGraficos = 0

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // The surface can be created again with a new context, and GL names from the old one
            // are then invalid. Clearing this state forces every resource to load again.
            inicializado = false
            exibiu = false
            cena = null
            malhaTerreno = null
            grama = null
            modelos.clear()
            itens3d = emptySet()
            apoioItens.clear()
            try {
                Log.i("CyroVexOpenGL", GLES30.glGetString(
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
                // Uniforms stay in the program, so this default of 1 holds until something changes
                // it.
                GLES30.glUniform1f(opacidadeGolpe, 1f)
                GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "imagem"), 0)
                // Login and selection need no terrain or models. They are marked ready here and
                // skip the rest.
                if (selecao || login) {
                    if (login) prepararLogin() else prepararPrevia()
                    inicializado = true
                    return
                }
                materiaisTerreno = CyroVexTerrenoPc.carregar(context.assets, programa, mapa)
                // Colour channels are kept as stored instead of being multiplied by alpha.
                val solo = BitmapFactory.Options().apply { inPremultiplied = false }
                // A file that cannot be decoded throws here. The catch then reports it and
                // inicializado stays false.
                val grama = context.assets.open("cyrovex/lorencia/grama-pc.png").use {
                    requireNotNull(BitmapFactory.decodeStream(it, null, solo))
                }
                texturaGrama = criarTextura(grama, GLES30.GL_REPEAT)
                grama.recycle()
                // Textura de reflexo na unidade 5; sem o arquivo, usa um bitmap de 1x1.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE5)
                // A null from decoding also falls through to the 1x1 bitmap.
                val cromo = try {
                    context.assets.open("cyrovex/lorencia/chrome01-pc.jpg").use { BitmapFactory.decodeStream(it) }
                } catch (_: IOException) { null }
                    ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                criarTextura(cromo, GLES30.GL_REPEAT)
                cromo.recycle()
                // This acts on the texture now bound on unit 5, so it must come before switching
                // back to unit 0.
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
                GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "cromoPc"), 5)
                // Later binds go to unit 0, which is the unit "imagem" reads.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                GLES30.glEnable(GLES30.GL_DEPTH_TEST)
                GLES30.glDepthFunc(GLES30.GL_LEQUAL)
                GLES30.glClearColor(0.12f, 0.15f, 0.12f, 1f)
                carregarModelos()
                val faisca = context.assets.open("cyrovex/lorencia/spark02.png").use {
                    BitmapFactory.decodeStream(it)!!
                }
                val idFaisca = criarTextura(faisca, GLES30.GL_CLAMP_TO_EDGE)
                faisca.recycle()
                faiscaGiro = criarMalha(
                    floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f),
                    floatArrayOf(-0.26f, 0f, -0.26f, 0.26f, 0f, -0.26f, 0.26f,
                        0f, 0.26f, -0.26f, 0f, 0.26f),
                    shortArrayOf(0, 1, 2, 0, 2, 3), 1, idFaisca)
                // This must run after the loading above. The volatile write publishes the whole
                // set at once.
                itens3d = apoioItens.keys.toSet()
                if (mapa == 0) carregarAmbiente()
                inicioAmbiente = SystemClock.uptimeMillis()
                // Quadrado sob o herói para a sombra.
                sombra = criarMalha(
                    floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
                    floatArrayOf(-0.48f, -0.37f, 0f, 0.48f, -0.37f, 0f, -0.48f, 0.37f, 0f, 0.48f, 0.37f, 0f),
                    shortArrayOf(0, 1, 3, 0, 3, 2), 1, 0)
                // Only reached when every step succeeded. Otherwise onDrawFrame keeps returning
                // early.
                inicializado = true
            } catch (erro: Exception) {
                falhar(erro)
            }
        }

        override fun onSurfaceChanged(gl: GL10?, largura: Int, altura: Int) {
            GLES30.glViewport(0, 0, largura, altura)
            // A zero height would make the aspect ratio infinite, so the projection is only
            // rebuilt for a real size.
            if (login && largura > 0 && altura > 0) {
                Matrix.perspectiveM(projecaoLogin, 0, 45f, largura.toFloat() / altura, 0.2f, 90f)
            }
            if (selecao && largura > 0 && altura > 0) {
                val projecao = FloatArray(16)
                val visao = FloatArray(16)
                val distancia = 8f
                val alturaPalco = 0.66f
                val alturaCamera = 0.97f
                // Half of the vertical view at unit distance. tan(14.9°) ≈ 0.266, times 0.66 gives
                // ≈ 0.176, so the fov below is about 19.9°.
                val meioCampo = Math.tan(Math.toRadians(14.9)).toFloat() * alturaPalco
                val fov = Math.toDegrees(2 * Math.atan(meioCampo.toDouble())).toFloat()
                Matrix.perspectiveM(projecao, 0, fov, largura.toFloat() / altura, 0.1f, 20f)
                val apoio = 0.53f / alturaPalco
                // Desloca a projeção na vertical para posicionar o palco na tela.
                projecao[9] = -alturaCamera / (distancia * meioCampo) - (1f - 2 * apoio)
                Matrix.setLookAtM(visao, 0, 0f, -distancia, alturaCamera, 0f, 0f, alturaCamera, 0f, 0f, 1f)
                Matrix.multiplyMM(cameraPrevia, 0, projecao, 0, visao, 0)
                // Projeção ortográfica, vista de cima, para o personagem que voa.
                val meioVoo = 1.6f * alturaPalco / 0.49f
                // Scaling the half width by the aspect ratio keeps the figure from being
                // stretched.
                val meioVooH = meioVoo * largura / altura
                Matrix.orthoM(projecao, 0, -meioVooH, meioVooH, 0.3f - meioVoo, 0.3f + meioVoo, 0.1f, 20f)
                Matrix.setLookAtM(visao, 0, 0f, -6f, 1.9f, 0f, 0f, 0.96f, 0f, 0f, 1f)
                Matrix.multiplyMM(cameraVooPrevia, 0, projecao, 0, visao, 0)
            }
        }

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
            // The volatile frame is read once, so the whole frame uses one snapshot. Nothing is
            // drawn before the first one arrives.
            val atual = quadro ?: return
            if (!inicializado) return
            try {
                // The terrain is rebuilt only when the scene changes.
                if (cena != atual.cena) prepararTerreno(atual.cena)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
                GLES30.glUniformMatrix4fv(matrizCamera, 1, false, atual.matriz, 0)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, identidade, 0)
                GLES30.glUniform1f(pesoAndar, 1f)
                GLES30.glUniform1i(modo, 0)
                desenhar(requireNotNull(malhaTerreno))
                val relogio = SystemClock.uptimeMillis()
                // O resto da divisão mantém o tempo do vento pequeno.
                GLES30.glUniform1f(tempoVento, (((relogio - inicioAmbiente) % 720000L) * 0.002f))
                (grama?.takeIf { efeitosAmbiente && detalhesGraficos and 0x10 != 0 })?.let {
                    GLES30.glUniform1i(modo, 6); desenhar(it)
                }
                desenharSombra(atual.x, atual.y, atual.solo)
                // Dentro da taberna, o teto não é desenhado.
                val tetoSome = mapa == 0 && CyroVexTetoLorencia.dentroDaTaberna(materiaisTerreno, atual.x, atual.y)
                var modoObjeto = -1
                objetos.forEach { objeto ->
                    if (!marcadorInvisivelNoPc(objeto.tipo) &&
                        !(tetoSome && CyroVexTetoLorencia.eTeto(objeto.tipo)) && visivel(objeto, atual)) {
                        // Types 20 to 25 are drawn in mode 7 and every other type in mode 1.
                        val m = if (objeto.tipo in 20..25) 7 else 1
                        // The uniform is sent only when the mode changes between objects.
                        if (modoObjeto != m) {
                            GLES30.glUniform1i(modo, m); modoObjeto = m
                        }
                        GLES30.glUniformMatrix4fv(matrizModelo, 1, false, objeto.transformacao, 0)
                        // getValue throws for a type with no loaded model, and the whole frame
                        // then fails.
                        val partes = modelos.getValue(objeto.tipo)
                        // Nos tipos 122 e 105 a última parte não é desenhada.
                        val ultimo = if (objeto.tipo != 122 && objeto.tipo != 105) partes.size else partes.lastIndex
                        for (i in 0 until ultimo) desenhar(partes[i])
                    }
                }
                // The object loop may have left mode 7 set.
                GLES30.glUniform1i(modo, 1)
                desenharItensChao(atual)
                carregarBichosVisiveis(atual.npcs)
                desenharNpcs(atual)
                desenharJogadores(atual)
                val quadroAndar = CyroVexPassada3d.quadro(atual.fase)
                // Reset every frame, because translate and rotate build on the current matrix.
                Matrix.setIdentityM(heroi, 0)
                val apoio = atual.apoio
                val segura = zonaSegura(atual.cena, atual.x, atual.y)
                val voando = apoio == null && podeVoar(classe, atual.celestial, segura)
                val emRepouso = apoio == null && !voando && atual.pesoAndar <= 0f
                    && modelos.containsKey(modeloRepouso(classe, 0, 1))
                // Cycles from 0 to 1 every 3.5 s, so 1750 ms gives 0.5. When neither condition
                // holds, the uniform keeps its last value.
                if (atual.brilhoCelestial != 0) {
                    GLES30.glUniform1f(faseCromo, (SystemClock.uptimeMillis() % 3500L) / 3500f)
                } else if (atual.armas.any { it.nivel == 15 }) {
                    GLES30.glUniform1f(faseCromo, (SystemClock.uptimeMillis() % 3500L) / 3500f)
                }
                val poseBk = poseBk(atual, classe, null)
                val fase = faseDoRepouso()
                // Height priority is BK pose, then rest, then seated on a support, then flying,
                // then walking feet.
                val z = if (poseBk != null) atual.solo
                    else if (emRepouso) apoioDoRepouso(atual.cena, atual.x, atual.y, atual.solo, atual.angulo, classe, atual.celestial, fase)
                    else if (apoio != null && apoio.sentado) apoio.z + apoio.alturaAssento - 0.5f
                    else if (voando) atual.solo else alturaDosPes(atual, quadroAndar)
                Matrix.translateM(heroi, 0, atual.x, atual.y, z)
                Matrix.rotateM(heroi, 0, atual.angulo, 0f, 0f, 1f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                // On a support the walk weight is forced to 1.
                GLES30.glUniform1f(pesoAndar, if (apoio != null) 1f else atual.pesoAndar)
                val pose = when {
                    apoio?.sentado == true -> 8
                    apoio != null -> 7
                    else -> 1
                }
                when {
                    poseBk != null -> desenharPoseBk(atual.celestial, atual.brilhoCelestial, atual.armas, poseBk)
                    voando -> desenharVoo(atual.celestial, atual.brilhoCelestial, atual.armas, atual.pesoAndar > 0.5f)
                    emRepouso -> desenharRepouso(classe, atual.celestial, atual.brilhoCelestial, atual.armas, segura, fase)
                    else -> {
                        desenharCorpo(classe, atual.celestial, if (apoio != null) 0f else quadroAndar, pose,
                            if (apoio != null) 1 else 6,
                            atual.brilhoCelestial)
                        desenharAsaCelestial(classe, atual.celestial, quadroAndar, atual.pesoAndar, atual.brilhoCelestial)
                        if (apoio == null) desenharArmas(atual.armas, classe, quadroAndar, atual.pesoAndar, segura)
                    }
                }
                desenharGolpes(atual)
                if (detalhesGraficos and 8 != 0 && efeitosProximos()) desenharAmbiente(atual)
                if (efeitosAmbiente && detalhesGraficos and 2 != 0) desenharLuzDasJanelas(atual)
                // Only the first frame checks for GL errors. pronto(true) is called once, and an
                // error goes to falhar instead.
                if (!exibiu) {
                    if (GLES30.glGetError() != GLES30.GL_NO_ERROR) throw IllegalStateException(
                        "O primeiro quadro OpenGL retornou erro")
                    exibiu = true
                    pronto(true)
                }
                quadrosMedidos.incrementAndGet()
            } catch (erro: Exception) {
                falhar(erro)
            }
        }
    }
}
