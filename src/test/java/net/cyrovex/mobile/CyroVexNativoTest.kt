package net.cyrovex.mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** libcyrovex: the slot table and the item move request. */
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
    fun pedidoDeMovimentoLevaOrigemDestinoERegistro() {
        val dados = CyroVexInventarioDados()
        val registro = byteArrayOf(12, 0x10, 0x4C, 30, 0x80.toByte(), 0, 0x10)
        val item = dados.receber(byteArrayOf(0xF3.toByte(), 0x10, 1) + registro + 0)!!.single()
        val movimento = CyroVexInventarioDados.Movimento(item, 0)
        val pedido = dados.pedidoMovimento(movimento)!!
        val pacote = CyroVexItemMoveNativo.codificar(pedido.origem, pedido.destino, pedido.item)
        assertArrayEquals(byteArrayOf(0xC1.toByte(), 12, 0x24, 12, 0) + registro.copyOfRange(1, 7) + 0, pacote)

        // The reply a server builds from the request moves the same item to the destination.
        val resposta = byteArrayOf(0x24, 0, pacote[4]) + pacote.copyOfRange(5, 12)
        val retorno = dados.confirmarMovimento(movimento, null, resposta)!!
        assertTrue(retorno.confirmado)
        assertEquals(listOf(item.copy(slot = 0)), retorno.itens)

        assertThrows(ArrayIndexOutOfBoundsException::class.java) {
            CyroVexItemMoveNativo.codificar(12, 0, ByteArray(6))
        }
    }
}
