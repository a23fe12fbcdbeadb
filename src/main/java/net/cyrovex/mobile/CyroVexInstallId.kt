package net.cyrovex.mobile

import android.content.Context
import java.util.UUID

/**
 * Identificador local desta instalacao, no formato MA-<32 hexadecimais>.
 */
object CyroVexInstallId {
    /**
     * Serializes first-run generation so concurrent callers cannot save two different ids.
     */
    @Synchronized
    fun obter(context: Context): String {
        val aplicacao = context.applicationContext
        val preferencias = aplicacao.getSharedPreferences("cyrovex_instalacao", Context.MODE_PRIVATE)
        preferencias.getString("id", null)?.let {
            // A stored id must have the generated length, 3 + 32 = 35, which is also the maximum
            // CyroVexHwid accepts.
            require(it.length == 35)
            return it
        }

        val gerado = "MA-" + UUID.randomUUID().toString().replace("-", "").uppercase()
        // commit is synchronous, so an id is returned only once it has been saved.
        check(preferencias.edit().putString("id", gerado).commit()) {
            "Nao foi possivel salvar a identificacao"
        }
        return gerado
    }
}
