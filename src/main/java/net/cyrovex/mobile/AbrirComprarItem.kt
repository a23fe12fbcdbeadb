/*
 * Fixes the Long, the socket, the pending-purchase flag and the NPC conversation deque once. Each
 * item number is then forwarded to CyroVexSession.comprarItem, and its Boolean is returned.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref

/** Compra um item da loja. */
internal class AbrirComprarItem(
    private val atual: Long,
    private val socket: Socket,
    private val compraPendente: Ref.BooleanRef,
    private val conversaNpc: ArrayDeque<ByteArray>,
) : (Int) -> Boolean {
    override fun invoke(item: Int): Boolean =
        CyroVexSession.comprarItem(atual, socket, compraPendente, conversaNpc, item)
}
