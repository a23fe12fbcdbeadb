package net.cyrovex.mobile

/**
 * Cifra simples de bytes usada pelo protocolo do jogo; as chaves são fornecidas por quem chama.
 */
object CyroVexTransport {
    /** Chaves de um byte cada; o par `mhp` só é aplicado quando algum dos dois não é zero. */
    data class Chaves(
        val principal1: Int,
        val principal2: Int,
        val mhp1: Int = 0,
        val mhp2: Int = 0,
    ) {
        init {
            require(listOf(principal1, principal2, mhp1, mhp2).all { it in 0..255 })
        }
    }

    /** Cada etapa reutiliza o resultado anterior. */
    fun criptografar(dados: ByteArray, chaves: Chaves): ByteArray {
        var resposta = dados.copyOf()
        resposta.indices.forEach { indice ->
            var valor = resposta[indice].toInt() and 255
            valor += chaves.principal2 * chaves.principal1
            valor = valor xor chaves.principal1
            resposta[indice] = (valor and 255).toByte()
        }
        if (chaves.mhp1 != 0 || chaves.mhp2 != 0) {
            resposta.indices.forEach { indice ->
                var valor = resposta[indice].toInt() and 255
                valor += chaves.mhp2
                valor = valor xor chaves.mhp1
                resposta[indice] = (valor and 255).toByte()
            }
        }
        return resposta
    }

    /** Opera as transformações na ordem inversa e devolve os bytes originais. */
    fun descriptografar(dados: ByteArray, chaves: Chaves): ByteArray {
        var resposta = dados.copyOf()
        if (chaves.mhp1 != 0 || chaves.mhp2 != 0) {
            resposta.indices.forEach { indice ->
                var valor = resposta[indice].toInt() and 255
                valor = valor xor chaves.mhp1
                valor -= chaves.mhp2
                resposta[indice] = (valor and 255).toByte()
            }
        }
        resposta.indices.forEach { indice ->
            var valor = resposta[indice].toInt() and 255
            valor = valor xor chaves.principal1
            valor -= chaves.principal2 * chaves.principal1
            resposta[indice] = (valor and 255).toByte()
        }
        return resposta
    }
}
