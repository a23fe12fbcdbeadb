/*
 * Lets a create screen call with only a name and a class. The list, choice and edit boxes are
 * references, not copies, so any change made to them through the call reaches every other holder.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem

/** Cria um personagem. */
internal class AbrirCriar(
    private val personagens: Ref.ObjectRef<List<Personagem>?>,
    private val atual: Long,
    private val socket: Socket,
    private val escolha: Ref.ObjectRef<Personagem?>,
    private val edicao: Ref.ObjectRef<ByteArray?>,
) : (String, Int) -> Boolean {
    override fun invoke(nome: String, classe: Int): Boolean =
        CyroVexSession.criar(personagens, atual, socket, escolha, edicao, nome, classe)
}
