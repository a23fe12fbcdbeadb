package net.cyrovex.mobile

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class CyroVexLorencia(context: Context) : FrameLayout(context) {

    // Terreno responde ao toque visual: andar para uma célula ou atacar um personagem visível.
    internal class Terreno(
        context: Context,
        private val solicitar: (List<CyroVexMovimento.Posicao>) -> Boolean,
        private val enviarPose: (Int, Boolean) -> Boolean,
        private val atualizarCoordenadas: (CyroVexMovimento.Posicao) -> Unit,
        private val solicitarPortal: (Int, CyroVexMovimento.Posicao) -> Boolean,
        private val solicitarAtaque: (Int, Int, Int?, CyroVexMovimento.Posicao) -> Boolean,
        private val verificarCena: (CyroVexMovimento.Posicao) -> Unit,
        private val alcanceAtaque: Int
    ) : View(context) {

        // Ao concluir a rota de aproximação, ataca o alvo com a magia guardada.
        private var aproximandoParaAtacar = false

        private var usarCena3d = false

        // ID do alvo selecionado.
        private var alvoCombate: Int? = null

        // Magia escolhida para continuar ao atingir o alcance do alvo.
        private var magiaAoChegar: Int? = null

        // Último portal ativado enquanto o apelido permanece dentro da região de
        // acionamento; impede envios repetidos a cada reconciliação de posição.
        private var ultimoPortal: Int? = null

        // Direção do controle analógico, girada pela câmera a cada passo pedido.
        private var direcionalAtivo = false
        private var direcionalX = 0f
        private var direcionalY = 0f

        var comercioAberto = false

        private var manterPoseAte = 0L

        // Mantém a intenção de entrar no apoio até o servidor confirmar a chegada.
        private var apoioSolicitado: CyroVexApoioParede? = null

        // Último encosto ao qual o servidor permitiu que o tronco se encaixe.
        private var apoioAtivo: CyroVexApoioParede? = null

        private lateinit var cena: Cena
        private var posicao = CyroVexMovimento.Posicao(134, 118)
        private var destinoSolicitado: CyroVexMovimento.Posicao? = null

        // Rota já iniciada localmente, à espera da confirmação do servidor.
        private var previsao: List<CyroVexMovimento.Posicao>? = null
        private var direcao = 5
        private var caminho: List<CyroVexMovimento.Posicao> = emptyList()
        private var inicioCaminho = 0L
        private var angulo3d = 180f
        private var distanciaAnimacao = 0f

        // Giro horizontal da câmera, em graus.
        private var giroCamera = 0f

        private val abatesPvp = mutableMapOf<Int, Int>()
        private val itensChao = mutableMapOf<Int, CyroVexHudPackets.ItemChao>()
        private val magiasVisiveis = mutableMapOf<Pair<Int, Int>, MagiaVisivel>()
        private val falasNpc = mutableMapOf<Int, FalaBalao>()
        private val falasJogador = mutableMapOf<String, FalaBalao>()
        private val npcs = mutableMapOf<Int, CyroVexHudPackets.Npc>()
        private var vidaMonstros: Map<Int, Int> = emptyMap()
        private var npcsVisiveis: List<CyroVexHudPackets.Npc> = emptyList()

        // Encosta no apoio quando o servidor aceita a pose.
        private fun encostar(apoio: CyroVexApoioParede) {
            // Local state changes only after the server accepts the pose. Asking for the support
            // already in use does nothing.
            if (apoioAtivo == apoio ||
                !enviarPose(apoio.direcao, apoio.sentado)
            ) return
            repousar()
            apoioAtivo = apoio
            direcao = apoio.direcao
            if (apoio.sentado) {
                // Keeps the angle in 0 to 360, even when it is negative. -90 becomes 270 and 450
                // becomes 90.
                angulo3d = ((apoio.angulo % 360f) + 360f) % 360f
            }
            invalidate()
        }

        fun teleportar(destino: CyroVexMapas.Teleporte, atualizarRegiao: Boolean) {
            alvoCombate = null
            aproximandoParaAtacar = false
            itensChao.clear()
            vidaMonstros = emptyMap()
            magiasVisiveis.clear()
            // Troca de viewport ou teleporte sem região atualizada descarta a cena anterior.
            if (destino.trocarViewport || !atualizarRegiao) {
                abatesPvp.clear()
                npcs.clear()
                npcsVisiveis = emptyList()
                jogadores.clear()
                jogadoresNaTela = emptyList()
                falasNpc.clear()
                falasJogador.clear()
                focar(null, null)
            }
            previsao = null
            caminho = emptyList()
            destinoSolicitado = null
            apoioSolicitado = null
            apoioAtivo = null
            ultimoPortal = null
            repousar()
            direcao = destino.direcao
            // Direction 1 to 8 maps to 45 degree steps. Direction 5 gives 180, the same as the
            // starting values.
            angulo3d = (direcao - 1) * 45f
            concluirPosicao(CyroVexMovimento.Posicao(destino.x, destino.y))
            // The extra 0.5 centres the model in the cell.
            posicionar(posicao.x + 0.5f, posicao.y + 0.5f, true)
            if (atualizarRegiao) {
                verificarCena(posicao)
            }
            invalidate()
        }

        fun confirmar(rota: List<CyroVexMovimento.Posicao>) {
            // Fewer than two cells means no movement. Any pending support or approach-then-attack
            // is dropped.
            if (rota.size < 2) {
                apoioSolicitado = null
                aproximandoParaAtacar = false
            }
            destinoSolicitado = null
            val antecipada = previsao
            previsao = null
            // A rota confirmada é a mesma já iniciada localmente.
            if (antecipada != null && antecipada == rota) {
                // An empty caminho means the local walk is no longer running, so the last cell is
                // settled here.
                if (caminho.isEmpty()) {
                    concluirCaminhada(rota.last())
                }
                invalidate()
                return
            }
            if (rota.size > 1) {
                iniciarRota(rota)
            } else if (rota.size == 1 || antecipada != null) {
                caminho = emptyList()
                repousar()
                concluirPosicao(requireNotNull(rota.singleOrNull() ?: antecipada?.first()))
                posicionar(posicao.x + 0.5f, posicao.y + 0.5f, true)
                verificarCena(posicao)
            }
            invalidate()
        }

        fun andarNaDirecao(horizontal: Float, vertical: Float) {
            aproximandoParaAtacar = false
            direcionalAtivo = true
            direcionalX = horizontal
            direcionalY = vertical
            continuarDirecional()
        }

        private fun continuarDirecional() {
            if (!direcionalAtivo || !podeAndar()) return
            // Turns the stick vector by the camera yaw. At 90 degrees cos is 0 and sin is 1, so a
            // push of (1, 0) becomes (0, -1).
            val rad = Math.toRadians(giroCamera.toDouble())
            val cos = cos(rad).toFloat()
            val sin = sin(rad).toFloat()
            val horizontal = direcionalX * cos + direcionalY * sin
            val vertical = direcionalY * cos - direcionalX * sin
            val rota = CyroVexMovimento.passoDirecional(
                posicao, horizontal, vertical, colisaoComAssentos, celulasDosJogadores()
            )
            if (rota.isNotEmpty() && !solicitarRota(rota, true)) postInvalidateOnAnimation()
        }

        fun soltarDirecional() {
            direcionalAtivo = false
            if (caminho.isEmpty()) {
                repousar()
            }
            invalidate()
        }

        private fun repousar() {
            distanciaAnimacao = 0f
            manterPoseAte = 0L
        }

        /**
         * Walking waits for the current path to end and for no route to be pending.
         */
        private fun podeAndar() = usarCena3d && isEnabled && !comercioAberto &&
            caminho.isEmpty() && destinoSolicitado == null

        private val jogadores = mutableMapOf<Int, JogadorEmCena>()
        private var jogadoresNaTela = emptyList<CyroVexCenaOpenGL.Jogador>()

        private fun portalNaPosicao(posicao: CyroVexMovimento.Posicao) =
            portais.firstOrNull { it.contem(cena.mapa, posicao) }

        private fun concluirCaminhada(destino: CyroVexMovimento.Posicao) {
            concluirPosicao(destino)
            val portal = portalNaPosicao(destino)
            // A portal fires once per entry. ultimoPortal is cleared only after a cell with no
            // portal, so standing on it does not resend the request.
            if (portal != null && portal.id != ultimoPortal && solicitarPortal(portal.id, destino)) {
                ultimoPortal = portal.id
                soltarDirecional()
                return
            }
            if (portal == null) ultimoPortal = null
            if (aproximandoParaAtacar) {
                aproximandoParaAtacar = false
                atacar(magiaAoChegar, aproximar = false)
            }
            continuarDirecional()
        }

        fun atacar(magia: Int?) = atacar(magia, aproximar = true)

        fun atacarAutomatico(magia: Int) = atacar(magia, aproximar = true, automatico = true)

        private fun atacar(magia: Int?, aproximar: Boolean, automatico: Boolean = false) {
            // Automatic attacks give way to the stick and never use no spell or a spell on the
            // character itself.
            if (automatico && (
                    direcionalAtivo ||
                        magia == null ||
                        CyroVexCombate.magiaNoProprioPersonagem(magia)
                    )
            ) return
            // No attack while a walk is running or a route is still waiting for the server.
            if (!podeAndar()) return

            // Sem magia, usa o alcance do golpe básico.
            val alcance = if (magia == null) alcanceAtaque else CyroVexCombate.alcanceMagia(magia)
            if (alcance == null) {
                if (!automatico) avisarCombate("Esta habilidade ainda não está disponível no Android.")
                return
            }
            val colisao = cena.colisao
            if (CyroVexCombate.zonaSegura(posicao, colisao)) {
                if (!automatico) avisarCombate("O combate está bloqueado na zona segura.")
                return
            }
            // Magias no próprio personagem não precisam de alvo.
            if (magia != null && CyroVexCombate.magiaNoProprioPersonagem(magia)) {
                solicitarAtaque(-1, direcao, magia, posicao)
                return
            }

            // Magia de área envia o alvo atual, se houver.
            if (!automatico && magia != null && CyroVexCombate.magiaEmArea(magia)) {
                solicitarAtaque(alvoCombate ?: -1, direcao, magia, posicao)
                return
            }

            // Personagens têm prioridade; o ataque automático só escolhe monstros.
            val jogador = alvoCombate
                ?.takeUnless { automatico }
                ?.let(jogadores::get)
                ?.dados
            val monstro = alvoCombate?.let(npcs::get)?.takeIf {
                it.monstro && it.morreu == null && (!automatico || alvoAutomaticoValido(it))
            } ?: if (jogador == null) {
                npcsVisiveis
                    .asSequence()
                    .filter { it.monstro && it.morreu == null && (!automatico || alvoAutomaticoValido(it)) }
                    .filter {
                        val alvo = CyroVexMovimento.Posicao(it.x, it.y)
                        // Monstro próximo fora da zona segura.
                        CyroVexCombate.noAlcance(posicao, alvo, 10) &&
                            !CyroVexCombate.zonaSegura(alvo, colisao)
                    }
                    .minByOrNull { hypot((it.x - posicao.x).toFloat(), (it.y - posicao.y).toFloat()) }
            } else {
                null
            }
            val alvo = jogador?.id ?: monstro?.id ?: run {
                if (!automatico) avisarCombate("Nenhum inimigo próximo.")
                return
            }

            val destino = jogador?.let { CyroVexMovimento.Posicao(it.x, it.y) }
                ?: monstro?.let { CyroVexMovimento.Posicao(it.x, it.y) } ?: return
            // Both the character and the target must be outside the safe zone.
            if (CyroVexCombate.zonaSegura(destino, colisao)) {
                if (!automatico) avisarCombate("O combate está bloqueado na zona segura.")
                return
            }
            if (CyroVexCombate.noAlcance(posicao, destino, alcance)) {
                // The facing changes only when the server accepts the attack.
                val rumo = CyroVexCombate.direcao(posicao, destino, direcao)
                if (solicitarAtaque(alvo, rumo, magia, destino)) {
                    direcao = rumo
                    apoioAtivo = null
                    invalidate()
                }
                return
            }

            // Anda até a primeira célula da rota que fica no alcance, sem passar por portais.
            if (aproximar) {
                val caminho = caminhoLivre(destino)
                // The first in-range cell must be past the start (parada above zero). Every cell
                // up to it must be free of portals and the cell itself outside the safe zone.
                val parada = caminho.indexOfFirst {
                    CyroVexCombate.noAlcance(it, destino, alcance) &&
                        !CyroVexCombate.zonaSegura(it, colisao) && portalNaPosicao(it) == null
                }
                // Sent without antecipar, so the walk starts only when confirmar gets the server
                // route.
                if (parada > 0 && caminho.take(parada + 1).all { portalNaPosicao(it) == null } && solicitarRota(caminho.take(parada + 1), antecipar = false)) {
                    alvoCombate = alvo
                    magiaAoChegar = magia
                    // An automatic approach does not chain an attack on arrival. Only a manual one
                    // does.
                    aproximandoParaAtacar = !automatico
                    return
                }
            }
            if (!automatico) avisarCombate("Aproxime-se do alvo para atacar.")
        }

        private fun alvoAutomaticoValido(npc: CyroVexHudPackets.Npc): Boolean {
            val posicao = CyroVexMovimento.Posicao(npc.x, npc.y)
            // Automatic targets must have a known life entry and be within 10 cells.
            return npc.id in vidaMonstros &&
                CyroVexCombate.noAlcance(this.posicao, posicao, 10) &&
                !CyroVexCombate.zonaSegura(posicao, cena.colisao)
        }

        private fun avisarCombate(texto: String) = Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()

        private fun solicitarRota(
            rota: List<CyroVexMovimento.Posicao>,
            antecipar: Boolean = false
        ): Boolean {
            if (rota.size < 2) return false

            // A rota enviada para no primeiro portal ainda não usado.
            val parada = rota.indexOfFirst { posicao ->
                posicao != rota.first() &&
                    portalNaPosicao(posicao)?.takeIf { it.id != ultimoPortal } != null
            }
            val enviada = if (parada >0) rota.take(parada + 1) else rota
            if (!solicitar(enviada)) return false

            apoioAtivo = null
            apoioSolicitado = null
            destinoSolicitado = enviada.last()
            // Safe because the route sent always has at least two cells.
            direcao = CyroVexMovimento.direcao(enviada[0], enviada[1])
            // Keeping the prediction lets confirmar recognise the same route and not restart it.
            if (antecipar) {
                previsao = enviada
                iniciarRota(enviada)
            }
            invalidate()
            return true
        }

        private fun iniciarRota(rota: List<CyroVexMovimento.Posicao>) {
            caminho = rota
            if (rota.size > 1) {
                // The character's own spell effects stop animating the body once it starts
                // walking.
                magiasVisiveis.values
                    .filterTo(mutableListOf()) { it.evento.proprio }
                    .forEach { it.animarCorpo = false }
            }
            inicioCaminho = SystemClock.uptimeMillis()
            // The scene is checked against the destination before arrival.
            verificarCena(rota.last())
        }

        private fun concluirPosicao(destino: CyroVexMovimento.Posicao) {
            posicao = destino
            atualizarCoordenadas(destino)
            val apoio = apoioSolicitado ?: return
            apoioSolicitado = null
            // The support is used only if the arrival cell allows it. Either way the request is
            // cleared.
            if (apoio.podeApoiar(destino)) encostar(apoio)
        }

    }
}
