package net.cyrovex.mobile

/**
 * Forwards to chat and keeps the HUD alive while this callback is held.
 */
internal class CyroVexHudMuradyChatRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.chat()
}
