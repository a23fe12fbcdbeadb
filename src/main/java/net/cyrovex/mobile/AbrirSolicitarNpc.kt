package net.cyrovex.mobile

import java.net.Socket

/** Pede ao servidor a conversa com o NPC. */
internal class AbrirSolicitarNpc(
    private val atual: Long,
    private val socket: Socket,
    private val conversaNpc: ArrayDeque<ByteArray>,
) : (Int?) -> Boolean {
    /**
     * npc may be null; it is forwarded to solicitarNpc without any check here.
     */
    override fun invoke(npc: Int?): Boolean =
        CyroVexSession.solicitarNpc(atual, socket, conversaNpc, npc)
}
