/*
 * Exercises the wire rules without a socket. Each test builds raw bytes by hand, passes them to
 * one reader or builder, and asserts the decoded fields or the built bytes. It then changes a
 * single byte or the length to show that the input is refused. The areas covered are the greeting,
 * the chained-XOR C3 frames and their serial, the transport cipher, the login layout, the F3
 * character records and the combat packets.
 */
package net.cyrovex.mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the login, character and combat jobs rest on: greeting, framing, ciphers, F3 records and combat packets. */
class CyroVexProtocoloTest {
    /**
     * Keeps only the low 8 bits of each Int, so literals such as 0xC1 can be written unsigned.
     */
    private fun bytes(vararg valores: Int) = ByteArray(valores.size) { valores[it].toByte() }

    /**
     * Encodes a plain greeting the way the reader expects it: each byte plus 0x42 modulo 256, then
     * XOR 0x42. For example, 0xC1 becomes 0x03 and then 0x41.
     */
    private fun saudacao(plano: ByteArray) = ByteArray(plano.size) {
        ((((plano[it].toInt() and 0xFF) + 0x42) and 0xFF) xor 0x42).toByte()
    }

    @Test
    fun saudacaoLidaSoComFormatoCerto() {
        // Twelve bytes, which matches the length byte 0x0C. They are the header, then the index
        // 0x12 0x34 read high byte first, then the five ASCII digits of the version.
        val plano = bytes(0xC1, 0x0C, 0xF1, 0x00, 0x01, 0x12, 0x34) + "10525".toByteArray()
        val lida = CyroVexProtocol.lerSaudacao(saudacao(plano))!!
        assertTrue(lida.aceito)
        assertEquals(0x1234, lida.indice)
        assertEquals("10525", lida.versao)

        // With byte 4 changed from 1 to 2, the greeting still parses but comes back marked as not
        // accepted.
        assertFalse(CyroVexProtocol.lerSaudacao(saudacao(plano.copyOf().also { it[4] = 2 }))!!.aceito)
        // A nonzero byte 3 makes the reader return null instead.
        assertNull(CyroVexProtocol.lerSaudacao(saudacao(plano.copyOf().also { it[3] = 1 })))
        // Cut to 11 bytes, one fewer than the length byte claims, the greeting is refused.
        assertNull(CyroVexProtocol.lerSaudacao(saudacao(plano.copyOf(11))))
        // A frame that was never encoded does not pass as a greeting.
        assertNull(CyroVexProtocol.lerSaudacao(plano))
    }

    @Test
    fun c3EncadeiaXorTrocaSerialEDaAVoltaEm255() {
        // Key byte i is 7 * i, which is where the 7 * 3, 7 * 4 and 7 * 5 terms below come from.
        val chave = ByteArray(32) { (it * 7).toByte() }
        val corpos = mutableListOf<ByteArray>()
        // The test encoder records each plain body and returns 11 bytes for every 8-byte block it
        // starts. The 5-byte body here gives (5 + 7) / 8 * 11 = 11 bytes.
        val envio = CyroVexC3Sender(chave) { corpo -> corpos += corpo; ByteArray((corpo.size + 7) / 8 * 11) }
        val original = bytes(0xC1, 0x06, 0xF1, 0x05, 0x10, 0x20)
        val pacote = envio.montar(original)
        assertEquals(0xC3, pacote[0].toInt() and 0xFF)
        // The size byte counts the whole C3 packet, including its header.
        assertEquals(pacote.size, pacote[1].toInt() and 0xFF)
        // Body: serial, op, then each byte from 3 on chained with the previous encoded byte.
        val b3 = 0x05 xor 0xF1 xor 7 * 3
        val b4 = 0x10 xor b3 xor 7 * 4
        assertArrayEquals(bytes(0x00, 0xF1, b3, b4, 0x20 xor b4 xor 7 * 5), corpos[0])

        // The first build used serial 0. These 255 builds make 256 in all, so the serial wraps
        // back to 0.
        repeat(255) { envio.montar(original) }
        assertEquals(0, envio.serialAtual())
        // The length byte claims 9 bytes but only 3 are present, so the build throws.
        assertThrows(IllegalArgumentException::class.java) { envio.montar(bytes(0xC1, 0x09, 0xF1)) }
        assertEquals("a failed build keeps the serial", 0, envio.serialAtual())
    }

    @Test
    fun transporteDaAVoltaComAsChavesDerivadas() {
        val chaves = CyroVexKeyDerivation.calcular("", "").transporte()
        assertEquals(CyroVexTransport.Chaves(0xEA, 0), chaves)
        // All 256 byte values, so the round trip passes every value through the cipher.
        val dados = ByteArray(256) { it.toByte() }
        val cifrado = CyroVexTransport.criptografar(dados, chaves)
        assertEquals(0xEA.toByte(), cifrado[0])
        // Decrypting with the same keys must give back the input byte for byte.
        assertArrayEquals(dados, CyroVexTransport.descriptografar(cifrado, chaves))
    }

