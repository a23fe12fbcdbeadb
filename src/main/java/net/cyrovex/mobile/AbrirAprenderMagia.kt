/*
 * Packs the learn-spell action into a plain (Item) -> Boolean value. The Long, the socket and two
 * shared Ref boxes are fixed at construction, and each call passes the orb last to
 * CyroVexSession.aprenderMagia.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexInventarioDados.Item
import net.cyrovex.mobile.CyroVexInventarioDados.Movimento

/** Aprende a magia de uma orbe. */
internal class AbrirAprenderMagia(
    private val atual: Long,
    private val socket: Socket,
    private val pedidoItem: Ref.ObjectRef<Movimento?>,
    private val orbPendente: Ref.ObjectRef<Item?>,
) : (Item) -> Boolean {
    override fun invoke(orb: Item): Boolean =
        CyroVexSession.aprenderMagia(atual, socket, pedidoItem, orbPendente, orb)
}
