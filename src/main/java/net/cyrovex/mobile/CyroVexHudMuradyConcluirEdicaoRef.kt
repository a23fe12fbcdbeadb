package net.cyrovex.mobile

/**
 * Forwards to concluirEdicao and keeps a strong reference to the HUD.
 */
internal class CyroVexHudMuradyConcluirEdicaoRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.concluirEdicao()
}
