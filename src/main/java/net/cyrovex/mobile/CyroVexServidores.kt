/*
 * Asks a ConnectServer over TCP for the room list and for the host and port of a single room. Each
 * query opens a new socket, sends one request packet, and reads up to eight framed packets.
 * Packets whose first two body bytes are not F4 plus the requested subcommand are skipped. The
 * first match goes to a parser lambda. Parsers check sizes with require, so malformed replies
 * throw, and timeouts or missing replies also end in exceptions rather than null.
 */
package net.cyrovex.mobile

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket

/** Consulta a lista de salas e o endereço de cada uma no ConnectServer (TCP:44405). */
internal object CyroVexServidores {
    data class Sala(val codigo: Int, val carga: Int) {
        /**
         * A room is full when the high bit of carga is set or its percentage reaches 100; 0x85 is
         * full, while 0x32 reads as 50%.
         */
        val lotada: Boolean get() = carga and 0x80 != 0 || porcentagem >= 100
        val porcentagem: Int get() = (carga and 0x7F).coerceAtMost(100)
        val nome: String get() = "Trade ${codigo + 1}"
    }

    // The settings cyrovex.connectserver.host/.port point the client at another ConnectServer.
    private val HOST = System.getProperty("cyrovex.connectserver.host", "203.0.113.10")
    /**
     * Both settings fall back to built-in defaults when the system properties are unset.
     */
    private val PORTA = Integer.getInteger("cyrovex.connectserver.port", 44405)

    /**
     * The reply body is F4 02, a count byte, then 4 bytes per room: a little-endian code and a
     * load byte, with the fourth byte unused. Codes above 0xFF are dropped because endereco sends
     * the code as a single byte.
     */
    fun listar(): List<Sala> = consultar(byteArrayOf(0xC1.b, 0x04, 0xF4.b, 0x02), 0x02) { p ->
        require(p.size == 3 + p.u(2) * 4)
        (0 until p.u(2)).map { index ->
            val offset = 3 + index * 4
            Sala(p.word(offset), p.u(offset + 2))
        }.filter { it.codigo <= 0xFF }
    }

    fun endereco(sala: Sala): InetSocketAddress = consultar(byteArrayOf(0xC1.b, 0x05, 0xF4.b, 0x03, sala.codigo.b), 0x03) { p ->
        require(p.size == 20)
        // The host is a 16-byte field, cut at the first NUL and trimmed.
        val host = p.copyOfRange(2, 18).toString(Charsets.US_ASCII).substringBefore('\u0000').trim()
        val porta = p.word(18)
        require(host.isNotBlank() && porta != 0)
        InetSocketAddress(host, porta)
    }

    private fun <T> consultar(requisicao: ByteArray, comando: Int, ler: (ByteArray) -> T): T =
        Socket().use { socket ->
            socket.connect(InetSocketAddress(HOST, PORTA), 3_000)
            socket.soTimeout = 4_000
            socket.getOutputStream().run {
                write(requisicao)
                flush()
            }
            val rede = DataInputStream(socket.getInputStream())
            repeat(8) {
                // A C1 frame carries a one-byte length and a C2 frame a two-byte big-endian
                // length. Both lengths count the header bytes.
                val (total, cabecalho) = when (rede.readUnsignedByte()) {
                    0xC1 -> rede.readUnsignedByte() to 2
                    0xC2 -> rede.readUnsignedShort() to 3
                    else -> error("Cabeçalho inesperado do ConnectServer")
                }
                // The total must leave at least one body byte and must not exceed 0x2000.
                require(cabecalho + 1 <= total && total <= 0x2000)
                val pacote = ByteArray(total - cabecalho)
                rede.readFully(pacote)
                if (pacote.size >= 2 && pacote.u(0) == 0xF4 && pacote.u(1) == comando) {
                    // This return leaves consultar from inside use, which closes the socket first.
                    return ler(pacote)
                }
            }
            error("Resposta do ConnectServer ausente")
        }

    private val Int.b: Byte get() = toByte()
    private fun ByteArray.u(index: Int) = this[index].toInt() and 0xFF
    /**
     * Reads a little-endian 16-bit value.
     */
    private fun ByteArray.word(index: Int) = u(index) or (u(index + 1) shl 8)
}
