package net.cyrovex.mobile

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.View

class CyroVexCenaOpenGL(
    context: Context,
    classe: Int,
    confirmar: (Boolean) -> Unit,
    private val atualizarFps: (Int?) -> Unit,
    private val selecao: Boolean = false,
    private val login: Boolean = false,
    mapa: Int = 0
) : GLSurfaceView(context) {
    private var cenaPronta = false

    /**
     * Motor reports readiness through this callback. post moves the handling onto the view's UI
     * thread, so cenaPronta and the scheduling below change only there. A false result also clears
     * the FPS display with null.
     */
    private val motor = Motor(context, classe, selecao, login, mapa) {
        post {
            cenaPronta = it
            confirmar(it)
            atualizarMedicao()
            atualizarAmbiente()
            if (!it) atualizarFps(null)
        }
    }

    /**
     * Reposts itself once per frame interval while the view is shown and something animates. When
     * it stops it clears animandoAmbiente, so atualizarAmbiente can start it again.
     */
    private val animarAmbiente = object : Runnable {
        override fun run() {
            if (isShown && temAnimacao()) {
                requestRender()
                postDelayed(this, intervaloAnimacao())
            } else {
                animandoAmbiente = false
            }
        }
    }

    private fun temAnimacao(): Boolean = login || motor.previa != null || motor.quadro != null

    /**
     * Ceiling division to whole milliseconds per frame. At 60 fps this is (1000 + 59) / 60 = 17
     * ms.
     */
    private fun intervaloAnimacao(): Long = (1000L + graficos.fps - 1L) / graficos.fps

    private fun atualizarAmbiente() {
        val ativo = cenaPronta && isAttachedToWindow && isShown && windowVisibility == VISIBLE && temAnimacao()
        // Acts only when the state changes, so animarAmbiente is never posted twice.
        if (ativo == animandoAmbiente) return
        animandoAmbiente = ativo
        if (ativo) postDelayed(animarAmbiente, intervaloAnimacao())
        else removeCallbacks(animarAmbiente)
    }

    /**
     * Set true only at the end of init. Until then the visibility overrides skip onResume/onPause,
     * which need a renderer to be set.
     */
    private var configurado = false
    private val graficos = CyroVexGraficos(context)

    /**
     * The EGL version and config chooser must be set before setRenderer, and renderMode after it.
     */
    init {
        setEGLContextClientVersion(3)
        // The selection scene draws over other views. It needs a surface on top with a translucent
        // format and an 8-bit alpha channel.
        if (selecao) {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
        }
        val alpha = if (selecao) 8 else 0
        setEGLConfigChooser(8, 8, 8, alpha, 24, 0)
        // onPause runs whenever the window is hidden. This keeps the GL context, and the resources
        // in it, across those pauses.
        preserveEGLContextOnPause = true
        setRenderer(motor)
        // Frames are drawn only on requestRender. Continuous animation depends on animarAmbiente
        // posting requests.
        renderMode = RENDERMODE_WHEN_DIRTY
        configurado = true
    }

    /**
     * Uses the height measured by motor when it has one for tipo, otherwise
     * CyroVexMonstros.alturaNome.
     */
    fun alturaNpc(tipo: Int): Float = motor.alturasBichos[tipo] ?: CyroVexMonstros.alturaNome(tipo)

    fun aplicarGraficos() {
        motor.detalhesGraficos = graficos.detalhes
        requestRender()
    }

    fun temItem3d(id: Int): Boolean = id in motor.itens3d

    fun atualizar(quadro: Quadro) {
        motor.quadro = quadro
        requestRender()
        atualizarAmbiente()
    }

    fun definirEfeitos(ambiente: Boolean, asas: Boolean) {
        motor.efeitosAmbiente = ambiente
        motor.mostrarAsas = asas
        requestRender()
        atualizarAmbiente()
    }

    fun mostrarPersonagem(personagem: CyroVexCharacterPackets.Personagem, celestial: Boolean = false) {
        motor.anguloPrevia = 0f
        motor.topoPrevia = 0.12f
        val asa = personagem.asa
        // True only for wing 20 with exactly these two weapons and all five armour pieces equal to
        // 0x16.
        val capa49 = asa != null && asa == 20 && (
            personagem.armas == listOf(0x15, 0xd1) &&
                personagem.armadura == List(5) { 0x16 }
            )
        // celestial replaces the character's weapons with the same fixed pair.
        val armas = if (celestial) listOf(0x15, 0xd1) else personagem.armas
        // Empty slots are dropped, but each Arma keeps its position in the original list as its
        // slot.
        val nativas = armas.mapIndexedNotNull { slot, item ->
            item?.let { CyroVexHudPackets.Arma(slot, it) }
        }
        // The monotonic uptime clock stamps the preview start, so wall-clock changes don't shift
        // its animation.
        motor.previa = Previa(personagem, nativas, celestial || capa49, SystemClock.uptimeMillis())
        requestRender()
        atualizarAmbiente()
    }

    fun girarPersonagem(angulo: Float) {
        motor.anguloPrevia = angulo
        requestRender()
    }

    fun topoDoPersonagem(): Float = motor.topoPrevia

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (configurado) {
            // Pauses the GL thread while the window is hidden and resumes it when shown. FPS
            // measurement restarts with it.
            if (visibility == VISIBLE) onResume() else onPause()
            atualizarMedicao()
            atualizarAmbiente()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only the login scene re-evaluates its animation on view visibility changes.
        if (configurado && login) atualizarAmbiente()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        atualizarMedicao()
        atualizarAmbiente()
    }

    override fun onDetachedFromWindow() {
        // Both runnables are removed before detaching. Resetting animandoAmbiente lets
        // atualizarAmbiente restart animation on reattach.
        removeCallbacks(medirFps)
        removeCallbacks(animarAmbiente)
        animandoAmbiente = false
        super.onDetachedFromWindow()
    }

    private var inicioMedicao = 0L
    private var animandoAmbiente = false
    private val medirFps = object : Runnable {
        override fun run() {
            val agora = SystemClock.uptimeMillis()
            val intervalo = agora - inicioMedicao
            val quadros = motor.coletarQuadros()
            inicioMedicao = agora
            // Frames per second rounded to nearest. For 30 frames in 980 ms: (30000 + 490) / 980 =
            // 31. A zero interval skips the report but keeps the loop going.
            if (intervalo > 0) atualizarFps(((quadros * 1000L + intervalo / 2L) / intervalo).toInt())
            postDelayed(this, 1000L)
        }
    }

    private fun atualizarMedicao() {
        // Removing first keeps at most one pending measurement. The selection scene never reports
        // FPS.
        removeCallbacks(medirFps)
        if (selecao || !cenaPronta || !isAttachedToWindow || windowVisibility != VISIBLE) return
        // The returned count is discarded; the first reading covers frames from inicioMedicao
        // onward.
        motor.coletarQuadros()
        inicioMedicao = SystemClock.uptimeMillis()
        postDelayed(medirFps, 1000L)
    }

    companion object {
        const val TAG = "CyroVexOpenGL"

        fun joiaComModelo(id: Int): Boolean =
            id == 399 ||
                id == 461 ||
                id == 462 ||
                id == 464 ||
                id == 470

        const val FONTE = 105
        const val GUARDA_COM_ALABARDA = 249
        const val MODELO_GUARDA_CAMINHADA = 780
        private const val ATRASO_GIRO_MS = 120L
        const val tempoUmaVoltaGiro = 920L
        val MAGIAS_BK = listOf(18, 19, 20, 21, 22, 23, 41, 42, 43, 47, 48, 49)
        /**
         * Negative for the first 120 ms of age.
         */
        fun tempoGiro(idade: Long): Long = idade - ATRASO_GIRO_MS
        /**
         * Items 96..127 get the larger radius.
         */
        fun raioGiro(item: Int?): Float =
            if (item != null && item in 96..127) 1.8f else 1.5f

        /**
         * 41 and 18 are also in MAGIAS_BK. They match first and keep their own durations.
         */
        fun duracaoGolpe(id: Int): Long = when (id) {
            41 -> 1280L
            18 -> 750L
            in MAGIAS_BK -> 1800L
            else -> 580L
        }
        val BARCOS_LOGIN = listOf(-7f to 7f, 4f to 4f, -2f to -4f)
        val TRIPULACAO_LOGIN = listOf(-2f to -7.5f, -2.4f to -7.7f, 4f to 0.5f)

        // Shaders da cena em GLSL ES 3.00.
        const val VERTEX = """
            #version 300 es
            layout(location=0) in vec2 uv;
            layout(location=1) in vec3 ponto;
            layout(location=2) in vec3 proximo;
            layout(location=3) in vec3 repouso;
            uniform mat4 camera;
            uniform mat4 modelo;
            uniform float fase;
            uniform float pesoAndar;
            uniform float tempoVento;
            uniform highp int modo;
            uniform highp usampler2D mapaTerreno;
            uniform highp sampler2D luzTerreno;
            out vec2 textura;
            out vec3 mundo;
            out vec4 materialTerreno;
            void main() {
                vec3 pose = mix(repouso, mix(ponto, proximo, fase), pesoAndar);
                vec4 posicao = modelo * vec4(pose, 1.0);
                materialTerreno = vec4(1.0);
                if (modo == 6) {
                    float topo = 1.0 - uv.y;
                    vec2 raiz = ponto.xy + vec2(topo * 0.5, 0.0);
                    posicao.y += sin(raiz.x * 5.0 + tempoVento) * 0.10 * topo;
                    materialTerreno.rgb = texelFetch(luzTerreno, ivec2(raiz) & ivec2(255), 0).rgb;
                } else if (modo == 7) {
                    float altura = max(posicao.z - modelo[3].z, 0.0);
                    posicao.y += sin(modelo[3].x * 5.0 + tempoVento) * min(altura * 0.05, 0.10);
                }
                gl_Position = camera * posicao;
                mundo = posicao.xyz;
                textura = uv;
                if (modo == 0) {
                    ivec2 tile = ivec2(ponto.xy) & ivec2(255);
                    float alpha = float(texelFetch(mapaTerreno, tile, 0).b) / 255.0;
                    materialTerreno = vec4(texelFetch(luzTerreno, tile, 0).rgb, alpha);
                }
            }
        """
        /**
         * Terrain tiles wrap at 256 through & 255. The second material is drawn fully when all
         * four corner alphas are 255, blended when alpha > 0.25, and otherwise ignored. With 14
         * materials the bitmask picks the scale per id; otherwise ids map to layers through
         * fatias. Other modes discard texels with alpha below 0.25, except modes 2, 3, 4, 8, 9, 10
         * and 12, which return earlier.
         */
        const val FRAGMENT = """
            #version 300 es
            precision highp float;
            in vec2 textura;
            in vec3 mundo;
            in vec4 materialTerreno;
            uniform sampler2D imagem;
            uniform sampler2D cromoPc;
            uniform float faseCromo;
            uniform float opacidadeGolpe;
            uniform float fluxoAgua;
            uniform highp int modo;
            uniform highp usampler2D mapaTerreno;
            uniform highp sampler2DArray materiais128;
            uniform highp sampler2DArray materiais256;
            uniform int totalMateriais;
            uniform int materiaisPequenos;
            out vec4 cor;
            vec3 amostrar(int id, vec2 dx, vec2 dy) {
                if (totalMateriais == 14) {
                    float escala = ((materiaisPequenos >> id) & 1) == 1 ? 0.5 : 0.25;
                    return textureGrad(materiais256, vec3(mundo.xy * escala, float(id)), dx * escala, dy * escala).rgb;
                }
                const int fatias[9] = int[9](0, 0, 1, 1, 2, 2, 3, 3, 4);
                float camada = float(fatias[id]);
                if (id == 0 || id == 2 || id == 5 || id == 7) {
                    return textureGrad(materiais256, vec3(mundo.xy * 0.25, camada), dx * 0.25, dy * 0.25).rgb;
                }
                return textureGrad(materiais128, vec3(mundo.xy * 0.5, camada), dx * 0.5, dy * 0.5).rgb;
            }
            void main() {
                if (modo == 0) {
                    vec2 dx = dFdx(mundo.xy);
                    vec2 dy = dFdy(mundo.xy);
                    ivec2 tile = ivec2(floor(mundo.xy)) & ivec2(255);
                    uvec2 mapa = texelFetch(mapaTerreno, tile, 0).rg;
                    float alpha = materialTerreno.a;
                    vec3 base = amostrar(int(mapa.r), dx, dy);
                    if (mapa.g < uint(totalMateriais)) {
                        uint a = texelFetch(mapaTerreno, tile, 0).b;
                        uint b = texelFetch(mapaTerreno, (tile + ivec2(1, 0)) & ivec2(255), 0).b;
                        uint c = texelFetch(mapaTerreno, (tile + ivec2(1, 1)) & ivec2(255), 0).b;
                        uint d = texelFetch(mapaTerreno, (tile + ivec2(0, 1)) & ivec2(255), 0).b;
                        if (min(min(a, b), min(c, d)) == 255u) {
                            base = amostrar(int(mapa.g), dx, dy);
                        } else if (alpha > 0.25) {
                            base = mix(base, amostrar(int(mapa.g), dx, dy), alpha);
                        }
                    }
                    cor = vec4(base * materialTerreno.rgb, 1.0);
                    return;
                }
                if (modo == 2) {
                    float sombra = 1.0 - smoothstep(0.08, 0.5, length(textura - 0.5));
                    cor = vec4(0.07, 0.05, 0.03, sombra * 0.46);
                    return;
                }
                if (modo == 4) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.85, 0.0);
                    return;
                }
                if (modo == 8) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb, 1.0);
                    return;
                }
                if (modo == 9) {
                    cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.65, 0.0);
                    return;
                }
                vec4 base = texture(imagem, textura);
                if (modo == 10) {
                    // A superfície da seleção usa alfa pré-multiplicado.
                    vec3 brilho = base.rgb * base.a;
                    float opacidade = max(brilho.r, max(brilho.g, brilho.b));
                    cor = vec4(brilho, opacidade);
                    return;
                }
                if (modo == 3) {
                    cor = vec4(base.rgb * 0.55, 0.0);
                    return;
                }
                if (modo == 12) {
                    cor = vec4(base.rgb, base.a * opacidadeGolpe);
                    return;
                }
                if (base.a < 0.25) discard;
                if (modo == 6) {
                    cor = vec4(base.rgb * materialTerreno.rgb, 1.0);
                    return;
                }
                float luz = 1.0;
                if (modo == 1 || modo == 5 || modo == 7 || modo == 11) {
                    vec3 normal = normalize(cross(dFdx(mundo), dFdy(mundo)));
                    luz = 0.72 + 0.30 * max(dot(normal, normalize(vec3(-0.4, -0.55, 0.76))), 0.0);
                    if (modo == 11) {
                        vec2 uvCromo = normal.yz * 0.5 + vec2(faseCromo, faseCromo * 2.0);
                        vec3 reflexo = texture(cromoPc, uvCromo).rgb * vec3(0.46, 0.54, 0.85);
                        cor = vec4(base.rgb * luz + reflexo, opacidadeGolpe);
                        return;
                    }
                    if (modo == 5) {
                        // O PC soma Chrome01 em movimento sobre a textura base do Golden Archer.
                        vec2 uvCromo = normal.yz * 0.5 + vec2(faseCromo, faseCromo * 2.0);
                        vec3 reflexo = texture(cromoPc, uvCromo).rgb * vec3(1.0, 0.5, 0.0);
                        cor = vec4(base.rgb * (0.8 * luz) + reflexo, 1.0);
                        return;
                    }
                }
                cor = vec4(base.rgb * luz, opacidadeGolpe);
            }
        """
        /**
         * These values must match the modo branches in FRAGMENT.
         */
        const val MODO_BRILHO_PREVIA = 10
        const val MODO_BRILHO_EQUIPAMENTO = 11
        const val MODO_FAISCA_GIRO = 12
    }
}