    @Test
    fun loginRecusaCamposInvalidosEPreencheOsCertos() {
        // The account is trimmed of its outer spaces. Only the low 32 bits of the number are
        // written, least significant byte first, which gives 1 2 3 4 at offsets 24..27.
        val pacote = CyroVexLoginPacket.montar(" conta ", "senha", 0x1_0403_0201L)
        assertEquals(49, pacote.size)
        assertArrayEquals(bytes(0xC1, 0x31, 0xF1, 0x01), pacote.copyOf(4))
        assertEquals("conta", String(pacote, 4, 5))
        // The account field starts at offset 4 and is zero-padded after its five letters; the
        // password field starts at 14.
        assertEquals(0, pacote[9].toInt())
        assertEquals("senha", String(pacote, 14, 5))
        assertArrayEquals(bytes(1, 2, 3, 4), pacote.copyOfRange(24, 28))
        // Each of these is refused: a space inside the account, a double quote inside the account,
        // an empty account, an empty password, an 11-character password, and a non-ASCII password
        // character.
        for ((conta, senha) in listOf("a b" to "x", "a\"" to "x", "" to "x", "conta" to "", "conta" to "12345678901", "conta" to "\u4e00")) {
            assertThrows(IllegalArgumentException::class.java) { CyroVexLoginPacket.montar(conta, senha, 0) }
        }
    }

    @Test
    fun listaDePersonagensLeRegistrosERecusaOsMalFormados() {
        // A 26-byte record: slot at offset 0, name from 1, and level at 12..13 low byte first
        // (0x012C = 300). Offsets 16..24 hold 0xFF and 0xF8, which read as no weapons, no armour
        // and no wing.
        val registro = ByteArray(26).also {
            it[0] = 2
            "Heroi".toByteArray().copyInto(it, 1)
            it[12] = 0x2C; it[13] = 0x01
            it[14] = 0x20
            it[15] = (0x40 or 0x10).toByte()
            for (i in 16..23) it[i] = 0xFF.toByte()
            it[24] = 0xF8.toByte()
        }
        // The leading byte is the record count.
        val lista = CyroVexCharacterPackets.lerLista(byteArrayOf(1) + registro)
        val heroi = lista.single()
        assertEquals(2, heroi.slot)
        assertEquals("Heroi", heroi.nome)
        assertEquals(300, heroi.nivel)
        assertEquals(0x0A, heroi.classe)
        assertTrue(heroi.administrador)
        assertEquals(listOf(null, null), heroi.armas)
        assertEquals(listOf<Int?>(null, null, null, null, null), heroi.armadura)
        assertNull(heroi.asa)

        // Two identical records, both in slot 2, are refused.
        assertThrows(IllegalArgumentException::class.java) { CyroVexCharacterPackets.lerLista(byteArrayOf(2) + registro + registro) }
        // A record one byte short is refused.
        assertThrows(IllegalArgumentException::class.java) { CyroVexCharacterPackets.lerLista(byteArrayOf(1) + registro.copyOf(25)) }
        assertThrows(IllegalArgumentException::class.java) {
            // A slot value of 5 is refused.
            CyroVexCharacterPackets.lerLista(byteArrayOf(1) + registro.copyOf().also { it[0] = 5 })
        }
    }

    @Test
    fun entradaNoMundoLeOsCamposNasSuasPosicoes() {
        // Fields after F3 03: x 130 at offset 2, y 125 at 3, map 2 at 4, direction 3 at 5. Life
        // sits at 24..25 low byte first (0x0110), zen at 38..40 low byte first (0x0F4240 =
        // 1,000,000), and the admin flag 0x20 at 43.
        val dados = ByteArray(50).also {
            it[0] = 0xF3.toByte(); it[1] = 0x03
            it[2] = 130.toByte(); it[3] = 125; it[4] = 2; it[5] = 3
            it[24] = 0x10; it[25] = 0x01
            it[38] = 0x40; it[39] = 0x42; it[40] = 0x0F
            it[43] = 0x20
        }
        val entrada = CyroVexCharacterPackets.lerEntrada(dados)
        assertEquals(listOf(2, 130, 125, 3), listOf(entrada.mapa, entrada.x, entrada.y, entrada.direcao))
        assertEquals(0x110, entrada.vida)
        assertEquals(1_000_000L, entrada.zen)
        assertTrue(entrada.administrador)
        // Forty-nine bytes, one short of the record, are refused.
        assertThrows(IllegalArgumentException::class.java) { CyroVexCharacterPackets.lerEntrada(dados.copyOf(49)) }
        assertThrows(IllegalArgumentException::class.java) {
            // A subcode other than 03 is refused.
            CyroVexCharacterPackets.lerEntrada(dados.copyOf().also { it[1] = 0x00 })
        }
    }

    @Test
    fun combateEnviaODeslocamentoDoAlvoELeOIdDoAtacante() {
        // Skill 43 from (130, 130) at (132, 127): dx + 8 in the high nibble, dy + 8 in the low one.
        val magia = CyroVexCombate.pedidoMagia(43, 5, CyroVexMovimento.Posicao(130, 130), CyroVexMovimento.Posicao(132, 127), 3)
        // dx = 132 - 130 = 2, and 2 + 8 = 0xA; dy = 127 - 130 = -3, and -3 + 8 = 5. Together they
        // make 0xA5 at offset 7.
        assertEquals(0xA5, magia[7].toInt() and 0xFF)
        // An attacker's id with its flag bit set, as in the other id fields.
        assertEquals(CyroVexHudPackets.Evento.Npcs.Ataque(0x123, 2), CyroVexHudPackets.ler(bytes(0x18, 0x81, 0x23, 2, 0x64)))
    }
}
