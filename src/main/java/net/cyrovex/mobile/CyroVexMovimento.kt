/*
 * Plans and encodes movement on a 256×256 tile grid: it finds short walkable routes, times them,
 * and builds and parses binary movement packets. Walkability comes from a row-major terrain byte
 * array plus optional occupied cells, and both the single-step and route searches use it. Each
 * pair of consecutive positions in a route maps to one of eight direction codes, which drive both
 * step timing and packet nibbles.
 */
package net.cyrovex.mobile

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

object CyroVexMovimento {
    data class Posicao(val x: Int, val y: Int)
    data class Resposta(val posicao: Posicao, val correcao: Boolean)

    private const val MAX_PASSOS = 13
    const val RITMO_VISUAL_CAMINHADA = 1.1
    /**
     * Even direction codes are diagonals and odd ones are straight, a parity that both the timing
     * and the search rely on.
     */
    private val dx = intArrayOf(-1, 0, 1, 1, 1, 0, -1, -1)
    private val dy = intArrayOf(-1, -1, -1, 0, 1, 1, 1, 0)

    /**
     * Throws NoSuchElementException unless the two positions are neighbours.
     */
    fun direcao(origem: Posicao, destino: Posicao): Int =
        dx.indices.first { dx[it] == destino.x - origem.x && dy[it] == destino.y - origem.y }

    fun duracaoPasso(direcao: Int): Long = if (direcao % 2 == 0) 520L else 400L

    fun duracao(caminho: List<Posicao>): Long = caminho.zipWithNext { a, b -> duracaoPasso(direcao(a, b)) }.sum()

    fun ritmoVisual(mapa: Int): Double = if (mapa == 0) RITMO_VISUAL_CAMINHADA else 1.0

    /**
     * Only single-step paths are scaled, so a diagonal on map 0 gives ceil(520 / 1.1) = 473.
     */
    fun intervaloEntreRotas(caminho: List<Posicao>, mapa: Int = 0): Long {
        val duracao = duracao(caminho)
        return if (caminho.size == 2) Math.ceil(duracao / ritmoVisual(mapa)).toLong() else duracao
    }

    fun passoDirecional(
        origem: Posicao,
        horizontal: Float,
        vertical: Float,
        terreno: ByteArray,
        ocupadas: Set<Posicao> = emptySet(),
    ): List<Posicao> {
        val frente = CyroVexCameraLorencia.mapaX(horizontal, vertical)
        val esquerda = CyroVexCameraLorencia.mapaY(horizontal, vertical)
        // Normalising and then rounding snaps the input to eight directions: (2, 1) gives 0.894
        // and 0.447, which round to (1, 0).
        val tamanho = hypot(frente.toDouble(), esquerda.toDouble()).toFloat()
        if (tamanho == 0f) return emptyList()
        val deslocamentoX = (frente / tamanho).roundToInt()
        val deslocamentoY = (esquerda / tamanho).roundToInt()
        val destino = Posicao(origem.x + deslocamentoX, origem.y + deslocamentoY)
        return if (passoLivre(origem, destino, deslocamentoX != 0 && deslocamentoY != 0, terreno, ocupadas)) {
            listOf(origem, destino)
        } else {
            emptyList()
        }
    }

    /**
     * A cell is walkable when it is inside the grid, both 0x0C bits of its terrain byte at y * 256
     * + x are clear, and it is not occupied.
     */
    private fun livre(terreno: ByteArray, ocupadas: Set<Posicao>, x: Int, y: Int): Boolean =
        x in 0..255 && y in 0..255 &&
            (terreno[y * 256 + x].toInt() and 0x0C) == 0 &&
            (ocupadas.isEmpty() || Posicao(x, y) !in ocupadas)

    /**
     * A diagonal also needs both orthogonal cells it passes between to be free, so no blocked
     * corner is cut.
     */
    private fun passoLivre(
        origem: Posicao,
        destino: Posicao,
        diagonal: Boolean,
        terreno: ByteArray,
        ocupadas: Set<Posicao>,
    ): Boolean =
        livre(terreno, ocupadas, destino.x, destino.y) &&
            (!diagonal || livre(terreno, ocupadas, origem.x, destino.y) && livre(terreno, ocupadas, destino.x, origem.y))

