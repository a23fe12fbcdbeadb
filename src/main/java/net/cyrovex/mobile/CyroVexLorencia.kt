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
