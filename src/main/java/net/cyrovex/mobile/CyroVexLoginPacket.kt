/*
 * Builds the fixed 49-byte login packet. It holds a four-byte header, then the account and the
 * password, each padded to ten bytes and XORed with a repeating three-byte argument. After them
 * come the tick as four little-endian bytes and two fixed ASCII fields at offsets 28 and 33.
 * Credentials are validated and encoded as windows-1252 before packing.
 */
package net.cyrovex.mobile

import java.nio.charset.Charset

object CyroVexLoginPacket {
    private val codificacaoCredenciais: Charset = Charset.forName("windows-1252")
    private val argumentoXor = byteArrayOf(0x00, 0x00, 0x00)

    fun chainXorKey(): ByteArray = byteArrayOf(
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
    )

    fun montar(usuario: String, senha: String, tick: Long): ByteArray {
        // Only the account is trimmed, and a space or quote left inside it is rejected with
        // IllegalArgumentException; the password is not trimmed.
        val conta = usuario.trim()
        require(
            conta.none { character ->
                character.isWhitespace() || character == '"' || character == '\''
            },
        ) {
            "O usuário da conta deve ser digitado sem espaços ou aspas."
        }

        val userBytes = codificarCredencial(conta, "Usuário")
        val passBytes = codificarCredencial(senha, "Senha")
        val pacote = ByteArray(49)

        pacote[0] = 0xc1.toByte()
        pacote[1] = 0x31.toByte()
        pacote[2] = 0xf1.toByte()
        pacote[3] = 0x01.toByte()
        // Bytes past the credential's length are zero before the XOR, and argumentoXor[i % 3]
        // cycles through offsets 0, 1, 2, 0, … across the ten bytes.
        for (i in 0 until 10) {
            val valor = if (i < userBytes.size) userBytes[i].toInt() and 0xff else 0
            pacote[4 + i] = (argumentoXor[i % 3].toInt() xor valor).toByte()
        }
        for (i in 0 until 10) {
            val valor = if (i < passBytes.size) passBytes[i].toInt() and 0xff else 0
            pacote[14 + i] = (argumentoXor[i % 3].toInt() xor valor).toByte()
        }
        // Only the low 32 bits of tick are kept, lowest byte first: 0x01020304 fills offsets
        // 24..27 with 04 03 02 01.
        for (i in 0 until 4) {
            pacote[24 + i] = (tick ushr (i * 8)).toByte()
        }

        "09711".toByteArray(Charsets.US_ASCII).copyInto(pacote, 28)
        "TbYehR2hFUPBKgZj".toByteArray(Charsets.US_ASCII).also {
            require(it.size == 16)
            it.copyInto(pacote, 33)
        }
        return pacote
    }

    private fun codificarCredencial(valor: String, campo: String): ByteArray {
        // windows-1252 encodes each accepted character as one byte, so the 1..10 character limit
        // also keeps the bytes within the ten-byte field.
        require(valor.length in 1..10) {
            "$campo deve ter de 1 a 10 caracteres."
        }
        require(valor.none(Char::isISOControl) && codificacaoCredenciais.newEncoder().canEncode(valor)) {
            "$campo contém um caractere incompatível com o cliente de PC."
        }
        return valor.toByteArray(codificacaoCredenciais)
    }
}
