/*
 * Tests CyroVexHudMurady on its own: it lies over a plain terrain view in a FrameLayout, and the
 * callbacks under test append to lists (points asked, attacks, auto-attack sends) that each test
 * reads. Time moves only through esperar, which idles the main looper for a given span, so the
 * auto-attack repeats run under the test's control. tocar sends a down and an up at one point,
 * then idles.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The HUD's own rules: the + button without points, auto-attack. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class CyroVexHudMuradyTest {
    /**
     * Indexes the HUD asked to raise; the callback answers true as if accepted.
     */
    private val pontos = mutableListOf<Int>()
    /**
     * Skill ids sent with manual attacks; the type also allows an attack with no skill.
     */
    private val ataques = mutableListOf<Int?>()
    private val automaticos = mutableListOf<Int>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val terreno = View(activity)
    private val raiz = FrameLayout(activity)
    /**
     * Callbacks not under test are no-ops or answer true.
     */
    private val hud = CyroVexHudMurady(
        activity, CyroVexCharacterPackets.Personagem(0, "Heroi", 10, 0),
        CyroVexCharacterPackets.EntradaMundo(0, 130, 130, 0, 50, 60, 20, 30),
        {}, {}, {}, { true }, { true }, { true }, { true }, { true }, {},
        { pontos += it; true }, { ataques += it }, { _, _ -> }, { automaticos += it }, {}, { true }, {}, {}
    )

    init {
        // The terrain sits beneath a full-size HUD, so a touch the HUD does not consume reaches
        // it.
        raiz.addView(terreno, FrameLayout.LayoutParams(-1, -1))
        raiz.addView(hud, FrameLayout.LayoutParams(-1, -1))
        activity.setContentView(raiz)
        esperar()
    }

    private fun esperar(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun todas(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.children?.flatMap { todas(it) }?.toList() ?: emptyList())

    private fun botao(texto: String) = todas(hud).filterIsInstance<Button>().first { it.text == texto }

    private fun tocar(view: View, x: Float, y: Float): Boolean {
        val agora = SystemClock.uptimeMillis()
        val baixo = MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0)
        val cima = MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_UP, x, y, 0)
        return view.dispatchTouchEvent(baixo).also { view.dispatchTouchEvent(cima); esperar() }
    }

    @Test
    fun maisNaoEnviaPontoSemPontos() {
        hud.atributos()
        esperar()
        val janela = hud.children.filterIsInstance<CyroVexJanela97k>().single()
        // Panel units map to pixels by the window's width over LARGURA.
        val escala = janela.width / CyroVexJanela97k.LARGURA
        // The + of agility (index 1) sits at 125..149 × 175..199 in panel units; the hero has no points.
        tocar(janela, 137 * escala, 187 * escala)
        assertEquals(emptyList<Int>(), pontos)
    }

    @Test
    fun ataqueAutomaticoAlternaComAMagiaEscolhidaEToqueVazioChegaAoTerreno() {
        botao("Auto").performClick()
        // With no skill chosen yet, turning Auto on sends nothing.
        assertEquals(emptyList<Int>(), automaticos)

        hud.informar(CyroVexHudPackets.Evento.Habilidades(listOf(CyroVexHudPackets.Habilidade(0, 17, 0)), true, false))
        val barra = todas(hud).filterIsInstance<Button>().filter { it.text.startsWith("Magia") }
        assertEquals(17, barra.first().tag)
        assertTrue(barra.first().isEnabled)
        // Only the first bar slot gets the learned skill 17 as its tag and is enabled.
        assertFalse(barra.drop(1).any { it.isEnabled })
        barra.first().performClick()
        botao("Atacar").performClick()
        assertEquals(listOf<Int?>(17), ataques)

        botao("Auto").performClick()
        // 1000 ms of looper time gives two auto sends with 17, and switching Auto off keeps the
        // count at 2 through the next 3000 ms.
        esperar(1000)
        assertEquals(listOf(17, 17), automaticos)
        botao("Auto").performClick()
        esperar(3000)
        assertEquals(2, automaticos.size)

        botao("Auto").performClick()
        // Turned on again, exactly one more send happens before pararAtaqueAutomatico stops the
        // repeats.
        hud.pararAtaqueAutomatico()
        esperar(3000)
        assertEquals(3, automaticos.size)

        var tocouTerreno = false
        terreno.setOnClickListener { tocouTerreno = true }
        // A tap in the HUD's empty middle is not consumed, so it falls through to the terrain's
        // click listener.
        tocar(raiz, raiz.width / 2f, raiz.height / 2f)
        assertTrue(tocouTerreno)

        botao("Auto").performClick()
        // After indisponivel, one send occurs in 3000 ms, Auto is disabled and no panel stays
        // open.
        hud.indisponivel()
        esperar(3000)
        assertEquals(4, automaticos.size)
        assertFalse(botao("Auto").isEnabled)
        assertNull(hud.children.firstOrNull { it is CyroVexJanela97k })
    }
}
