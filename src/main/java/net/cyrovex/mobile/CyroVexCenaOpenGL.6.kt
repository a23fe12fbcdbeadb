package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.floor

// This file shows part 6 of 11 of the class CyroVexCenaOpenGL. It holds the renderer's
// code for drawing the resting pose, the equipment held in the hands and on the back,
// the wings, the light from the windows and the items lying on the ground.
// Members used here but declared in other parts of the class:
//   companion object (Companion)
//   class Malha
//   private fun alinharAsa(dorso: FloatArray)
//   private fun desenharEquipamento(malha: Malha, brilho: Boolean, quadro: Float, primeiro: Int, ciclo: Int), the last three with defaults
//   private fun visivel(objeto: Objeto, quadro: Quadro): Boolean
//   private fun desenhar(malha: Malha, quadro: Float, primeiro: Int, quadrosCiclo: Int), the last three with defaults
//   class Objeto
//   class Quadro
class CyroVexCenaOpenGL(context: Context) : GLSurfaceView(context) {

    private class Motor(private val classe: Int) : GLSurfaceView.Renderer {
        private var fase = 0
        private var modo = 0
        private var matrizModelo = 0
        private var pesoAndar = 0
        /**
         * Volatile because it may be switched from a thread other than the one drawing.
         */
        @Volatile private var mostrarAsas = false
        private val ligacoesPrevia = mutableMapOf<Int, FloatArray>()
        private var quadrosRepouso = 0
        private val ligacaoRepouso = FloatArray(16)
        private val ajustesLigacaoRepouso = mutableMapOf<Int, FloatArray>()
        private val solasRepouso = mutableMapOf<Int, List<FloatArray>>()
        private val modelos = mutableMapOf<Int, List<Malha>>()
        private var janelas: List<Objeto> = emptyList()
        private val contatoDosPes = mutableListOf<FloatArray>()
        private val contatoDosPesCelestial = mutableListOf<FloatArray>()
        private val empunhaduras = mutableMapOf<Int, FloatArray>()
        private val costas = mutableMapOf<Int, FloatArray>()
        private val heroi = FloatArray(16)    // matriz de mundo reutilizada
        private val empunhadura = FloatArray(16)
        private val arma = FloatArray(16)
        private val ponto = FloatArray(4)
        private val apoioItens = mutableMapOf<Int, Float>()

        private fun desenharCorpo(classe: Int, celestial: Int, quadro: Float, pose: Int, ciclo: Int, brilho: Int = 0) {
            val peças = modelos[256 + classe]
                ?: modelos[256 + (classe and 7)] ?: return
            peças.forEachIndexed { indice, peça ->
                // Peças celestiais da classe 1 trocam a malha do corpo pelas de 6200 + parte.
                val asas = (classe and 7) == 1 && peças.size == 5 &&
                    celestial and (1 shl indice) != 0
                // Applies only when the body has exactly 5 pieces. The brilho bit of the same
                // index lights the variant.
                val variantes = if (asas) modelos[6200 + indice] else null
                if (variantes == null) desenhar(peça, quadro, pose, ciclo)
                else {
                    variantes.forEach { variante ->
                        desenharEquipamento(variante, brilho and (1 shl indice) != 0, quadro, pose, ciclo)
                    }
                }
            }
        }

