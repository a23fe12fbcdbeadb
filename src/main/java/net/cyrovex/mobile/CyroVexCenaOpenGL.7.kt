package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** OpenGL ES 3.0 scene renderer for characters, NPCs and skill effects. */
class CyroVexCenaOpenGL(context: Context) : GLSurfaceView(context) {

    private class Motor : GLSurfaceView.Renderer {
        private val classe = 0
        private val modelos = emptyMap<Int, List<Malha>>()
        private val contatoDosPesGuarda = emptyList<FloatArray>()
        private val contatoDosPesGuardaCaminhada = emptyList<FloatArray>()
        private val quadrosAranha = IntArray(0)
        private val inicioAranha = IntArray(0)
        private val heroi = FloatArray(16)
        private val arma = FloatArray(16)
        private val ponto = FloatArray(16)
        private val quadrosMonstros = emptyMap<Int, IntArray>()
        private var matrizModelo = 0
        private var pesoAndar = 0
        private var opacidadeGolpe = 0
        private var modo = 0
        private var faseCromo = 0
        private var fase = 0
        @Volatile private lateinit var quadro: Quadro
        private var inicioAmbiente = SystemClock.uptimeMillis()
        private var faiscaGiro: Malha? = null
        private var sombra: Malha? = null
        private val armasMagoAmaldicoado = emptyList<CyroVexHudPackets.Arma>()

        private fun desenharGolpes(atual: Quadro) {
            val agora = SystemClock.uptimeMillis()
            atual.golpes.forEach { golpe ->
                val idade = agora - golpe.inicio
                val duracao = duracaoGolpe(golpe.id).toLong()
                // Because && binds tighter than ||, this skips a golpe when its age is outside [0,
                // duracao) or its id is neither 41 nor 42.
                if (idade !in 0L until duracao || golpe.id != 41 && golpe.id != 42) return@forEach
                // The impact marks are drawn before the weapon lookup, so they still appear when
                // there is no slot-0 weapon or no weapon model.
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
                // The weapon is drawn only while the phase is 0..4, which is 160 / passoBk ms.
                // Outside that window nothing is drawn.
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
            // The marks begin when the weapon path ends, at 55 + 160 / passoBk ms. With passoBk 2
            // that is 135 ms.
            val tempo = idade - 55L - 160f / golpe.passoBk
            if (tempo !in 0f..<780f) return
            /* As marcas surgem depois do avanço da arma, logo acima do chão. */
            val rumo = Math.toRadians(golpe.angulo.toDouble())
            // This is the same offset as the weapon: 0.80 forward and 0.25 sideways, rotated by
            // the golpe angle.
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
            // The marks fade linearly. At tempo 390 the opacity is 0.5.
            GLES30.glUniform1f(opacidadeGolpe, 1f - tempo / 780f)
            listOf(6451, 6452, 6453).forEach { codigo ->
                modelos[codigo]?.forEach { malha -> desenhar(malha) }
            }
            // This restores opacity 1, modo 1, depth writes and no blending, which the later draws
            // expect.
            GLES30.glUniform1f(opacidadeGolpe, 1f)
            GLES30.glUniform1i(modo, 1)
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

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
            // Colour uses normal alpha blending. Alpha is combined with ONE / ONE_MINUS_SRC_ALPHA
            // so the target keeps its coverage.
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
                // A copy is skipped while its delayed time is negative or once it reaches 1000 ms,
                // so the spin lasts 1000 ms.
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
                    // The weapon turns a further 30° per step on top of the orbit, 48° per step in
                    // total.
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
                    faiscaGiro?.let { faisca ->
                        val x = arma[12]
                        val y = arma[13]
                        val z = arma[14]
                        Matrix.setIdentityM(arma, 0)
                        Matrix.translateM(arma, 0, x, y, z)
                        // The spark turns about Z by an angle taken from camera elements 0 and 4.
                        Matrix.rotateM(
                            arma,
                            0,
                            Math.toDegrees(atan2(camera[4], camera[0]).toDouble()).toFloat(),
                            0f,
                            0f,
                            1f,
                        )
                        GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
                        GLES30.glUniform1i(modo, 12)
                        desenhar(faisca)
                        GLES30.glUniform1i(modo, 1)
                    }
                }
                // This restores the state changed above for the draws that follow.
                GLES30.glUniform1f(opacidadeGolpe, 1f)
                GLES30.glDepthMask(true)
                GLES30.glDisable(GLES30.GL_BLEND)
        }

