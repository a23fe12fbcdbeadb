package net.cyrovex.mobile

/**
 * Forwards to fecharAtributos and keeps a strong reference to the HUD.
 */
internal class CyroVexHudMuradyFecharAtributosRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.fecharAtributos()
}
