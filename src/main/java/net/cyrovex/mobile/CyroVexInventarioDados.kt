/*
 * Keeps a client-side copy of the inventory, decoded from server byte messages, and builds and
 * checks item move and drop requests against it. receber must first accept a full listing before
 * any incremental update is taken, and every update writes both the decoded Item map and
 * infoBruta, the seven raw bytes after each record's slot byte. pedidoMovimento and pedidoParaChao
 * build a request only while the caller's Item still equals the tracked one. confirmarMovimento
 * and confirmarQueda then apply the server's reply to both maps.
 */
package net.cyrovex.mobile

class CyroVexInventarioDados {
    data class Item(
        val slot: Int,
        val id: Int,
        val nivel: Int,
        val durabilidade: Int,
        val habilidade: Boolean,
        val sorte: Boolean,
        val excelente: Boolean,
        val adicional: Int = 0,
        val opcoesExcelentes: Int = 0,
    )

    data class Movimento(
        val origem: Item,
        val destino: Int,
        val troca: Int = 0,
        val chao: CyroVexMovimento.Posicao? = null,
    )

    data class RetornoMovimento(
        val confirmado: Boolean,
        val itens: List<Item>,
    )

    companion object {
        const val SLOTS_EQUIPAMENTO = 12
        const val TOTAL_SLOTS = 76
        const val TAMANHO_REGISTRO = 8

        val POCOES_CURA = 449..451

        fun ensinaHabilidade(id: Int): Boolean =
            id in 391 until 399 || id in 400 until 404 || id in 480 until 496

        /**
         * Returns byte 1 of a nine-byte message starting 0x32, else -1; no slot range contains -1,
         * so receber's purchase branch never matches other messages.
         */
        fun resultadoCompra(dados: ByteArray): Int =
            if (dados.size == 9 && dados[0] == 0x32.toByte()) dados.readUnsignedByte(1) else -1

        // Decodes one item record: slot, id low byte, options, durability, excellent/extra bits, ..., id high bits.
        internal fun lerItem(dados: ByteArray, inicio: Int): Item {
            val opcoes = dados.readUnsignedByte(inicio + 2)
            val superior = dados.readUnsignedByte(inicio + 4)
            // Bit 7 of byte 4 becomes id bit 8 and the high nibble of byte 6 becomes bits 9 to 12;
            // byte1 0x05, byte4 0x80, byte6 0x10 gives 5 + 256 + 512 = 773.
            val id = dados.readUnsignedByte(inicio + 1) or
                ((superior and 0x80) shl 1) or
                ((dados.readUnsignedByte(inicio + 6) and 0xf0) shl 5)
            // Level is bits 3 to 6 of the options byte; adicional joins options bits 0 and 1 with
            // byte 4 bit 6 moved to bit 2, so 0x03 and 0x40 give 7.
            return Item(
                slot = dados.readUnsignedByte(inicio),
                id = id,
                nivel = (opcoes ushr 3) and 0x0f,
                durabilidade = dados.readUnsignedByte(inicio + 3),
                habilidade = opcoes and 0x80 != 0,
                sorte = opcoes and 0x04 != 0,
                excelente = superior and 0x3f != 0,
                adicional = (opcoes and 0x03) or ((superior and 0x40) ushr 4),
                opcoesExcelentes = superior and 0x3f,
            )
        }

        /**
         * Masking yields 0..255, so a byte such as 0xf3 reads as 243 rather than -13.
         */
        private fun ByteArray.readUnsignedByte(indice: Int): Int = this[indice].toInt() and 0xff
    }

    /**
     * Raw record bytes per slot, kept in step with itens; only a full listing clears it.
     */
    private val infoBruta = linkedMapOf<Int, ByteArray>()

    /**
     * Null until the first valid full listing, and while null every update, move and drop check
     * returns null.
     */
    private var itens: MutableMap<Int, Item>? = null