        private fun desenharNpcs(atual: Quadro) {
            val cena = atual.cena
            val agora = SystemClock.uptimeMillis()
            GLES30.glUniform1f(pesoAndar, 1f)
            atual.npcs.forEach { npc ->
                val morte = npc.morreu?.let { agora - it }
                // A dead NPC stays visible for 1600 ms after its death time.
                if (morte != null && morte >= 1600L) return@forEach
                val x = npc.xVisual(agora)
                val y = npc.yVisual(agora)
                // NPCs outside the scene bounds are skipped. The end bounds are exclusive.
                if (x.toInt() !in cena.inicioX until cena.fimX || y.toInt() !in cena.inicioY until cena.fimY) return@forEach
                val andandoGuarda = npc.guarda && npc.emMovimento(agora)
                if (npc.tipo == 34) {
                    /* O tipo 34 usa a pose de repouso com as armas do mago amaldiçoado. */
                    val solo = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                    Matrix.setIdentityM(heroi, 0)
                    Matrix.translateM(heroi, 0, x, y, solo)
                    // Directions 1..8 map to 45° steps, so direction 3 gives 90°.
                    Matrix.rotateM(heroi, 0, (npc.direcao - 1) * 45f, 0f, 0f, 1f)
                    GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                    desenharRepouso(0, 0, 0, armasMagoAmaldicoado, false, faseDoRepouso())
                    return@forEach
                }
                val tipoModelo = when (npc.tipo) {
                    /* Estes tipos usam o modelo de outro tipo. */
                    232 -> 233
                    247 -> 249
                    else -> npc.tipo
                }
                // A walking guard uses model 780 whatever its type. Every other NPC uses its type
                // + 512.
                val modelo = modelos[if (andandoGuarda) 780 else tipoModelo + 512] ?: return@forEach
                val solo = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                val tempoGolpe = npc.iniciouAtaque?.let { agora - it }
                val acao = when {
                    morte != null -> 4
                    // The attack animation runs for 630 ms. golpes 1, 4, 7… use action 2 and the
                    // rest use action 3. A golpes value of 0 gives (-1) % 3 = -1 in Kotlin, so it
                    // selects action 3.
                    tempoGolpe != null && tempoGolpe < 630L -> if ((npc.golpes - 1) % 3 == 0) 2 else 3
                    npc.emMovimento(agora) -> 1
                    else -> 0
                }
                val quadrosAcao = if (npc.tipo == 3) quadrosAranha else quadrosMonstros[npc.tipo]
                // For non-spider types the first frame is the sum of the preceding actions'
                // counts. For example, counts [10, 8, 6] give 18 for action 2.
                val primeiroAcao = if (npc.tipo == 3) inicioAranha[acao]
                    else quadrosAcao?.take(acao)?.sum() ?: 0
                // Without a frame table, the model's full frame count is one cycle.
                val ciclo = quadrosAcao?.get(acao) ?: modelo.first().quadros
                /* Duração de cada quadro, em ms, conforme o tipo e a ação. */
                val intervaloAcao = when {
                    npc.tipo == 251 -> 105L
                    npc.monstro && acao != 0 -> 90L
                    else -> 160L
                }
                val tempoAcao = when {
                    morte != null -> morte
                    // Actions 2..3 come only from the branch where tempoGolpe is non-null, so this
                    // check holds.
                    npc.monstro && acao in 2..3 -> requireNotNull(tempoGolpe)
                    else -> agora + npc.id * 173L
                }
                val quadro = if (andandoGuarda) {
                    // Two walk-phase units span one cycle. Phase 1.5 with ciclo 20 gives frame 15.
                    ciclo * (npc.faseCaminhada(agora) % 2f) / 2f
                } else if (npc.monstro && acao >= 2) {
                    (tempoAcao.toFloat() / intervaloAcao).coerceAtMost(ciclo - 1f)
                } else {
                    ((tempoAcao % (ciclo * intervaloAcao)).toFloat() / intervaloAcao)
                }
                /* O guarda que caminha vira para a trajetória; os demais usam as oito direções. */
                val angulo = if (andandoGuarda) {
                    // The heading comes from positions 16 ms apart, using atan2(dx, -dy) to match
                    // the sin/-cos offsets used elsewhere.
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
                    // desenharSombra leaves modo at 2, so it is set back before the body is drawn.
                    GLES30.glUniform1i(modo, 1)
                    alturaDosPesGuarda(cena, x, y, solo, angulo, quadro, ciclo, andandoGuarda)
                } else {
                    solo
                }
                Matrix.setIdentityM(heroi, 0)
                Matrix.translateM(heroi, 0, x, y, altura)
                Matrix.rotateM(heroi, 0, angulo, 0f, 0f, 1f)
                if (npc.tipo == 251) Matrix.scaleM(heroi, 0, .95f, .95f, .95f)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                val cromado = npc.tipo == 236 || npc.tipo == 43 || npc.tipo in 53..54 ||
                    npc.tipo in 78..83
                if (cromado) {
                    GLES30.glUniform1i(modo, 5)
                    // The chrome phase repeats every 10 s. At 2500 ms it is 0.25.
                    GLES30.glUniform1f(faseCromo, (agora - inicioAmbiente) % 10_000L * .0001f)
                }
                modelo.forEach { malha -> desenhar(malha, quadro, primeiroAcao, ciclo) }
                if (cromado) GLES30.glUniform1i(modo, 1)
            }
        }

