package net.cyrovex.mobile

/**
 * Forwards to alternarAtaqueAutomatico, so each call toggles the current state.
 */
internal class CyroVexHudMuradyAtaqueAutomaticoRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.alternarAtaqueAutomatico()
}
