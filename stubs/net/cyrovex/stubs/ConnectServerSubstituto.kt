// Stand-in for the game's ConnectServer (a game's server is not rebuilt): lists one room per stand-in GameServer and answers its address on 127.0.0.1.
package net.cyrovex.stubs

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Plain bytes, one query per connection: `C1 04 F4 02` gets the rooms (code, load %) and
 * `C1 05 F4 03 code` gets `host[16] port LE16` of that room's GameServer. A room's load is the
 * share of its GameServer's connections in use, computed on each query.
 */
class ConnectServerSubstituto(private val salas: List<GameServerSubstituto>, porta: Int = 44405) : AutoCloseable {
    private val servidor = ServerSocket(porta, 50, InetAddress.getLoopbackAddress())
    val porta: Int get() = servidor.localPort

    init {
        thread(isDaemon = true, name = "connectserver") {
            while (!servidor.isClosed) {
                val socket = runCatching { servidor.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::atender) }
            }
        }
    }

    private fun atender(socket: Socket) {
        val entrada = DataInputStream(socket.getInputStream())
        if (entrada.readUnsignedByte() != 0xC1) return
        val pedido = ByteArray(entrada.readUnsignedByte() - 2).also(entrada::readFully)
        if (pedido.size < 2 || pedido[0] != 0xF4.toByte()) return
        val resposta = when (pedido[1].toInt()) {
            0x02 -> byteArrayOf(0xF4.toByte(), 0x02, salas.size.toByte()) + salas.withIndex().flatMap { (codigo, sala) ->
                listOf(codigo.toByte(), (codigo ushr 8).toByte(), sala.carga().toByte(), 0)
            }
            0x03 -> {
                val sala = salas.getOrNull(pedido.getOrElse(2) { -1 }.toInt() and 0xFF) ?: return
                byteArrayOf(0xF4.toByte(), 0x03) + "127.0.0.1".toByteArray().copyOf(16) +
                    byteArrayOf(sala.porta.toByte(), (sala.porta ushr 8).toByte())
            }
            else -> return
        }
        socket.getOutputStream().write(byteArrayOf(0xC1.toByte(), (resposta.size + 2).toByte()) + resposta)
    }

    override fun close() = servidor.close()
}

/**
 * The stand-in's accounts: from the arguments, `conta:senha:codigo[:gm]` each (codigo = the 7-digit
 * code that deleting a character asks for; gm marks a GM account), or else from stubs/contas.txt
 * (one `conta senha codigo [gm]` a line).
 */
fun contas(args: Array<String>) = args.map { it.split(':') }.ifEmpty { campos(File("stubs/contas.txt")) }
    .associate { c -> c[0] to GameServerSubstituto.Conta(c[1], c[2], c.getOrNull(3) == "gm") }

/** Starts the stand-in GameServer (port 55901) and ConnectServer (port 44405) on 127.0.0.1, with [contas] of [args]. */
fun main(args: Array<String>) {
    val contas = contas(args)
    val jogo = GameServerSubstituto(contas, File("src/main/assets"), 55901)
    val conexao = ConnectServerSubstituto(listOf(jogo), 44405)
    println("ConnectServer 127.0.0.1:${conexao.porta}, GameServer 127.0.0.1:${jogo.porta}, contas ${contas.keys}")
    Thread.currentThread().join()
}
