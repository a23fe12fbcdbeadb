/*
 * Captures the table, HUD, mutable page counter, page size, window and row height as one callable
 * that re-renders the maps page. Because the page counter is shared, each call sees its current
 * value.
 */
package net.cyrovex.mobile

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CyroVexHudMuradyMapasRenderizarRef(
    private val tabela: LinearLayout,
    private val murady: CyroVexHudMurady,
    private val pagina: Ref.IntRef,
    private val porPagina: Int,
    private val janela: CyroVexPainelCompacto,
    private val alturaLinha: Int
) : () -> Unit {
  override fun invoke(): Unit = CyroVexHudMurady.mapasRenderizar(tabela, murady, pagina, porPagina, janela, alturaLinha)
}
