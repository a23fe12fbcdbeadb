/*
 * Builds CyroVexCenaOpenGL views in a plain activity, with SombraGLSurfaceView shadowing the GL
 * surface, and records each boolean the scene reports through its readiness callback. abrir idles
 * the main looper before and after an optional step on the scene, so the list it returns holds
 * every report made by then. comAssets replaces the asset source with a temporary APK, letting a
 * test feed a truncated or misnamed model. quadro builds a full frame around one cell for scenes
 * that need one to draw.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.opengl.Matrix
import android.os.Looper
import net.cyrovex.stubs.SombraGLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A 3D scene whose data is missing or malformed reports that it is not ready. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class])
class CyroVexCenaOpenGLTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Returns the values passed to the constructor's third argument; the other callback is a
     * no-op.
     */
    private fun abrir(classe: Int, selecao: Boolean = false, login: Boolean = false, mapa: Int = 0,
                      contexto: Context = activity, depois: (CyroVexCenaOpenGL) -> Unit = {}): List<Boolean> {
        val respostas = mutableListOf<Boolean>()
        val cena = CyroVexCenaOpenGL(contexto, classe, { respostas += it }, {}, selecao, login, mapa)
        activity.setContentView(cena)
        shadowOf(Looper.getMainLooper()).idle()
        depois(cena)
        shadowOf(Looper.getMainLooper()).idle()
        return respostas
    }

    private fun quadro(mapa: Int, x: Int, y: Int): CyroVexCenaOpenGL.Quadro {
        // The window spans x-35..x+36 and y-35..y+36 around the cell; the grids are all zeros.
        val cena = CyroVexLorencia.Cena(ByteArray(65536), ByteArray(65536), x - 35, y - 35, x + 36, y + 36, mapa)
        val camera = FloatArray(16)
        val projecao = FloatArray(16)
        val visao = FloatArray(16)
        // The eye sits 9 behind (y-9) and 9 above the cell, looking at it with z up; camera is
        // projection times view.
        Matrix.perspectiveM(projecao, 0, 45f, 0.7f, 0.5f, 80f)
        Matrix.setLookAtM(visao, 0, x + 0f, y - 9f, 9f, x + 0f, y + 0f, 0f, 0f, 0f, 1f)
        Matrix.multiplyMM(camera, 0, projecao, 0, visao, 0)
        val agora = android.os.SystemClock.uptimeMillis()
        // Five NPCs in a row from x+2 at y+3, ids 100 to 104; only the one of type 0 gets an
        // attack start time.
        val npcs = listOf(3, 0, 249, 230, 4).mapIndexed { i, tipo ->
            CyroVexHudPackets.Npc(100 + i, tipo, x + 2 + i, y + 3, 1, iniciouAtaque = agora.takeIf { tipo == 0 })
        }
        val armas = listOf(CyroVexHudPackets.Arma(0, 0), CyroVexHudPackets.Arma(1, 192))
        // One strike with id 42 at the cell, carrying both weapons and the current time.
        return CyroVexCenaOpenGL.Quadro(cena, camera, x + 0f, y + 0f, x + 0f, y + 0f, 0f, 0f, 0f, 0f, null,
            npcs, armas, emptyList(), golpes = listOf(CyroVexCenaOpenGL.Golpe(42, x + 0f, y + 0f, 0f, armas, agora)))
    }

    /** A context whose assets are only the given files, packed in a temporary APK. */
    private fun comAssets(arquivos: Map<String, ByteArray>): Context {
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            arquivos.forEach { (nome, bytes) -> zip.putNextEntry(ZipEntry("assets/$nome")); zip.write(bytes) }
        }
        // A new AssetManager that sees only the APK's assets/ entries, so the real files are
        // hidden.
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        return object : ContextWrapper(activity) {
            override fun getAssets() = assets
        }
    }

    @Test
    fun modeloAusenteOuMalformadoNaoFicaPronto() {
        val login = activity.assets.open("cyrovex/interface/login-pc.dat").use { it.readBytes() }
        // Drops the last byte of the real login model, so reading it cannot complete.
        val truncado = mapOf("cyrovex/interface/login-pc.dat" to login.copyOf(login.size - 1))
        assertEquals(listOf(false), abrir(0, login = true, contexto = comAssets(truncado)))
        val semArquivo = mapOf("cyrovex/interface/outro.dat" to login)
        // The expected file is absent, and the scene still reports exactly once, with false.
        assertEquals(listOf(false), abrir(0, login = true, contexto = comAssets(semArquivo)))
        // No body, grips or rest pose ship for class 5.
        assertEquals(listOf(false), abrir(5, mapa = 0) { it.atualizar(quadro(0, 135, 129)) })
    }
}
