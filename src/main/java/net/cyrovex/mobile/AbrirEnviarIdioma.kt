/*
 * This is the only wrapper here that returns Unit. It forwards a language choice, together with
 * the pending-language box, to CyroVexSession.enviarIdioma and gives back no success flag.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexIdioma.Idioma

/** Envia a troca de idioma ao servidor. */
internal class AbrirEnviarIdioma(
    private val atual: Long,
    private val socket: Socket,
    private val idiomaPendente: Ref.ObjectRef<Idioma?>,
) : (Idioma) -> Unit {
    override fun invoke(idioma: Idioma) =
        CyroVexSession.enviarIdioma(atual, socket, idiomaPendente, idioma)
}
