/*
 * Binds the Long, the socket and the NPC conversation deque. Each arqueiro number is then passed
 * to CyroVexSession.registrarNoArqueiro, and its Boolean is returned.
 */
package net.cyrovex.mobile

import java.net.Socket

/** Encaminha ao servidor o registro no arqueiro. */
internal class AbrirRegistrarNoArqueiro(
    private val atual: Long,
    private val socket: Socket,
    private val conversaNpc: ArrayDeque<ByteArray>,
) : (Int) -> Boolean {
    override fun invoke(arqueiro: Int): Boolean =
        CyroVexSession.registrarNoArqueiro(atual, socket, conversaNpc, arqueiro)
}
