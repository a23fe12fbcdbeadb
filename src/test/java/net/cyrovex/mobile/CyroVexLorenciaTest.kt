/*
 * Checks CyroVexLorencia at two levels. The first is the static carregar, which reads the height
 * and collision grids from an asset manager. The second is a full world view whose ground view
 * turns taps into route requests. The assets helper packs given files into a temporary APK so the
 * grid sizes can be controlled. The tap test lays the view out at 800×480, draws the ground once
 * per tap, and records each route passed to the first callback.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import net.cyrovex.stubs.SombraGLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The world screen's scene window, and its taps on the ground. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class])
class CyroVexLorenciaTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Assets holding only the given files, packed in a temporary APK. */
    private fun assets(arquivos: Map<String, ByteArray>): AssetManager {
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            arquivos.forEach { (nome, bytes) -> zip.putNextEntry(ZipEntry("assets/$nome")); zip.write(bytes) }
        }
        return AssetManager().apply { addAssetPath(apk.path) }
    }

    @Test
    fun carregarRecortaAJanelaEConfereOsTamanhos() {
        val grade = ByteArray(65536)
        val certos = assets(mapOf("cyrovex/lorencia/height.dat" to grade, "cyrovex/lorencia/collision.dat" to grade))
        val canto = CyroVexLorencia.carregar(certos, 10, 250)
        // The window around (10, 250) is cut at -35/+36 and clamped: x goes from -25 to 0 and up
        // to 46, y from 215 to 286, clamped to 256.
        assertEquals(listOf(0, 215, 46, 256), listOf(canto.inicioX, canto.inicioY, canto.fimX, canto.fimY))

        val curto = assets(mapOf("cyrovex/lorencia/height.dat" to grade, "cyrovex/lorencia/collision.dat" to ByteArray(65535)))
        // A collision grid one byte short of the height grid makes carregar throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CyroVexLorencia.carregar(curto, 128, 128) }
    }

    @Test
    fun toquePedeRotaSoComOCenario3dAtivo() {
        // Set before the world view is built, so the shadowed surface reports OpenGL ES 3.0.
        SombraGLSurfaceView.informarGlEs30(activity)
        val pedidos = mutableListOf<List<CyroVexMovimento.Posicao>>()
        val personagem = CyroVexCharacterPackets.Personagem(0, "Heroi", 1, 1)
        val mundo = CyroVexCharacterPackets.EntradaMundo(0, 150, 150, 1, 100, 100, 10, 10)
        // The window 115..186 matches the -35/+36 cut around the entry cell (150, 150).
        val cena = CyroVexLorencia.Cena(ByteArray(65536), ByteArray(65536), 115, 115, 186, 186)
        val lorencia = CyroVexLorencia(
            activity, personagem, mundo, cena, { pedidos += it; true }, { true }, { true }, { true },
            { true }, { true }, { true }, { true }, { _, _ -> true }, {}, { true }, { _, _ -> true },
            { _, _, _, _ -> true }, { true }, { true }, { true }, {}
        )
        activity.setContentView(lorencia)
        // The ground view is found by its class's simple name among the world view's direct
        // children.
        val terreno = (0 until lorencia.childCount).map(lorencia::getChildAt).single { it.javaClass.simpleName == "Terreno" }
        fun tocar(): Boolean {
            // Measuring, laying out and drawing before each tap gives the ground view a size and a
            // drawn frame.
            lorencia.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
            lorencia.layout(0, 0, 800, 480)
            terreno.draw(Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)))
            val agora = SystemClock.uptimeMillis()
            val baixo = MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 400f, 120f, 0)
            val cima = MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, 400f, 120f, 0)
            // A non-short-circuit or, so the up event is sent even when the down was consumed.
            return terreno.dispatchTouchEvent(baixo) or terreno.dispatchTouchEvent(cima)
        }

        // The GPU stand-in has not drawn yet, so the scene has not reported ready.
        tocar()
        assertEquals(emptyList<Any>(), pedidos)

        // Idling lets the scene report ready; then the tap is taken, and one route is asked that
        // starts at (150, 150) and has at least one more cell.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tocar())
        val rota = pedidos.single()
        assertEquals(CyroVexMovimento.Posicao(150, 150), rota.first())
        assertTrue(rota.size >= 2)
    }
}
