package net.cyrovex.mobile

/**
 * Forwards to restaurarPosicoes and keeps a strong reference to the HUD.
 */
internal class CyroVexHudMuradyRestaurarPosicoesRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.restaurarPosicoes()
}
