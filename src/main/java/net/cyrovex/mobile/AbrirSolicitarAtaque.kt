/*
 * Holds the widest state set of these wrappers: the movement, portal and attack boxes, the
 * saudacao value and the server-position box. All are fixed once, so a caller passes only a target
 * cell, an optional alvo and an origin.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexMovimento.Posicao
import net.cyrovex.mobile.CyroVexProtocol.Saudacao

/** Solicita um ataque, com alvo opcional. */
internal class AbrirSolicitarAtaque(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoMovimento: Ref.ObjectRef<List<Posicao>?>,
    private val portalPendente: Ref.ObjectRef<Int?>,
    private val ataquePendente: Ref.ObjectRef<ByteArray?>,
    private val saudacao: Saudacao,
    private val posicaoServidor: Ref.ObjectRef<Posicao?>,
) : (Int, Int, Int?, Posicao) -> Boolean {
    /**
     * alvo may be null, and the null is passed on unchanged.
     */
    override fun invoke(x: Int, y: Int, alvo: Int?, origem: Posicao): Boolean =
        CyroVexSession.solicitarAtaque(
        atual, socket, pedidoMovimento, portalPendente, ataquePendente,
        saudacao, posicaoServidor, x, y, alvo, origem
    )
}
