/*
 * Robolectric test that reads the wall supports from the app, marks walls in a 256 by 256 byte
 * grid and checks the route finder for a seated support. It builds a merged grid with colisao from
 * the walls and the supports. It then checks that rota returns a path of single-cell steps from
 * the origin to the seat. It also checks that rota returns an empty list when the walker already
 * stands on the seat or the seat is walled in.
 */
package net.cyrovex.mobile

import net.cyrovex.mobile.CyroVexMovimento.Posicao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CyroVexApoioParedeTest {
    private fun bloquear(grade: ByteArray, x: Int, y: Int) {
        // The grid is row-major and 256 cells wide, so cell (x, y) sits at index y * 256 + x.
        grade[y * 256 + x] = 0x04
    }

    @Test
    fun rotaAteOAssentoContornaACelulaBloqueadaEOsOutrosAssentos() {
        val apoios = CyroVexApoioParede.ler(RuntimeEnvironment.getApplication())
        val assento = apoios.first { it.sentado }
        val outro = apoios.first { it.sentado && it != assento }
        val base = ByteArray(256 * 256)
        // A wall right in front of the seat; the walk starts below the other seat.
        val frente = Posicao(assento.celula.x, assento.celula.y + 1)
        bloquear(base, frente.x, frente.y)
        // Starting one row below the other seat makes that seat an obstacle the route must avoid.
        val origem = Posicao(outro.celula.x, outro.celula.y + 1)
        val comAssentos = CyroVexApoioParede.colisao(base, apoios)

        val rota = assento.rota(origem, base, comAssentos, emptySet())
        assertEquals(origem, rota.first())
        assertEquals(assento.celula, rota.last())
        // Each step moves at most one cell on each axis, so diagonal steps are allowed, and a step
        // never stays in place.
        rota.zipWithNext { a, b -> assertTrue(abs(a.x - b.x) <= 1 && abs(a.y - b.y) <= 1 && a != b) }
        // Neither the wall nor another seat is walked over.
        assertTrue(rota.drop(1).dropLast(1).none { comAssentos[it.y * 256 + it.x].toInt() and 0x0C != 0 })
        assertTrue(frente !in rota && outro.celula !in rota)

        // Already seated, or walled in on every side: no path.
        assertEquals(emptyList<Posicao>(), assento.rota(assento.celula, base, comAssentos, emptySet()))
        // Walls go on all eight neighbours of the seat, leaving it no way in.
        for (dx in -1..1) for (dy in -1..1) if (dx != 0 || dy != 0) {
            bloquear(base, assento.celula.x + dx, assento.celula.y + dy)
        }
        // The merged grid is rebuilt because comAssentos was made before these walls were added.
        val fechado = CyroVexApoioParede.colisao(base, apoios)
        assertEquals(emptyList<Posicao>(), assento.rota(origem, base, fechado, emptySet()))
    }
}
