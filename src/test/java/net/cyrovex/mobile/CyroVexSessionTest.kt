package net.cyrovex.mobile

import android.app.Activity
import android.os.Looper
import java.io.File
import java.net.InetSocketAddress
import net.cyrovex.mobile.CyroVexCharacterPackets.EntradaMundo
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem
import net.cyrovex.mobile.CyroVexHudPackets.Evento
import net.cyrovex.mobile.CyroVexInventarioDados.Item
import net.cyrovex.mobile.CyroVexMovimento.Posicao
import net.cyrovex.stubs.ConnectServerSubstituto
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

/** Rooms, sign-in and the character jobs, through CyroVexSession against the stand-in servers on loopback. */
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
            activity, conta, senha, InetSocketAddress("127.0.0.1", servidores.first.porta), { r.status += it },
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

    @Test
    fun salasListadasApontamParaOGameServer() {
        System.setProperty("cyrovex.connectserver.host", "127.0.0.1")
        System.setProperty("cyrovex.connectserver.port", servidores.second.porta.toString())
        val sala = CyroVexServidores.listar().single()
        assertEquals("Trade 1", sala.nome)
        assertEquals(InetSocketAddress("127.0.0.1", servidores.first.porta), CyroVexServidores.endereco(sala))
    }

    @Test
    fun loginRecusadoComSenhaErradaEAceitoComACerta() {
        val errada = abrir("ana", "errada")
        esperar { errada.status.isNotEmpty() }
        assertEquals(listOf("Senha incorreta."), errada.status)
        assertEquals(null, errada.lista)

        val certa = abrir("ana", "1234")
        esperar { certa.lista != null }
        assertEquals(emptyList<Personagem>(), certa.lista)
        assertEquals(emptyList<String>(), certa.status)
    }

    @Test
    fun personagemCriadoApagadoESelecionadoParaOMundo() {
        val r = abrir("bia", "1234")
        esperar { r.lista != null }
        assertTrue(r.criar("Heroi", 1))
        esperar { r.edicoes.isNotEmpty() }
        assertEquals("Personagem criado.", r.edicoes.last())
        val heroi = r.lista!!.single()
        assertEquals(listOf("Heroi", 1), listOf(heroi.nome, heroi.classe))

        assertTrue(r.criar("Outro", 2))
        esperar { r.lista!!.size == 2 }
        val outro = r.lista!!.first { it.nome == "Outro" }
        assertTrue(r.apagar(outro, "7654321"))
        esperar { r.edicoes.size == 3 }
        assertEquals("Código pessoal incorreto.", r.edicoes.last())
        assertTrue(r.apagar(outro, "1234567"))
        esperar { r.edicoes.size == 4 }
        assertEquals(listOf("Heroi"), r.lista!!.map { it.nome })

        assertTrue(r.selecionar(r.lista!!.single()))
        esperar { r.mundo != null }
        val mundo = r.mundo!!
        assertEquals(listOf(0, 135, 129), listOf(mundo.mapa, mundo.x, mundo.y))
        assertEquals(mundo.vidaMaxima, mundo.vida)
        assertEquals(16, r.acoes.size)
    }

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

    companion object {
        /** One GameServer and its ConnectServer for the whole class, on free ports. */
        val servidores by lazy {
            val contas = listOf("ana", "bia", "caio", "davi", "eva").associateWith { GameServerSubstituto.Conta("1234", "1234567") }
            val jogo = GameServerSubstituto(contas, File("src/main/assets"), 0)
            jogo to ConnectServerSubstituto(listOf(jogo), 0)
        }
    }
}
