/*
 * Wraps `chat` on a fixed HUD as a no-argument function.
 */
package net.cyrovex.mobile

internal class CyroVexHudMuradyChatRef(private val receiver: CyroVexHudMurady) : () -> Unit {
  override fun invoke(): Unit = receiver.chat()
}
