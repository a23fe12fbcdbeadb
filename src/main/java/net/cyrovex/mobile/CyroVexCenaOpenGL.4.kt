package net.cyrovex.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import java.io.DataInputStream
import kotlin.random.Random

@SuppressLint("ViewConstructor")
class CyroVexCenaOpenGL(context: Context) : GLSurfaceView(context) {

    internal class Motor(
        private val context: Context,
        private val pronto: (Boolean) -> Unit
    ) : Renderer {

        @Volatile
        private var anguloPrevia = 0.0f
        private lateinit var convesLogin: Array<FloatArray>
        private var exibiu = false
        private var fluxoAgua = 0
        private var inicioAmbiente = 0L
        private var matrizCamera = 0
        private var matrizModelo = 0
        private var modo = 0
        private var pesoAndar = 0
        @Volatile
        private var previa: Previa? = null
        private var programa = 0
        @Volatile
        private var quadro: Quadro? = null
        private var ultimoTickLogin = 0L
        @Volatile
        private var topoPrevia = 0.0f
        private val cameraPrevia = FloatArray(16)
		private val projecaoLogin = FloatArray(16)
		private val visaoLogin = FloatArray(16)
		private val cameraLogin = FloatArray(16)
		private val acoesLogin = IntArray(TRIPULACAO_LOGIN.size)
		private val inicioAcoesLogin = LongArray(TRIPULACAO_LOGIN.size)
        private val ligacoesPrevia = mutableMapOf<Int, FloatArray>()
        private val limitesPrevia = mutableMapOf<Int, FloatArray>()
        private var quadrosRepouso = 0
        private val solasRepouso = mutableMapOf<Int, List<FloatArray>>()
        private val modelos = mutableMapOf<Int, List<Malha>>()
        private val heroi = FloatArray(16)
        private val arma = FloatArray(16)
        private val ponto = FloatArray(4)
        private val clip = FloatArray(4)
        @Volatile
        private var detalhesGraficos = 0

        private fun prepararPrevia() {
            // Samplers are tied to texture units 1 to 3. glUniform applies to the program in use,
            // so programa must already be bound.
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "mapaTerreno"), 1)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais128"), 2)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiais256"), 3)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glDepthFunc(GLES30.GL_LEQUAL)
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            limitesPrevia.clear()
            DataInputStream(context.assets.open("cyrovex/lorencia/selecao-3d.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                // Any trailing byte fails the check, which rejects an asset whose layout doesn't
                // match the reader.
                check(entrada.read() == -1)
            }
            carregarRepouso("selecao-repouso.dat")
            DataInputStream(context.assets.open("cyrovex/lorencia/previa-celestial.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
            DataInputStream(context.assets.open("cyrovex/lorencia/voo-bk.dat").buffered()).use { entrada ->
                lerLigacoesVoo(entrada)
            }
            DataInputStream(context.assets.open("cyrovex/lorencia/joias-chao.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                check(entrada.read() == -1)
            }
            carregarEquipamentoCelestial()
        }

        private fun carregarRepouso(arquivo: String) {
            solasRepouso.clear()
            DataInputStream(context.assets.open("cyrovex/lorencia/$arquivo").buffered()).use { entrada ->
                quadrosRepouso = entrada.readUnsignedByte()
                // At least two frames are needed because each frame blends into the next.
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
                // Each crew member gets one deck-height row with one value per ship frame.
                convesLogin = Array(TRIPULACAO_LOGIN.size) { FloatArray(quadros) { entrada.readFloat() } }
                check(entrada.read() == -1)
            }
            inicioAmbiente = SystemClock.uptimeMillis()
            acoesLogin.fill(0)
            inicioAcoesLogin.fill(0L)
            ultimoTickLogin = 0L
        }

        private fun desenharLogin() {
            val tempo = SystemClock.uptimeMillis() - inicioAmbiente
            // The camera pulls back one unit over the first 5120 ms, then holds. At 2560 ms
            // cameraY is -10.5.
            val cameraY = -10.0f - (tempo / 5120.0f).coerceIn(0.0f, 1.0f)
            Matrix.setLookAtM(visaoLogin, 0, 0.0f, cameraY, 5.0f, 0.0f, cameraY + 10.0f, 3.2367f, 0.0f, 0.0f, 1.0f)
            Matrix.multiplyMM(cameraLogin, 0, projecaoLogin, 0, visaoLogin, 0)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
            GLES30.glUniformMatrix4fv(matrizCamera, 1, false, cameraLogin, 0)
            GLES30.glUniform1f(pesoAndar, 1.0f)
            // Water offset runs from 0 toward -1 every 4000 ms and then wraps. At 1000 ms it is
            // -0.25.
            GLES30.glUniform1f(fluxoAgua, -(tempo % 4000L) * 0.00025f)
            objetoLogin(3, 0.0f, -5.2f, 0.0f, 0.0f, 10)
            objetoLogin(1, 0.0f, -5.2f, 0.0f, 0.0f, 10)
            objetoLogin(2, 0.0f, -5.2f, 0.0f, 0.0f, 8)
            // Additive glow is drawn without depth writes so glowing objects don't hide each
            // other. Depth writes and blending must be restored before the opaque ship and crew.
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
            GLES30.glDepthMask(false)
            // Bit 1 enables crew actions, bit 2 enables model 5 and bit 4 enables model 4 at each
            // boat.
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
            val totalBarco = convesLogin[0].size
            // Ship frames advance every 250 ms. With 8 frames the cycle is 2000 ms, so 1300 ms
            // gives frame 5.2.
            val quadroBarco = tempo % (totalBarco * 250L) * 0.004f
            // Guards against float rounding reaching totalBarco; proximoBarco wraps so the last
            // frame blends back into the first.
            val atualBarco = quadroBarco.toInt().coerceAtMost(totalBarco - 1)
            val proximoBarco = (atualBarco + 1) % totalBarco
            for ((x, y) in BARCOS_LOGIN) {
                objetoLogin(6, x, y, 0.0f, 180.0f, 1, quadroBarco)
            }
            // One random roll per 40 ms tick (25 per second) keeps the action rate independent of
            // frame rate. Each idle crew member starts an action with chance 2/128 per tick.
            val tick = tempo / 40L
            TRIPULACAO_LOGIN.forEachIndexed { indice, posicao ->
                // each crew member has three models starting at 10: idle and two actions
                val atual = acoesLogin[indice]
                val tempoAcao = tempo - inicioAcoesLogin[indice]
                val quadros = modelos.getValue(indice * 3 + 10 + atual).first().quadros
                // 0.00625 frames per ms is 160 ms per frame. An action ends once it reaches its
                // last frame, and the slot returns to idle.
                if (atual != 0 && tempoAcao * 0.00625f >= quadros - 1) {
                    acoesLogin[indice] = 0
                }
                if (detalhesGraficos and 1 != 0 && tick != ultimoTickLogin && acoesLogin[indice] == 0 &&
                    Random.nextInt(128) < 2
                ) {
                    // Picks action 1 or 2.
                    acoesLogin[indice] = Random.nextInt(1, 3)
                    inicioAcoesLogin[indice] = tempo
                }
                val acao = acoesLogin[indice]
                val id = indice * 3 + 10 + acao
                val total = modelos.getValue(id).first().quadros
                val quadro = if (acao == 0) {
                    // Idle loops, while an action holds on its last frame until it is reset above.
                    tempo * 0.00625f % total
                } else {
                    ((tempo - inicioAcoesLogin[indice]) * 0.00625f).coerceAtMost(total - 1.0f)
                }
                val conves = convesLogin[indice]
                // Deck height is interpolated between the same two ship frames, so the crew rises
                // and falls with the ship.
                val piso = conves[atualBarco] + (conves[proximoBarco] - conves[atualBarco]) * (quadroBarco - atualBarco)
                objetoLogin(id, posicao.first, posicao.second, piso, 180.0f, 1, quadro)
            }
            ultimoTickLogin = tick
            // The error check and pronto(true) run only on the first frame. A GL error throws
            // IllegalStateException instead.
            if (!exibiu) {
                check(GLES30.glGetError() == GLES30.GL_NO_ERROR) { "O primeiro quadro do login OpenGL retornou erro" }
                exibiu = true
                pronto(true)
            }
        }

        private fun objetoLogin(id: Int, x: Float, y: Float, z: Float, giro: Float, estilo: Int, quadro: Float = 0.0f) {
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, x, y, z)
            Matrix.rotateM(heroi, 0, giro, 0.0f, 0.0f, 1.0f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glUniform1i(modo, estilo)
            for (malha in modelos.getValue(id)) {
                desenhar(malha, quadro, total = malha.quadros)
            }
        }

        private fun desenharPrevia() {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
            // Clearing comes first, so with no preview the view is left transparent (clear alpha
            // is 0).
            val estado = previa ?: return
            if (estado.celestial) {
                desenharPreviaVoo(estado)
                confirmarPrevia()
                return
            }
            val personagem = estado.personagem
            val base = personagem.classe * 5 + 4000
            // The fallback masks the class to 0..7. Class 10 gives base 4050 and fallback 4010.
            val baseFallback = (personagem.classe and 7) * 5 + 4000
            val idade = SystemClock.uptimeMillis() - estado.inicio
            // The idle loop lasts 2000 ms over quadrosRepouso frames. With 16 frames, an age of
            // 500 ms gives phase 4.0.
            val faseRepouso = idade % 2000L * quadrosRepouso / 2000.0f
            val quadro = faseRepouso.toInt()
            val proximo = (quadro + 1) % quadrosRepouso
            val fracao = faseRepouso - quadro
            val camera = cameraPrevia
            val piso = limite(quadro, proximo, fracao, personagem, base, baseFallback, 4, 0, 0.0f)
            Matrix.setRotateM(heroi, 0, anguloPrevia, 0.0f, 0.0f, 1.0f)
            Matrix.translateM(heroi, 0, 0.0f, 0.0f, -piso)
            if (personagem.administrador) {
                // project the top of the head to place the badge above the character
                ponto[0] = 0.0f
                ponto[1] = 0.0f
                // Heights are relative to the lowered model, so the floor offset is taken off.
                // 0.11 adds a gap above the head.
                ponto[2] = limite(quadro, proximo, fracao, personagem, base, baseFallback, 0, 1, 1.95f) - piso + 0.11f
                ponto[3] = 1.0f
                Matrix.multiplyMV(clip, 0, camera, 0, ponto, 0)
                // Turns clip-space y into a fraction from the top of the view. An NDC y of 0.6
                // gives 0.2.
                topoPrevia = 0.5f - clip[1] * 0.5f / clip[3]
            }
            GLES30.glUniformMatrix4fv(matrizCamera, 1, false, camera, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1.0f)
            for (parte in 0 until 5) {
                val lista = modelos[idDaParte(personagem, base, baseFallback, parte)]
                if (lista != null) {
                    for (malha in lista) {
                        desenhar(malha, if (malha.quadros > 1) faseRepouso else 0.0f, total = malha.quadros)
                    }
                }
            }
            val ligacoes = ligacoesPrevia[personagem.classe] ?: ligacoesPrevia[personagem.classe and 7]
            if (ligacoes != null) {
                // Items 135 and 143 are never attached.
                estado.armas
                    .filterNot { it.id == 135 || it.id == 143 }
                    .forEach { arma ->
                        anexar(quadro, proximo, ligacoes, fracao, idade, arma.id + 1024, arma.slot)
                    }
                val asa = personagem.asa
                if (asa != null) {
                    anexar(quadro, proximo, ligacoes, fracao, idade, asa + 5000, 2)
                }
            }
            confirmarPrevia()
        }
    }
}
