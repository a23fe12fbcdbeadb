/*
 * Builds the character-selection screen: a painted background, a 3D preview stage, five slot boxes
 * and the action buttons, all placed in onMeasure as fractions of the measured size. Tapping a
 * slot sets selecionado, and atualizarSelecao then repaints the boxes, refreshes the buttons and
 * asks the 3D scene to show that character. Tapping the stage or the screen spins the model once.
 * The flags entrando and editando lock every action while an enter, create or delete request is
 * pending. The host clears editando through informarResultadoEdicao, while informarStatus leaves
 * entrando set.
 */
package net.cyrovex.mobile

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.IOException
import net.cyrovex.mobile.CyroVexCharacterPackets.Personagem

/**
 * The selecionar, criar and deletar callbacks return true when the request was sent. A false
 * result puts an error message in aviso. criar and deletar default to returning false, so without
 * them a valid dialog only reports that sending failed.
 */
class CyroVexSelecao(
    context: Context,
    personagens: List<Personagem>,
    selecionar: (Personagem) -> Boolean,
    private val criar: (String, Int) -> Boolean = { _, _ -> false },
    private val deletar: (Personagem, String) -> Boolean = { _, _ -> false },
    voltar: () -> Unit,
) : FrameLayout(context) {
    // Maps slot number to character. If two characters share a slot, associateBy keeps the last
    // one. Its size decides whether Criar is enabled.
    private val porSlot = personagens.associateBy { it.slot }
    // Starts on the lowest-numbered slot. It is null for an empty account, which keeps Entrar and
    // Deletar disabled.
    private var selecionado: Personagem? = personagens.minByOrNull { it.slot }
    // Set when Entrar is pressed and never cleared in this class. While true, slot taps, spinning
    // and all buttons are blocked.
    private var entrando = false
    // True from sending a create or delete request until the host calls informarResultadoEdicao.
    private var editando = false
    // nomes and caixas are filled in slot order 0 to 4, so a list index equals a slot number.
    // atualizarSelecao relies on this.
    private val nomes = mutableListOf<TextView>()
    private val caixas = mutableListOf<LinearLayout>()
    private val palco: FrameLayout
    private val modelo: CyroVexCenaOpenGL?
    private val confirmar: Button
    private val criarBotao: Button
    private val deletarBotao: Button
    private val celestialBotao: Button
    private val statusModelo: TextView
    private val carregamentoModelo: FrameLayout
    private val logoCarregamento: ImageView
    private val giro: ValueAnimator
    private val aviso: TextView
    private val lista: LinearLayout
    private val acoes: LinearLayout
    private val retornar: Button
    // Last readiness value reported by the 3D scene. Spinning and the Celestial button both
    // require it.
    private var modeloPronto = false
    // Passed to mostrarPersonagem. It is reset whenever a different character is chosen.
    private var provarCelestial = false

    init {
        // Hidden until atualizarBotoes finds a ready model and a selected character named Admin,
        // compared ignoring case.
        celestialBotao = botao("Provar Celestial").also {
            it.visibility = View.GONE
        }
        palco = FrameLayout(context).apply {
            contentDescription = "Girar personagem em 360 graus"
            setOnClickListener { girar() }
        }
        statusModelo = texto("Modelo 3D indisponível", 11f).apply {
            setTextColor(0xffe5d9cb.toInt())
            setShadowLayer(2.dp.toFloat(), 0f, 1f, Color.BLACK)
            visibility = View.INVISIBLE
        }
        logoCarregamento = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageDrawable(carregar("cyrovex/interface/LoginCyroVexMarcaRubi.webp"))
            contentDescription = "Logo CyroVex"
        }
        carregamentoModelo = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            elevation = 24.dp.toFloat()
            isClickable = true
            addView(
                logoCarregamento,
                LayoutParams(
                    0,
                    0,
                    Gravity.CENTER
                )
            )
        }
        // O modelo 3D exige OpenGL ES 3.0 (0x30000)
        modelo = if (personagens.isNotEmpty() &&
            (context.getSystemService(ActivityManager::class.java)?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000
        ) {
            // Built only when there are characters and the GL check passes; otherwise modelo stays
            // null and every modelo?. call below is skipped. The readiness callback records the
            // state and hides the loading overlay unless the player is already entering. It then
            // refreshes the buttons.
            CyroVexCenaOpenGL(
                context,
                0,
                { pronto ->
                    modeloPronto = pronto
                    if (!entrando) carregamentoModelo.visibility = View.GONE
                    atualizarBotoes()
                    if (!pronto) {
                        statusModelo.visibility = View.VISIBLE
                        // On failure, statusModelo is shown and palco child 1 is hidden. That
                        // child is the scene, because statusModelo is added to palco first.
                        palco.getChildAt(1)?.visibility = View.INVISIBLE
                    }
                },
                {},
                true
            )
        } else {
            null
        }
        // One linear turn from 0 to 360 degrees over 2.4 s. Each animation frame passes the
        // current angle to girarPersonagem.
        giro = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2_400L
            interpolator = LinearInterpolator()
            addUpdateListener { modelo?.girarPersonagem(it.animatedValue as Float) }
        }
        confirmar = botao("Entrar")
        criarBotao = botao("Criar")
        deletarBotao = botao("Deletar")
        acoes = LinearLayout(context).apply {
            addView(criarBotao, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                marginEnd = 4.dp
            })
            addView(deletarBotao, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        retornar = botao("Voltar")
        aviso = texto("", 13f)
        lista = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        setBackgroundColor(Color.rgb(8, 10, 8))
        // fundo is null when the asset cannot be opened, and Vale then draws nothing at all.
        val fundo = carregar("cyrovex/interface/selecao-vale-rubi.webp")
        // Vale receives lambdas rather than values, so each redraw reads the current selection and
        // the scene's current character top.
        val vale = Vale(
            context = context,
            imagem = fundo?.bitmap,
            temPersonagem = personagens.isNotEmpty(),
            mostrarGm = { selecionado?.administrador == true },
            topoPersonagem = { modelo?.topoDoPersonagem() ?: 0.12f },
        )
        addView(vale, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        palco.addView(
            statusModelo,
            LayoutParams(176.dp, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = 14.dp
            }
        )
        // The scene is added after statusModelo, so it is child 1 of palco and draws above the
        // status text.
        modelo?.let { palco.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        if (modelo == null && personagens.isNotEmpty()) statusModelo.visibility = View.VISIBLE
        // The zero sizes are replaced in onMeasure, which rewrites width, height and margins on
        // every pass.
        addView(palco, LayoutParams(0, 0))
        // Creates exactly five boxes, for slots 0 to 4. A character whose slot lies outside that
        // range is still counted in porSlot but gets no box.
        repeat(5) { slot ->
            val personagem = porSlot[slot]
            val caixa = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = painel()
            }
            nomes += texto(personagem?.nome ?: "Vazio", 16f)
            caixa.addView(
                nomes.last(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            personagem?.let {
                caixa.addView(
                    texto("${classeNome(it.classe)} - Level ${it.nivel}", 12f),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                )
                // Only occupied slots get a listener, so tapping an empty box does nothing.
                caixa.setOnClickListener {
                    if (entrando || editando) return@setOnClickListener
                    if (selecionado != personagem) provarCelestial = false
                    selecionado = personagem
                    atualizarSelecao()
                    // The background draws the GM sign of the chosen character.
                    vale.invalidate()
                }
            }
            caixas += caixa
            lista.addView(caixa, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                // Slots 0 to 3 get a gap below them. The last box sits flush with the list bottom.
                if (slot < 4) bottomMargin = 5.dp
            })
        }
        addView(lista, LayoutParams(0, 0))
        addView(acoes, LayoutParams(0, 0))
        addView(confirmar, LayoutParams(0, 0))
        addView(retornar, LayoutParams(0, 0))
        addView(celestialBotao, LayoutParams(0, 0))
        addView(aviso, LayoutParams(0, 0))
        // Without a scene there is nothing to wait for, so the overlay starts hidden. With a
        // scene, it stays up until the readiness callback hides it.
        if (modelo == null) carregamentoModelo.visibility = View.GONE
        // Added last with a raised elevation, the clickable overlay covers the screen and swallows
        // taps on everything beneath it.
        addView(
            carregamentoModelo,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        retornar.setOnClickListener { voltar() }
        celestialBotao.setOnClickListener {
            provarCelestial = !provarCelestial
            atualizarSelecao()
        }
        criarBotao.setOnClickListener { abrirCriacao() }
        deletarBotao.setOnClickListener { abrirExclusao() }
        setOnClickListener { girar() }
        // Cancels any spin and locks the screen before calling selecionar. On success, the scene
        // is hidden behind the loading overlay while the world loads.
        confirmar.setOnClickListener {
            val personagemEscolhido = selecionado ?: return@setOnClickListener
            giro.cancel()
            entrando = true
            atualizarBotoes()
            if (selecionar(personagemEscolhido)) {
                modelo?.visibility = View.INVISIBLE
                carregamentoModelo.visibility = View.VISIBLE
            } else informarStatus("Sessão encerrada. Volte e entre novamente.")
        }
        // Applies the initial selection, so the lowest slot is highlighted and shown at once.
        atualizarSelecao()
    }

    private fun girar() {
        // A spin starts only when no request is pending, the model is ready, a character is chosen
        // and no spin is already running. A tap during a spin does not restart it.
        if (!entrando && !editando && modeloPronto && selecionado != null && !giro.isRunning) {
            giro.start()
        }
    }

    // Sizes and positions every child as a fraction of this view's size. For example, at 2000 by
    // 1000 px, palco gets left 130, top 270 and a size of 1200 by 660.
    override fun onMeasure(larguraSpec: Int, alturaSpec: Int) {
        val largura = MeasureSpec.getSize(larguraSpec)
        val altura = MeasureSpec.getSize(alturaSpec)
        fun View.posicionar(x: Float, y: Float, w: Float, h: Float) {
            val params = layoutParams as LayoutParams
            params.width = (largura * w).toInt()
            params.height = (altura * h).toInt()
            params.leftMargin = (largura * x).toInt()
            params.topMargin = (altura * y).toInt()
        }
        palco.posicionar(PALCO_X, PALCO_Y, PALCO_LARGURA, PALCO_ALTURA)
        lista.posicionar(0.793f, 0.266f, 0.132f, 0.52f)
        acoes.posicionar(0.793f, 0.204f, 0.132f, 0.052f)
        confirmar.posicionar(0.435f, 0.911f, 0.13f, 0.052f)
        retornar.posicionar(0.1156f, 0.127f, 0.103f, 0.058f)
        celestialBotao.posicionar(0.1156f, 0.206f, 0.17f, 0.066f)
        aviso.posicionar(0.25f, 0.09f, 0.5f, 0.06f)
        // The logo is at most 78 percent of the width and half as tall as it is wide. At 2000 by
        // 1000 px, the width is min(1560, 1180) = 1180 and the height is 590.
        val logoTamanho = minOf((largura * 0.78f).toInt(), (altura * 1.18f).toInt())
        logoCarregamento.layoutParams.width = logoTamanho
        logoCarregamento.layoutParams.height = logoTamanho / 2
        // The params are written before super.onMeasure, so the children are measured with this
        // pass's sizes.
        super.onMeasure(larguraSpec, alturaSpec)
    }

    override fun onDetachedFromWindow() {
        // Stops the animator so it no longer drives the scene after the view leaves the window.
        giro.cancel()
        super.onDetachedFromWindow()
    }

    // Shows a message from the host and drops the loading overlay. It brings the scene back only
    // if it had become ready. entrando is set to true, so all actions stay disabled.
    fun informarStatus(status: String) {
        carregamentoModelo.visibility = View.GONE
        if (modeloPronto) modelo?.visibility = View.VISIBLE
        aviso.text = status
        entrando = true
        atualizarBotoes()
    }

    // Raises the black logo overlay again while the world is loading.
    fun informarCarregamentoDoMundo() {
        carregamentoModelo.visibility = View.VISIBLE
    }

    // Ends an edit started by iniciarEdicao. Clearing editando re-enables the buttons, subject to
    // the selection and slot count.
    fun informarResultadoEdicao(status: String) {
        editando = false
        aviso.text = status
        atualizarBotoes()
    }

    // Every action needs both flags clear. Entrar and Deletar also need a selection. Criar needs
    // fewer than five characters in porSlot. The Celestial label reflects the current
    // provarCelestial value.
    private fun atualizarBotoes() {
        val disponivel = !entrando && !editando
        confirmar.isEnabled = disponivel && selecionado != null
        criarBotao.isEnabled = disponivel && porSlot.size < 5
        deletarBotao.isEnabled = disponivel && selecionado != null
        celestialBotao.visibility = if (
            modeloPronto && selecionado?.nome.equals("Admin", ignoreCase = true)
        ) View.VISIBLE else View.GONE
        celestialBotao.isEnabled = disponivel
        celestialBotao.text = if (provarCelestial) "Voltar ao visual real" else "Provar Celestial"
    }

    // Class choices are listed as ids 0 to 3 in order, so the spinner position is passed directly
    // as the class id.
    private fun abrirCriacao() {
        val nome = EditText(context).apply {
            hint = "Nome do personagem"
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(10))
        }
        val classe = Spinner(context).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    classeNome(0),
                    classeNome(1),
                    classeNome(2),
                    classeNome(3),
                )
            )
        }
        val campos = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp, 0, 24.dp, 0)
            addView(nome)
            addView(classe)
        }
        // The buttons are given null listeners and the positive one is replaced after show(). This
        // way, invalid input keeps the dialog open instead of dismissing it automatically.
        val dialogo = AlertDialog.Builder(context)
            .setTitle("Criar personagem")
            .setView(campos)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Criar", null)
            .show()
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val nomeNormalizado = nome.text.toString().trim()
            // A null result from pedidoCriar is treated as invalid input. The field is flagged and
            // the dialog stays open.
            if (CyroVexCharacterPackets.pedidoCriar(nomeNormalizado, classe.selectedItemPosition) == null) {
                nome.error = "Use até 10 caracteres, sem espaços."
                return@setOnClickListener
            }
            // Once validated, the dialog closes whether or not sending succeeded, and aviso
            // reports which case occurred.
            if (criar(nomeNormalizado, classe.selectedItemPosition)) {
                iniciarEdicao("Criando personagem…")
            } else informarResultadoEdicao("Não foi possível enviar a criação. Confira a sessão.")
            dialogo.dismiss()
        }
    }

    private fun abrirExclusao() {
        // Does nothing without a selection. The code field accepts only digits, hidden as a
        // password, with at most 7 characters.
        val personagem = selecionado ?: return
        val codigo = EditText(context).apply {
            hint = "Código pessoal"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(7))
        }
        val campos = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp, 0, 24.dp, 0)
            addView(
                TextView(context).apply {
                    text = "A exclusão de ${personagem.nome} é permanente."
                }
            )
            addView(codigo)
        }
        val dialogo = AlertDialog.Builder(context)
            .setTitle("Deletar ${personagem.nome}?")
            .setView(campos)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Deletar", null)
            .show()
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val codigoDigitado = codigo.text.toString()
            // Validation again goes through the packet builder. A null result keeps the dialog
            // open with an error on the field.
            if (CyroVexCharacterPackets.pedidoDeletar(personagem, codigoDigitado) == null) {
                codigo.error = "Informe os 7 dígitos do código pessoal."
                return@setOnClickListener
            }
            if (deletar(personagem, codigoDigitado)) {
                iniciarEdicao("Aguardando confirmação da exclusão…")
            } else informarResultadoEdicao("Não foi possível enviar a exclusão. Confira a sessão.")
            dialogo.dismiss()
        }
    }

    // Locks the screen until the host reports the result through informarResultadoEdicao.
    private fun iniciarEdicao(status: String) {
        editando = true
        aviso.text = status
        atualizarBotoes()
    }

    // Cancels any spin first, so a new character never starts mid-turn. It then recolours the
    // boxes: the chosen slot uses primary text, empty slots use grey, and other occupied slots use
    // secondary text.
    private fun atualizarSelecao() {
        giro.cancel()
        val personagem = selecionado
        atualizarBotoes()
        nomes.forEachIndexed { slot, view ->
            val escolhido = personagem?.slot == slot
            caixas[slot].background = painel(escolhido)
            view.setTextColor(
                when {
                    escolhido -> CyroVexTema.texto
                    !porSlot.containsKey(slot) -> 0xffa7a7a7.toInt()
                    else -> CyroVexTema.textoSecundario
                }
            )
        }
        if (personagem != null) {
            // provarCelestial is passed along, so the Celestial toggle re-renders the same
            // character in the chosen look.
            modelo?.mostrarPersonagem(personagem, provarCelestial)
            aviso.text = ""
        } else aviso.text = "Esta conta não tem personagens."
    }

    // Returns null when the asset cannot be opened.
    private fun carregar(nome: String): BitmapDrawable? = try {
        context.assets.open(nome).use { BitmapDrawable(resources, BitmapFactory.decodeStream(it)) }
    } catch (e: IOException) {
        null
    }

    private fun texto(valor: String, tamanho: Float) = TextView(context).apply {
        text = valor
        textSize = tamanho
        gravity = Gravity.CENTER
        maxLines = 1
        includeFontPadding = false
        // Text auto-shrinks from the given size down to 8 in 1-unit steps, in sp.
        setAutoSizeTextTypeUniformWithConfiguration(8, tamanho.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        setTextColor(CyroVexTema.texto)
    }

    // Every panel shares the same 2 dp radius and 1 dp stroke. marcado selects the highlighted
    // variant.
    private fun painel(marcado: Boolean = false) = CyroVexTema.painel(
        2.dp.toFloat(),
        1.dp,
        marcado,
    )

    // Minimum heights and padding are cleared so the button fills exactly the fraction set in
    // onMeasure. The text auto-shrinks from 15 down to 9 sp.
    private fun botao(rotulo: String) = Button(context).apply {
        text = rotulo
        textSize = 15f
        isAllCaps = false
        minHeight = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
        setTextColor(CyroVexTema.texto)
        maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, TypedValue.COMPLEX_UNIT_SP)
        background = painel()
    }

    // Truncates toward zero. At a density of 2.75, 5.dp is 13 rather than 13.75.
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()

    // Background view that draws the valley art, a floor shadow under the character and, for an
    // administrator, a GM sign above the model's head.
    private class Vale(
        context: Context,
        private val imagem: Bitmap?,
        private val temPersonagem: Boolean,
        private val mostrarGm: () -> Boolean,
        private val topoPersonagem: () -> Float,
    ) : View(context) {
        private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The gradient is built on a unit circle at the origin. onDraw scales it into an ellipse,
        // fading to transparent at the edge.
        private val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                0f,
                0f,
                1f,
                intArrayOf(0x87090604.toInt(), 0x00000000),
                null,
                Shader.TileMode.CLAMP,
            )
        }
        // Loaded on first use and accepted only at exactly 1024 by 512 px. Otherwise it stays null
        // and desenharGm falls back to gmEstatica.
        private val gmAnimada by lazy {
            try {
                context.assets.open("cyrovex/interface/hud-murady/gm-sign-animada.png").use { entrada ->
                    BitmapFactory.decodeStream(entrada)
                }?.takeIf { it.width == 1024 && it.height == 512 }
            } catch (e: IOException) {
                null
            }
        }
        private val gmEstatica by lazy { carregarArteGm(context) }
        private val quadroGm = Rect()
        private val destinoGm = RectF()

        override fun onDraw(canvas: Canvas) {
            // Without the background bitmap the method returns before drawing the shadow or the GM
            // sign.
            val fundo = imagem ?: return
            canvas.drawBitmap(fundo, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), pincel)
            if (temPersonagem) {
                canvas.save()
                // The shadow is centred at 36.5 percent of the width and at the floor line PISO_Y.
                // At 2000 by 1000 px, it is an ellipse at (730, 800) with radii of 52 and 14 px.
                canvas.translate(width * 0.365f, height * PISO_Y)
                canvas.scale(width * 0.026f, height * 0.014f)
                canvas.drawCircle(0f, 0f, 1f, sombra)
                canvas.restore()
            }
            if (mostrarGm()) desenharGm(canvas)
            // While the sign is shown and the view is visible, a redraw is scheduled about every
            // 33 ms to keep the animation running. Hiding the view stops the loop.
            if (mostrarGm() && isShown && windowVisibility == View.VISIBLE) {
                postInvalidateDelayed(33L)
            }
        }

        private fun desenharGm(canvas: Canvas) {
            val animada = gmAnimada
            val imagem = animada ?: gmEstatica ?: return
            val lado = height * 0.074f
            val x = width * 0.365f
            // The model's top fraction is mapped from stage coordinates to view coordinates. With
            // a top of 0.12 and a height of 1000, y is 1000 × (0.12 × 0.66 + 0.27) = 349.2, and
            // the sign's bottom edge sits there.
            val y = height * (topoPersonagem() * PALCO_ALTURA + PALCO_Y)
            destinoGm.set(x - lado / 2f, y - lado, x + lado / 2f, y)
            // Folha animada de 8x4 quadros de 128 px
            val origem = animada?.let {
                // The frame advances every 50 ms and loops over 32 frames. At an uptime of
                // 1,234,567 ms, the frame is 24691 % 32 = 19, which is column 3 and row 2, so the
                // source is (384, 256, 512, 384).
                val quadro = ((SystemClock.uptimeMillis() / 50L) % 32L).toInt()
                quadroGm.set(quadro % 8 * 128, quadro / 8 * 128, quadro % 8 * 128 + 128, quadro / 8 * 128 + 128)
                quadroGm
            }
            // For the static art, origem is null, so the whole bitmap is drawn.
            canvas.drawBitmap(imagem, origem, destinoGm, pincel)
        }
    }

    // The stage fractions are shared by onMeasure and Vale, so the GM sign and the shadow line up
    // with the 3D stage. Changing one side moves them apart.
    companion object {
        private const val PALCO_X = 0.065f
        const val PALCO_Y = 0.270f
        private const val PALCO_LARGURA = 0.600f
        const val PALCO_ALTURA = 0.66f
        const val PISO_Y = 0.8f

        /**
         * Ids with no entry fall back to "Classe" followed by the number, so an unknown class
         * still shows a label.
         */
        fun classeNome(classe: Int) = when (classe) {
            0 -> "Dark Wizard"
            1 -> "Dark Knight"
            2 -> "Fairy Elf"
            3 -> "Magic Gladiator"
            8 -> "Soul Master"
            9 -> "Blade Knight"
            10 -> "Muse Elf"
            else -> "Classe $classe"
        }
    }
}
