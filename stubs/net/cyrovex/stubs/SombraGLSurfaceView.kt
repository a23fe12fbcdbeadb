// Stand-in for the GPU (Robolectric shadow, for tests): draws nothing; keeps the Renderer and calls it on the main looper.
package net.cyrovex.stubs

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Robolectric has no GL thread: this shadow keeps the Renderer given to setRenderer and, on the
 * main looper, calls onSurfaceCreated once, onSurfaceChanged whenever the view's size differs
 * from the last one it reported, then onDrawFrame: once after setRenderer and once for each
 * requestRender (requests made before the frame runs share it). The GL calls themselves answer
 * through Robolectric's own ShadowGLES20 (compile and link status GL_TRUE, texture, shader and
 * program ids; glGetError GL_NO_ERROR). Use with @Config(shadows = [SombraGLSurfaceView::class]).
 */
@Implements(GLSurfaceView::class)
class SombraGLSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var vista: GLSurfaceView
    private val principal = Handler(Looper.getMainLooper())
    private var renderer: GLSurfaceView.Renderer? = null
    private var modo = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    private var criada = false
    private var tamanho: Pair<Int, Int>? = null
    private var pedido = false

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        requestRender()
    }

    @Implementation
    protected fun setRenderMode(modo: Int) {
        this.modo = modo
    }

    @Implementation
    protected fun getRenderMode(): Int = modo

    @Implementation
    protected fun requestRender() {
        if (pedido) return
        pedido = true
        principal.post(::desenhar)
    }

    @Implementation
    protected fun onPause() = Unit

    @Implementation
    protected fun onResume() = Unit

    private fun desenhar() {
        pedido = false
        val renderer = renderer ?: return
        if (!criada) {
            criada = true
            renderer.onSurfaceCreated(null, null)
        }
        val atual = vista.width to vista.height
        if (atual != tamanho) {
            tamanho = atual
            renderer.onSurfaceChanged(null, atual.first, atual.second)
        }
        renderer.onDrawFrame(null)
    }

    companion object {
        /** Makes the device report OpenGL ES 3.0, which the selection screen checks. */
        fun informarGlEs30(context: Context) {
            val gerente = context.getSystemService(ActivityManager::class.java)
            shadowOf(gerente).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
        }
    }
}
