package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.hypot

class CyroVexLorencia(context: Context) : FrameLayout(context) {
    private var cena3d: CyroVexCenaOpenGL? = null

    internal class Terreno(
        context: Context,
        private var cena: Cena,
        private val nomeHeroi: String,
        private val gm: Boolean,
        private val arteGmAnimada: Bitmap?,
        private val emblemasPvp: CyroVexEmblemasPvp,
        private val atualizarZonaSegura: (Boolean) -> Unit
    ) : View(context) {
        private var heroiX = 0f
        private var heroiY = 0f
        private var centroX = 0f
        private var centroY = 0f
        private var zCentro = 0f
        private var giroCamera = 0f
        private var elevacaoCamera = 0f
        private var zoomCamera = 0f
        private var angulo3d = 0.5f * Math.PI.toFloat()
        private var cena3d: CyroVexCenaOpenGL? = null
        private var matriz3d: FloatArray? = null
        private var npcEmFoco: Int? = null
        private var jogadorEmFoco: String? = null
        private val falasNpc = mutableMapOf<Int, FalaBalao>()
        private val falasJogador = mutableMapOf<String, FalaBalao>()
        private var alvoCombate: Int? = null
        private var abatesHeroi = 0
        private val abatesPvp = mutableMapOf<Int, Int>()
        private var proximaFalaArqueiro = 0L
        private var falaArqueiroAlternada = false
        private val clipNome = FloatArray(4)
        private var usarCena3d = false
        private var jogadoresNaTela: List<CyroVexCenaOpenGL.Jogador> = emptyList()
        private val magiasVisiveis = mutableMapOf<Pair<Int, Int>, MagiaVisivel>()
        private val itensChao = mutableMapOf<Int, CyroVexHudPackets.ItemChao>()
        private var faseCaminhada = 0f
        private var pesoCaminhada = 0f
        private var apoioAtivo: CyroVexApoioParede? = null
        private var celestialEquipado = 0
        private var brilhoCelestial = 0
        private var armasEquipadas: List<CyroVexHudPackets.Arma> = emptyList()
        private var npcsVisiveis = emptyList<CyroVexHudPackets.Npc>()
        private var vidaMonstros = emptyMap<Int, Int>()
        private val jogadores = mutableMapOf<Int, JogadorEmCena>()
        private val areaGm = RectF()

        override fun onDraw(canvas: Canvas) {
            if (width <= 0 || height <= 0) return
            atualizarAnimacao()
            if (usarCena3d) {
                // The hero cell is clamped to 0..255 before the safe-zone lookup, so positions off
                // the edge still give an index.
                atualizarZonaSegura(
                    CyroVexCombate.zonaSegura(
                        CyroVexMovimento.Posicao(heroiX.toInt().coerceIn(0, 255), heroiY.toInt().coerceIn(0, 255)),
                        cena.colisao
                    )
                )
            }
            acompanharCamera()
            cena3d?.takeIf { it.visibility == View.VISIBLE }?.let { gl ->
                val matriz = CyroVexCameraOpenGL.projetar(
                    width, height, centroX, centroY, zCentro / 100f, giroCamera, elevacaoCamera, zoomCamera
                )
                matriz3d = matriz
                // Sentado num apoio, o herói é desenhado na posição do assento.
                val parede = apoioAtivo?.takeIf { it.sentado }
                val heroiVisualX = parede?.x ?: heroiX
                val heroiVisualY = parede?.y ?: heroiY
                // Mesh heights are in hundredths of a scene unit, like zCentro.
                val solo = CyroVexRaioTerreno.alturaNaMalha(heroiVisualX, heroiVisualY, cena::altura) / 100f
                val agora = SystemClock.uptimeMillis()

                val proximos = jogadores.values.mapNotNull { emCena ->
                    val progresso = emCena.progresso(agora)
                    val x = emCena.x(progresso)
                    val y = emCena.y(progresso)
                    // Players 20 or more units from the camera centre on either axis are left out,
                    // so they are neither drawn nor able to be the author of a visible strike.
                    if (abs(x - centroX) >= 20f || abs(y - centroY) >= 20f) return@mapNotNull null
                    val altura = CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f
                    val fase = if (progresso < 1f) {
                        postInvalidateOnAnimation()
                        // Walk phase is the distance covered since the previous position in
                        // 2.42-unit strides, kept to 0..1. For example, 3.63 units gives 1.5, so
                        // the phase is 0.5. A finished move gives null, and only moving players
                        // ask for another animation frame.
                        hypot(x - emCena.xAnterior, y - emCena.yAnterior) / 2.42f % 1f
                    } else {
                        null
                    }
                    CyroVexCenaOpenGL.Jogador(emCena.dados, x, y, altura, emCena.angulo, fase)
                }

                val golpes = magiasVisiveis.values
                    .filter { CyroVexCenaOpenGL.MAGIAS_BK.contains(it.evento.id) }
                    .map { magia ->
                        val autor = proximos.firstOrNull { it.dados.id == magia.evento.autor }
                        when {
                            // The hero's own strike uses the seat-adjusted position and angulo3d.
                            // Strikes from other authors need that author in proximos, otherwise
                            // they are dropped.
                            magia.evento.proprio -> CyroVexCenaOpenGL.Golpe(
                                magia.evento.id, heroiVisualX, heroiVisualY, angulo3d, armasEquipadas, magia.inicio,
                                animarCorpo = magia.animarCorpo,
                                passoBk = magia.passoBk
                            )
                            autor != null -> CyroVexCenaOpenGL.Golpe(
                                magia.evento.id, autor.x, autor.y, autor.angulo, autor.dados.armas, magia.inicio,
                                autor.dados.id,
                                passoBk = magia.passoBk
                            )
                            else -> null
                        }
                    }
                    .filterNotNull()

                gl.atualizar(
                    CyroVexCenaOpenGL.Quadro(
                        cena, matriz, centroX, centroY, heroiVisualX, heroiVisualY, solo, angulo3d,
                        faseCaminhada, pesoCaminhada, apoioAtivo, npcsVisiveis, armasEquipadas, proximos,
                        celestialEquipado, brilhoCelestial, itensChao.values.toList(), golpes
                    )
                )
                // This is only refreshed while the GL scene is visible.
                jogadoresNaTela = proximos

                if (usarCena3d) {
                    desenharChao(canvas, matriz)
                    desenharMagias(canvas, matriz, agora)
                    falarArqueiroProximo(agora)
                    val alturaNome = if (parede != null) {
                        // When seated, the name sits 0.88 above the seat top instead of 2.1 above
                        // the ground.
                        parede.z + parede.alturaAssento + 0.88f
                    } else {
                        solo + 2.1f
                    }
                    // This is cleared every frame before the hero balloon, so no area from an
                    // earlier frame lingers.
                    areaGm.setEmpty()
                    desenharBalao(
                        canvas, matriz, heroiVisualX, heroiVisualY, alturaNome, nomeHeroi, falasJogador[nomeHeroi],
                        jogadorEmFoco == nomeHeroi, gm, gmAlvo = gm
                    )
                    // The emblem sits above the name: 2.1 + 0.44 = 2.54, or 2.1 + 0.93 = 3.03 for
                    // a GM. This matches the offsets used for other players. A true result from
                    // desenhar asks for another frame in about 33ms.
                    if (projetarNome(matriz, heroiVisualX, heroiVisualY, alturaNome + if (gm) 0.93f else 0.44f) &&
                        emblemasPvp.desenhar(canvas, telaX(), telaY(), abatesHeroi, agora)
                    ) {
                        postInvalidateDelayed(33L)
                    }

                    for (jogador in proximos) {
                        val nome = jogador.dados.nome
                        val balao = falasJogador[nome]
                        val emFoco = jogadorEmFoco == nome || alvoCombate == jogador.dados.id
                        desenharBalao(
                            canvas, matriz, jogador.x, jogador.y, jogador.z + 2.1f, nome, balao, emFoco,
                            jogador.dados.gm
                        )
                        val abates = abatesPvp[jogador.dados.id] ?: 0
                        val alturaEmblema = jogador.z + if (jogador.dados.gm) 3.03f else 2.54f
                        // Other players show an emblem only with at least one kill. The hero's
                        // emblem is drawn even at zero.
                        if (abates > 0 && projetarNome(matriz, jogador.x, jogador.y, alturaEmblema) &&
                            emblemasPvp.desenhar(canvas, telaX(), telaY(), abates, agora)
                        ) {
                            postInvalidateDelayed(33L)
                        }
                    }

                    // A arte animada de GM precisa de novos quadros enquanto houver um GM em cena.
                    if (arteGmAnimada != null && (gm || proximos.any { it.dados.gm })) {
                        postInvalidateDelayed(50L)
                    }

                    for (npc in npcsVisiveis) {
                        if (npc.morreu != null) continue
                        val balao = falasNpc[npc.id]
                        val emFoco = npcEmFoco == npc.id || alvoCombate == npc.id
                        val vida = vidaMonstros[npc.id]
                        // NPCs with no focus, speech or health entry are skipped before any
                        // projection.
                        if (!emFoco && balao == null && vida == null) continue
                        val xVisual = npc.xVisual(agora)
                        val yVisual = npc.yVisual(agora)
                        val nz = CyroVexRaioTerreno.alturaNaMalha(xVisual, yVisual, cena::altura) / 100f
                        val alturaNpc = nz + gl.alturaNpc(npc.tipo)
                        if (vida != null && projetarNome(matriz, xVisual, yVisual, alturaNpc)) {
                            desenharVidaMonstro(canvas, npc.nome, vida)
                        }
                        // A monster with a health bar and no speech gets the bar instead of a name
                        // balloon.
                        if (vida != null && balao == null) continue
                        desenharBalao(canvas, matriz, xVisual, yVisual, alturaNpc, npc.nome, balao, emFoco, npc = true)
                    }
                }

                // Nearby NPCs may be moving between positions, so redraws continue at about 30fps
                // while any is within 16 units.
                if (usarCena3d && npcsVisiveis.any { abs(it.x - centroX) < 16f && abs(it.y - centroY) < 16f }) {
                    postInvalidateDelayed(33L)
                }
            }
        }

        private fun falarArqueiroProximo(agora: Long) {
            if (agora < proximaFalaArqueiro) return
            // Tipo 236: arqueiro que fala com o herói quando ele passa perto.
            val arqueiro = npcsVisiveis.firstOrNull {
                it.tipo == 236 && abs(it.x - centroX) < 8f && abs(it.y - centroY) < 8f
            } ?: return
            // When the archer is first seen, the first line waits 5s. After that, lines come 24s
            // apart and alternate between the two texts.
            if (proximaFalaArqueiro == 0L) {
                proximaFalaArqueiro = agora + 5000L
                return
            }
            proximaFalaArqueiro = agora + 24000L
            val fala = if (falaArqueiroAlternada) {
                CyroVexIdioma.texto(
                    context,
                    "Colete Rena no seu invent\u00e1rio.",
                    "Register the sign in game.",
                    "Registra el signo en el juego."
                )
            } else {
                CyroVexIdioma.texto(
                    context,
                    "Quando voc\u00ea registra o Rena, ele acumula.",
                    "Visit our homepage.",
                    "Cambio de Renas."
                )
            }
            falaArqueiroAlternada = !falaArqueiroAlternada
            falaNpc(arqueiro.id, fala)
        }

        private fun projetarChao(matriz: FloatArray, x: Float, y: Float, altura: Float): Boolean =
            projetarNome(matriz, x, y, CyroVexRaioTerreno.alturaNaMalha(x, y, cena::altura) / 100f + altura)

        /**
         * telaX and telaY turn the clip coordinates left in clipNome by the last successful
         * projetarNome into pixels. Clip x/w of -1..1 maps to 0..width, so 0.5/1 gives 0.75 ×
         * width. They are only valid right after that call.
         */
        private fun telaX(): Float = (clipNome[0] * 0.5f / clipNome[3] + 0.5f) * width

        /**
         * Y is flipped because clip y grows upward and screen y grows downward.
         */
        private fun telaY(): Float = (0.5f - clipNome[1] * 0.5f / clipNome[3]) * height

        // Item do chão mais próximo do toque, dentro de 19dp.
        private fun itemNoToque(evento: MotionEvent): CyroVexHudPackets.ItemChao? {
            // Taps find no item until a 3D frame has stored a matrix.
            val matriz = matriz3d ?: return null
            return itensChao.values.asSequence()
                .mapNotNull { item ->
                    if (!projetarChao(matriz, item.x + 0.5f, item.y + 0.5f, 0.1f)) return@mapNotNull null
                    // This must follow the projetarChao call above, because that call refills
                    // clipNome.
                    val distancia = hypot(evento.x - telaX(), evento.y - telaY())
                    // 19dp becomes pixels through density, so a density of 2.0 gives a 38px
                    // radius.
                    if (distancia <= resources.displayMetrics.density * 19f) item to distancia else null
                }
                .minByOrNull { it.second }
                ?.first
        }
    }
}
