/*
 * Takes the same four constructor values as AbrirAprenderMagia but forwards a Movimento, not an
 * orb, to CyroVexSession.moverItem. When both wrappers are built with the same boxes, they see one
 * pending state.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexInventarioDados.Item
import net.cyrovex.mobile.CyroVexInventarioDados.Movimento

/** Move um item no inventário. */
internal class AbrirMoverItem(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoItem: Ref.ObjectRef<Movimento?>,
    private val orbPendente: Ref.ObjectRef<Item?>,
) : (Movimento) -> Boolean {
    override fun invoke(movimento: Movimento): Boolean =
        CyroVexSession.moverItem(atual, socket, pedidoItem, orbPendente, movimento)
}
