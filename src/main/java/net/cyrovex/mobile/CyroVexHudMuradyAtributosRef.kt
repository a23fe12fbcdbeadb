package net.cyrovex.mobile

/**
 * Forwards to atributos and keeps a strong reference to the HUD.
 */
internal class CyroVexHudMuradyAtributosRef(private val receiver: CyroVexHudMurady) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): Unit = receiver.atributos()
}
