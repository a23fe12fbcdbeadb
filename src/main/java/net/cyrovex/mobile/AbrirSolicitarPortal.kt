/*
 * Takes the movement wrapper's first five values, without podeAndarApos. Each call sends a portal
 * number and the origin position, appended after the three boxes, to
 * CyroVexSession.solicitarPortal.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexMovimento.Posicao

/** Solicita a entrada no portal a partir da posição dada. */
internal class AbrirSolicitarPortal(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoMovimento: Ref.ObjectRef<List<Posicao>?>,
    private val portalPendente: Ref.ObjectRef<Int?>,
    private val posicaoServidor: Ref.ObjectRef<Posicao?>,
) : (Int, Posicao) -> Boolean {
    override fun invoke(portal: Int, origem: Posicao): Boolean =
        CyroVexSession.solicitarPortal(
        atual, socket, pedidoMovimento, portalPendente, posicaoServidor, portal, origem
    )
}
