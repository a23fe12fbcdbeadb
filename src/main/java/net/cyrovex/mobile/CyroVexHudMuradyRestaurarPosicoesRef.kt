/*
 * Wraps `restaurarPosicoes` on a fixed HUD as a no-argument function.
 */
package net.cyrovex.mobile

internal class CyroVexHudMuradyRestaurarPosicoesRef(private val receiver: CyroVexHudMurady) : () -> Unit {
  override fun invoke(): Unit = receiver.restaurarPosicoes()
}
