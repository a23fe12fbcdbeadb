/*
 * Forwards a potion number to CyroVexSession.usarPocao with the pending-potion box and the
 * podeUsarPocaoApos LongRef. The Boolean it returns comes back unchanged.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref

/** Usa uma poção. */
internal class AbrirUsarPocao(
    private val atual: Long,
    private val socket: Socket,
    private val pocaoPendente: Ref.ObjectRef<Int?>,
    private val podeUsarPocaoApos: Ref.LongRef,
) : (Int) -> Boolean {
    override fun invoke(pocao: Int): Boolean =
        CyroVexSession.usarPocao(atual, socket, pocaoPendente, podeUsarPocaoApos, pocao)
}
