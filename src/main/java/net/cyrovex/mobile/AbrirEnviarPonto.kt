/*
 * Forwards a point value to CyroVexSession.enviarPonto together with two shared boxes: the pending
 * point and the awaiting flag. The caller reads the Boolean that comes back.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref

/** Envia o ponto ao servidor. */
internal class AbrirEnviarPonto(
    private val atual: Long,
    private val socket: Socket,
    private val pontoPendente: Ref.ObjectRef<Int?>,
    private val aguardandoPonto: Ref.BooleanRef,
) : (Int) -> Boolean {
    override fun invoke(ponto: Int): Boolean =
        CyroVexSession.enviarPonto(atual, socket, pontoPendente, aguardandoPonto, ponto)
}
