/*
 * Takes the same five constructor values, in the same order, as AbrirCriar. Each call forwards a
 * character and the senha string, after those values, to CyroVexSession.deletar and returns its
 * Boolean.
 */
package net.cyrovex.mobile

import java.net.Socket
import kotlin.jvm.internal.Ref
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem

/** Apaga um personagem. */
internal class AbrirDeletar(
    private val personagens: Ref.ObjectRef<List<Personagem>?>,
    private val atual: Long,
    private val socket: Socket,
    private val escolha: Ref.ObjectRef<Personagem?>,
    private val edicao: Ref.ObjectRef<ByteArray?>,
) : (Personagem, String) -> Boolean {
    override fun invoke(personagem: Personagem, senha: String): Boolean =
        CyroVexSession.deletar(personagens, atual, socket, escolha, edicao, personagem, senha)
}
