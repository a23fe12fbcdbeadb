package net.cyrovex.mobile

import android.app.Activity
import android.os.Looper
import java.io.File
import java.net.InetSocketAddress
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem
import net.cyrovex.mobile.CyroVexCharacterPackets.EntradaMundo
import net.cyrovex.mobile.CyroVexHudPackets.Evento
import net.cyrovex.mobile.CyroVexInventarioDados.Item
import net.cyrovex.mobile.CyroVexInventarioDados.Movimento
import net.cyrovex.mobile.CyroVexMovimento.Posicao
import java.time.Duration
import net.cyrovex.stubs.GameServerSubstituto
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
        lateinit var selecionar: (Personagem) -> Boolean
        lateinit var criar: (String, Int) -> Boolean
        lateinit var apagar: (Personagem, String) -> Boolean
        var mundo: EntradaMundo? = null
        var acoes: List<Any> = emptyList()
        val movimentos = mutableListOf<List<Posicao>>()
        val teleportes = mutableListOf<CyroVexMapas.Teleporte>()
        var itens: List<Item> = emptyList()
        val resultados = mutableListOf<String>()
        val eventos = mutableListOf<Evento>()
        @Suppress("UNCHECKED_CAST") fun <T> acao(i: Int) = acoes[i] as T
    }

    private fun abrir(conta: String, senha: String, r: Registro = Registro()): Registro {
        CyroVexSession.abrir(
            activity, conta, senha, InetSocketAddress("127.0.0.1", jogo.porta), { r.status += it },
            { lista, selecionar, criar, apagar -> r.lista = lista; r.selecionar = selecionar; r.criar = criar; r.apagar = apagar },
            { r.edicoes += it },
            { _, mundo, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16 ->
                r.mundo = mundo
                r.acoes = listOf(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16)
            },
            { r.movimentos += it }, { r.teleportes += it }, { r.itens = it }, { r.resultados += it }, { r.eventos += it },
        )
        return r
    }

    private fun esperar(condicao: () -> Boolean) {
        val limite = System.nanoTime() + 10_000_000_000L
        while (!condicao()) {
            assertTrue("timed out", System.nanoTime() < limite)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @After
    fun fim() = CyroVexSession.fechar()

    /** The rules under the session: the key pair, refused inputs and the wrappers of an ended session. */
    @Test
    fun chavesEdicoesRecusadasESessaoEncerrada() {
        assertTrue(CyroVexCrypto.validar(activity))
        val dados = ByteArray(19) { (it * 37 + 5).toByte() }
        val enc1 = activity.assets.open("cyrovex/Enc1.dat").readBytes()
        val dec2 = activity.assets.open("cyrovex/Dec2.dat").readBytes()
        assertArrayEquals(dados, CyroVexSimpleModulusDecode.decodificarComChaves(dec2, CyroVexSimpleModulus.codificarComChaves(enc1, dados)))

        val r = abrir("caio", "1234")
        esperar { r.lista != null }
        assertFalse("a name with a space", r.criar("um nome", 0))
        assertTrue(r.criar("Caio", 0))
        assertFalse("a second edit while one is pending", r.criar("Caio2", 0))
        esperar { r.lista!!.size == 1 }
        assertTrue(r.criar("caio", 3))
        esperar { r.edicoes.size == 2 }
        assertEquals("Este nome já está em uso.", r.edicoes.last())
        assertFalse("a code of 6 digits", r.apagar(r.lista!!.single(), "123456"))

        val antiga = r.lista!!.single()
        CyroVexSession.fechar()
        assertFalse(r.selecionar(antiga))
        assertFalse(r.criar("Novo", 0))
    }

    /** Walk, pick up, attack, learn, add a point, potion, buy, move, drop, chat, portal and switch, in one world. */
    @Test
    fun acoesNoMundoRespondidasPeloGameServer() {
        val r = abrir("davi", "1234")
        esperar { r.lista != null }
        assertTrue(r.criar("Davi", 1))
        esperar { r.lista!!.isNotEmpty() }
        assertTrue(r.selecionar(r.lista!!.single()))
        esperar { r.itens.isNotEmpty() && r.eventos.any { it is Evento.ItensChao } }
        fun pronto() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        fun item(id: Int) = r.itens.first { it.id == id }
        val andar = r.acao<(List<Posicao>) -> Boolean>(0)
        val mover = r.acao<(Movimento) -> Boolean>(1)
        val colisao = activity.assets.open("cyrovex/lorencia/collision.dat").readBytes()

        assertTrue(r.acao<(Int) -> Boolean>(13)(1))
        esperar { r.itens.any { it.id == 448 } && Evento.RetirarItensChao(listOf(1)) in r.eventos }

        val saida = CyroVexMovimento.caminho(Posicao(135, 129), Posicao(143, 133), colisao)
        assertTrue(andar(saida))
        assertFalse("one route at a time", andar(saida))
        esperar { r.movimentos.isNotEmpty() }
        assertEquals(saida, r.movimentos.last())
        val monstro = r.eventos.filterIsInstance<Evento.Npcs.Entraram>().flatMap { it.valores }.first { it.tipo == 1 }
        repeat(2) { golpe ->
            assertTrue(r.acao<(Int, Int, Int?, Posicao) -> Boolean>(12)(monstro.id, 3, null, Posicao(monstro.x, monstro.y)))
            esperar { r.eventos.count { it is Evento.Dano } == golpe + 1 }
        }
        esperar { Evento.Npcs.Morte(monstro.id) in r.eventos }

        assertTrue(r.acao<(Item) -> Boolean>(15)(item(391)))
        esperar { r.itens.none { it.id == 391 } }
        assertEquals(41, r.eventos.filterIsInstance<Evento.Habilidades>().last().valores.single().id)

        assertTrue(r.acao<(Int) -> Boolean>(10)(0))
        esperar { r.eventos.any { it is Evento.Ponto } }
        assertEquals(29, r.eventos.filterIsInstance<Evento.Ponto>().single().valores!!.forca)

        assertTrue(r.acao<(Int) -> Boolean>(7)(12))
        esperar { item(449).durabilidade == 2 }
        assertEquals(Evento.Recurso(vida = true, maximo = false, valor = r.mundo!!.vidaMaxima), r.eventos.filterIsInstance<Evento.Recurso>().single())

        assertTrue(r.acao<(Int) -> Boolean>(4)(1100))
        esperar { r.eventos.any { it is Evento.Conversa.Loja } }
        assertTrue(r.acao<(Int) -> Boolean>(6)(0))
        esperar { r.eventos.any { it is Evento.Compra } && r.eventos.any { it is Evento.Zen } }
        assertEquals(Evento.Compra(Evento.EstadoCompra.CONFIRMADA), r.eventos.filterIsInstance<Evento.Compra>().single())
        assertEquals(Evento.Zen(r.mundo!!.zen - 20), r.eventos.filterIsInstance<Evento.Zen>().single())
        assertEquals(2, r.itens.count { it.id == 449 })

        assertTrue(mover(Movimento(item(452), 20)))
        esperar { r.resultados.isNotEmpty() }
        assertEquals(listOf("Item movido.", 20), listOf(r.resultados.last(), item(452).slot))
        assertTrue(mover(Movimento(item(452), 20, chao = Posicao(144, 133))))
        esperar { r.resultados.size == 2 }
        assertEquals("Item largado no chão.", r.resultados.last())
        assertTrue(r.itens.none { it.id == 452 })

        assertTrue(r.acao<(String) -> Boolean>(2)("ola mundo"))
        esperar { r.eventos.any { it is Evento.Chat } }
        assertEquals(Evento.Chat("Davi", "ola mundo"), r.eventos.filterIsInstance<Evento.Chat>().single())

        pronto()
        val portal = CyroVexMovimento.caminho(Posicao(143, 133), Posicao(133, 140), colisao)
        assertTrue(andar(portal))
        esperar { r.movimentos.size == 2 }
        assertTrue(r.acao<(Int, Posicao) -> Boolean>(11)(1, Posicao(133, 140)))
        esperar { r.teleportes.isNotEmpty() }
        assertEquals(CyroVexMapas.Teleporte(2, 128, 128, 1, true), r.teleportes.single())

        val lista = r.lista
        assertTrue(r.acao<() -> Boolean>(14)())
        esperar { r.lista !== lista }
        assertEquals(listOf("Davi"), r.lista!!.map { it.nome })
    }

    companion object {
        /** One stand-in GameServer for the whole class, on a free port. */
        val jogo by lazy {
            GameServerSubstituto(listOf("caio", "davi", "eva").associateWith { GameServerSubstituto.Conta("1234", "1234567") }, File("src/main/assets"), 0)
        }
    }
}
