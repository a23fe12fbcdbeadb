/*
 * Holds stateless combat helpers for tile positions. They check ranges, look up safe tiles in a
 * 256-wide collision grid, find facing directions, and build request byte arrays. Each array
 * starts with 0xC1 followed by its own total length.
 */
package net.cyrovex.mobile

import kotlin.math.sign

/**
 * Alcances de ataque e magia e montagem dos pacotes de combate.
 */
object CyroVexCombate {
    /**
     * Only the low three bits of classe are compared, so any value whose low bits equal 2 gets
     * range 6.
     */
    fun alcance(classe: Int): Int = if ((classe and 7) == 2) 6 else 3

    fun noAlcance(
        origem: CyroVexMovimento.Posicao,
        alvo: CyroVexMovimento.Posicao,
        alcance: Int
    ): Boolean {
        val dx = alvo.x - origem.x
        val dy = alvo.y - origem.y
        // Squared distances are compared, so the range is a circle and inclusive. With dx 3 and dy
        // 4, 25 fits range 6 (36) but not range 3 (9).
        return dx * dx + dy * dy <= alcance * alcance
    }

    /**
     * Bit 0 of the cell at y*256+x marks the tile; coordinates outside the array throw.
     */
    fun zonaSegura(posicao: CyroVexMovimento.Posicao, colisao: ByteArray): Boolean =
        (colisao[posicao.y * 256 + posicao.x].toInt() and 0x01) != 0

    fun direcao(
        origem: CyroVexMovimento.Posicao,
        alvo: CyroVexMovimento.Posicao,
        atual: Int
    ): Int {
        // Equal positions keep the current facing. Otherwise a one-tile step using each axis sign
        // picks one of eight neighbors.
        if (origem == alvo) return atual
        val passo = CyroVexMovimento.Posicao(
            origem.x + (alvo.x - origem.x).sign,
            origem.y + (alvo.y - origem.y).sign
        )
        return CyroVexMovimento.direcao(origem, passo)
    }

    /**
     * Alcance de cada magia conhecida; `null` para magias não listadas.
     */
    fun alcanceMagia(magia: Int): Int? = when (magia) {
        1, 2, 3, 4, 7, 11, 16, 17, 26, 27, 28, 51 -> 6
        18, 30, 31, 32, 33, 34, 35, 36, 48 -> 0
        19, 42, 47, 49 -> 3
        20, 21, 22, 23, 41, 43 -> 2
        else -> null
    }

    /** Magias lançadas no próprio personagem. */
    fun magiaNoProprioPersonagem(magia: Int): Boolean =
        alcanceMagia(magia) == 0 || magia in listOf(16, 26, 27, 28)

    fun magiaEmArea(magia: Int): Boolean = magia == 41 || magia == 42

    /**
     * Monta o pedido de magia; as magias 41 a 43 usam o pacote de área com
     * posição de origem, ângulo e distância.
     */
    fun pedidoMagia(
        magia: Int,
        id: Int,
        origem: CyroVexMovimento.Posicao,
        destino: CyroVexMovimento.Posicao,
        direcao: Int
    ): ByteArray {
        // Here id may be -1, which encodes as 0xFF 0xFF; pedido accepts only 0 and up.
        require(alcanceMagia(magia) != null && id in -1..32767)
        val alto = (id ushr 8).toByte()
        val baixo = id.toByte()
        if (magia !in 41..43) return byteArrayOf(0xC1.toByte(), 6, 0x19, magia.toByte(), alto, baixo)
        val dx = destino.x - origem.x
        val dy = destino.y - origem.y
        // Only spell 43 packs the offset, with dx+8 in the high nibble and the low four bits of
        // dy-8. With dx 2 and dy -3 this gives 165.
        val distancia = if (magia == 43) ((dx + 8) shl 4) or ((dy - 8) and 0x0F) else 0
        // Oito direções em passos de 32.
        val angulo = if (magia == 43) ((direcao - 1) and 7) * 32 else 0
        return byteArrayOf(
            0xC1.toByte(), 11, 0x1E, magia.toByte(), origem.x.toByte(), origem.y.toByte(),
            angulo.toByte(), distancia.toByte(), 0, alto, baixo
        )
    }

    fun pedido(id: Int, direcao: Int): ByteArray {
        require(id in 0..0x7FFF && direcao in 0..7)
        return byteArrayOf(
            0xC1.toByte(), 7, 0x15, (id ushr 8).toByte(), id.toByte(), 0x64, direcao.toByte()
        )
    }
}
