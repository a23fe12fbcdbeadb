/*
 * Wraps `atributos` on a fixed HUD as a no-argument function.
 */
package net.cyrovex.mobile

internal class CyroVexHudMuradyAtributosRef(private val receiver: CyroVexHudMurady) : () -> Unit {
  override fun invoke(): Unit = receiver.atributos()
}
