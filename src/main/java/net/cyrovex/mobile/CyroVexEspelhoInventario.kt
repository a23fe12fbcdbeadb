/*
 * Maps screen points to the inventory's twelve fixed slots and its 8x8 grid, and slot numbers back
 * to rectangles, on a 190x433 reference layout. The native library loads when the companion
 * initializes, and the shared instance `pc` is built on first access from the 60 floats it
 * returns. Slot numbers 0–11 are the fixed slots and 12 onward are grid cells, row by row.
 * `projetar` converts screen coordinates into this reference space.
 */
package net.cyrovex.mobile

/**
 * Geometria do inventário: 12 encaixes fixos lidos do código nativo e uma grade
 * de 8x8 células abaixo deles.
 */
class CyroVexEspelhoInventario(dados: FloatArray) {
    private val encaixes: List<Caixa>

    data class Caixa(val x: Float, val y: Float, val direita: Float, val base: Float) {
        fun contem(px: Float, py: Float) = px >= x && px < direita && py >= y && py < base
    }

    data class Projecao(val escala: Float, val esquerda: Float) {
        fun xLocal(x: Float) = (x - esquerda) / escala
        fun yLocal(y: Float) = y / escala
    }

    init {
        // The 60 floats are 12 records of five values: index, x, y, width, height. Each record's
        // index must equal its position, so a reordered or short table fails here instead of
        // shifting slots.
        require(dados.size == 60)
        val lidas = ArrayList<Caixa>(12)
        for (i in 0 until 12) {
            val base = i * 5
            require(dados[base] == i.toFloat())
            val x = dados[base + 1]
            val y = dados[base + 2]
            val largura = dados[base + 3]
            val altura = dados[base + 4]
            require(x >= 0f && y >= 0f && largura > 0f && altura > 0f)
            // Each fixed slot must end at or above y = 200, where the grid starts. `slotEm` tests
            // fixed slots first, so this keeps them from hiding any grid cell.
            require(x + largura <= LARGURA && y + altura <= GRADE_Y)
            lidas += Caixa(x, y, x + largura, y + altura)
        }
        encaixes = lidas
    }

    /**
     * A grid slot gives its top-left cell plus an item size in cells; sizes below 1 count as 1.
     * Example: slot 23 is grid index 11, column 3, row 1; with size 2x1 that gives (75, 220)–(115,
     * 240).
     */
    fun area(slot: Int, largura: Int, altura: Int): Caixa {
        if (slot < encaixes.size) return encaixes[slot]
        val indiceGrade = slot - encaixes.size
        val coluna = indiceGrade % COLUNAS
        val linha = indiceGrade / COLUNAS
        return Caixa(
            GRADE_X + coluna * CELULA,
            GRADE_Y + linha * CELULA,
            GRADE_X + (coluna + largura.coerceAtLeast(1)).coerceAtMost(COLUNAS) * CELULA,
            GRADE_Y + (linha + altura.coerceAtLeast(1)).coerceAtMost(LINHAS) * CELULA
        )
    }

    /** Retorna o encaixe ou a célula da grade no ponto, ou null fora deles. */
    fun slotEm(x: Float, y: Float): Int? {
        // The fixed slots are tested in index order, and the first hit wins.
        encaixes.indexOfFirst { it.contem(x, y) }.takeIf { it >= 0 }?.let { return it }
        if (!GRADE.contem(x, y)) return null
        val coluna = ((x - GRADE_X) / CELULA).toInt()
        val linha = ((y - GRADE_Y) / CELULA).toInt()
        // This reverses `area`. Example: (80, 225) gives column (65/20)=3 and row (25/20)=1, so
        // slot 12 + 8 + 3 = 23.
        return encaixes.size + linha * COLUNAS + coluna
    }

    companion object {
        const val LARGURA = 190f
        const val ALTURA = 433f
        private const val GRADE_X = 15f
        private const val GRADE_Y = 200f
        private const val CELULA = 20f
        private const val COLUNAS = 8
        private const val LINHAS = 8
        private val GRADE = Caixa(GRADE_X, GRADE_Y, GRADE_X + COLUNAS * CELULA, GRADE_Y + LINHAS * CELULA)

        init {
            System.loadLibrary("cyrovex")
        }

        /** [índice, x, y, largura, altura] para cada um dos 12 encaixes. */
        @JvmStatic
        private external fun lerEncaixes(): FloatArray

        /**
         * The native table is read only on first access, after `System.loadLibrary` has run in
         * this companion's init.
         */
        val pc by lazy { CyroVexEspelhoInventario(lerEncaixes()) }

        fun projetar(largura: Int, altura: Int): Projecao {
            val escala = minOf(largura / LARGURA, altura / ALTURA)
            // The scale fits the whole reference layout inside the screen, and the layout is
            // aligned to the right edge. Example: 380x433 gives scale min(2, 1) = 1 and left edge
            // 380 - 190 = 190.
            return Projecao(escala, largura - LARGURA * escala)
        }
    }
}
