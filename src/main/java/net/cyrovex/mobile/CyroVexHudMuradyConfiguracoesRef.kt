/*
 * Wraps `configuracoes` on a fixed HUD as a no-argument function.
 */
package net.cyrovex.mobile

internal class CyroVexHudMuradyConfiguracoesRef(private val receiver: CyroVexHudMurady) : () -> Unit {
  override fun invoke(): Unit = receiver.configuracoes()
}
