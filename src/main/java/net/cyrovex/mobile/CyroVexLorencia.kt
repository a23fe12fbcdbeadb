package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

/**
 * Returns null if the asset cannot be opened; decodeStream may also return null.
 */
fun carregarArteGm(context: Context): Bitmap? = try {
    context.assets.open("cyrovex/interface/hud-murady/gm-sign-angel.png")
        .use(BitmapFactory::decodeStream)
} catch (e: IOException) {
    null
}

class CyroVexLorencia {
  class Cena(
    val alturas: ByteArray,
    val colisao: ByteArray,
    val inicioX: Int,
    val inicioY: Int,
    val fimX: Int,
    val fimY: Int,
    val mapa: Int = 0
  ) {
    /**
     * Coordinates wrap to 0..255 and the grid is row-major, so (x=3, y=2) reads index 515. The
     * byte is unsigned, so 0xC8 gives 200 * 1.5 = 300f.
     */
    fun altura(x: Int, y: Int): Float =
      (alturas[(y and 0xFF) * 256 + (x and 0xFF)].toInt() and 0xFF) * 1.5f
  }
}