        private fun prepararLigacoesRepouso() {
            ajustesLigacaoRepouso.clear()
            val inversa = FloatArray(16)
            ligacoesPrevia.forEach { (classe, ligacoes) ->
                val maos = empunhaduras[classe] ?: empunhaduras[classe and 7] ?: return@forEach
                val dorso = costas[classe] ?: costas[classe and 7] ?: return@forEach
                val acumulo = FloatArray(48)
                // Each adjustment is the inverse of the slot's preview frame 0 times the base grip
                // matrix. A preview pose at frame 0 therefore lands exactly on that base, and
                // later frames add only their own motion. Slots 0 and 1 read hand blocks of 7
                // matrices, slot 2 the back. A matrix that cannot be inverted leaves identity.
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

        private fun faseDoRepouso(): Float {
            val tempo = SystemClock.uptimeMillis() % 2000L
            // Maps the 2000 ms loop onto quadrosRepouso frames: with 20 frames, 500 ms gives 5.0.
            // The result is in [0, quadrosRepouso), and the callers' modulo needs quadrosRepouso
            // above zero.
            return tempo * quadrosRepouso / 2000f
        }

        private fun modeloRepouso(classe: Int, celestial: Int, slot: Int): Int {
            // Class 1 with the slot's celestial bit uses 6400 + slot. Otherwise the exact class
            // model is used, falling back to the base class (classe and 7).
            if ((classe and 7) == 1 && celestial and (1 shl slot) != 0)
                return 6400 + slot
            val elfo = 4000 + (classe * 5 + slot)
            return if (modelos.containsKey(elfo)) elfo
            else 4000 + ((classe and 7) * 5 + slot)
        }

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
            // Takes the highest height any sole point needs, so no sole sinks into the terrain.
            // Terrain heights are divided by 100 into scene units. With no soles, altura is
            // returned unchanged.
            return apoios.maxOfOrNull { solo(it) } ?: altura
        }

        private fun desenharRepouso(
            classe: Int,
            celestial: Int,
            brilho: Int,
            equipamento: List<CyroVexHudPackets.Arma>,
            nasCostas: Boolean,
            fase: Float,
        ) {
            // Rest poses are fully animated, so the walk weight is forced to 1.
            GLES30.glUniform1f(pesoAndar, 1f)
            for (slot in 0 until 5) {
                modelos[modeloRepouso(classe, celestial, slot)]?.forEach { malha ->
                    desenharEquipamento(malha, brilho and (1 shl slot) != 0, fase, ciclo = quadrosRepouso)
                }
            }
            val ligacoes = ligacoesPrevia[classe] ?: ligacoesPrevia[classe and 7] ?: return
            val anterior = fase.toInt()
            val proximo = (anterior + 1) % quadrosRepouso
            val acumulo = ajustesLigacaoRepouso[classe] ?: ajustesLigacaoRepouso[classe and 7]
            fun prender(slot: Int) {
                // ligacoesPrevia holds 3 matrices per rest frame (two hands, then back), so frame
                // f, slot s starts at (f * 3 + s) * 16.
                val inicial = (anterior * 3 + slot) * 16
                val final = (proximo * 3 + slot) * 16
                for (indice in ligacaoRepouso.indices)
                    ligacaoRepouso[indice] = ligacoes[inicial + indice] +
                        (ligacoes[final + indice] - ligacoes[inicial + indice]) * (fase - anterior)
                if (acumulo == null) ligacaoRepouso.copyInto(empunhadura)
                else Matrix.multiplyMM(empunhadura, 0, ligacaoRepouso, 0, acumulo, slot * 16)
            }
            fun enviar() {
                Matrix.multiplyMM(arma, 0, heroi, 0, empunhadura, 0)
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, arma, 0)
            }
            equipamento.forEach { item ->
                val malhas = modelos[1024 + item.id] ?: return@forEach
                // On the back every item uses slot 2; in the hands, item.slot picks the hand
                // matrix.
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
                    val segundos = SystemClock.uptimeMillis() %
                        (malha.quadros * 160L)
                    desenharEquipamento(
                        malha,
                        brilho and 0x20 != 0,
                        segundos.toFloat() / 160f,
                        ciclo = malha.quadros,
                    )
                }
            }
        }

        private fun copiarLigacaoMundo(
            matrizes: FloatArray,
            inicial: Int,
            quadroAnimado: Float,
            pesoDoQuadro: Float,
        ) {
            // Each block holds a base matrix followed by six animation frames, 7 matrices in all.
            // The result interpolates between frame quadro and the next one, with frame 5 wrapping
            // to frame 0. It then blends from the base by pesoDoQuadro, so 0 gives the base and 1
            // the full animation. Example: quadroAnimado 5.5 gives quadro 5, inicio at inicial +
            // 96 and fim at inicial + 16.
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
            val segundos = SystemClock.uptimeMillis() % (modelo.quadros * 160L)
            val segundoQuadro = segundos.toFloat() / 160f
            desenharEquipamento(
                modelo,
                brilho and 0x20 != 0,
                segundoQuadro,
                ciclo = modelo.quadros,
            )
            // Restores the walk weight set to 1 above, so later draws keep blending by
            // pesoDoQuadro.
            GLES30.glUniform1f(pesoAndar, pesoDoQuadro)
        }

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

