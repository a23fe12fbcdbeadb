/*
 * Binds a pedidoMovimento box, which is the same object the movement wrappers hold when built from
 * one box, plus the pending-pose box. Each call forwards a pose number and the ativa flag to
 * CyroVexSession.solicitarPose.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexMovimento.Posicao

/** Solicita a troca de pose. */
internal class AbrirSolicitarPose(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoMovimento: Ref.ObjectRef<List<Posicao>?>,
    private val posePendente: Ref.ObjectRef<ByteArray?>,
) : (Int, Boolean) -> Boolean {
    override fun invoke(pose: Int, ativa: Boolean): Boolean =
        CyroVexSession.solicitarPose(
        atual, socket, pedidoMovimento, posePendente, pose, ativa
    )
}
