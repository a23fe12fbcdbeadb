/*
 * Holds the same state as AbrirCriar but in another constructor order: the Long and socket first,
 * then escolha, edicao and personagens. CyroVexSession.selecionar receives them in that order,
 * with the picked character last.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem

/** Escolhe um personagem da lista. */
internal class AbrirSelecionar(
    private val atual: Long,
    private val socket: Socket,
    private val escolha: Ref.ObjectRef<Personagem?>,
    private val edicao: Ref.ObjectRef<ByteArray?>,
    private val personagens: Ref.ObjectRef<List<Personagem>?>,
) : (Personagem) -> Boolean {
    override fun invoke(personagem: Personagem): Boolean =
        CyroVexSession.selecionar(atual, socket, escolha, edicao, personagens, personagem)
}
