/*
 * This is the only zero-argument wrapper. Everything CyroVexSession.trocarPersonagem needs is
 * bound at construction, including the server-position box and the trocaSolicitada flag.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexMovimento.Posicao

/** Pede a troca de personagem. */
internal class AbrirTrocarPersonagem(
    private val atual: Long,
    private val socket: Socket,
    private val posicaoServidor: Ref.ObjectRef<Posicao?>,
    private val trocaSolicitada: Ref.BooleanRef,
) : () -> Boolean {
    override fun invoke(): Boolean =
        CyroVexSession.trocarPersonagem(atual, socket, posicaoServidor, trocaSolicitada)
}
