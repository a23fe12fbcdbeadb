/*
 * Builds the activity's whole login front end in code by stacking views on the content
 * FrameLayout: an optional OpenGL backdrop under a black cover, a centered logo, a room picker
 * next to the "Trade" button, a footer line, a Menu button, and a splash overlay that is added
 * last so it draws above everything. attach links these parts through closures over shared local
 * state: the room query counter, the splash readiness flags and the late-bound mostrarEntrada.
 * Picking a room resolves its address on a worker thread and calls abrirLogin. abrirLogin hides
 * the picker, shows the account form and drives CyroVexSession through callbacks. Those callbacks
 * replace the form with character selection and then with the world scene, and they buffer world
 * updates that arrive before the scene exists. Private helpers convert dp values, load assets and
 * style buttons, fields and panels.
 */
package net.cyrovex.mobile

import android.app.Activity
import android.app.ActivityManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.InetSocketAddress

/**
 * Holds no state of its own. Every screen built by attach keeps its state in locals captured by
 * listeners, so calling attach again adds a second independent set of views to the same root.
 */
object CyroVexMenu {
    /**
     * Must run on the UI thread after the content view exists, because it looks up
     * android.R.id.content and adds children to it. The order of the addView calls sets the
     * drawing order: vitrine first, then the logo, footer and menu, and the splash overlay last.
     */
    fun attach(activity: Activity) {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        // Both assets may be missing, or may fail to decode. Then logo is null, and
        // setImageBitmap(null) leaves the logo ImageViews empty instead of failing.
        val logo = imagem(activity, "cyrovex/interface/LoginCyroVexMarcaRubi.webp")
            ?: imagem(activity, "cyrovex/interface/marca.webp")
        val texto = CyroVexTema.texto
        // Black cover that hides the OpenGL view until it reports it can show its first frame.
        // Devices without the required GL version never get a scene, so the cover stays visible
        // there for good.
        val fundoTemporario = View(activity).apply {
            setBackgroundColor(Color.BLACK)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val vitrine = FrameLayout(activity)
        val gerenciador =
            activity.getSystemService(ActivityManager::class.java)
        val versaoOpenGl =
            gerenciador?.deviceConfigurationInfo?.reqGlEsVersion ?: 0
        // A cena animada exige OpenGL ES 3.0.
        val suportarCenaOpenGl = versaoOpenGl >= 0x30000
        // Set near the end of attach to the splash's mostrarLogin. Scene callbacks that fire
        // before then find it null, so the call is skipped; the splash's 1100 ms timer then
        // performs the removal instead.
        var aberturaPronta: (() -> Unit)? = null
        // Starts as true when there is no OpenGL scene. In that case only the minimum splash time
        // gates the removal of the splash.
        var aparenciaCarregada = !suportarCenaOpenGl
        var cena: CyroVexCenaOpenGL? = null
        // Most recent frame rate reported by the scene. A null report becomes 0. The graphics
        // dialog reads it through a lambda, so it always sees the current value and not a copy
        // taken when the dialog opened.
        var fpsLogin = 0
        // The scene is added to vitrine before fundoTemporario. That way the cover draws above the
        // scene until the readiness callback sets it to GONE.
        if (suportarCenaOpenGl) {
            cena = CyroVexCenaOpenGL(
                activity,
                0,
                { prontoParaExibir ->
                    fundoTemporario.visibility =
                        if (prontoParaExibir) View.GONE else View.VISIBLE
                    aparenciaCarregada = true
                    aberturaPronta?.invoke()
                },
                { fps -> fpsLogin = fps ?: 0 },
                login = true,
            ).also {
                it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                vitrine.addView(
                    it,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            }
        }
        vitrine.addView(
            fundoTemporario,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        root.addView(
            vitrine,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        val centro = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(logo)
            contentDescription = "CyroVex"
            // Shifted up by 70 dp so that it clears the footer row, which is itself shifted down
            // by 40 dp from the same center.
            translationY = -dp(activity, 70).toFloat()
        }
        root.addView(
            centro,
            FrameLayout.LayoutParams(
                dp(activity, 300),
                dp(activity, 170),
                Gravity.CENTER,
            ),
        )
        val graficos = CyroVexGraficos(activity)
        val rodape = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            translationY = dp(activity, 40).toFloat()
        }
        // Each tap on this button either opens or closes the room list shown in conteudoTrade next
        // to it, which is 190 dp wide.
        val trade = botao(activity, texto, "Trade  ›", CyroVexTema.grafite)
        val conteudoTrade = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        rodape.addView(trade, LinearLayout.LayoutParams(dp(activity, 124), dp(activity, 39)))
        rodape.addView(
            conteudoTrade,
            LinearLayout.LayoutParams(
                dp(activity, 190),
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(activity, 8) },
        )
        root.addView(
            rodape,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply { rightMargin = dp(activity, 90) },
        )
        val fidelidade = TextView(activity).apply {
            text = "| CyroVex | www.servidor.example | Servidor de qualidade |"
            textSize = 11f
            setTextColor(texto)
            gravity = Gravity.CENTER
        }
        root.addView(
            fidelidade,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(activity, 22),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ),
        )
        // Opens a popup with three actions. The popup is built fresh on every tap, so no popup
        // state lasts between taps.
        val menu = botao(activity, texto, "Menu", CyroVexTema.grafite)
        root.addView(
            menu,
            FrameLayout.LayoutParams(
                dp(activity, 84),
                dp(activity, 36),
                Gravity.BOTTOM or Gravity.START,
            ).apply {
                bottomMargin = dp(activity, 25)
                marginStart = dp(activity, 14)
            },
        )
        // Splash overlay. It has elevation, and isClickable swallows touches so the login screen
        // under it cannot be used while it is showing. It removes itself only once it has been
        // shown for at least 1100 ms and the appearance has loaded, or else after 8 s as a
        // fallback.
        val abertura = object : FrameLayout(activity) {
            private var exibida = false
            private var tempoMinimoCumprido = false

            // All three conditions must hold. The parent check makes repeat calls harmless once
            // the splash has already been removed, whether by this method or by the 8 s fallback.
            fun mostrarLogin() {
                if (
                    tempoMinimoCumprido &&
                    aparenciaCarregada &&
                    parent === root
                ) {
                    root.removeView(this)
                }
            }

            override fun onMeasure(
                widthMeasureSpec: Int,
                heightMeasureSpec: Int,
            ) {
                // Sizes the only child, the splash logo, from the available space before the
                // normal measure pass. For example, 1000 by 600 px gives min(780, 708) = 708 px
                // wide and 354 px tall. The logo is added with 1 by 1 layout params, and these are
                // always replaced here.
                val largura = MeasureSpec.getSize(widthMeasureSpec)
                val altura = MeasureSpec.getSize(heightMeasureSpec)
                val tamanho =
                    minOf((largura * 0.78f).toInt(), (altura * 1.18f).toInt())
                getChildAt(0).layoutParams.run {
                    width = tamanho
                    height = tamanho / 2
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }

            // Uses the first drawn frame as the point where the splash became visible. The exibida
            // flag makes sure both timers are posted only once, even though dispatchDraw runs on
            // every redraw.
            override fun dispatchDraw(canvas: Canvas) {
                super.dispatchDraw(canvas)
                if (!exibida) {
                    exibida = true
                    // Tempo mínimo da abertura e limite máximo antes de removê-la.
                    postDelayed({
                        tempoMinimoCumprido = true
                        mostrarLogin()
                    }, 1100L)
                    // Fallback removal after 8 s. It runs even if the OpenGL scene never reports
                    // ready, so a stuck backdrop cannot hold the splash up forever.
                    postDelayed({ if (parent === root) root.removeView(this) }, 8_000L)
                }
            }
        }.apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            elevation = dp(activity, 24).toFloat()
        }
        val logoAbertura = ImageView(activity).apply {
            setImageBitmap(logo)
            contentDescription = "Logo CyroVex"
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        abertura.addView(logoAbertura, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        menu.setOnClickListener {
            // The popup's click handler maps each button to an action by its index in this array,
            // so reordering the labels changes what each button does.
            val acoes = arrayOf(
                "Sair do jogo",
                "Configurações",
                "Cancelar",
            )
            val coluna = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // Focusable popup 150 dp wide, so that a tap outside closes it.
            val popup = PopupWindow(coluna, dp(activity, 150), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
                setBackgroundDrawable(fundo(activity, CyroVexTema.fundo, CyroVexTema.prata, 10))
            }
            acoes.forEachIndexed { index, rotulo ->
                coluna.addView(
                    botao(activity, texto, rotulo, CyroVexTema.grafite).apply {
                        setOnClickListener {
                            popup.dismiss()
                            // Index 0 closes the session and finishes the activity. Index 1 opens
                            // the graphics dialog, passing a reader for fpsLogin and a hook that
                            // reapplies graphics settings to the scene, which does nothing without
                            // a scene. Cancelar only closes the popup.
                            when (index) {
                                0 -> {
                                    CyroVexSession.fechar()
                                    activity.finish()
                                }
                                1 -> graficos.mostrar(
                                    activity,
                                    { fpsLogin },
                                    { cena?.aplicarGraficos() },
                                )
                                else -> Unit
                            }
                        }
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 39)),
                )
            }
            // The negative vertical offset puts the popup above the bottom-anchored Menu button
            // instead of below it. The three 39 dp rows alone take 117 dp.
            popup.showAsDropDown(menu, 0, -dp(activity, 158))
        }
        // Placeholder until the end of attach. Room click handlers read this variable only when
        // their address lookup finishes, so they get the real abrirLogin wrapper.
        var mostrarEntrada: (InetSocketAddress) -> Unit = {}
        var consultaTrade = 0
        trade.setOnClickListener {
            // Respostas de consultas anteriores são descartadas.
            val consulta = ++consultaTrade
            // A non-empty container means the list, the loading row or a message is showing. In
            // that case the tap only closes it and does not start a new query.
            if (conteudoTrade.childCount != 0) {
                conteudoTrade.removeAllViews()
                return@setOnClickListener
            }
            conteudoTrade.addView(
                botao(activity, texto, "Carregando…", CyroVexTema.grafite),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 39)),
            )
            // CyroVexServidores.listar runs off the UI thread. runCatching turns any exception
            // into a failed Result, which is what makes the "Falha na conexão" message possible.
            Thread {
                val salas = runCatching { CyroVexServidores.listar() }
                activity.runOnUiThread {
                    // Drops the response when the activity is finishing, or when another tap has
                    // happened since this query started.
                    if (activity.isFinishing || consultaTrade != consulta) return@runOnUiThread
                    conteudoTrade.removeAllViews()
                    val lista = salas.getOrDefault(emptyList())
                    // An empty list and a failure both end up here. A failure shows the connection
                    // message, and a successful but empty result shows the no-rooms message.
                    if (lista.isEmpty()) {
                        val mensagem = when {
                            salas.isFailure -> "Falha na conexão"
                            else -> "Nenhuma sala disponível"
                        }
                        conteudoTrade.addView(
                            botao(activity, texto, mensagem, CyroVexTema.grafite),
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 40)),
                        )
                    }
                    val interna = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                    lista.forEach { sala ->
                        val estado = when {
                            sala.lotada -> "Cheia"
                            sala.porcentagem < 50 -> "Baixa"
                            else -> "Normal"
                        }
                        val item = botao(
                            activity,
                            texto,
                            "${sala.nome}    $estado · ${sala.porcentagem}%",
                            CyroVexTema.grafite,
                        ).apply { isEnabled = !sala.lotada }
                        // The bar shows 100 for a full room, whatever its reported percentage, and
                        // is tinted by the full/not-full state.
                        val barraOcupacao = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                            max = 100
                            progress = if (sala.lotada) 100 else sala.porcentagem
                            progressTintList = ColorStateList.valueOf(
                                if (sala.lotada) 0xFFE85E51.toInt() else 0xFF93D665.toInt(),
                            )
                            contentDescription = "Ocupação ${sala.porcentagem}%"
                        }
                        interna.addView(
                            item,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 37)),
                        )
                        interna.addView(
                            barraOcupacao,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 6)).apply {
                                marginStart = dp(activity, 9)
                                marginEnd = dp(activity, 9)
                            },
                        )
                        // Disables the row while its address is resolved on a worker thread, so
                        // repeated taps do not start parallel lookups.
                        item.setOnClickListener {
                            item.isEnabled = false
                            Thread {
                                val destino = runCatching { CyroVexServidores.endereco(sala) }
                                activity.runOnUiThread {
                                    // Acts on the result only if the activity is still running,
                                    // the same query is still current and the room picker is still
                                    // visible. abrirLogin hides rodape, so a result that arrives
                                    // after the form opened is ignored and the row stays disabled.
                                    if (!activity.isFinishing && consultaTrade == consulta && rodape.visibility == View.VISIBLE) {
                                        item.isEnabled = true
                                        val abrir = mostrarEntrada
                                        destino.onSuccess { abrir(it) }
                                        if (destino.isFailure) {
                                            Toast.makeText(
                                                activity,
                                                "Não foi possível abrir ${sala.nome}.",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        }
                                    }
                                }
                            }.start()
                        }
                    }
                    // Each room takes 37 dp plus 6 dp of bar, which is 43 dp. The scroll area is
                    // capped at four rows: 6 rooms give 4 × 43 = 172 dp and scroll, and 2 rooms
                    // give 86 dp.
                    if (lista.isNotEmpty()) {
                        conteudoTrade.addView(
                            ScrollView(activity).apply { addView(interna) },
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, lista.size.coerceAtMost(4) * 43)),
                        )
                    }
                }
            }.start()
        }
        // Each call builds a new login screen for the chosen address. cancelar removes that screen
        // again, so screens do not pile up across repeated entries.
        mostrarEntrada = { endereco ->
            abrirLogin(rodape, centro, menu, activity, root, logo, texto, vitrine, fidelidade, endereco)
        }
        // Assigned only now, because abertura must exist before the scene callback can reach it.
        aberturaPronta = { abertura.mostrarLogin() }
        // Added last so that the splash sits above every view added earlier, including the footer
        // and the Menu button.
        root.addView(abertura, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 70 dp at density 2.75 is
     * 192.5, which becomes 192 px.
     */
    private fun dp(activity: Activity, valor: Int): Int =
        (valor * activity.resources.displayMetrics.density).toInt()

    private fun idioma(activity: Activity, português: String, inglês: String, espanhol: String): String =
        CyroVexIdioma.texto(activity, português, inglês, espanhol)

    /**
     * Loads a bitmap from the APK assets. A missing asset gives null, and so does any data
     * BitmapFactory cannot decode.
     */
    private fun imagem(activity: Activity, nome: String): Bitmap? = try {
        activity.assets.open(nome).use { BitmapFactory.decodeStream(it) }
    } catch (_: IOException) {
        null
    }

    /**
     * Rounded fill with an optional 1 dp border. A border color of 0 skips the stroke. The default
     * radius is 2 dp.
     */
    private fun fundo(
        activity: Activity,
        cor: Int,
        borda: Int = 0,
        raio: Int = 2,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(cor)
        cornerRadius = dp(activity, raio).toFloat()
        if (borda != 0) setStroke(dp(activity, 1), borda)
    }

    /**
     * Shared button style. Both minimum heights are zeroed so that the fixed dp heights passed by
     * callers (34 to 40 dp) are not overridden by the platform's default button height.
     */
    private fun botao(
        activity: Activity,
        textoPrincipal: Int,
        rotulo: String,
        fundoBotao: Int,
    ): Button = Button(activity).apply {
        text = rotulo
        isAllCaps = false
        textSize = 15f
        setTextColor(textoPrincipal)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        background = fundo(activity, fundoBotao, CyroVexTema.prata)
        minHeight = 0
        minimumHeight = 0
        includeFontPadding = false
        gravity = Gravity.CENTER
        setPadding(dp(activity, 6), 0, dp(activity, 6), 0)
    }

    /**
     * Swaps the login showcase from the logo to the class image of the given character, loaded
     * from an asset named by its classe. The caption reports when that image is missing.
     */
    private fun mostrarAvatar(
        activity: Activity,
        vitrine: FrameLayout,
        logo: ImageView,
        avatar: ImageView,
        legenda: TextView,
        personagem: CyroVexCharacterPackets.Personagem,
    ) {
        val modelo = try {
            activity.assets.open("cyrovex/personagens/class_${personagem.classe}.png").use {
                BitmapFactory.decodeStream(it)
            }
        } catch (_: IOException) {
            null
        }
        vitrine.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.rgb(40, 33, 38), Color.rgb(10, 13, 22)),
        ).apply { cornerRadius = dp(activity, 10).toFloat() }
        logo.visibility = View.GONE
        avatar.visibility = View.VISIBLE
        avatar.setImageBitmap(modelo)
        avatar.contentDescription =
            "Modelo de ${personagem.nome}, ${CyroVexSelecao.classeNome(personagem.classe)}"
        legenda.text = if (modelo != null) "Visual base da classe" else "Modelo indisponível"
        legenda.visibility = View.VISIBLE
    }

    /**
     * The password variant uses the Go action, which the senha editor listener turns into a click
     * on entrar. The account field uses Next, which follows nextFocusForwardId to senha. The two
     * IME flags keep the keyboard from covering the whole form in landscape.
     */
    private fun campo(activity: Activity, dica: String, senha: Boolean): EditText =
        EditText(activity).apply {
            hint = dica
            setHintTextColor(CyroVexTema.textoSecundario)
            setTextColor(Color.WHITE)
            textSize = 15f
            setSingleLine(true)
            inputType = if (senha) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            imeOptions = (if (senha) EditorInfo.IME_ACTION_GO else EditorInfo.IME_ACTION_NEXT) or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            background = fundo(activity, 0xF8111318.toInt(), 0xFF706F72.toInt())
            setPadding(dp(activity, 12), 0, dp(activity, 12), 0)
        }

    /**
     * visivel = true removes the transformation, so the text shows in plain form. Changing the
     * transformation can move the cursor, so the selection is put back at the end. The eye button
     * is dimmed while the text is visible.
     */
    private fun exibirSenha(senha: EditText, mostrarSenha: ImageButton, visivel: Boolean) {
        senha.transformationMethod = if (visivel) null else PasswordTransformationMethod.getInstance()
        senha.setSelection(senha.length())
        mostrarSenha.contentDescription =
            if (visivel) "Ocultar senha" else "Mostrar senha"
        mostrarSenha.alpha = if (visivel) 0.65f else 1f
    }

    /**
     * Adds a full-width row to the panel. Both altura and topo are in dp.
     */
    private fun adicionar(
        painel: LinearLayout,
        activity: Activity,
        elemento: View,
        altura: Int,
        topo: Int = 0,
    ) {
        painel.addView(
            elemento,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, altura),
            ).apply { topMargin = dp(activity, topo) },
        )
    }

    /**
     * Replaces the room picker with the account form, stacked vertically as showcase, then
     * scrollable panel. The local vars below are shared by the session callbacks: the current
     * selection view and world scene, plus updates buffered while no scene exists.
     */
    private fun abrirLogin(
        rodape: LinearLayout,
        centro: ImageView,
        menu: Button,
        activity: Activity,
        root: FrameLayout,
        logo: Bitmap?,
        texto: Int,
        vitrine: FrameLayout,
        fidelidade: TextView,
        endereco: InetSocketAddress,
    ) {
        rodape.visibility = View.GONE
        centro.visibility = View.GONE
        menu.visibility = View.GONE
        val tela = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 12))
        }
        // Form and logo widths follow the screen width minus 40 dp, capped at 350 and 240 dp. A
        // 411 dp screen gives 350 and 240, while a 300 dp screen gives 260 and 240. The lower
        // bound of 1 keeps a tiny screen from giving a width of zero or below.
        val larguraVisual = activity.resources.configuration.screenWidthDp - 40
        val largura = dp(activity, larguraVisual.coerceIn(1, 350))
        val larguraLogo = dp(activity, larguraVisual.coerceIn(1, 240))
        var cenaLorencia: CyroVexLorencia? = null
        var selecao: CyroVexSelecao? = null
        // Last status text received since the world load began. It is replayed into a scene that
        // finishes loading afterwards.
        var statusOffline: String? = null
        // Most recent inventory list. It is reset on every sign-in attempt and whenever a
        // character list arrives, so an old list is never replayed into a different session.
        var inventarioOffline: List<CyroVexInventarioDados.Item>? = null
        val logoLogin = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(logo)
            contentDescription = "CyroVex"
        }
        val aparenciaSelecionada = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(
                dp(activity, 12),
                dp(activity, 12),
                dp(activity, 12),
                dp(activity, 28),
            )
            visibility = View.GONE
        }
        val rotuloAparenciaSelecionada = TextView(activity).apply {
            text = "Visual base da classe"
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(Color.LTGRAY)
            visibility = View.GONE
        }
        // Three layers share the same frame: the logo, the class image (hidden at first) and its
        // caption pinned to the bottom 24 dp.
        val vitrineLogin = FrameLayout(activity).apply {
            addView(logoLogin, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(aparenciaSelecionada, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(
                rotuloAparenciaSelecionada,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(activity, 24),
                    Gravity.BOTTOM,
                ),
            )
        }
        tela.addView(
            vitrineLogin,
            LinearLayout.LayoutParams(larguraLogo, dp(activity, 112)).apply {
                bottomMargin = dp(activity, 7)
            },
        )
        val painel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(activity, 34), dp(activity, 28), dp(activity, 34), dp(activity, 22))
            // Uses the frame image stretched to fill the panel when the asset loads. Otherwise it
            // falls back to a drawn gradient with a silver border.
            val moldura = imagem(activity, "cyrovex/interface/LoginCyroVexMolduraRubi.webp")
            background = moldura?.let {
                BitmapDrawable(activity.resources, it).apply { gravity = Gravity.FILL }
            } ?: GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xF5181A20.toInt(), 0xFA0D0F13.toInt()),
            ).apply {
                cornerRadius = dp(activity, 8).toFloat()
                setStroke(dp(activity, 2), CyroVexTema.prata)
            }
        }
        val título = TextView(activity).apply {
            text = "Entrar"
            typeface = Typeface.SERIF
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.LTGRAY)
        }
        val usuario = campo(activity, "Conta", false).apply {
            id = View.generateViewId()
        }
        val senha = campo(activity, "Senha", true).apply { id = View.generateViewId() }
        usuario.nextFocusForwardId = senha.id
        val mostrarSenha = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_cyrovex_olho)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            contentDescription = "Mostrar senha"
            background = fundo(activity, CyroVexTema.grafite, CyroVexTema.prata)
            setPadding(
                dp(activity, 12),
                dp(activity, 7),
                dp(activity, 12),
                dp(activity, 7),
            )
        }
        val linhaSenha = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(senha, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(
                mostrarSenha,
                LinearLayout.LayoutParams(dp(activity, 46), LinearLayout.LayoutParams.MATCH_PARENT),
            )
        }
        // A non-null transformation means the text is currently masked, so the tap asks for it to
        // be shown, and the reverse.
        mostrarSenha.setOnClickListener {
            exibirSenha(senha, mostrarSenha, senha.transformationMethod != null)
        }
        val entrar = botao(activity, texto, idioma(activity, "Entrar", "Sign in", "Entrar"), Color.rgb(113, 19, 34)).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFD12B39.toInt(), 0xFF900916.toInt(), 0xFF5D070E.toInt()),
            ).apply {
                cornerRadius = dp(activity, 2).toFloat()
                setStroke(dp(activity, 1), CyroVexTema.prata)
            }
            setTextColor(Color.WHITE)
        }
        val cancelar = botao(activity, texto, idioma(activity, "VOLTAR", "BACK", "VOLVER"), CyroVexTema.grafite)
        val aviso = TextView(activity).apply {
            text = ""
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.LTGRAY)
        }
        adicionar(painel, activity, título, 21)
        adicionar(painel, activity, usuario, 38, 5)
        adicionar(painel, activity, linhaSenha, 38, 5)
        val acoes = LinearLayout(activity).apply {
            addView(
                cancelar,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginEnd = dp(activity, 7) },
            )
            addView(entrar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        adicionar(painel, activity, acoes, 34, 7)
        painel.addView(
            aviso,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 4) },
        )
        val rolagemFormulario = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(painel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        tela.addView(
            rolagemFormulario,
            LinearLayout.LayoutParams(largura, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        root.addView(tela, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Adds bottom padding only for the part of the keyboard height that the root has not
        // already absorbed. For example, with a 2400 px window and a 900 px keyboard, a root
        // resized to 1500 px gives a compensation of 900 and no extra space, while an unresized
        // 2400 px root gives 900 px of extra padding.
        tela.setOnApplyWindowInsetsListener { view, insets ->
            if (tela.orientation != LinearLayout.VERTICAL) return@setOnApplyWindowInsetsListener insets
            val teclado = insets.getInsets(WindowInsets.Type.ime()).bottom
            // Desconta a parte do teclado já compensada pelo redimensionamento da raiz.
            val janelaMostrada = activity.windowManager.currentWindowMetrics.bounds.height()
            val compensacaoJaAplicada = (janelaMostrada - root.height).coerceAtLeast(0)
            val reservaExtra = (teclado - compensacaoJaAplicada).coerceAtLeast(0)
            // Changes layout only when the wanted bottom padding differs from the current one.
            // Without this check, every inset pass would request a layout and trigger another
            // pass.
            if (view.paddingBottom != dp(activity, 12) + reservaExtra) {
                view.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 12) + reservaExtra)
                // Com o teclado aberto, a vitrine encolhe para liberar espaço ao formulário.
                val parametros = vitrineLogin.layoutParams
                parametros.height = dp(activity, if (teclado > 0) 45 else 112)
                vitrineLogin.layoutParams = parametros
                if (teclado > 0) {
                    // Posted so that the scroll happens after the new padding and showcase height
                    // have been laid out, and the focused field is then brought into view above
                    // the keyboard.
                    rolagemFormulario.post {
                        (rolagemFormulario.findFocus() as? EditText)?.let { campoAtivo ->
                            campoAtivo.requestRectangleOnScreen(
                                Rect(0, 0, campoAtivo.width, campoAtivo.height),
                                true,
                            )
                        }
                    }
                }
            }
            insets
        }
        // Asks for a first inset pass so that padding is correct even if the keyboard is already
        // open when the form appears.
        tela.requestApplyInsets()
        senha.setOnEditorActionListener { _, ação, _ ->
            if (ação == EditorInfo.IME_ACTION_GO) {
                entrar.performClick()
                true
            } else {
                false
            }
        }
        // Each tap starts a fresh buffer of HUD events and clears any pending teleport and
        // inventory. It then masks the password, hides the keyboard and opens the session with
        // callbacks in this order: status, character list, edit result, world entry, movement,
        // teleport, inventory, item result and HUD event.
        entrar.setOnClickListener {
            inventarioOffline = null
            val eventosOffline = ArrayDeque<CyroVexHudPackets.Evento>()
            var teleporteOffline: CyroVexMapas.Teleporte? = null
            exibirSenha(senha, mostrarSenha, false)
            val teclado = activity.getSystemService(
                InputMethodManager::class.java,
            )
            teclado?.hideSoftInputFromWindow(senha.windowToken, 0)
            aviso.text = "Conectando ao GameServer…"
            CyroVexSession.abrir(
                activity,
                usuario.text.toString(),
                senha.text.toString(),
                endereco,
                {
                    aviso.text = it
                    statusOffline = it
                    cenaLorencia?.informarStatus(it)
                    selecao?.informarStatus(it)
                },
                { personagens, selecionar, criar, apagar ->
                    cenaLorencia?.let(root::removeView)
                    cenaLorencia = null
                    inventarioOffline = null
                    teleporteOffline = null
                    eventosOffline.clear()
                    senha.text.clear()
                    usuario.visibility = View.GONE
                    linhaSenha.visibility = View.GONE
                    entrar.visibility = View.GONE
                    aviso.text = ""
                    tela.visibility = View.GONE
                    vitrine.visibility = View.GONE
                    fidelidade.visibility = View.GONE
                    selecao?.let(root::removeView)
                    val novaSelecao = CyroVexSelecao(
                        activity,
                        personagens,
                        selecionar,
                        criar,
                        apagar,
                    ) { cancelar.performClick() }
                    root.addView(novaSelecao, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    selecao = novaSelecao
                },
                { resultado -> selecao?.informarResultadoEdicao(resultado) },
                { personagem, mundo, solicitarMovimento, moverItem, enviarChat, enviarSocial, enviarNpc,
                    registrarArqueiro, comprarItem, usarPocao, enviarPose, enviarIdioma, enviarPonto,
                    solicitarPortal, solicitarAtaque, pegarItem, trocarPersonagem, aprenderMagia ->
                    selecao?.let { cena ->
                        cena.informarCarregamentoDoMundo()
                        // Cleared so that only status messages received during this load are
                        // replayed into the new scene.
                        statusOffline = null
                        Thread {
                            val cenario = runCatching {
                                CyroVexLorencia.carregar(
                                    activity.assets,
                                    mundo.x,
                                    mundo.y,
                                    mundo.mapa,
                                )
                            }
                            activity.runOnUiThread {
                                // Ignora o resultado se a seleção já foi trocada ou fechada.
                                if (activity.isDestroyed || selecao !== cena) return@runOnUiThread
                                cenario.onSuccess { cenaCarregada ->
                                    val novaCena = CyroVexLorencia(
                                        activity, personagem, mundo, cenaCarregada, solicitarMovimento,
                                        moverItem, enviarChat, enviarSocial, enviarNpc, registrarArqueiro,
                                        comprarItem, usarPocao, enviarPose, enviarIdioma, enviarPonto,
                                        solicitarPortal, solicitarAtaque, pegarItem, trocarPersonagem,
                                        aprenderMagia,
                                    ) {
                                        cancelar.performClick()
                                    }
                                    // The new scene is added before the selection is removed, so
                                    // the root is never left with only the hidden login layers
                                    // showing.
                                    root.addView(novaCena, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                                    root.removeView(cena)
                                    selecao = null
                                    cenaLorencia = novaCena
                                    // Entrega o que chegou enquanto o cenário carregava.
                                    teleporteOffline?.let(novaCena::teleportar)
                                    teleporteOffline = null
                                    inventarioOffline?.let(novaCena::informarInventario)
                                    eventosOffline.forEach(novaCena::informarHud)
                                    eventosOffline.clear()
                                    statusOffline?.let(novaCena::informarStatus)
                                }.onFailure { e ->
                                    Log.w("CyroVexLorencia", "Falha ao carregar o cenário", e)
                                    cena.informarStatus("Não foi possível abrir ${CyroVexMapas.nome(mundo.mapa)}.")
                                }
                            }
                        }.start()
                    }
                },
                { posicao -> cenaLorencia?.informarMovimento(posicao) },
                { teleporte ->
                    val atual = cenaLorencia
                    if (atual != null) {
                        atual.teleportar(teleporte)
                    } else {
                        teleporteOffline = teleporte
                    }
                },
                { itens ->
                    inventarioOffline = itens
                    cenaLorencia?.informarInventario(itens)
                },
                { resultado ->
                    cenaLorencia?.informarResultadoItem(resultado)
                },
                { evento ->
                    val atual = cenaLorencia
                    // Events go straight to the scene when it exists. Otherwise they queue in
                    // arrival order and are replayed in that order once the scene loads.
                    if (atual != null) {
                        atual.informarHud(evento)
                    } else {
                        // Guarda no máximo os 128 eventos mais recentes.
                        if (eventosOffline.size == 128) eventosOffline.removeFirst()
                        eventosOffline.addLast(evento)
                    }
                },
            )
        }
        // Closes the session and returns to the room picker. It is also the back action of the
        // selection and world views. It removes those views and this form, then shows the
        // backdrop, logo, footer and Menu button again.
        cancelar.setOnClickListener {
            CyroVexSession.fechar()
            senha.text.clear()
            selecao?.let(root::removeView)
            // A world still loading for this selection is then dropped.
            selecao = null
            cenaLorencia?.let(root::removeView)
            root.removeView(tela)
            vitrine.visibility = View.VISIBLE
            centro.visibility = View.VISIBLE
            fidelidade.visibility = View.VISIBLE
            rodape.visibility = View.VISIBLE
            menu.visibility = View.VISIBLE
        }
    }
}
