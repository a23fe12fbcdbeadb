/*
 * Wraps `concluirEdicao` on a fixed HUD as a no-argument function.
 */
package net.cyrovex.mobile

internal class CyroVexHudMuradyConcluirEdicaoRef(private val receiver: CyroVexHudMurady) : () -> Unit {
  override fun invoke(): Unit = receiver.concluirEdicao()
}
