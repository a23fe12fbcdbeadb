/*
 * Converts character packets of family F3 between byte arrays and Kotlin values, with no socket
 * handling. lerLista decodes the character list into Personagem records. pedidoEntrada,
 * pedidoCriar and pedidoDeletar build request bodies from a name and a class or code. lerEntrada
 * decodes the world-entry reply into EntradaMundo. Each request puts the name at offset 4 and
 * fills the unused bytes with zeros.
 */
package net.cyrovex.mobile

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Funções puras e verificáveis dos pacotes F3 de personagem, sem mistura com sockets. */
object CyroVexCharacterPackets {
    private const val MAX_PERSONAGENS = 5
    private const val TAMANHO_NOME = 10
    /**
     * Each list record is 26 bytes: slot at 0, name at 1 to 10, level at 12 to 13 (little-endian),
     * flag byte at 14, class byte at 15 and equipment bytes from 16 on.
     */
    private const val TAMANHO_REGISTRO = 26
    /**
     * ISO-8859-1 maps every byte to exactly one char, so the byte length of a name equals its
     * character count.
     */
    private val codificacaoNome = Charsets.ISO_8859_1

    data class Personagem(
        val slot: Int,
        val nome: String,
        val nivel: Int,
        val classe: Int,
        val armadura: List<Int?> = emptyList(),
        val armas: List<Int?> = emptyList(),
        val asa: Int? = null,
        val administrador: Boolean = false,
    )

    data class Atributos(val pontos: Int, val forca: Int, val agilidade: Int, val vitalidade: Int, val energia: Int)

    /**
     * administrador is true when bit 5 (0x20) of codigoControle is set, so 0x20 gives true and
     * 0x1F gives false.
     */
    data class EntradaMundo(
        val mapa: Int,
        val x: Int,
        val y: Int,
        val direcao: Int,
        val vida: Int,
        val vidaMaxima: Int,
        val mana: Int,
        val manaMaxima: Int,
        val zen: Long = 0L,
        val atributos: Atributos = Atributos(0, 0, 0, 0, 0),
        val codigoControle: Int = 0,
        val experiencia: Long = 0L,
        val proximaExperiencia: Long = 0L,
        val pontosFruta: Int = 0,
        val maxPontosFruta: Int = 0,
    ) { val administrador get() = (codigoControle and 0b0010_0000) != 0 }

    fun lerLista(dados: ByteArray): List<Personagem> {
        require(dados.isNotEmpty()) { "Lista F3/00 sem contagem" }
        val quantidade = dados[0].toUByte().toInt()
        // The size must match the count exactly, so 3 characters need 1 + 3 * 26 = 79 bytes. A
        // count of 0 accepts a single byte and returns an empty list.
        require(quantidade <= MAX_PERSONAGENS && dados.size == 1 + quantidade * TAMANHO_REGISTRO) { "Tamanho inválido na lista F3/00" }
        val slots = mutableSetOf<Int>()
        return List(quantidade) { indice ->
            val inicio = 1 + indice * TAMANHO_REGISTRO
            val slot = dados[inicio].toUByte().toInt()
            // The slot must be below 5, and Set.add returns false on a repeat, so a duplicate slot
            // throws.
            require(slot < MAX_PERSONAGENS && slots.add(slot)) { "Slot inválido na lista F3/00" }
            // The class moves bit 4 of byte 15 down to bit 3 and puts the top three bits in bits 0
            // to 2. For example, 0x30 gives 8 or 1, which is 9. Bit 5 of byte 14 sets
            // administrador.
            Personagem(
                slot = slot,
                nome = String(dados, inicio + 1, TAMANHO_NOME, codificacaoNome).substringBefore('\u0000'),
                nivel = dados[inicio + 12].toUByte().toInt() or (dados[inicio + 13].toUByte().toInt() shl 8),
                classe = dados[inicio + 15].toUByte().toInt().let { ((it and 0b0001_0000) ushr 1) or (it ushr 5) },
                armadura = buildList {
                    val metadado = equipamento(dados, inicio, 8)
                    repeat(5) { posicao ->
                        val tipoCompacto = (equipamento(dados, inicio, 2 + posicao / 2) ushr if (posicao % 2 == 0) 4 else 0) and 0x0F
                        // Bit (7 - position) of equipment byte 8 becomes bit 4 of the type. A full
                        // value of 0x1F marks an empty piece and is stored as null.
                        val tipoCompleto = tipoCompacto or (((metadado ushr (7 - posicao)) and 1) shl 4)
                        add(if (tipoCompleto == 0x1F) null else tipoCompleto)
                    }
                },
                armas = buildList {
                    // Weapons are equipment bytes 0 and 1 taken whole, and 0xFF is stored as null.
                    repeat(2) { posicao -> equipamento(dados, inicio, posicao).also { add(if (it == 0xFF) null else it) } }
                },
                asa = run {
                    // The wing combines bits 2 to 3 of equipment byte 4 with the low three bits of
                    // byte 8. For example, main 3 with low bits 2 gives 4, and main 0 with 1 gives
                    // 20. Every other pair gives null.
                    val tipoPrincipal = (equipamento(dados, inicio, 4) shr 2) and 0x03
                    val equipamento7 = equipamento(dados, inicio, 8) and 0x07
                    when {
                        tipoPrincipal == 0 && equipamento7 == 1 -> 20
                        tipoPrincipal < 3 && equipamento7 == 0 -> tipoPrincipal
                        tipoPrincipal == 3 && equipamento7 in 1..4 -> equipamento7 + 2
                        else -> null
                    }
                },
                administrador = (dados[inicio + 14].toUByte().toInt() and 0b0010_0000) != 0,
            )
        }
    }

