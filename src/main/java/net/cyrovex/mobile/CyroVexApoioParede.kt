package net.cyrovex.mobile

import android.content.Context

/**
 * A wall to lean on or a seat in Lorencia (map 0). The hero stands on celula; x, y (cells) and z
 * (scene units) place the pose, angulo (degrees) turns a seated hero and direcao (0..7) is the
 * pose sent to the server.
 */
data class CyroVexApoioParede(
    val celula: CyroVexMovimento.Posicao,
    val x: Float,
    val y: Float,
    val z: Float,
    val alturaAssento: Float,
    val angulo: Float,
    val direcao: Int,
    val sentado: Boolean
) {
    fun podeApoiar(posicao: CyroVexMovimento.Posicao): Boolean = posicao == celula

    /**
     * The path to celula over colisaoComAssentos, with this support's own cell as the base grid
     * has it. Empty when origem is already celula or celula can't be reached.
     */
    fun rota(
        origem: CyroVexMovimento.Posicao,
        colisao: ByteArray,
        colisaoComAssentos: ByteArray,
        ocupadas: Set<CyroVexMovimento.Posicao>
    ): List<CyroVexMovimento.Posicao> {
        val grade = colisaoComAssentos.copyOf()
        val indice = celula.y * 256 + celula.x
        grade[indice] = colisao[indice]
        val caminho = CyroVexMovimento.caminho(origem, celula, grade, ocupadas)
        return if (caminho.lastOrNull() == celula) caminho else emptyList()
    }

    companion object {
        /**
         * cyrovex/lorencia/apoios.tsv, one support a line, tab-separated: celula x, celula y, x,
         * y, z, alturaAssento, angulo, direcao, sentado (1 or 0).
         */
        fun ler(context: Context): List<CyroVexApoioParede> =
            context.assets.open("cyrovex/lorencia/apoios.tsv").bufferedReader().useLines { linhas ->
                linhas.filter { it.isNotBlank() }.map { linha ->
                    val c = linha.split('\t')
                    CyroVexApoioParede(
                        CyroVexMovimento.Posicao(c[0].toInt(), c[1].toInt()),
                        c[2].toFloat(), c[3].toFloat(), c[4].toFloat(), c[5].toFloat(), c[6].toFloat(),
                        c[7].toInt(), c[8] == "1"
                    )
                }.toList()
            }

        /** A copy of the 256x256 collision grid with every seat's cell blocked (bits 0x0C). */
        fun colisao(base: ByteArray, apoios: List<CyroVexApoioParede>): ByteArray {
            val grade = base.copyOf()
            apoios.filter { it.sentado }.forEach {
                val indice = it.celula.y * 256 + it.celula.x
                grade[indice] = (grade[indice].toInt() or 0x0C).toByte()
            }
            return grade
        }
    }
}