        private fun desenharSombra(x: Float, y: Float, solo: Float) {
            GLES30.glUniform1i(modo, 2)
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, x, y, solo + .012f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            GLES30.glDepthMask(false)
            // The shadow mesh must be loaded before any guard is drawn.
            desenhar(requireNotNull(sombra))
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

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
            // The next frame wraps to 0 after the last frame so the interpolation stays in range.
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
                // Only feet within 0.06 of the ground count, so lifted feet do not raise the body.
                if (z > .06f) return@forEach
                // Terrain heights are in hundredths. Subtracting z places that foot on the ground.
                melhor = max(
                    melhor,
                    CyroVexRaioTerreno.alturaNaMalha(
                        x + px * cosseno - py * seno,
                        y + px * seno + py * cosseno,
                        mundo,
                    ) / 100f - z,
                )
            }
            // With no qualifying contact the result stays -infinity, and the ground height is used
            // instead.
            return melhor.takeIf { it.isFinite() } ?: solo
        }

        private fun desenharJogadores(atual: Quadro) = atual.jogadores.forEach { jogador ->
            val classe = jogador.dados.classe
            Matrix.setIdentityM(heroi, 0)
            Matrix.translateM(heroi, 0, jogador.x, jogador.y, jogador.z)
            Matrix.rotateM(heroi, 0, jogador.angulo, 0f, 0f, 1f)
            GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
            // The BK pose is used only while standing still.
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
            if (jogador.fase == null && modeloRepouso(classe, 0, parte = 1) in modelos) {
                val fase = faseDoRepouso()
                /* Apoia a pose de repouso no relevo. */
                heroi[14] = apoioDoRepouso(
                    cena = atual.cena,
                    x = jogador.x,
                    y = jogador.y,
                    solo = jogador.z,
                    angulo = jogador.angulo,
                    classe = classe,
                    celestial = jogador.dados.celestial,
                    fase = fase,
                )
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
            val fase = jogador.fase?.toFloat() ?: 0f
            // A weight of 0 freezes the walk blend while standing. A weight of 1 applies the walk
            // animation.
            val peso = if (jogador.fase == null) 0f else 1f
            val quadro = CyroVexPassada3d.quadro(fase)
            GLES30.glUniform1f(pesoAndar, peso)
            desenharCorpo(classe, jogador.dados.celestial, quadro, if (jogador.fase == null) 0 else 1, if (jogador.fase == null) 1 else 6)
            desenharAsaCelestial(classe, jogador.dados.celestial, quadro, peso)
            desenharArmas(jogador.dados.armas, classe, quadro, peso, segura)
        }

    }
}
