package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLSurfaceView

class CyroVexCenaOpenGL(context: Context) : GLSurfaceView(context) {
    /**
     * Generated equals and hashCode compare matriz by array reference, not contents. The last four
     * fields default to zero or empty lists, so callers may omit them.
     */
    data class Quadro(
        val cena: CyroVexLorencia.Cena,
        val matriz: FloatArray,
        val centroX: Float,
        val centroY: Float,
        val x: Float,
        val y: Float,
        val solo: Float,
        val angulo: Float,
        val fase: Float,
        val pesoAndar: Float,
        val apoio: CyroVexApoioParede?,
        val npcs: List<CyroVexHudPackets.Npc>,
        val armas: List<CyroVexHudPackets.Arma>,
        val jogadores: List<Jogador>,
        val celestial: Int = 0,
        val brilhoCelestial: Int = 0,
        val itensChao: List<CyroVexHudPackets.ItemChao> = emptyList(),
        val golpes: List<Golpe> = emptyList(),
    )

    private data class Previa(
        val personagem: CyroVexCharacterPackets.Personagem,
        val armas: List<CyroVexHudPackets.Arma>,
        val celestial: Boolean,
        val inicio: Long,
    )

    /**
     * Generated equality compares transformacao by array reference, as with matriz in Quadro.
     */
    internal data class Objeto(
        val tipo: Int,
        val x: Float,
        val y: Float,
        val z: Float,
        val transformacao: FloatArray,
    )

}