    fun receber(dados: ByteArray): List<Item>? {
        if (dados.isEmpty()) {
            return null
        }
        // Full inventory listing: header followed by fixed-size item records.
        if (dados.size >= 3 && dados[0] == 0xf3.toByte() && dados[1] == 0x10.toByte()) {
            val quantidade = dados.readUnsignedByte(2)
            // Two records need exactly 3 + 2 * 8 = 19 bytes; any other size rejects the listing.
            if (quantidade > TOTAL_SLOTS || dados.size != 3 + quantidade * TAMANHO_REGISTRO) {
                return null
            }
            val recebidos = linkedMapOf<Int, Item>()
            val brutos = linkedMapOf<Int, ByteArray>()
            for (indice in 0 until quantidade) {
                val inicio = 3 + indice * TAMANHO_REGISTRO
                val item = lerItem(dados, inicio)
                // An out-of-range or repeated slot aborts the whole listing before anything is
                // stored, so the previous state stays intact.
                if (item.slot >= TOTAL_SLOTS || recebidos.put(item.slot, item) != null) {
                    return null
                }
                brutos[item.slot] = dados.copyOfRange(inicio + 1, inicio + TAMANHO_REGISTRO)
            }
            // Both maps are replaced only after every record has parsed.
            itens = recebidos
            infoBruta.clear()
            infoBruta.putAll(brutos)
            return recebidos.values.toList()
        }

        val atuais = itens ?: return null
        var atualizou = true
        when {
            // Single-item update: one record starting at offset 2, so its raw bytes are indices 3
            // to 9.
            dados.size == TAMANHO_REGISTRO + 2 && dados[0] == 0xf3.toByte() && dados[1] == 0x14.toByte() -> {
                val item = lerItem(dados, 2)
                if (item.slot >= TOTAL_SLOTS) {
                    return null
                }
                atuais[item.slot] = item
                infoBruta[item.slot] = dados.copyOfRange(3, TAMANHO_REGISTRO + 2)
            }
            // Purchase result: accepted only when the slot byte lies in 12..75, the non-equipment
            // slots.
            resultadoCompra(dados) in SLOTS_EQUIPAMENTO until TOTAL_SLOTS -> {
                val item = lerItem(dados, 1)
                atuais[item.slot] = item
                infoBruta[item.slot] = dados.copyOfRange(2, dados.size)
            }
            // A recognised message whose slot is outside 12..75 leaves the maps unchanged but
            // still returns null.
            dados.size == TAMANHO_REGISTRO + 1 && dados[0] == 0x22.toByte() -> {
                val slot = dados.readUnsignedByte(1)
                if (slot !in SLOTS_EQUIPAMENTO until TOTAL_SLOTS) {
                    atualizou = false
                } else {
                    val item = lerItem(dados, 1)
                    atuais[item.slot] = item
                    infoBruta[item.slot] = dados.copyOfRange(2, dados.size)
                }
            }
            dados.size == 3 && dados[0] == 0x28.toByte() -> {
                // Deleting a slot that holds no item rejects the message.
                if (atuais.remove(dados.readUnsignedByte(1)) == null) {
                    return null
                }
                infoBruta.remove(dados.readUnsignedByte(1))
            }
            dados.size == 4 && dados[0] == 0x2a.toByte() -> {
                val slot = dados.readUnsignedByte(1)
                val atual = atuais[slot] ?: return null
                val durabilidade = dados.readUnsignedByte(2)
                // Durability zero removes the item; otherwise only the durability changes.
                if (durabilidade == 0) {
                    atuais.remove(slot)
                    infoBruta.remove(slot)
                } else {
                    atuais[slot] = atual.copy(durabilidade = durabilidade)
                    // Raw index 2 is record offset 3, the durability byte, since the raw copy
                    // skips the slot byte.
                    infoBruta.getValue(slot)[2] = durabilidade.toByte()
                }
            }
            else -> return null
        }
        // Callers receive the full current item list after each applied change.
        return if (atualizou) atuais.values.toList() else null
    }

