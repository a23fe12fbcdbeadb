package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import java.io.DataInputStream
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class CyroVexCenaOpenGL(
        contexto: Context,
) : GLSurfaceView(contexto) {

    class Motor(private val context: Context, private val pronto: (Boolean) -> Unit) : GLSurfaceView.Renderer {

        private lateinit var agua: Malha
        @Volatile private var anguloPrevia = 0f
        private var exibiu = false
        private var fase = 0
        private var fluxoAgua = 0
        @Volatile private var fonte: Objeto? = null
        private var inicioAmbiente = 0L
        private var matrizCamera = 0
        private var matrizModelo = 0
        private var modo = 0
        private lateinit var passaro: Malha
        private var pesoAndar = 0
        @Volatile private var quadro: Quadro? = null
        private var totalQuadrosBk = 0
        @Volatile private var mostrarAsas = false
        @Volatile private var topoPrevia = 0f
        private val cameraVooPrevia = FloatArray(16)
        private var ligacoesVoo = FloatArray(0)
        private val limitesPrevia = mutableMapOf<Int, FloatArray>()
        private val ligacaoRepouso = FloatArray(16)
        private val modelos = mutableMapOf<Int, List<Malha>>()
        private val acoesBk = mutableMapOf<Int, AcaoBk>()
        private var ligacoesBk = FloatArray(0)
        private val matrizAmbiente = FloatArray(16)
        private val heroi = FloatArray(16)
        private val empunhadura = FloatArray(16)
        private val arma = FloatArray(16)
        private val ponto = FloatArray(4)
        private val clip = FloatArray(4)

        // Equipped armour piece if its model is loaded, otherwise the base body part.
        private fun idDaPartePrevia(
                personagem: CyroVexCharacterPackets.Personagem,
                base: Int,
                baseFallback: Int,
                parte: Int,
        ): Int {
            // Equipment models take 32 ids per part from 3000; e.g. part 2 with item 5 gives 3069.
            val equipamento = personagem.armadura.getOrNull(parte)?.let { parte * 32 + 3000 + it }
            return if (equipamento != null && modelos.containsKey(equipamento)) equipamento
            else if (modelos.containsKey(base + parte)) base + parte
            else baseFallback + parte
        }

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
            val quadros = limitesPrevia[idDaPartePrevia(personagem, base, baseFallback, parte)] ?: return fallback
            // Two values are one bound for every frame; otherwise the array holds a pair per frame
            // and extremo picks one of the pair.
            if (quadros.size == 2) return quadros[extremo]
            val atual = quadros[quadro * 2 + extremo]
            return (quadros[proximo * 2 + extremo] - atual) * fracao + atual
        }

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
            // ligacoes holds 3 parts of 16 floats per frame; part 2 is placed by alinharAsa
            // instead of the hero matrix.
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

        private fun desenharPreviaVoo(estado: Previa) {
            val tempoVoo = SystemClock.uptimeMillis() - estado.inicio

            fun desenharPose(malha: Malha) {
                desenhar(malha, tempoVoo % (malha.quadros * 160L) / 160f, quadrosCiclo = malha.quadros)
            }

            val limitesCabeca = limitesPrevia[3900]
            if (estado.personagem.administrador && limitesCabeca != null) {
                val ciclo = limitesCabeca.size / 2
                val quadro = tempoVoo % (ciclo * 160L) / 160f
                val atual = quadro.toInt()
                val a = limitesCabeca[atual * 2 + 1]
                val b = limitesCabeca[(atual + 1) % ciclo * 2 + 1]
                ponto[0] = 0f
                ponto[1] = 0f
                // Upper bound of the head for the current frame, interpolated towards the next,
                // plus 0.11; the last frame wraps to frame 0.
                ponto[2] = (b - a) * (quadro - atual) + a + 0.11f
                ponto[3] = 1f
                Matrix.multiplyMV(clip, 0, cameraVooPrevia, 0, ponto, 0)
                // Clip Y becomes a fraction of the viewport from the top: NDC 1 gives 0, NDC -1
                // gives 1; e.g. y/w 0.6 gives 0.2.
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
            val quadroDorso = tempoVoo % 960L / 160f
            interpolarLigacaoVoo(2, 0, quadroDorso)
            alinharAsa(empunhadura)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            desenharPose(modelos.getValue(5020).first())
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            for (id in 6101 until 6103) {
                modelos.getValue(id).forEachIndexed { i, malha ->
                    // The second mesh is blended additively without writing depth.
                    val translucida = i == 1
                    if (translucida) {
                        GLES30.glUniform1i(modo, 10)
                        GLES30.glEnable(GLES30.GL_BLEND)
                        // Colour is added; alpha keeps the destination weighted by one minus the
                        // source alpha.
                        GLES30.glBlendFuncSeparate(
                                GLES30.GL_ONE,
                                GLES30.GL_ONE,
                                GLES30.GL_ONE,
                                GLES30.GL_ONE_MINUS_SRC_ALPHA,
                        )
                        // Depth writes are off so this layer hides nothing drawn later; depth,
                        // blending and modo 1 are restored right after.
                        GLES30.glDepthMask(false)
                    }
                    desenharPose(malha)
                    if (translucida) {
                        GLES30.glDepthMask(true)
                        GLES30.glDisable(GLES30.GL_BLEND)
                        GLES30.glUniform1i(modo, 1)
                    }
                }
            }
        }

        private fun confirmarPrevia() {
            if (exibiu) return
            // Only the first frame is checked; a GL error throws instead of reporting the preview
            // as ready.
            check(GLES30.glGetError() == GLES30.GL_NO_ERROR) {
                "O primeiro quadro da seleção 3D retornou erro"
            }
            exibiu = true
            pronto(true)
        }

        private fun carregarAmbiente() {
            DataInputStream(context.assets.open("cyrovex/lorencia/efeitos-praca.dat").buffered()).use { arquivo ->
                // File signature
                check(arquivo.readInt() == 1180186935)
                agua = lerMalha(arquivo, lerTextura(arquivo))
                passaro = lerMalha(arquivo, lerTextura(arquivo))
                // Any trailing byte makes the load fail.
                check(arquivo.read() == -1)
            }
        }

        private fun desenharAmbiente(atual: Quadro) {
            val luz = fonte ?: return
            val tempo = (SystemClock.uptimeMillis() - inicioAmbiente) / 1000.0
            GLES30.glUniform1i(modo, 1)
            GLES30.glUniform1f(pesoAndar, 1f)
            repeat(3) {
                // Three birds on ellipses around the source, 0.37 rad apart and turning at 0.38
                // rad per second; radii start at 8 by 6 and grow by 1.1 and 0.75 per bird.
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
                // Each bird flies 0.28 above the previous one and bobs by 0.4, twice per orbit.
                val altitude = altura + it * 0.28f + sin(2.0 * angulo).toFloat() * 0.4f
                val rumo = Math.toDegrees(atan2(-raioX * sin(angulo), -raioY * cos(angulo))).toFloat()
                Matrix.setIdentityM(matrizAmbiente, 0)
                Matrix.translateM(matrizAmbiente, 0, x, y, altitude)
                Matrix.rotateM(matrizAmbiente, 0, rumo, 0f, 0f, 1f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, matrizAmbiente, 0)
                // 15 frames per second, each bird two frames ahead of the previous.
                desenhar(passaro, ((tempo * 15.0 + it * 2) % passaro.quadros).toFloat(), quadrosCiclo = passaro.quadros)
            }
            // The birds above are drawn even when the water is not visible.
            if (!visivel(luz, atual)) return
            GLES30.glUniform1i(modo, 4)
            GLES30.glUniform1f(fluxoAgua, (tempo % 1.0).toFloat())
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, luz.transformacao, 0)
            GLES30.glEnable(GLES30.GL_BLEND)
            // Additive water without depth writes; both are restored for later draws.
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
            GLES30.glDepthMask(false)
            desenhar(agua, ((tempo * 15.0) % agua.quadros).toFloat(), quadrosCiclo = agua.quadros)
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        private fun zonaSegura(cena: CyroVexLorencia.Cena, x: Float, y: Float): Boolean =
                cena.colisao[(y.toInt() and 255) * 256 + (x.toInt() and 255)].toInt() and 1 != 0

        private fun podeVoar(classe: Int, celestial: Int, segura: Boolean): Boolean =
                !segura and
                        ((classe and 7) == 1) and
                        ((celestial and 0x20) != 0)

        private fun poseBk(atual: Quadro, classe: Int, autorRemoto: Int?): PoseBk? {
            if ((classe and 7) != 1) return null
            // Newest matching strike by start time; a null author matches only strikes whose
            // author is null.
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
            // Keeping quadro below total - 1 leaves a following frame for prenderBk to interpolate
            // towards; before the start or after the end, null is returned.
            return if (quadro >= 0f && quadro < acao.total - 1) PoseBk(recente.id, acao, quadro)
            else null
        }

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
                // Each of the five body parts picks its model set by its own bit of celestial and
                // glows by the same bit of brilho.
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

        private fun prenderBk(pose: PoseBk, indice: Int, quadro: Float, osso: Int) {
            // ligacoesBk holds, per bone, totalQuadrosBk matrices of 16 floats, and an action's
            // frames start at acao.inicio; e.g. totalQuadrosBk 100, osso 1, inicio 20, indice 3
            // gives (100 + 23) * 16 = 1968.
            val inicio = ((totalQuadrosBk * osso + pose.acao.inicio + indice) * 16)
            // The next frame's matrix directly follows, so indice + 1 must still lie inside the
            // bone's block.
            val fim = inicio + 16
            for (item in empunhadura.indices) {
                val inicioValor = ligacoesBk[inicio + item]
                empunhadura[item] =
                        inicioValor + (ligacoesBk[fim + item] - inicioValor) * (quadro - indice)
            }
            if (osso == 2) alinharAsa(empunhadura)
            else Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
        }

        private fun desenharVoo(
                celestial: Int,
                brilho: Int,
                armas: List<CyroVexHudPackets.Arma>,
                movendo: Boolean,
        ) {
            // Frames 6-11 of each part's block are used while moving.
            val primeiro = if (movendo) 6 else 0
            val agora = SystemClock.uptimeMillis()
            // Six body frames of 160 ms each, looping every 960 ms.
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
                // Wings beat twice as fast while moving.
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

        private fun prenderVoo(primeiro: Int, quadro: Float, osso: Int) {
            interpolarLigacaoVoo(osso, primeiro, quadro)
            if (osso == 2) alinharAsa(empunhadura)
            else Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
        }

        // Interpolates the bone matrix of a flight cycle of 6 frames into empunhadura.
        private fun interpolarLigacaoVoo(parte: Int, primeiro: Int, quadro: Float) {
            val indice = floor(quadro).toInt()
            // ligacoesVoo holds 12 matrices per part: frames 0-5 are used when still and frames
            // 6-11 when moving, chosen by primeiro.
            val base = (parte * 12 + primeiro) * 16
            val a = indice * 16 + base
            // The frame after the last wraps to the cycle's first, so quadro must be in [0, 6);
            // e.g. 5.5 blends frames 5 and 0 equally.
            val b = (indice + 1) % 6 * 16 + base
            for (i in empunhadura.indices) {
                val atual = ligacoesVoo[a + i]
                empunhadura[i] = (ligacoesVoo[b + i] - atual) * (quadro - indice) + atual
            }
        }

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

        private fun desenharEquipamento(
                malha: Malha,
                brilho: Boolean,
                quadro: Float = 0f,
                primeiro: Int = 0,
                quadrosCiclo: Int = 1,
        ) {
            // Glow uses modo 11 and then sets modo 1, so callers must already be in modo 1.
            if (brilho) GLES30.glUniform1i(modo, 11)
            desenhar(malha, quadro, primeiro, quadrosCiclo)
            if (brilho) GLES30.glUniform1i(modo, 1)
        }
    }
}