    private fun equipamento(dados: ByteArray, inicio: Int, indice: Int) = dados[inicio + 16 + indice].toUByte().toInt()

    internal fun pedidoEntrada(personagem: Personagem): ByteArray {
        val nome = personagem.nome.toByteArray(codificacaoNome)
        // Names must encode to 1 to 10 bytes. The result is 14 bytes, with the name at offset 4
        // followed by zeros.
        require(nome.size in 1..TAMANHO_NOME) { "Nome de personagem inválido" }
        return (byteArrayOf() + ByteArray(4 + TAMANHO_NOME)).also { nome.copyInto(it, destinationOffset = 4) }
    }

    internal fun pedidoCriar(nome: String, classe: Int): ByteArray? {
        val nomeBytes = nome.toByteArray(codificacaoNome)
        // Invalid input returns null instead of throwing. The round-trip comparison rejects names
        // with characters that ISO-8859-1 cannot encode, since those do not decode back to the
        // same text.
        if (classe !in 0..3 || nomeBytes.size !in 1..TAMANHO_NOME || nome != String(nomeBytes, codificacaoNome) || nome.any { it.isISOControl() || it.isWhitespace() }) {
            return null
        }
        return ByteArray(5 + TAMANHO_NOME).also {
            byteArrayOf().copyInto(it)
            nomeBytes.copyInto(it, destinationOffset = 4)
            // The class goes in the high nibble of byte 14, so class 3 becomes 0x30.
            it[14] = (classe * 16).toByte()
        }
    }

    internal fun pedidoDeletar(personagem: Personagem, codigo: String): ByteArray? {
        // The code must be exactly seven digits from 0 to 9, otherwise the result is null.
        if (codigo.length != 7 || codigo.any { it !in '0'..'9' }) return null
        // The request is 24 bytes: the name is copied from offset 4 and the ASCII code fills bytes
        // 14 to 20.
        return ByteArray(2 + 8 + 14).also {
            byteArrayOf().copyInto(it)
            val bytesNome = personagem.nome.toByteArray(codificacaoNome)
            bytesNome.copyInto(it, destinationOffset = 4)
            codigo.toByteArray(Charsets.US_ASCII).copyInto(it, destinationOffset = 14)
        }
    }

    /** Lê a resposta F3/03 de entrada do personagem no mundo. */
    internal fun lerEntrada(dados: ByteArray): EntradaMundo {
        // The reply must be exactly 50 bytes and start with 0xF3 followed by 0x03.
        require(dados.size == 50 && dados[0].toUByte().toInt() == 0xF3 && dados[1].toUByte().toInt() == 0x03) { "Resposta F3/03 inválida" }
        val buffer = ByteBuffer.wrap(dados).order(ByteOrder.LITTLE_ENDIAN)
        fun byte(indice: Int) = buffer.get(indice).toUByte().toInt()
        // Words are read unsigned, so they range from 0 to 65535.
        fun palavra(indice: Int) = buffer.getShort(indice).toUShort().toInt()
        // Coordinates sit at 2 and 3, before the map at 4. The 32-bit fields are masked to
        // unsigned, so FF FF FF FF gives 4294967295 and not -1.
        return EntradaMundo(
            mapa = byte(4),
            x = byte(2),
            y = byte(3),
            direcao = byte(5),
            vida = palavra(24),
            vidaMaxima = palavra(26),
            mana = palavra(28),
            manaMaxima = palavra(30),
            zen = buffer.getInt(38).toLong() and 0xFFFF_FFFFL,
            atributos = Atributos(palavra(14), palavra(16), palavra(18), palavra(20), palavra(22)),
            codigoControle = byte(43),
            experiencia = buffer.getInt(6).toLong() and 0xFFFF_FFFFL,
            proximaExperiencia = buffer.getInt(10).toLong() and 0xFFFF_FFFFL,
            pontosFruta = palavra(44),
            maxPontosFruta = palavra(46),
        )
    }
}
