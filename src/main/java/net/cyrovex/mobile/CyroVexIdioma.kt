/*
 * Stores the client language in private preferences, picks texts in it, lets the user change it
 * through a dialog and builds an 8-byte packet carrying its code. Preferences hold the code rather
 * than the enum position, and the codes (2, 0, 1) do not follow entry order.
 */
package net.cyrovex.mobile

import android.app.AlertDialog
import android.content.Context

/**
 * Idioma do cliente CyroVex.
 */
object CyroVexIdioma {
    enum class Idioma(val codigo: Int, val rotulo: String) {
        PORTUGUES(2, "Português"),
        INGLES(0, "English"),
        ESPANHOL(1, "Español")
    }

    private fun preferencias(context: Context) =
        context.getSharedPreferences("cyrovex-idioma", Context.MODE_PRIVATE)

    fun atual(context: Context): Idioma {
        val codigo = preferencias(context).getInt("idioma", Idioma.PORTUGUES.codigo)
        // A missing or unknown stored code falls back to Portuguese.
        return Idioma.entries.firstOrNull { it.codigo == codigo } ?: Idioma.PORTUGUES
    }

    fun texto(context: Context, portugues: String, ingles: String, espanhol: String): String =
        when (atual(context)) {
            Idioma.PORTUGUES -> portugues
            Idioma.INGLES -> ingles
            Idioma.ESPANHOL -> espanhol
        }

    fun escolher(context: Context, aoEscolher: (Idioma) -> Unit) {
        val idiomas = Idioma.entries
        AlertDialog.Builder(context)
            .setTitle(texto(context, "Idioma", "Language", "Idioma"))
            .setSingleChoiceItems(
                idiomas.map { it.rotulo }.toTypedArray(),
                idiomas.indexOf(atual(context))
            ) { dialogo, indice ->
                val idioma = idiomas[indice]
                // Saved before the callback runs, so texto called inside the callback already
                // returns the new language.
                preferencias(context).edit().putInt("idioma", idioma.codigo).apply()
                dialogo.dismiss()
                aoEscolher(idioma)
            }
            .show()
    }

    /**
     * Example: INGLES gives C1 08 F1 04 00 00 00 00; byte 1 equals the array size, 8.
     */
    fun pacote(idioma: Idioma): ByteArray =
        byteArrayOf(
            0xC1.toByte(),
            0x08.toByte(),
            0xF1.toByte(),
            0x04.toByte(),
            idioma.codigo.toByte(),
            0,
            0,
            0
        )
}
