/*
 * Forwards an item number to CyroVexSession.pegarItem along with the pending-portal box and the
 * message deque. Both are passed by reference, so the call may update them for every holder.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref

/** Pede ao servidor para pegar o item. */
internal class AbrirPegarItem(
    private val atual: Long,
    private val socket: Socket,
    private val portalPendente: Ref.ObjectRef<Int?>,
    private val mensagens: ArrayDeque<ByteArray>,
) : (Int) -> Boolean {
    override fun invoke(item: Int): Boolean =
        CyroVexSession.pegarItem(atual, socket, portalPendente, mensagens, item)
}