    fun caminho(
        origem: Posicao,
        alvo: Posicao,
        terreno: ByteArray,
        ocupadas: Set<Posicao> = emptySet(),
    ): List<Posicao> {
        require(terreno.size == 256 * 256)
        if (origem == alvo) return emptyList()
        val rumoX = alvo.x - origem.x
        val rumoY = alvo.y - origem.y

        // Busca em largura limitada a MAX_PASSOS; em empate, prefere menos diagonais e menor desvio da reta até o alvo.
        val visitados = mutableMapOf(origem to Rastro(origem, 0, 0, 0))
        val fila = ArrayDeque<Posicao>()
        fila.add(origem)
        // Holds the explored cell closest to the target by squared distance; it changes only on
        // strict improvement, so on a tie the cell with fewer steps is kept.
        var melhor = origem
        while (fila.isNotEmpty()) {
            val atual = fila.removeFirst()
            val dadosAtual = visitados.getValue(atual)
            if (distancia(alvo, atual) < distancia(alvo, melhor)) melhor = atual
            if (melhor == alvo) break
            // Routes therefore have at most 13 steps and 14 positions, which matches the packet
            // builder's limit.
            if (dadosAtual.passos == MAX_PASSOS) continue
            val proximoPasso = dadosAtual.passos + 1

            for (direcao in dx.indices) {
                val proximo = Posicao(atual.x + dx[direcao], atual.y + dy[direcao])
                val anterior = visitados[proximo]
                // Breadth-first order makes an entry with fewer steps final, so only entries with
                // the same step count can be replaced.
                if (anterior != null && anterior.passos < proximoPasso) continue
                val diagonal = direcao % 2 == 0
                if (!passoLivre(atual, proximo, diagonal, terreno, ocupadas)) continue
                val diagonais = dadosAtual.diagonais + if (diagonal) 1 else 0
                // Accumulates the cross-product magnitude with the heading, which grows with
                // distance from the origin–target line; heading (4, 0) and cell (1, 1) add 4.
                val desvio = dadosAtual.desvio + abs((proximo.x - origem.x) * rumoY - (proximo.y - origem.y) * rumoX)
                if (anterior != null &&
                    (diagonais > anterior.diagonais || diagonais == anterior.diagonais && desvio >= anterior.desvio)
                ) continue
                visitados[proximo] = Rastro(atual, proximoPasso, diagonais, desvio)
                // A replaced entry is still queued at its level, so it expands later with the
                // improved trace.
                if (anterior == null) fila.add(proximo)
            }
        }

        // An unreachable target yields a route to the closest cell, or an empty list if no cell is
        // closer than the origin.
        if (melhor == origem) return emptyList()
        val trajeto = mutableListOf(melhor)
        while (trajeto.last() != origem) trajeto += visitados.getValue(trajeto.last()).anterior
        return trajeto.asReversed()
    }

    private data class Rastro(val anterior: Posicao, val passos: Int, val diagonais: Int, val desvio: Int)

    private fun distancia(alvo: Posicao, posicao: Posicao): Int {
        val dx = posicao.x - alvo.x
        return dx * dx + (posicao.y - alvo.y) * (posicao.y - alvo.y)
    }

    /**
     * n positions give n − 1 nibbles packed two per byte, so n / 2 bytes follow the header; 14
     * positions make a 13-byte packet.
     */
    fun pedido(caminho: List<Posicao>): ByteArray {
        require(caminho.size in 2..14)
        require(caminho.all { it.x in 0..255 && it.y in 0..255 })
        val direcoes = caminho.zipWithNext(::direcao)
        val pacote = ByteArray(6 + (caminho.size / 2))
        pacote[0] = 0xC1.toByte()
        pacote[1] = pacote.size.toByte()
        pacote[2] = 0x10
        pacote[3] = caminho.first().x.toByte()
        pacote[4] = caminho.first().y.toByte()
        // The low nibble is the step count and the high nibble repeats the first direction.
        pacote[5] = ((direcoes.first() shl 4) or direcoes.size).toByte()
        direcoes.forEachIndexed { indice, direcao ->
            val byte = 6 + indice / 2
            val deslocamento = if (indice % 2 == 0) direcao shl 4 else direcao
            pacote[byte] = (pacote[byte].toInt() or deslocamento).toByte()
        }
        return pacote
    }

    /**
     * Accepts a 5-byte 0x11 correction or a 6-byte 0x10 packet for this player and returns null
     * for anything else.
     */
    fun lerResposta(dados: ByteArray, indiceJogador: Int): Resposta? {
        if (dados.isEmpty()) return null
        val correcao = dados[0].toInt() == 0x11
        val tamanhoEsperado = if (correcao) 5 else 6
        if (dados.size != tamanhoEsperado || (!correcao && dados[0].toInt() != 0x10)) return null
        // A 15-bit big-endian index, with the top bit of byte 1 dropped.
        val jogador = ((dados[1].toInt() and 0x7F) shl 8) or (dados[2].toInt() and 0xFF)
        if (jogador != indiceJogador) return null
        return Resposta(Posicao(dados[3].toInt() and 0xFF, dados[4].toInt() and 0xFF), correcao)
    }
}
