package net.cyrovex.mobile

import android.app.Activity
import android.os.Looper
import java.io.File
import java.net.InetSocketAddress
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem
import net.cyrovex.mobile.CyroVexMovimento.Posicao
import net.cyrovex.stubs.GameServerSubstituto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under CyroVexSession that the launcher tests (CyroVexAtividadeTest) don't reach, against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner::class)
class CyroVexSessionTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** What the session handed to its callbacks, in order. */
    class Registro {
        val status = mutableListOf<String>()
        val edicoes = mutableListOf<String>()
        var lista: List<Personagem>? = null
        // Wrappers handed over with the character list; they are set only after the list callback
        // has run.
        lateinit var selecionar: (Personagem) -> Boolean
        lateinit var criar: (String, Int) -> Boolean
        lateinit var apagar: (Personagem, String) -> Boolean
        // The sixteen world actions, kept in the callback's parameter order so tests can pick them
        // by index.
        var acoes: List<Any> = emptyList()
        // The cast is unchecked, so a wrong T fails only where the result is used.
        @Suppress("UNCHECKED_CAST") fun <T> acao(i: Int) = acoes[i] as T
    }

    private fun abrir(conta: String, senha: String, r: Registro = Registro()): Registro {
        CyroVexSession.abrir(
            activity, conta, senha, InetSocketAddress("127.0.0.1", jogo.porta), { r.status += it },
            { lista, selecionar, criar, apagar -> r.lista = lista; r.selecionar = selecionar; r.criar = criar; r.apagar = apagar },
            { r.edicoes += it },
            { _, _, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16 ->
                r.acoes = listOf(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16)
            },
            {}, {}, {}, {}, {},
        )
        return r
    }

    private fun esperar(condicao: () -> Boolean) {
        // Ten seconds from now, in nanoseconds.
        val limite = System.nanoTime() + 10_000_000_000L
        while (!condicao()) {
            assertTrue("timed out", System.nanoTime() < limite)
            Thread.sleep(10)
            // Runs what the session posted to the main thread, so callbacks can reach Registro.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @After
    fun fim() = CyroVexSession.fechar()

    /** The rules under the session: refused inputs and the wrappers of an ended session. */
    @Test
    fun edicoesRecusadasESessaoEncerrada() {
        val r = abrir("caio", "1234")
        esperar { r.lista != null }
        // A name containing a space is refused on the spot, while the next create goes out.
        assertFalse("a name with a space", r.criar("um nome", 0))
        assertTrue(r.criar("Caio", 0))
        // While that create waits for its reply, any other edit returns false.
        assertFalse("a second edit while one is pending", r.criar("Caio2", 0))
        esperar { r.lista!!.size == 1 }
        // Accepted locally, but the server's refusal arrives as the second edit message; the first
        // came from the earlier create.
        assertTrue(r.criar("caio", 3))
        esperar { r.edicoes.size == 2 }
        assertEquals("Este nome já está em uso.", r.edicoes.last())
        // The account's deletion code has 7 digits, so a 6-digit code is refused.
        assertFalse("a code of 6 digits", r.apagar(r.lista!!.single(), "123456"))

        val antiga = r.lista!!.single()
        // After the session closes, wrappers taken from it return false, even for a character it
        // listed.
        CyroVexSession.fechar()
        assertFalse(r.selecionar(antiga))
        assertFalse(r.criar("Novo", 0))
    }

    /** The world's actions: one request of a kind until its reply, inputs out of range refused, nothing after the session ends. */
    @Test
    fun acoesNoMundoRecusadasEnquantoPendentes() {
        // Uses its own account, so the characters created here stay apart from those of the other
        // test.
        val r = abrir("davi", "1234")
        esperar { r.lista != null }
        assertTrue(r.criar("Davi", 1))
        esperar { r.lista!!.isNotEmpty() }
        assertTrue(r.selecionar(r.lista!!.single()))
        esperar { r.acoes.isNotEmpty() }
        // Indices into the sixteen actions, in the order the session passes them.
        val andar = r.acao<(List<Posicao>) -> Boolean>(0)
        val pose = r.acao<(Int, Boolean) -> Boolean>(8)
        val ponto = r.acao<(Int) -> Boolean>(10)
        val pocao = r.acao<(Int) -> Boolean>(7)
        val comprar = r.acao<(Int) -> Boolean>(6)
        val portal = r.acao<(Int, Posicao) -> Boolean>(11)

        // A two-cell route is accepted; while it is pending, both another route and a portal
        // return false.
        assertTrue(andar(listOf(Posicao(135, 129), Posicao(136, 129))))
        assertFalse("one route at a time", andar(listOf(Posicao(136, 129), Posicao(137, 129))))
        assertFalse("a portal while a route is pending", portal(1, Posicao(136, 129)))
        // Out-of-range arguments return false at once.
        assertFalse("a pose out of 0..7", pose(8, false))
        assertFalse("a stat out of 0..3", ponto(4))
        // One stat point goes out, and the next waits for the server's reply.
        assertTrue(ponto(0))
        assertFalse("a second point before the reply", ponto(1))
        assertFalse("a potion outside the bag", pocao(11))
        // Bag slot 12 is accepted where 11 is not.
        assertTrue(pocao(12))
        assertFalse("a second potion within its interval", pocao(12))
        // A purchase likewise blocks the next one until its reply arrives.
        assertTrue(comprar(0))
        assertFalse("a second purchase before the reply", comprar(1))

        CyroVexSession.fechar()
        // After close, action 14 and the chat action at index 2 both return false.
        assertFalse(r.acao<() -> Boolean>(14)())
        assertFalse(r.acao<(String) -> Boolean>(2)("ola"))
    }

    /**
     * Port 0 lets the system choose a free port, read back through porta. Both accounts use
     * password 1234 and deletion code 1234567.
     */
    companion object {
        /** One stand-in GameServer for the whole class, on a free port. */
        val jogo by lazy { GameServerSubstituto(listOf("caio", "davi").associateWith { GameServerSubstituto.Conta("1234", "1234567") }, File("src/main/assets"), 0) }
    }
}
