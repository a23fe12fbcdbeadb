package net.cyrovex.mobile

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.io.IOException

class CyroVexLorencia(
    context: Context,
    personagem: CyroVexCharacterPackets.Personagem,
    mundo: CyroVexCharacterPackets.EntradaMundo,
    cena: CyroVexLorencia.Cena,
    solicitarMovimento: (List<CyroVexMovimento.Posicao>) -> Boolean,
    private val moverItem: (CyroVexInventarioDados.Movimento) -> Boolean,
    private val enviarChat: (String) -> Boolean,
    private val enviarSocial: (ByteArray) -> Boolean,
    enviarNpc: (Int) -> Boolean,
    registrarArqueiro: (Int) -> Boolean,
    comprarItem: (Int) -> Boolean,
    usarPocao: (Int) -> Boolean,
    enviarPose: (Int, Boolean) -> Boolean,
    enviarIdioma: (CyroVexIdioma.Idioma) -> Unit,
    enviarPonto: (Int) -> Boolean,
    solicitarPortal: (Int, CyroVexMovimento.Posicao) -> Boolean,
    solicitarAtaque: (Int, Int, Int, CyroVexMovimento.Posicao) -> Boolean,
    pegarItem: (Int) -> Boolean,
    trocarPersonagem: () -> Boolean,
    private val aprenderMagia: (CyroVexInventarioDados.Item) -> Boolean,
    sair: () -> Unit
) : FrameLayout(context) {
    private val voltarDaSessao = Button(context).apply {
        text = CyroVexIdioma.texto(context, "Sair", "Exit", "Salir")
        isAllCaps = false
        isVisible = false
        setOnClickListener { sair() }
    }
    private val aviso = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setBackgroundColor(Color.rgb(62, 21, 27))
        isVisible = false
    }
    private val carregamento = LinearLayout(context).apply {
        elevation = dp(24).toFloat()
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        // The overlay consumes touches so the map and HUD beneath it cannot be used while loading.
        isClickable = true
        // The logo width is the screen width clamped to 200..360 dp minus 32, and its height is
        // half of that. For example, a 411 dp screen gives 328 × 164 dp.
        val largura = resources.configuration.screenWidthDp.coerceIn(200, 360) - 32
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Logo CyroVex"
            val imagem = try {
                context.assets.open("cyrovex/interface/LoginCyroVexMarcaRubi.webp").use(BitmapFactory::decodeStream)
            } catch (e: IOException) {
                null
            }
            setImageBitmap(imagem)
            // If the asset is missing or cannot be decoded, the image is hidden instead of leaving
            // an empty box.
            if (imagem == null) isVisible = false
        }, LinearLayout.LayoutParams(dp(largura), dp(largura / 2)))
    }
    private val terreno = Terreno(
        context, cena, mundo, personagem.nome, solicitarMovimento, enviarPose,
        this::falarLocal, this::abrirFunilAbates, this::fecharModal, this::abrirHabilidades,
        this::licencaDefesaModal, this::minimizarBarra,
        solicitarPortal, solicitarAtaque, pegarItem, personagem.classe, this::recarregarCena
    )
    private val classe = personagem.classe
    private val nomePersonagem = personagem.nome
    private var mapaAtual = mundo.mapa
    // Incremented on every map change so that late scene loads are ignored.
    private var geracaoMapa = 0
    private val suportaOpenGl = (context.getSystemService(ActivityManager::class.java)
        ?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000
    private var cena3d = criarCena3d(mapaAtual, geracaoMapa)
    private var inventario: CyroVexInventario? = null
    private var ultimosItens: MutableList<CyroVexInventarioDados.Item>? = null
    private var saldoInventario = mundo.zen
    private var troca: CyroVexTroca? = null
    private var carregandoCena = false
    private var sessaoEncerrada = false
    private val direcional = CyroVexDirecional(context, terreno::atualizarDirecional, terreno::finalizarDirecional)
    private var mostrarDirecional = true

    private val hud = CyroVexHudMurady(
        context, personagem, mundo, this::abrirInventario, this::atualizarZonaSegura,
        { enabled ->
            mostrarDirecional = enabled
            atualizarDirecional()
        },
        this::irParaAlvo,
        enviarNpc, registrarArqueiro, comprarItem, usarPocao, enviarIdioma, enviarPonto,
        terreno::definirAtacar, this::definirEfeitos, terreno::definirAlvoInteracao,
        terreno::definirPersonagensVisiveis, trocarPersonagem, sair
    )

    init {
        cena3d?.let {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            terreno.setCena3d(it)
        }
        addView(terreno, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(hud, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        hud.atualizarZonaSegura(CyroVexCombate.zonaSegura(CyroVexMovimento.Posicao(mundo.x, mundo.y), cena.colisao))
        hud.adicionarDirecional(direcional)
        addView(aviso, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(58)
        })
        addView(
            voltarDaSessao,
            LayoutParams(dp(84), dp(44), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(8)
                marginEnd = dp(8)
            }
        )
        addView(carregamento, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (cena3d == null) informarStatus("Este dispositivo não oferece OpenGL ES 3.0 para abrir o mapa.")
    }

    private fun confirmarCena3d(ativa: Boolean) {
        terreno.ativarCena3d(ativa)
        if (ativa) {
            if (!sessaoEncerrada) carregamento.isVisible = false
        } else {
            carregamento.isVisible = true
            informarStatus("Falha ao iniciar o cenário 3D de ${CyroVexMapas.nome(mapaAtual)}.")
        }
    }

    fun informarStatus(texto: String) {
        // Once this runs the session is over. Input is disabled, and teleport and late scene loads
        // return early from then on.
        sessaoEncerrada = true
        fecharPainelTroca()
        terreno.isEnabled = false
        direcional.parar()
        direcional.isEnabled = false
        hud.indisponivel()
        aviso.text = texto
        aviso.isVisible = true
        voltarDaSessao.isVisible = true
        carregamento.isVisible = false
    }

    fun informarMovimento(caminho: List<CyroVexMovimento.Posicao>) {
        terreno.confirmar(caminho)
    }

    private fun criarCena3d(mapa: Int, geracao: Int) =
        if (suportaOpenGl) {
            CyroVexCenaOpenGL(
                context,
                classe,
                { ativa -> if (geracaoMapa == geracao) confirmarCena3d(ativa) },
                this::falarLocal,
                mapa = mapa
            ).also { view ->
                context.getSharedPreferences("cyrovex-hud", Context.MODE_PRIVATE).run {
                    view.definirEfeitos(
                        getBoolean("efeitos-ambiente", true),
                        getBoolean("mostrar-asas", true)
                    )
                }
            }
        } else {
            null
        }

    internal fun definirEfeitos(ambiente: Boolean, asas: Boolean) {
        cena3d?.definirEfeitos(ambiente, asas)
    }

    fun teleportar(destino: CyroVexMapas.Teleporte) {
        if (sessaoEncerrada) return
        direcional.parar()
        inventario?.limparSelecao()
        if (destino.trocarViewport) hud.fecharComercio()
        val trocarMapa = destino.mapa != mapaAtual
        // Only a map change turns the 3D scene off; a teleport within the same map keeps the
        // current scene.
        if (trocarMapa) terreno.ativarCena3d(false)
        hud.pararAtaqueAutomatico()
        terreno.teleportar(destino, !trocarMapa)
        if (!trocarMapa) return
        mapaAtual = destino.mapa
        // The generation is taken before the worker starts, so both this load and its 3D view's
        // callback can later be checked against newer map changes.
        val geracao = ++geracaoMapa
        carregandoCena = true
        carregamento.isVisible = true
        // The old 3D view is removed and unlinked from the terrain before the load starts, so the
        // terrain never points at a view that is no longer attached.
        cena3d?.let(::removeView)
        cena3d = null
        terreno.setCena3d(null)
        Thread {
            // Assets are read on a plain thread, and any failure is captured here, then handled on
            // the UI thread through post.
            val cena = runCatching { Companion.carregar(context.assets, destino.x, destino.y, destino.mapa) }
            post {
                // A load can finish after another teleport, after the view is detached, or after
                // the session ended. Only the load whose generation still matches geracaoMapa may
                // install its scene; the others are dropped.
                if (isAttachedToWindow && geracaoMapa == geracao && !sessaoEncerrada) {
                    carregandoCena = false
                    cena.onSuccess { novaCena ->
                        terreno.atualizarCena(novaCena)
                        criarCena3d(destino.mapa, geracao)?.also { view ->
                            cena3d = view
                            terreno.setCena3d(view)
                            // Index 0 puts the 3D view beneath the terrain, HUD, notice and
                            // loading overlay, matching the order used in init.
                            addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                            terreno.invalidate()
                        }
                    }
                    cena.exceptionOrNull()?.also {
                        Log.w("CyroVexLorencia", "Falha ao carregar mapa ${destino.mapa}", it)
                        informarStatus("Não foi possível carregar ${CyroVexMapas.nome(destino.mapa)}.")
                    }
                }
            }
        }.start()
    }

    fun informarHud(evento: CyroVexHudPackets.Evento) {
        (evento as? CyroVexSocial.Evento)?.let(::informarSocial) ?: run {
            when (evento) {
                is CyroVexHudPackets.Evento.Ficha -> terreno.atualizarAtributos(evento.atributos)
                is CyroVexHudPackets.Evento.Ponto -> evento.valores?.let(terreno::atualizarAtributos)
                else -> Unit
            }
            (evento as? CyroVexHudPackets.Evento.Zen)?.saldo?.let {
                saldoInventario = it
                inventario?.informarZen(it)
            } ?: (evento as? CyroVexHudPackets.Evento.Conversa.ZenBau)?.inventario?.let {
                saldoInventario = it
                inventario?.informarZen(it)
            }
            if (evento is CyroVexHudPackets.Evento.Chat) {
                // Private messages, "[POST]" messages (any case) and texts starting with '@', '~'
                // or '/' get no speech bubble above the player.
                if (!evento.privado && !evento.texto.startsWith("[POST]", true)
                    && evento.texto.firstOrNull() !in listOf('@', '~', '/')
                ) terreno.falaJogador(evento.nome, evento.texto)
            } else if (evento is CyroVexHudPackets.Evento.Conversa.Fala) {
                terreno.falaNpc(evento.id, evento.texto)
            }
            // Events the terrain does not take, including Chat, Ficha, Ponto and Zen, are also
            // passed on to the HUD.
            when (evento) {
                is CyroVexHudPackets.Evento.Npcs -> terreno.atualizarNpcs(evento)
                is CyroVexHudPackets.Evento.VidaMonstros -> terreno.atualizarVidaMonstros(evento.porcentagens)
                is CyroVexHudPackets.Evento.AbatesEspada -> terreno.atualizarAbates(evento)
                is CyroVexHudPackets.Evento.Magia -> terreno.mostrarMagia(evento)
                is CyroVexHudPackets.Evento.ItensChao -> terreno.adicionarItensChao(evento.itens)
                is CyroVexHudPackets.Evento.RetirarItensChao -> terreno.retirarItensChao(evento.chaves)
                is CyroVexHudPackets.Evento.JogadoresEntraram -> terreno.incluirJogadores(evento.valores)
                is CyroVexHudPackets.Evento.ArmaJogador -> terreno.atualizarArmaJogador(evento)
                is CyroVexHudPackets.Evento.CelestialJogador -> terreno.atualizarCelestialJogador(evento)
                else -> hud.informar(evento)
            }
        }
    }

}
