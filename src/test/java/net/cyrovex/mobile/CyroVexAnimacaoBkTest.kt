package net.cyrovex.mobile

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CyroVexAnimacaoBkTest {
    @Test
    fun quadroDoGolpeAntesDuranteEDepois() {
        val golpe = 42
        val passo = CyroVexAnimacaoBk.passo(golpe, 0)
        val quadros = CyroVexAnimacaoBk.quadros(golpe)
        // The renderer shows a frame while 0 <= quadro < total - 1, with total = quadros + 2.
        fun mostrado(idade: Long) = CyroVexAnimacaoBk.quadro(idade, passo, quadros).let { it >= 0f && it < quadros + 1 }

        assertFalse(mostrado(0L))
        assertTrue(CyroVexAnimacaoBk.emCurso(golpe, 0L, passo))
        assertTrue(mostrado(55L + 400L))
        assertTrue(CyroVexAnimacaoBk.emCurso(golpe, 55L + 400L, passo))
        val fim = 55L + ((quadros + 1) * 40f / passo).toLong() + 1L
        assertFalse(mostrado(fim))
        assertFalse(CyroVexAnimacaoBk.emCurso(golpe, fim, passo))
        // A skill with no body animation is never running.
        assertFalse(CyroVexAnimacaoBk.emCurso(7, 100L, passo))
    }
}
