package net.cyrovex.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** libcyrovex: the slot table, and a move request with a short item record. */
class CyroVexNativoTest {
    @Test
    fun encaixesNativosSaoAceitosESlotEmAchaCadaUm() {
        val espelho = CyroVexEspelhoInventario.pc
        for (slot in 0 until 12) {
            val caixa = espelho.area(slot, 1, 1)
            // Both inner corners of each box answer its own index, so no earlier box covers them.
            assertEquals(slot, espelho.slotEm(caixa.x, caixa.y))
            assertEquals(slot, espelho.slotEm(caixa.direita - 0.5f, caixa.base - 0.5f))
            assertEquals(slot, espelho.slotEm((caixa.x + caixa.direita) / 2, (caixa.y + caixa.base) / 2))
        }
        // The title row holds no slot, and the grid still begins at 12.
        assertNull(espelho.slotEm(95f, 15f))
        assertEquals(12, espelho.slotEm(16f, 201f))
    }

    @Test
    fun registroCurtoNaoMontaPedido() {
        assertThrows(ArrayIndexOutOfBoundsException::class.java) {
            CyroVexItemMoveNativo.codificar(12, 0, ByteArray(6))
        }
    }
}
