/*
 * Fixes the movement, portal and server-position boxes plus the podeAndarApos LongRef. Each call
 * forwards a list of positions to CyroVexSession.solicitarMovimento.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexMovimento.Posicao

/** Solicita ao servidor o movimento pelo caminho dado. */
internal class AbrirSolicitarMovimento(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoMovimento: Ref.ObjectRef<List<Posicao>?>,
    private val portalPendente: Ref.ObjectRef<Int?>,
    private val posicaoServidor: Ref.ObjectRef<Posicao?>,
    private val podeAndarApos: Ref.LongRef,
) : (List<Posicao>) -> Boolean {
    /**
     * The path list is passed exactly as given, and an empty list is forwarded like any other.
     */
    override fun invoke(posicoes: List<Posicao>): Boolean =
        CyroVexSession.solicitarMovimento(
        atual, socket, pedidoMovimento, portalPendente, posicaoServidor, podeAndarApos, posicoes
    )
}
