/*
 * Wraps CyroVexSession.enfileirarMensagem as a (ByteArray) -> Boolean. The deque passed in is
 * shared, not copied, so its changes are visible to the caller.
 */
package net.cyrovex.mobile

import java.net.Socket

/** Coloca uma mensagem na fila. */
internal class AbrirEnfileirarMensagem(
    private val atual: Long,
    private val socket: Socket,
    private val mensagens: ArrayDeque<ByteArray>,
) : (ByteArray) -> Boolean {
    override fun invoke(mensagem: ByteArray): Boolean =
        CyroVexSession.enfileirarMensagem(atual, socket, mensagens, mensagem)
}