        private fun posicionarArmaNasCostas(slot: Int) {
            if (slot == 0) {
                // Slot 0 sits at negative X; other slots sit at positive X, mirrored by the 180°
                // turn about Y. translateM and rotateM post-multiply, so these offsets are in the
                // back bone's local axes.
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

        private fun desenharLuzDasJanelas(atual: Quadro) {
            if (janelas.isEmpty()) return
            // getValue throws if model 122 is absent, so it must be loaded whenever janelas is not
            // empty. The light is the last mesh of that model.
            val luz = modelos.getValue(122).last()
            GLES30.glUniform1i(modo, 3)
            GLES30.glEnable(GLES30.GL_BLEND)
            // Additive blending with depth writes off lets the lights add up without hiding each
            // other. Both states are restored after the loop.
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
         * Reads the renderer's own classe field, not a parameter. Celestial bit 0x10 selects the
         * celestial boots contact set, never while on a wall support.
         */
        private fun apoioComBotasCelestial(celestial: Int, apoio: CyroVexApoioParede?) =
            (classe and 7) == 1 && apoio == null &&
                celestial and 0x10 != 0 && contatoDosPesCelestial.isNotEmpty()

        private fun alturaDosPes(atual: Quadro, quadroAndar: Float): Float {
            val radianos = Math.toRadians(atual.angulo.toDouble())
            val cosseno = Math.cos(radianos).toFloat()
            val seno = Math.sin(radianos).toFloat()
            var altura = Float.NEGATIVE_INFINITY
            val passo = floor(quadroAndar).toInt().coerceIn(0, 5)
            val inicial = (passo + 1) * 3
            // Frame 5 wraps to frame 0: quadroAndar 5.25 reads offsets 18 and 3 with weight 0.25.
            val final = ((passo + 1) % 6 + 1) * 3
            val quadroApoio = quadroAndar - passo
            val alturaChao = atual.cena::altura
            fun coordenada(pe: FloatArray, indice: Int): Float {
                // Layout of pe: [0..2] rest, [3..20] six walk frames, [21..23] the pose used on a
                // wall support. The walk position is blended from rest by pesoAndar.
                if (atual.apoio != null) return pe[21 + indice]
                val origem = pe[inicial + indice]
                val traçado = origem + (pe[final + indice] - origem) * quadroApoio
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
            // If no point is at or below 0.24, the height falls back to atual.solo.
            return if (altura.isFinite()) altura else atual.solo
        }

        private fun desenharItensChao(atual: Quadro) {
            GLES30.glUniform1f(pesoAndar, 1f)
            atual.itensChao.forEach { pilha ->
                val altura = apoioItens[pilha.item.id] ?: return@forEach
                // Adding 0.5 centers the pile on its tile. Piles more than 16 units from the
                // center on either axis are skipped.
                val x = pilha.x + 0.5f
                val y = pilha.y + 0.5f
                if (abs(x - atual.centroX) > 16f || abs(y - atual.centroY) > 16f) return@forEach
                val chao = CyroVexRaioTerreno.alturaNaMalha(x, y, atual.cena::altura) / 100f
                // Reuses heroi as the item's world matrix, so the hero transform is lost after
                // this call.
                Matrix.setIdentityM(heroi, 0)
                Matrix.translateM(heroi, 0, x, y, chao - altura + 0.012f)
                // The pile key picks one of eight headings 45° apart.
                Matrix.rotateM(heroi, 0, pilha.chave % 8 * 45f, 0f, 0f, 1f)
                if (!joiaComModelo(pilha.item.id)) {
                    Matrix.rotateM(heroi, 0, 90f, 1f, 0f, 0f)
                }
                GLES30.glUniformMatrix4fv(matrizModelo, 1, false, heroi, 0)
                modelos[1024 + pilha.item.id]?.forEach(::desenhar)
            }
        }
    }
}
