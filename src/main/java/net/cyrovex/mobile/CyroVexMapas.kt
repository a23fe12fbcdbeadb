/*
 * Map metadata and packet helpers: display names, asset folders, parsing of the six-byte teleport
 * message, portal rectangles read from a text asset, and the portal request. Terreno tests cells
 * against the Portal ranges, and the outer view uses Teleporte and pasta to load scenes.
 */
package net.cyrovex.mobile

import android.content.res.AssetManager

object CyroVexMapas {
    data class Teleporte(
        val mapa: Int,
        val x: Int,
        val y: Int,
        val direcao: Int,
        val trocarViewport: Boolean,
    )

    data class Portal(
        val id: Int,
        val mapa: Int,
        val xs: IntRange,
        val ys: IntRange,
    ) {
        fun contem(mapa: Int, posicao: CyroVexMovimento.Posicao): Boolean =
            this.mapa == mapa && posicao.x in xs && posicao.y in ys
    }

    private val nomes = listOf(
        "Lorencia",
        "Dungeon",
        "Devias",
        "Noria",
        "Lost Tower",
        "Exile",
        "Stadium",
        "Atlans",
        "Tarkan",
        "Devil Square",
        "Icarus",
    )

    /**
     * Indices 0..10 come from the list, 11..16 become numbered Blood Castle levels (12 gives Blood
     * Castle 2), and anything else falls back to Mapa N.
     */
    fun nome(mapa: Int): String =
        nomes.getOrNull(mapa) ?: if (mapa in 11..16) "Blood Castle ${mapa - 10}" else "Mapa $mapa"

    /**
     * Maps 1..10 use a folder numbered one higher (map 3 uses mundos/4), all Blood Castle levels
     * share mundos/12, and any other map throws IllegalStateException through error().
     */
    fun pasta(mapa: Int): String = when (mapa) {
        0 -> "cyrovex/lorencia"
        in 1..10 -> "cyrovex/mundos/${mapa + 1}"
        in 11..16 -> "cyrovex/mundos/12"
        else -> error("O cliente de PC não possui cenário para o mapa $mapa.")
    }

    /**
     * Accepts only a six-byte message whose first byte is 0x1c. A nonzero byte 1 requests a
     * viewport change, bytes 2..4 give map, x and y, and the direction is masked to 0..7.
     */
    fun lerTeleporte(dados: ByteArray): Teleporte? {
        if (dados.size != 6 || dados[0].toInt() != 0x1c) return null
        return Teleporte(
            mapa = dados.byteSemSinal(2),
            x = dados.byteSemSinal(3),
            y = dados.byteSemSinal(4),
            direcao = dados.byteSemSinal(5) and 7,
            trocarViewport = dados.byteSemSinal(1) != 0,
        )
    }

    fun lerPortais(assets: AssetManager): List<Portal> =
        assets.open("cyrovex/mundos/portais.txt").bufferedReader().useLines(::lerPortais)

    /**
     * Text after // is dropped, and lines with fewer than eight fields or with field 1 other than
     * "1" are skipped. Fields 3 and 5 give the inclusive x range, and fields 4 and 6 the y range.
     * An id outside 1..255 or a non-numeric field throws.
     */
    fun lerPortais(linhas: Sequence<String>): List<Portal> = linhas.mapNotNull { linha ->
            val campos = linha.substringBefore("//").trim().split(Regex("\\s+"))
            if (campos.size < 8 || campos[1] != "1") {
                null
            } else {
                Portal(
                    id = campos[0].toInt().also { require(it in 1..255) },
                    mapa = campos[2].toInt(),
                    xs = campos[3].toInt()..campos[5].toInt(),
                    ys = campos[4].toInt()..campos[6].toInt(),
                )
            }
        }.toList()

    fun pedidoPortal(id: Int): ByteArray {
        require(id in 1..255)
        return byteArrayOf(0xc1.toByte(), 0x06, 0x1c, id.toByte(), 0x00, 0x00)
    }

    private fun ByteArray.byteSemSinal(index: Int): Int = this[index].toInt() and 0xff
}
