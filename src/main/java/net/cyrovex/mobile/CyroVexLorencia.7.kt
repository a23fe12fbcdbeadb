package net.cyrovex.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Toast
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot

class CyroVexLorencia(contexto: Context) : FrameLayout(contexto) {

    // Handles touch and hover input, picks targets in the 3D scene, follows the hero with the
    // camera and animates the walk along the path.
    @SuppressLint("ClickableViewAccessibility")
    private class Terreno(
        contexto: Context,
        private var cena: Cena,
        private var posicao: CyroVexMovimento.Posicao,
        private val nomeHeroi: String,
        private val conversarNpc: (CyroVexHudPackets.Npc) -> Unit,
        private val abrirComandosGm: () -> Unit,
        private val soltarItemSelecionado: (Float, Float) -> Boolean,
        private val pegarItem: (Int) -> Boolean,
        private val gm: Boolean
    ) : View(contexto) {
        private var alvoCombate: Int? = null
        private var apoioAtivo: CyroVexApoioParede? = null
        private var apoioSolicitado: CyroVexApoioParede? = null
        private var aproximandoParaAtacar = false
        private var direcionalAtivo = false
        private var distanciaAnimacao = 0f
        private var faseCaminhada = 0f
        private var girandoCamera = false
        private var giroCamera = 0f
        private var inicioCaminho = 0L
        private var jogadorEmFoco: String? = null
        private var jogadorPressionado: CyroVexHudPackets.Jogador? = null
        private var manterPoseAte = 0L
        private var matriz3d: FloatArray? = null
        private var menuAbertoNoToque = false
        private var npcEmFoco: Int? = null
        private var pesoCaminhada = 0f
        private var previsao: List<CyroVexMovimento.Posicao>? = null
        private var toqueCameraX = 0f
        private var toqueCameraY = 0f
        private var toqueMultiplo = false
        private var ultimoQuadroCamera = 0L
        private var usarCena3d = false
        private val clipNome = FloatArray(4)
        private val areaGm = RectF()
        private var jogadoresNaTela = emptyList<CyroVexCenaOpenGL.Jogador>()
        private val limparFoco = Runnable { focar(null, null) }
        private val segurarJogador = Runnable { menuAbertoNoToque = jogadorPressionado != null }
        private var heroiX = 0f
        private var heroiY = 0f
        private var centroX = 0f
        private var centroY = 0f
        private var zCentro = 0f
        private var direcao = 0
        private var caminho = emptyList<CyroVexMovimento.Posicao>()
        private var elevacaoCamera = 45f
        private var camera360 = false
        private val gestoZoom = ScaleGestureDetector(contexto, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {})
        private val limiteToque = ViewConfiguration.get(contexto).scaledTouchSlop
        private var angulo3d = 0f
        private var npcsVisiveis = emptyList<CyroVexHudPackets.Npc>()

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returning false lets the event go elsewhere while disabled or without the 3D scene.
            if (!isEnabled || !usarCena3d) return false
            gestoZoom.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    menuAbertoNoToque = false
                    toqueCameraX = event.x
                    toqueCameraY = event.y
                    girandoCamera = false
                    toqueMultiplo = false
                    val npc = npcNoPonteiro(event)
                    // NPCs take priority: a player counts as pressed only when no NPC is under the
                    // pointer.
                    jogadorPressionado = if (npc == null) outroJogadorNoPonteiro(event) else null
                    if (jogadorPressionado != null) {
                        // If the player is still pressed when the long-press timeout fires,
                        // menuAbertoNoToque is set and the release is swallowed.
                        postDelayed(segurarJogador, ViewConfiguration.getLongPressTimeout().toLong())
                    }
                    focar(npc, if (npc == null) jogadorNoPonteiro(event) else null)
                    if (npcEmFoco != null || jogadorEmFoco != null) {
                        // Focus set by a press clears itself after 2.2 s unless replaced first.
                        postDelayed(limparFoco, 2200L)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!toqueMultiplo && width > 0 && height > 0) {
                        val dx = event.x - toqueCameraX
                        val dy = event.y - toqueCameraY
                        // Small movements still count as a tap.
                        if (!girandoCamera && hypot(dx, dy) <= limiteToque) return true
                        removeCallbacks(segurarJogador)
                        if (!girandoCamera) focar(null, null)
                        girandoCamera = true
                        // Without camera360 the drag is consumed but the camera stays still.
                        if (!camera360) return true
                        // A full-width drag turns 360 degrees. A full-height drag tilts 68
                        // degrees, kept within 30..68. The % can leave giroCamera negative.
                        giroCamera = (giroCamera + dx * 360f / width) % 360f
                        elevacaoCamera = (elevacaoCamera + dy * 68f / height).coerceIn(30f, 68f)
                        // The anchor moves only while rotating, so the deltas are per event.
                        toqueCameraX = event.x
                        toqueCameraY = event.y
                        invalidate()
                    }
                    return true
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    removeCallbacks(segurarJogador)
                    // Once a second finger lands, the gesture can neither rotate nor end as a tap.
                    toqueMultiplo = true
                    focar(null, null)
                }
            }
            if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(segurarJogador)
                jogadorPressionado = null
            }
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                removeCallbacks(segurarJogador)
                jogadorPressionado = null
                // Drags, pinches and long presses that opened the menu end without a tap action.
                if (girandoCamera || toqueMultiplo || menuAbertoNoToque) return true
                performClick()
                // Tap handling goes in this order: drop a selected item, then the GM area, then
                // the actions that need walking.
                if (soltarItemSelecionado(event.x, event.y)) return true
                if (gm && areaGm.contains(event.x, event.y)) {
                    abrirComandosGm()
                    return true
                }
                if (podeAndar()) {
                    val item = itemNoToque(event)
                    if (item != null) {
                        val destino = CyroVexMovimento.Posicao(item.x, item.y)
                        // Items within two cells are picked up; farther ones are walked to.
                        if (CyroVexCombate.noAlcance(posicao, destino, 2)) {
                            pegarItem(item.chave)
                        } else {
                            solicitarRota(caminhoLivre(destino))
                        }
                        return true
                    }
                    val npc = npcNoPonteiro(event)
                    val jogador = if (npc == null) outroJogadorNoPonteiro(event) else null
                    // A tapped player wins over a monster. A friendly NPC or empty ground clears
                    // the target.
                    alvoCombate = jogador?.id ?: npc?.takeIf { it.monstro }?.id
                    aproximandoParaAtacar = false
                    if (jogador == null && npc?.monstro != true) {
                        if (npc != null) {
                            // Talking needs the NPC within 5 cells on each axis.
                            if (abs(posicao.x - npc.x) <= 5 && abs(posicao.y - npc.y) <= 5) {
                                conversarNpc(npc)
                            } else {
                                Toast.makeText(context, "Aproxime-se para falar com o NPC.", Toast.LENGTH_SHORT).show()
                            }
                            return true
                        }
                        val apoio = matriz3d?.let {
                            CyroVexCameraOpenGL.apoioNoToque(it, event.x, event.y, width, height, cena, apoios)
                        }
                        if (apoio != null) {
                            val ocupadas = celulasDosJogadores()
                            // An occupied support cell consumes the tap and does nothing.
                            if (apoio.celula in ocupadas) return true
                            val rota = apoio.rota(posicao, cena.colisao, colisaoComAssentos, ocupadas)
                            // An empty route where leaning is impossible falls through to the
                            // ground target below.
                            if (rota.isEmpty() && apoio.podeApoiar(posicao)) {
                                encostar(apoio)
                                return true
                            }
                            if (rota.isNotEmpty()) {
                                // The support is remembered only if the route was accepted.
                                if (solicitarRota(rota)) apoioSolicitado = apoio
                                return true
                            }
                        }
                        val matriz = matriz3d
                        if (matriz != null) {
                            val alvo = CyroVexCameraOpenGL.alvo(matriz, event.x, event.y, width, height, cena)
                            if (alvo != null) {
                                solicitarRota(caminhoLivre(alvo))
                                return true
                            }
                        }
                        // Taps that hit nothing are still consumed.
                        return true
                    }
                    // Tapping a player or monster only sets the target and redraws.
                    invalidate()
                    return true
                }
            }
            return true
        }

        override fun onHoverEvent(event: MotionEvent): Boolean {
            if (!usarCena3d) return super.onHoverEvent(event)
            // Hover exit clears the focus.
            val ativo = event.actionMasked != MotionEvent.ACTION_HOVER_EXIT
            val npc = if (ativo) npcNoPonteiro(event) else null
            val jogador = if (ativo && npc == null) jogadorNoPonteiro(event) else null
            focar(npc, jogador)
            return npc != null || jogador != null || super.onHoverEvent(event)
        }

        fun nomeJogador(id: Int): String? =
            jogadoresNaTela.firstOrNull { it.dados.id == id }?.dados?.nome

        // Player within two cells of the hero: by name, else the current target or focus, else the only one nearby.
        fun interlocutor(nome: String?): CyroVexHudPackets.Jogador? {
            val proximos = jogadoresNaTela.map { it.dados }
                .filter { abs(it.x - posicao.x) <= 2 && abs(it.y - posicao.y) <= 2 }
            // With a name, only a case-insensitive match counts, with no fallback.
            if (nome != null) return proximos.firstOrNull { it.nome.equals(nome, ignoreCase = true) }
            return proximos.firstOrNull {
                val alvo = alvoCombate
                (alvo != null && it.id == alvo) || it.nome == jogadorEmFoco
            } ?: proximos.singleOrNull()
        }

        private fun npcNoPonteiro(event: MotionEvent): CyroVexHudPackets.Npc? =
            matriz3d?.let { CyroVexCameraOpenGL.npcNoToque(it, event.x, event.y, width, height, cena, npcsVisiveis) }

        fun chaoNoToque(x: Float, y: Float): CyroVexMovimento.Posicao? =
            matriz3d?.let { CyroVexCameraOpenGL.alvo(it, x, y, width, height, cena) }

        private fun jogadorNoPonteiro(event: MotionEvent): String? {
            val matriz = matriz3d ?: return null
            outroJogadorNoPonteiro(event)?.let { return it.nome }
            // The hero's z is the terrain height under it divided by 100.
            return if (sobreModelo(event, matriz, heroiX, heroiY, alturaInterpolada(heroiX, heroiY) / 100f)) nomeHeroi else null
        }

        private fun outroJogadorNoPonteiro(evento: MotionEvent): CyroVexHudPackets.Jogador? {
            val matriz = matriz3d ?: return null
            return jogadoresNaTela.firstOrNull { sobreModelo(evento, matriz, it.x, it.y, it.z) }?.dados
        }

        // Tests the pointer against a box spanning the model's feet to two units above them on screen.
        private fun sobreModelo(evento: MotionEvent, matriz: FloatArray, x: Float, y: Float, z: Float): Boolean {
            if (!projetarNome(matriz, x, y, z)) return false
            // Clip space to pixels: y is divided by w and flipped, because screen y grows
            // downward.
            val base = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height
            // This second projection overwrites clipNome, so the base must be read first. The
            // horizontal centre comes from the top point.
            if (!projetarNome(matriz, x, y, 2f + z)) return false
            val topo = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height
            val centro = (clipNome[0] * 0.5f / clipNome[3] + 0.5f) * width
            // Half-width is 40% of the box height. A box 100 px tall accepts the pointer within 40
            // px of the centre.
            val largura = (base - topo) * 0.4f
            return evento.y in topo..base && abs(evento.x - centro) <= largura
        }

        private fun focar(npc: CyroVexHudPackets.Npc?, jogador: String?) {
            // Any focus request cancels the pending auto-clear, even when nothing changes.
            removeCallbacks(limparFoco)
            val id = npc?.id
            // Avoids a redraw when the focus is unchanged.
            if (npcEmFoco == id && jogadorEmFoco == jogador) return
            npcEmFoco = id
            jogadorEmFoco = jogador
            invalidate()
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        private fun posicionar(x: Float, y: Float, imediato: Boolean = false) {
            heroiX = x
            heroiY = y
            // imediato moves the camera with the hero, skipping the easing.
            if (imediato) {
                centroX = x
                centroY = y
                zCentro = alturaInterpolada(x, y)
            }
        }

        // Eases the camera centre, height, heading and walk weight towards their targets each frame.
        private fun acompanharCamera() {
            val agora = SystemClock.uptimeMillis()
            // Clamped so the first frame (ultimoQuadroCamera is 0) or a stall moves at most one 32
            // ms step, and a repeated timestamp still moves a little.
            val intervalo = (agora - ultimoQuadroCamera).coerceIn(1L, 32L)
            ultimoQuadroCamera = agora
            val dx = heroiX - centroX
            val dy = heroiY - centroY
            val assentou = abs(dx) + abs(dy) < 0.008f
            // Exponential easing with a 90 ms time constant. A 16 ms frame closes 1 - e^(-16/90),
            // about 16%, of the gap.
            val ajuste = if (assentou) 1f else 1f - exp(-intervalo / 90f)
            centroX += dx * ajuste
            centroY += dy * ajuste
            val alturaCamera = alturaInterpolada(centroX, centroY)
            // About 21% of the height gap per 16 ms frame.
            val ajusteAltura = 1f - exp(-intervalo * 0.015f)
            zCentro = aproximarAltura(zCentro, alturaCamera, ajusteAltura)
            // Kotlin's % keeps the sign of the dividend, so 360 is added before the second modulo.
            // Direction 0 gives -45, which becomes 315.
            val anguloAlvo = ((apoioAtivo?.angulo ?: ((direcao - 1) * 45f)) % 360f + 360f) % 360f
            // Shortest signed turn in [-180, 180). For a target of 10 and a current heading of
            // 350: (10 - 350 + 540) % 360 - 180 = 20, so it turns forward 20 degrees, not back
            // 340.
            val diferencaAngulo = (anguloAlvo - angulo3d + 540f) % 360f - 180f
            val virando = apoioAtivo != null && abs(diferencaAngulo) > 0.5f
            // The heading eases only while leaning on a support. Otherwise it snaps to the walk
            // direction.
            angulo3d = if (virando) (angulo3d + diferencaAngulo * ajusteAltura + 360f) % 360f else anguloAlvo
            var alvoPeso = if (caminho.isEmpty() && (!direcionalAtivo || manterPoseAte <= agora)) 0f else 1f
            val transicao = abs(pesoCaminhada - alvoPeso) > 0.012f
            if (transicao) {
                // The walk weight rises with a 42 ms time constant and falls with a 64 ms one.
                val tempo = if (alvoPeso > pesoCaminhada) 42f else 64f
                alvoPeso = pesoCaminhada + (1f - exp(-intervalo / tempo)) * (alvoPeso - pesoCaminhada)
            }
            pesoCaminhada = alvoPeso
            // Frames are requested only until centre, height, heading and weight have all settled.
            if (!assentou || zCentro != alturaCamera || virando || transicao) {
                postInvalidateOnAnimation()
            }
        }

        /**
         * Snaps to the target once within 0.25.
         */
        private fun aproximarAltura(atual: Float, alvo: Float, ajuste: Float): Float =
            if (abs(atual - alvo) < 0.25f) alvo else (alvo - atual) * ajuste + atual

        // Bilinear interpolation of the terrain height between the four surrounding cells.
        private fun alturaInterpolada(x: Float, y: Float): Float {
            val ix = floor(x).toInt()
            val iy = floor(y).toInt()
            val fx = x - ix
            val fy = y - iy
            return cena.altura(ix, iy) * (1f - fx) * (1f - fy) + cena.altura(ix + 1, iy) * fx * (1f - fy) +
                cena.altura(ix, iy + 1) * (1f - fx) * fy + cena.altura(ix + 1, iy + 1) * fx * fy
        }

        private fun atualizarAnimacao() {
            val agora = SystemClock.uptimeMillis()
            if (caminho.isEmpty()) {
                // A positive manterPoseAte means a pose hold was set; the hero rests once it has
                // passed.
                if (manterPoseAte > 0L && agora >= manterPoseAte) repousar()
                continuarDirecional()
                // continuarDirecional may have started a new path.
                if (caminho.isEmpty()) return
            }
            // Clamped at zero in case inicioCaminho is later than now.
            var tempo = (agora - inicioCaminho).coerceAtLeast(0L) * CyroVexMovimento.ritmoVisual(cena.mapa)
            var distancia = distanciaAnimacao
            // Whole step durations are subtracted until the step in progress is found, while the
            // distance walked accumulates.
            for (i in 0 until caminho.lastIndex) {
                val origem = caminho[i]
                val destino = caminho[i + 1]
                direcao = CyroVexMovimento.direcao(origem, destino)
                val duracao = CyroVexMovimento.duracaoPasso(direcao)
                // Even directions are diagonal steps.
                val comprimento = if (direcao % 2 == 0) 1.4142135f else 1f
                if (tempo < duracao) {
                    val progressoBruto = (tempo / duracao).toFloat()
                    // Stops short of a seat cell so the sit pose can take over.
                    val assento = apoioSolicitado?.takeIf { it.sentado && destino == it.celula }
                    val progresso = if (assento != null) progressoBruto.coerceAtMost(0.66f) else progressoBruto
                    posicionar(
                        origem.x + 0.5f + (destino.x - origem.x) * progresso,
                        origem.y + 0.5f + (destino.y - origem.y) * progresso
                    )
                    // The stride phase repeats every 2.42 units walked. Three straight steps give
                    // 3 / 2.42 % 1, about 0.24.
                    faseCaminhada = (comprimento * progresso + distancia) / 2.42f % 1f
                    postInvalidateOnAnimation()
                    return
                }
                tempo -= duracao
                distancia += comprimento
            }
            val destino = caminho.last()
            caminho = emptyList()
            faseCaminhada = distancia / 2.42f % 1f
            if (direcionalAtivo) {
                // The leftover distance is kept so the next path continues the same stride phase.
                distanciaAnimacao = distancia % 2.42f
                // Keeps the walk pose for 110 ms so held directional input does not drop to idle
                // between paths. The delayed redraw rechecks it.
                manterPoseAte = agora + 110L
                postInvalidateDelayed(110L)
            } else {
                repousar()
            }
            posicionar(destino.x + 0.5f, destino.y + 0.5f)
            // The walk is completed only when no previsao is pending.
            if (previsao == null) {
                concluirCaminhada(destino)
                continuarDirecional()
            }
        }
    }
}
