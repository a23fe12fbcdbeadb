package net.cyrovex.mobile

import android.graphics.RectF
import android.view.MotionEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * The jobs in the world, each started from the launcher activity as a user does (taps on the
 * ground, the joystick, the HUD's buttons and panels), against the stand-in GameServer's world.
 */
class CyroVexMundoTest : CyroVexNoMundo() {
    /**
     * Taps the ground at cell ([x], [y]) until the HUD shows the hero at [chegada] (a tap during a
     * walk, or before the server has confirmed the last one, is not taken: the user taps again).
     */
    private fun andarAte(x: Int, y: Int, chegada: String = "$x, $y") {
        var rodadas = 0
        esperar {
            if (coordenadas() != "$x, $y" && rodadas++ % 40 == 0) tocarCelula(x, y)
            coordenadas() == chegada
        }
    }

    /** The frame that the world last handed to its 3D scene. */
    private fun quadroDaCena(): CyroVexCenaOpenGL.Quadro? {
        val cena = vistas<CyroVexCenaOpenGL>().single()
        val motor = CyroVexCenaOpenGL::class.java.getDeclaredField("motor").apply { isAccessible = true }.get(cena)
        return motor.javaClass.getDeclaredField("quadro").apply { isAccessible = true }.get(motor) as CyroVexCenaOpenGL.Quadro?
    }

    @Test
    fun andaComODirecionalETocandoOChaoAteOPortal() {
        entrarNoMundo()
        val direcional = vistas<CyroVexDirecional>().single()
        toque(direcional, MotionEvent.ACTION_DOWN, direcional.width * 0.9f, direcional.height / 2f)
        // Held to one side, the stick walks the hero off the start (135, 129).
        esperar { coordenadas() != "135, 129" }
        toque(direcional, MotionEvent.ACTION_UP, direcional.width * 0.9f, direcional.height / 2f)
        andarAte(131, 136)
        // The portal to Devias (x 132..134, y 140..141): the walk ends on it and the server moves the hero.
        andarAte(133, 140, chegada = "128, 128")
        // Devias (map 2) loads and its scene comes up.
        esperar { cenaPronta() }
    }

    @Test
    fun atacaUmMonstroAteMorrer() {
        entrarNoMundo()
        // Out of the safe zone (x 128..142), round the wall at x 139.
        andarAte(140, 133)
        andarAte(143, 133)
        val vida = Regex("(.+)  \\d+%")
        fun atacar() {
            botao("Atacar").performClick()
            repeat(20) { quadro(); ocioso(16) }
        }
        // The nearest monster: the hero walks up to it and strikes; its life bar shows.
        esperar { if (desenhados.none(vida::matches)) atacar(); desenhados.any(vida::matches) }
        val monstro = vida.matchEntire(desenhados.first(vida::matches))!!.groupValues[1]
        esperar {
            if (desenhados.any { it.startsWith("$monstro  ") }) atacar()
            desenhados.none { it.startsWith("$monstro  ") }
        }
    }

    @Test
    fun sentaNumAssentoLivreEEncostaNaParede() {
        entrarNoMundo()
        val heroi = contasNoJogo.getValue("heroi").personagens.single()
        // Lorencia's seats at (132, 126) and (136, 126), and a wall at (130, 122).
        val (_, assento, parede) = CyroVexApoioParede.ler(atividade)
        // Taps the support until the scene draws the hero on it (a tap before the last request's reply is not taken).
        fun apoiarEm(apoio: CyroVexApoioParede, pose: Int) {
            var rodadas = 0
            esperar {
                if (quadroDaCena()?.apoio != apoio && rodadas++ % 40 == 0) {
                    val (x, y) = naTela(apoio.x, apoio.y, apoio.z + if (apoio.sentado) 0.56f else 1.1f)!!
                    tocar(terreno(), x, y)
                }
                quadroDaCena()?.apoio == apoio && heroi.pose == pose
            }
        }
        // The hero walks to the seat's cell and sits: the scene draws it seated, the stand-in has the pose.
        apoiarEm(assento, 1)
        assertEquals("136, 126", coordenadas())
        apoiarEm(parede, 0)
        assertEquals("130, 122", coordenadas())
        assertEquals(parede.direcao, heroi.direcao)
    }

    @Test
    fun contaGmMostraOSeloEOPainelDeComandos() {
        entrarNoMundo("mestre", "Mestre")
        quadro()
        // The GM sign over the hero opens the GM commands.
        val area = terreno().javaClass.getDeclaredField("areaGm").apply { isAccessible = true }.get(terreno()) as RectF
        assertFalse(area.isEmpty)
        tocar(terreno(), area.centerX(), area.centerY())
        assertTrue("Comandos GM" in textos(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun mapasListaOsDestinosDoServidor() {
        entrarNoMundo()
        botao("Mapas").performClick()
        val linhas = vistas<TextView>(ShadowDialog.getLatestDialog().window!!.decorView)
        // Open for a level-1 character, and closed (grey) from level 20.
        assertEquals(CyroVexTema.texto, linhas.single { it.text == "Lorencia · nível 1 · 0 zen" }.currentTextColor)
        assertEquals(CyroVexTema.prata, linhas.single { it.text == "Dungeon · nível 20 · 3.000 zen" }.currentTextColor)
    }

    @Test
    fun bauAbreComOZenGuardado() {
        entrarNoMundo()
        contasNoJogo.getValue("heroi").personagens.single().zenBau = 2500
        tocarCelula(138, 130, 1f)
        esperar { vistas<CyroVexJanela97k>().any { it.tipo == CyroVexJanela97k.Tipo.BAU } && "2.500" in desenhados }
        assertTrue("Baú (aberto)" in desenhados)
    }

    @Test
    fun falaComONpcECompraNaLoja() {
        entrarNoMundo()
        tocarCelula(137, 134, 1f)
        // The shop opens beside the inventory and fills with the NPC's goods.
        esperar { vistas<CyroVexJanela97k>().any { it.tipo == CyroVexJanela97k.Tipo.LOJA } && "Loja" in desenhados && "Carregando produtos…" !in desenhados }
        val loja = vistas<CyroVexJanela97k>().single()
        val escala = minOf(loja.width / 190f, loja.height / 433f)
        tocar(loja, 25f * escala, 60f * escala)
        esperar { "Compra confirmada" in desenhados }
        assertTrue("Zen 9.980" in textos())
        // A second stack of one healing potion: the quick slot counts 3 + 1 potions.
        assertTrue("Poção 4" in textos())
    }

    @Test
    fun usaPocaoDoAtalhoRapido() {
        entrarNoMundo()
        // The inventory draws each stack's name and quantity: 3 healing potions in slot 12.
        botao("Inventário").performClick()
        fun pocoes(n: String) = ("Poção de Cura Pequena" to n) in desenhados.zipWithNext()
        esperar { pocoes("3") }
        botao("Poção 3").performClick()
        esperar { pocoes("2") }
        assertTrue("Poção 2" in textos())
    }

    @Test
    fun adicionaPontoDeAtributo() {
        entrarNoMundo()
        botao("Atributos").performClick()
        esperar { "Pontos: 5" in desenhados }
        val forca = desenhados.single { it.startsWith("Força ") }
        val janela = vistas<CyroVexJanela97k>().single()
        val escala = minOf(janela.width / 190f, janela.height / 433f)
        tocar(janela, 137f * escala, 127f * escala)
        esperar { "Pontos: 4" in desenhados }
        assertEquals("Força ${forca.removePrefix("Força ").toInt() + 1}", desenhados.single { it.startsWith("Força ") })
    }

    @Test
    fun pegaUmItemDoChao() {
        entrarNoMundo()
        quadro()
        assertTrue("Maçã" in desenhados)
        tocarCelula(136, 131, 0.1f)
        // Two cells off: the hero walks to it, and a second tap picks it up.
        andarAte(136, 131)
        tocarCelula(136, 131, 0.1f)
        esperar { "Maçã" !in desenhados }
        botao("Inventário").performClick()
        esperar { "Maçã" in desenhados }
    }

    @Test
    fun inventarioMoveLargaEEnsinaMagia() {
        entrarNoMundo()
        botao("Inventário").performClick()
        val inventario = vistas<CyroVexInventario>().single()
        esperar { inventario.width > 0 }
        val p = CyroVexEspelhoInventario.projetar(inventario.width, inventario.height)
        fun px(x: Float) = p.esquerda + x * p.escala
        fun py(y: Float) = y * p.escala
        // Mana potion from bag slot 13 (grid cell 1,0) to slot 20 (cell 0,1).
        tocar(inventario, px(45f), py(210f), px(25f), py(230f))
        esperar { "Item movido." in desenhados }
        // From slot 20 onto the ground beside the hero.
        quadro()
        val (chaoX, chaoY) = naTela(133.5f, 129.5f)!!
        val janela = IntArray(2).also(inventario::getLocationInWindow)
        val terra = IntArray(2).also(terreno()::getLocationInWindow)
        tocar(inventario, px(25f), py(230f), chaoX + terra[0] - janela[0], chaoY + terra[1] - janela[1])
        esperar { "Item largado no chão." in desenhados }
        // The skill orb in slot 14 (cell 2,0) teaches skill 41.
        assertFalse(botao("Magia 41").isEnabled)
        tocar(inventario, px(65f), py(210f))
        esperar { botao("Magia 41").isEnabled }
        // Out of the safe zone, the hero's own skill 41 reaches the scene's frame as its strike.
        botao("Inventário").performClick()
        andarAte(140, 133)
        andarAte(143, 133)
        botao("Magia 41").performClick()
        var rodadas = 0
        esperar {
            if (rodadas++ % 40 == 0) botao("Atacar").performClick()
            quadroDaCena()!!.golpes.any { it.id == 41 && it.autorRemoto == null }
        }
    }
}
