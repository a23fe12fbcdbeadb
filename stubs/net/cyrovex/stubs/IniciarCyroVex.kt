// Host for the README's start command (not a test): Robolectric stands in for the device and its launcher.
package net.cyrovex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import net.cyrovex.mobile.CyroVexAtividade
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the stand-in GameServer and ConnectServer on free ports of 127.0.0.1 (accounts from
 * stubs/contas.txt), points the ConnectServer setting at them, starts the launcher Activity the
 * way the device does, draws its first frame, runs its main looper until the first screen is up (the splash leaves after
 * 8 s at the latest), and writes a screenshot to the file named by cyrovex.tela.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraGLSurfaceView::class], qualifiers = "w800dp-h450dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarCyroVex {
    @Test
    fun iniciar() {
        GameServerSubstituto(contas(emptyArray()), File("src/main/assets"), 0).use { jogo ->
            ConnectServerSubstituto(listOf(jogo), 0).use { conexao ->
                System.setProperty("cyrovex.connectserver.host", "127.0.0.1")
                System.setProperty("cyrovex.connectserver.port", conexao.porta.toString())
                SombraGLSurfaceView.informarGlEs30(RuntimeEnvironment.getApplication())
                val atividade = Robolectric.buildActivity(CyroVexAtividade::class.java).setup().get()
                val vista = atividade.window.decorView
                val tela = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                // The splash's timers start on its first draw, as on a device's first frame.
                vista.draw(Canvas(tela))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
                vista.draw(Canvas(tela))
                val arquivo = File(System.getProperty("cyrovex.tela", "target/cyrovex-tela.png"))
                arquivo.absoluteFile.parentFile.mkdirs()
                arquivo.outputStream().use { tela.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Primeira tela em ${arquivo.path}")
            }
        }
    }
}