    fun pedidoMovimento(movimento: Movimento): PedidoMovimento? {
        val origem = movimento.origem.slot
        val destino = movimento.destino
        // Non-zero troca: origin must be a non-equipment slot and destino below 32; troca 1 keeps
        // the order, any other value swaps origem and destino in the request.
        if (movimento.troca != 0) {
            if (origem !in SLOTS_EQUIPAMENTO until TOTAL_SLOTS ||
                destino !in 0 until 32 ||
                itens?.get(origem) != movimento.origem
            ) {
                return null
            }
            val info = infoBruta[origem] ?: return null
            return if (movimento.troca == 1) {
                // A copy, so the request never shares the stored raw bytes.
                PedidoMovimento(origem, destino, info.copyOf())
            } else {
                PedidoMovimento(destino, origem, info.copyOf())
            }
        }
        // Plain move: rejects moving onto the same slot or using a stale Item.
        if (origem == destino || destino !in 0 until TOTAL_SLOTS || itens?.get(origem) != movimento.origem) {
            return null
        }
        val info = infoBruta[origem] ?: return null
        return PedidoMovimento(origem, destino, info.copyOf())
    }

    fun itemNo(slot: Int): Item? = itens?.get(slot)

    fun pedidoParaChao(movimento: Movimento): ByteArray? {
        val posicao = movimento.chao ?: return null
        val origem = movimento.origem
        // Each coordinate must fit one unsigned byte.
        if (itemNo(origem.slot) != origem || posicao.x !in 0..255 || posicao.y !in 0..255) {
            return null
        }
        // Three fixed header bytes, then x, y and the origin slot.
        return byteArrayOf(
            0xc1.toByte(),
            0x06,
            0x23,
            posicao.x.toByte(),
            posicao.y.toByte(),
            origem.slot.toByte(),
        )
    }

    fun confirmarQueda(origem: Item, dados: ByteArray): RetornoMovimento? {
        if (dados.size != 3 || dados.readUnsignedByte(0) != 0x23 ||
            dados.readUnsignedByte(2) != origem.slot
        ) {
            return null
        }
        val resultado = dados.readUnsignedByte(1)
        // Byte 1 must be 0 or 1; only 1 removes the item, and only while the slot still holds
        // origem.
        if (resultado !in 0..1) {
            return null
        }
        val atuais = itens ?: return null
        val confirmado = dados.readUnsignedByte(1) == 1
        if (confirmado && atuais[origem.slot] == origem) {
            atuais.remove(origem.slot)
            infoBruta.remove(origem.slot)
        }
        // The list is returned even when the drop was refused.
        return RetornoMovimento(confirmado, atuais.values.toList())
    }

    /**
     * Lowest-numbered non-equipment stack with this id and durability above zero; the id is not
     * checked against POCOES_CURA here.
     */
    fun primeiraPilhaDeCura(id: Int): Item? =
        itens?.values
            ?.filter {
                it.id == id &&
                    it.slot >= SLOTS_EQUIPAMENTO &&
                    it.durabilidade > 0
            }?.minByOrNull { it.slot }

    data class PedidoMovimento(
        val origem: Int,
        val destino: Int,
        val item: ByteArray,
    )

    fun confirmarMovimento(
        movimento: Movimento,
        destinoAnterior: Item?,
        dados: ByteArray,
    ): RetornoMovimento? {
        /**
         * Reply must be ten bytes starting 0x24, with byte 2 naming the requested destination.
         */
        if (dados.size != 10 || dados[0] != 0x24.toByte() ||
            dados.readUnsignedByte(2) != movimento.destino
        ) {
            return null
        }
        val atuais = itens ?: return null
        when (dados.readUnsignedByte(1)) {
            0 -> {
                // Status 0: origin is cleared and the record at offset 2, whose slot byte is the
                // destination, is stored.
                val novo = lerItem(dados, 2)
                atuais.remove(movimento.origem.slot)
                infoBruta.remove(movimento.origem.slot)
                atuais[novo.slot] = novo
                infoBruta[novo.slot] = dados.copyOfRange(3, 10)
            }
            // Status 0xff changes nothing.
            0xff -> Unit
            else -> return null
        }
        /**
         * On 0xff this is still true if origin or destination no longer match what the caller
         * expected, e.g. after an intervening update.
         */
        val confirmado = dados.readUnsignedByte(1) == 0 ||
            atuais[movimento.origem.slot] != movimento.origem ||
            atuais[movimento.destino] != destinoAnterior
        return RetornoMovimento(confirmado, atuais.values.toList())
    }
}
