package net.cyrovex.mobile

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import kotlin.math.atan2

class CyroVexLorencia(context: Context) : FrameLayout(context) {
    private var cena3d: CyroVexCenaOpenGL? = null

    internal class Terreno(
        context: Context,
        private var cena: Cena,
        private val nomeHeroi: String
    ) : View(context) {
        private var alvoCombate: Int? = null
        private var aproximandoParaAtacar = false
        private var brilhoCelestial = 0
        private var celestialEquipado = 0
        private var jogadorEmFoco: String? = null
        private var npcEmFoco: Int? = null
        private val abatesPvp: MutableMap<Int, Int> = mutableMapOf()
        private val itensChao: MutableMap<Int, CyroVexHudPackets.ItemChao> = mutableMapOf()
        private var agilidadeHeroi = 0
        private val magiasVisiveis: MutableMap<Pair<Int, Int>, MagiaVisivel> = mutableMapOf()
        private val falasNpc: MutableMap<Int, FalaBalao> = mutableMapOf()
        private val falasJogador: MutableMap<String, FalaBalao> = mutableMapOf()
        private lateinit var posicao: CyroVexMovimento.Posicao
        private var centroX = 0f
        private var centroY = 0f
        private var zCentro = 0f
        private var caminho: List<CyroVexMovimento.Posicao> = emptyList()
        private val npcs: MutableMap<Int, CyroVexHudPackets.Npc> = mutableMapOf()
        private var npcsVisiveis: List<CyroVexHudPackets.Npc> = emptyList()
        private val jogadores: MutableMap<Int, JogadorEmCena> = mutableMapOf()
        private var armasEquipadas: List<CyroVexHudPackets.Arma> = emptyList()
        private val portais: List<CyroVexMapas.Portal> by lazy {
            CyroVexMapas.lerPortais(context.assets)
        }
        var giroCamera = 0f
            private set
        var elevacaoCamera = 41.5f
            private set
        var camera360 = false
            private set
        private var usarCena3d = false
        private var cena3d: CyroVexCenaOpenGL? = null

        // Células ocupadas pelos jogadores: a posição interpolada atual e o destino de cada um.
        private fun celulasDosJogadores(): Set<CyroVexMovimento.Posicao> {
            if (jogadores.isEmpty()) return emptySet()
            val agora = SystemClock.uptimeMillis()
            return buildSet {
                for (jogador in jogadores.values) {
                    val progresso = jogador.progresso(agora)
                    add(
                        CyroVexMovimento.Posicao(
                            jogador.x(progresso).toInt(),
                            jogador.y(progresso).toInt()
                        )
                    )
                    // Both the interpolated cell and the destination cell are blocked, so paths
                    // avoid where a player is and where it is heading.
                    add(CyroVexMovimento.Posicao(jogador.dados.x, jogador.dados.y))
                }
            }
        }

        private fun caminhoLivre(alvo: CyroVexMovimento.Posicao): List<CyroVexMovimento.Posicao> =
            CyroVexMovimento.caminho(posicao, alvo, getColisaoComAssentos(), celulasDosJogadores())

        fun definirCamera360(ativa: Boolean) {
            camera360 = ativa
            // Turning 360° mode off restores the default rotation and elevation.
            if (!ativa) {
                giroCamera = 0f
                elevacaoCamera = 41.5f
            }
            invalidate()
        }

        fun falaNpc(id: Int, texto: String) {
            if (npcs.containsKey(id)) guardarFala(falasNpc, id, texto)
        }

        fun falaJogador(nome: String, texto: String) {
            // Speech is kept only for the hero or a player currently in the scene.
            if (nome == nomeHeroi || jogadores.values.any { it.dados.nome == nome }) {
                guardarFala(falasJogador, nome, texto)
            }
        }

        private fun <T> guardarFala(
            falas: MutableMap<T, FalaBalao>,
            chave: T,
            texto: String
        ) {
            if (texto.isBlank()) return
            // The balloon lasts (length × 2 + 160) × 40 ms, so a 10-character line stays for (20 +
            // 160) × 40 = 7200 ms.
            val duracao = (texto.length * 2L + 160) * 40
            val fala = FalaBalao(texto, SystemClock.uptimeMillis() + duracao)
            falas[chave] = fala
            invalidate()
            postDelayed({
                // The identity check keeps an older delayed removal from erasing a newer speech
                // stored under the same key.
                if (falas[chave] === fala) {
                    falas.remove(chave)
                    invalidate()
                }
            }, duracao)
        }

        fun ativarCena3d(ativa: Boolean) {
            usarCena3d = ativa
            // Disabling the 3D scene also hides its view.
            if (!ativa) cena3d?.visibility = GONE
            invalidate()
        }

        fun adicionarItensChao(novos: List<CyroVexHudPackets.ItemChao>) {
            novos.forEach { itensChao[it.chave] = it }
            invalidate()
        }

        fun retirarItensChao(chaves: List<Int>) {
            chaves.forEach(itensChao::remove)
            invalidate()
        }

        fun mostrarMagia(evento: CyroVexHudPackets.Evento.Magia) {
            // A magic with no known range is never shown.
            CyroVexCombate.alcanceMagia(evento.id) ?: return
            val chave = evento.autor to evento.id
            val agora = SystemClock.uptimeMillis()
            magiasVisiveis[chave]?.let { anterior ->
                val idade = agora - anterior.inicio
                // A repeat of the same author and id sooner than this (920 ms for id 41, otherwise
                // 120 ms) is dropped. It is also dropped while the previous body animation is
                // still running.
                val minimo = if (evento.id == 41) 920L else 120L
                if (idade < minimo ||
                    (
                        anterior.animarCorpo &&
                            CyroVexAnimacaoBk.emCurso(evento.id, idade, anterior.passoBk)
                        )
                ) {
                    return
                }
            }
            val armasEvento = if (evento.proprio) armasEquipadas
                else jogadores[evento.autor]?.dados?.armas.orEmpty()
            val velocidadesArmas =
                armasEvento.mapNotNull { getVelocidadeArmas()[it.id] }
            // This is the average speed of the weapons with a known speed, or 0 when none match.
            val velocidadeBk = if (velocidadesArmas.isEmpty()) 0 else velocidadesArmas.average().toInt()
            // Each author keeps at most one visible magic, so the others by the same author are
            // dropped.
            magiasVisiveis.keys.removeAll { it.first == evento.autor && it != chave }
            val magia = MagiaVisivel(
                evento,
                agora,
                !evento.proprio || caminho.isEmpty(),
                CyroVexAnimacaoBk.passo(
                    evento.id,
                    velocidadeBk + (if (evento.proprio) agilidadeHeroi else 0) / 15
                )
            )
            magiasVisiveis[chave] = magia
            invalidate()
        }

        fun atualizarNpcs(evento: CyroVexHudPackets.Evento.Npcs) {
            var atualizado = true

            when (evento) {
                is CyroVexHudPackets.Evento.Npcs.Entraram -> evento.valores.forEach {
                    // Ids are shared between NPCs and players, so an entering NPC replaces any
                    // player with the same id.
                    jogadores.remove(it.id)
                    npcs[it.id] = it
                }
                is CyroVexHudPackets.Evento.Npcs.Sairam -> {
                    // Leaving only triggers a redraw when some id was actually removed.
                    atualizado = false
                    evento.ids.forEach { id ->
                        jogadores.remove(id)?.let {
                            if (alvoCombate == id) {
                                alvoCombate = null
                                aproximandoParaAtacar = false
                            }
                            falasJogador.remove(it.dados.nome)
                            if (jogadorEmFoco == it.dados.nome) jogadorEmFoco = null
                            atualizado = true
                        }
                        abatesPvp.remove(id)
                        if (npcs.remove(id) != null) {
                            falasNpc.remove(id)
                            if (npcEmFoco == id) npcEmFoco = null
                            atualizado = true
                        }
                    }
                    if (!atualizado) return
                }
                is CyroVexHudPackets.Evento.Npcs.Ataque ->
                    npcs[evento.id]?.takeIf { it.monstro && it.morreu == null }?.let {
                        npcs[evento.id] = it.copy(
                            direcao = evento.direcao,
                            golpes = it.golpes + 1,
                            ultimoAtaque = SystemClock.uptimeMillis()
                        )
                    } ?: return
                is CyroVexHudPackets.Evento.Npcs.Morte ->
                    npcs[evento.id]?.takeIf { it.monstro && it.morreu == null }?.let {
                        npcs[evento.id] = it.copy(morreu = SystemClock.uptimeMillis())
                        if (alvoCombate == evento.id) {
                            alvoCombate = null
                            aproximandoParaAtacar = false
                        }
                    } ?: return
                is CyroVexHudPackets.Evento.Npcs.Movimento -> jogadores[evento.id]?.let {
                    moverJogador(it, evento)
                    // moverJogador redraws on its own, and the NPC list does not change, so the
                    // rebuild below is skipped.
                    return
                } ?: npcs[evento.id]?.let {
                    npcs[evento.id] = it.mover(
                        evento.x,
                        evento.y,
                        evento.direcao,
                        SystemClock.uptimeMillis(),
                        cena.colisao
                    )
                } ?: return
            }

            if (atualizado) {
                // The snapshot list is rebuilt after each change to npcs.
                npcsVisiveis = npcs.values.toList()
                invalidate()
            }
        }

        fun incluirJogadores(novos: List<CyroVexHudPackets.Jogador>) {
            novos.forEach {
                // A new player replaces any NPC stored under the same id.
                npcs.remove(it.id)
                jogadores[it.id] = JogadorEmCena(it)
            }
            npcsVisiveis = npcs.values.toList()
            invalidate()
        }

        private fun moverJogador(
            atual: JogadorEmCena,
            evento: CyroVexHudPackets.Evento.Npcs.Movimento
        ) {
            val dados = atual.dados.copy(
                x = evento.x,
                y = evento.y,
                direcao = evento.direcao ?: atual.dados.direcao
            )
            val agora = SystemClock.uptimeMillis()
            val progresso = atual.progresso(agora)
            val xAtual = atual.x(progresso)
            val yAtual = atual.y(progresso)
            // The destination is the centre of the target cell, hence the +0.5.
            val dx = dados.x + 0.5f - xAtual
            val dy = dados.y + 0.5f - yAtual
            val distancia = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // Without a direction the player is placed on the cell and keeps the previous facing
            // angle.
            jogadores[evento.id] = if (evento.direcao == null) {
                JogadorEmCena(dados, angulo = atual.angulo)
            } else if (distancia == 0f || distancia > 18.5f) {
                // Sem deslocamento ou com salto longo, o jogador é posto direto na nova célula.
                JogadorEmCena(dados)
            } else {
                // The angle is 0° when moving toward smaller y and 90° when moving toward larger
                // x.
                val angulo = Math.toDegrees(atan2(dx, -dy).toDouble()).toFloat()
                // Caminhada animada a partir da posição interpolada atual.
                JogadorEmCena(dados, xAtual, yAtual, agora, distancia * 385f, angulo)
            }
            invalidate()
        }

        fun atualizarArmas(itens: List<CyroVexInventarioDados.Item>) {
            armasEquipadas = itens
                .filter { it.slot in 0..1 }
                .map { CyroVexHudPackets.Arma(it.slot, it.id, it.nivel) }
            var equipado = 0
            var brilhante = 0
            itens.filter { it.slot in 2..7 && it.id == CyroVexHudPackets.idCelestial(it.slot - 2) }
                .forEach {
                    // Slots 2..7 map to bits 0..5. Slot 4 sets bit 2, value 4. shl binds looser
                    // than minus here.
                    equipado = equipado or (1 shl it.slot - 2)
                    // Level 15 pieces also set the matching glow bit.
                    if (it.nivel == 15) brilhante = brilhante or (1 shl it.slot - 2)
                }
            celestialEquipado = equipado
            brilhoCelestial = brilhante
            invalidate()
        }

        fun atualizarCelestialJogador(evento: CyroVexHudPackets.Evento.CelestialJogador) {
            val jogador = jogadores[evento.id] ?: return
            // The part index selects the bit that is set on equip and cleared on unequip.
            val bit = 1 shl evento.parte
            jogadores[evento.id] = jogador.copy(
                dados = jogador.dados.copy(
                    celestial = if (evento.equipado) jogador.dados.celestial or bit
                        else jogador.dados.celestial and bit.inv()
                )
            )
            invalidate()
        }

        fun atualizarArmaJogador(evento: CyroVexHudPackets.Evento.ArmaJogador) {
            val jogador = jogadores[evento.id] ?: return
            jogadores[evento.id] = jogador.copy(
                dados = jogador.dados.copy(
                    armas = jogador.dados.armas.filterNot { it.slot == evento.slot } +
                        listOfNotNull(evento.item?.let {
                            CyroVexHudPackets.Arma(evento.slot, it)
                        })
                )
            )
            invalidate()
        }

        /**
         * This is true when the destination is more than 19 cells from every scene edge, ignoring
         * edges at 0 or 256. With inicioX = 100, x = 119 gives 19 and fails.
         */
        fun temMargem(destino: CyroVexMovimento.Posicao) =
            (cena.inicioX == 0 || destino.x - cena.inicioX > 19) &&
                (cena.inicioY == 0 || destino.y - cena.inicioY > 19) &&
                (cena.fimX == 256 || cena.fimX - destino.x > 19) &&
                (cena.fimY == 256 || cena.fimY - destino.y > 19)

        fun atualizarCena(nova: Cena) {
            cena = nova
            // The centre height depends on the scene, so it is recomputed for the new one.
            zCentro = alturaInterpolada(centroX, centroY)
            invalidate()
        }
    }

}
