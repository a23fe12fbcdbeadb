package net.cyrovex.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import net.cyrovex.mobile.CyroVexCharacterPackets.EntradaMundo
import net.cyrovex.mobile.CyroVexHudPackets.ItemChao
import net.cyrovex.mobile.CyroVexHudPackets.Jogador
import net.cyrovex.mobile.CyroVexHudPackets.Npc
import net.cyrovex.mobile.CyroVexMovimento.Posicao

import java.io.IOException

class CyroVexLorencia(context: Context) : FrameLayout(context) {
    private var cena3d: CyroVexCenaOpenGL? = null

    private class Terreno(
        context: Context,
        private var cena: Cena,
        mundo: EntradaMundo,
        private val nomeHeroi: String,
        private val solicitar: (List<Posicao>) -> Boolean,
        private val enviarPose: (Int, Boolean) -> Boolean,
        private val atualizarCoordenadas: (Posicao) -> Unit,
        private val conversarNpc: (Npc) -> Unit,
        private val abrirComandosGm: () -> Unit,
        private val abrirMenuJogador: (Jogador) -> Unit,
        private val soltarItemSelecionado: (Float, Float) -> Boolean,
        private val atualizarZonaSegura: (Boolean) -> Unit,
        private val solicitarPortal: (Int, Posicao) -> Boolean,
        private val solicitarAtaque: (Int, Int, Int, Posicao) -> Boolean,
        private val pegarItem: (Int) -> Boolean,
        classeHeroi: Int,
        private val verificarCena: (Posicao) -> Unit,
    ) : View(context) {
        private val pontoNome = floatArrayOf(0f, 0f, 0f, 1f)
        private val clipNome = FloatArray(4)
        private val tintaNome = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT
            // scaledDensity makes the label follow the user's font-size setting.
            textSize = 12f * resources.displayMetrics.scaledDensity
        }
        private val tintaBalao = Paint()
        private val alcanceAtaque = CyroVexCombate.alcance(classeHeroi)
        private val tintaSeloGm = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient is centred at the origin with radius 1. CLAMP keeps the outer colour
            // beyond that radius.
            shader = RadialGradient(
                0f,
                0f,
                1f,
                0xffe03125.toInt(),
                0xff8a1015.toInt(),
                Shader.TileMode.CLAMP,
            )
        }
        private val arteGm = carregarArteGm(context)

        // Só aceita a folha animada no tamanho esperado (1024×512).
        private val arteGmAnimada = try {
            context.assets.open("cyrovex/interface/hud-murady/gm-sign-animada.png")
                .use { BitmapFactory.decodeStream(it)?.takeIf { s -> s.width == 1024 && s.height == 512 } }
        } catch (e: IOException) {
            null
        }
        private val destinoGm = RectF()
        private val quadroGm = Rect()
        private val tintaArteGm = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        private val gm = mundo.administrador
        private val areaGm = RectF()

        private var jogadorEmFoco: String? = null

        private val emblemasPvp = CyroVexEmblemasPvp(context)
        private val abatesPvp = mutableMapOf<Int, Int>()
        private var abatesHeroi = 0

        fun atualizarAbates(evento: CyroVexHudPackets.Evento.AbatesEspada) {
            // The hero's own count is kept apart from other players. A total of zero or less
            // removes the entry, so the map holds only players who have kills.
            if (evento.proprio) {
                abatesHeroi = evento.total
            } else if (evento.total > 0) {
                abatesPvp[evento.id] = evento.total
            } else {
                abatesPvp.remove(evento.id)
            }
            invalidate()
        }

        /**
         * Linked maps keep arrival order, so items iterate in the order they were added.
         */
        private val itensChao = linkedMapOf<Int, ItemChao>()
        private val arteChao by lazy { CyroVexArteItens(context) }
        private val pinturaChao = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            textAlign = Paint.Align.CENTER
        }
        private val caixaChao = RectF()
        private val rotulosChao = mutableListOf<RectF>()

        private var agilidadeHeroi = mundo.atributos.agilidade

        // Cada linha do TSV: id da arma, tabulação, velocidade.
        private val velocidadeArmas: Map<Int, Int> by lazy {
            // useLines closes the reader, and the asset stream with it, after reading.
            context.assets.open("cyrovex/lorencia/velocidade-armas.tsv").bufferedReader().useLines { linhas ->
                linhas.associate { linha ->
                    val colunas = linha.split('\t')
                    // A line without a tab, or with a non-numeric field, throws on first access to
                    // this map. For duplicate ids, the last line wins.
                    colunas[0].toInt() to colunas[1].toInt()
                }
            }
        }

        fun atualizarAtributos(atributos: CyroVexCharacterPackets.Atributos) {
            agilidadeHeroi = atributos.agilidade
        }

        private val magiasVisiveis = mutableMapOf<Pair<Int, Int>, MagiaVisivel>()
        private val pinturaMagia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val caixaMagia = RectF()
        private var jogadoresNaTela = emptyList<CyroVexCenaOpenGL.Jogador>()

        private val falasNpc = mutableMapOf<Int, FalaBalao>()
        private val falasJogador = mutableMapOf<String, FalaBalao>()
        private var ultimoPortal: Int? = null
        private val limparFoco = Runnable { focar(null, null) }

        // Abre o menu do jogador pressionado se ele ainda estiver na tela.
        private val segurarJogador = Runnable {
            // The hold does nothing if the press was already released or cleared.
            val alvo = jogadorPressionado ?: return@Runnable
            if (jogadoresNaTela.any { it.dados.id == alvo.id }) {
                // This records that the menu was opened by the current touch.
                menuAbertoNoToque = true
                abrirMenuJogador(alvo)
            }
        }
        var cena3d: CyroVexCenaOpenGL? = null
        var comercioAberto = false
        private var jogadorPressionado: Jogador? = null
        private var menuAbertoNoToque = false
        private var posicao = Posicao(mundo.x, mundo.y)
        /**
         * Adding 0.5 puts the hero at the middle of its tile: tile 130 becomes 130.5.
         */
        private var heroiX = mundo.x + 0.5f
        private var heroiY = mundo.y + 0.5f
        private var centroX = mundo.x + 0.5f
        private var centroY = mundo.y + 0.5f
        /**
         * This reads centroX and centroY, so it must stay after them in declaration order.
         */
        private var zCentro = alturaInterpolada(centroX, centroY)
        /**
         * Masking with 7 keeps the direction in 0..7, one value per 45° step: 9 becomes 1, and -1
         * becomes 7.
         */
        private var direcao = mundo.direcao and 7
        private var destinoSolicitado: Posicao? = null
        private var apoioSolicitado: CyroVexApoioParede? = null
        private var apoioAtivo: CyroVexApoioParede? = null
        private var faseCaminhada = 0f
        private var pesoCaminhada = 0f
        private var inicioCaminho = 0L
        private var manterPoseAte = 0L
        private var caminho = emptyList<Posicao>()
        private var previsao: List<Posicao>? = null
        private var distanciaAnimacao = 0f
        private var ultimoQuadroCamera = 0L
        private var elevacaoCamera = 41.5f
        /**
         * The preference is read only once, when the view is built.
         */
        private var camera360 = context.getSharedPreferences("cyrovex-hud", android.content.Context.MODE_PRIVATE).getBoolean("camera360", false)
        private var girandoCamera = false
        private var toqueCameraX = 0f
        private var toqueCameraY = 0f
        private var toqueMultiplo = false
        private var giroCamera = 0f
        private var zoomCamera = 1.12f
        private var usarCena3d = false
        private var matriz3d: FloatArray? = null
        private var direcionalAtivo = false
        private var direcionalX = 0f
        private var direcionalY = 0f
        private var alvoCombate: Int? = null
        private var aproximandoParaAtacar = false
        private var magiaAoChegar: Int? = null
        private var npcEmFoco: Int? = null
        private var brilhoCelestial = 0
        private var celestialEquipado = 0
        private var falaArqueiroAlternada = false
        private var proximaFalaArqueiro = 0L

        // Dois dedos ampliam ou reduzem a câmera de forma limitada.
        private val gestoZoom = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Zoom is clamped to 0.85..1.7. For example, 1.6 × 1.2 = 1.92 is stored as
                    // 1.7. Once a limit is reached, further pinching changes nothing and triggers
                    // no redraw.
                    val proximo = (zoomCamera * detector.scaleFactor).coerceIn(0.85f, 1.7f)
                    if (proximo != zoomCamera) {
                        zoomCamera = proximo
                        invalidate()
                    }
                    return true
                }
            },
        ).apply {
            // Quick scale is off, so a double-tap followed by a drag is not read as zoom.
            isQuickScaleEnabled = false
            isStylusScaleEnabled = false
        }
        /**
         * Touch slop is in pixels, scaled for the device.
         */
        private val limiteToque = android.view.ViewConfiguration.get(context).scaledTouchSlop

        private val apoiosLorencia: List<CyroVexApoioParede> by lazy { CyroVexApoioParede.ler(context) }
        /**
         * Built once, on first access, from the scene's collision data at that moment. Later
         * changes to cena do not rebuild it.
         */
        private val colisaoLorencia: ByteArray by lazy {
            CyroVexApoioParede.colisao(cena.colisao, apoiosLorencia)
        }

        // Os assentos de apoio só existem em Lorencia (mapa 0).
        private val apoios: List<CyroVexApoioParede>
            get() = if (cena.mapa == 0) apoiosLorencia else emptyList()
        private val colisaoComAssentos: ByteArray
            get() = if (cena.mapa == 0) colisaoLorencia else cena.colisao
        /**
         * The 3D angle puts direction 1 at 0°, so direction 0 gives -45° and direction 3 gives
         * 90°.
         */
        private var angulo3d = ((direcao - 1) * 45f)
        private val npcs = linkedMapOf<Int, Npc>()
        private var vidaMonstros: Map<Int, Int> = emptyMap()

        fun atualizarVidaMonstros(porcentagens: Map<Int, Int>) {
            vidaMonstros = porcentagens
            invalidate()
        }

        private val tintaVida = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 12f * resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD
        }
        private var npcsVisiveis = emptyList<Npc>()
        private val jogadores = linkedMapOf<Int, JogadorEmCena>()
        private var armasEquipadas = emptyList<CyroVexHudPackets.Arma>()

        init {
            isClickable = true
            contentDescription = "Cenário do jogo. Toque em um ponto para andar."
        }

        private val tintaFaisca = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // BlendMode needs API level 29. PLUS adds the spark colours onto what is already
            // drawn.
            blendMode = BlendMode.PLUS
        }
        private val quadroExplosao = Rect()
    }
}
