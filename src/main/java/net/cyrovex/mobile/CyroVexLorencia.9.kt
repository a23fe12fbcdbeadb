package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.opengl.Matrix
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

class CyroVexLorencia(context: Context) : FrameLayout(context) {
    private var cena3d: CyroVexCenaOpenGL? = null
    private class Terreno(context: Context) : View(context) {
        private var cena = Cena()
        private var cena3d: CyroVexCenaOpenGL? = null
        private val pontoNome = floatArrayOf(0f, 0f, 0f, 1f)
        private val clipNome = FloatArray(4)
        private val itensChao = mutableMapOf<Int, CyroVexHudPackets.ItemChao>()
        private val pinturaChao = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        private val caixaChao = RectF()
        private val rotulosChao = mutableListOf<RectF>()
        private val magiasVisiveis = mutableMapOf<Pair<Int, Int>, MagiaVisivel>()
        private val pinturaMagia = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val caixaMagia = RectF()
        private var jogadoresNaTela: List<CyroVexCenaOpenGL.Jogador> = emptyList()
        private var heroiX = 0f
        private var heroiY = 0f
        private var centroX = 0f
        private var centroY = 0f
        private var angulo3d = 0f
        private val npcs = mutableMapOf<Int, CyroVexHudPackets.Npc>()
        private val tintaVida = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        private fun desenharChao(canvas: Canvas, matriz: FloatArray) {
            val escala = resources.displayMetrics.density
            val tamanho = 19f * escala
            rotulosChao.clear()
            for (item in itensChao.values) {
                // Items more than 16 tiles from the centre on either axis are skipped before any
                // projection work.
                if (abs(item.x - centroX) > 16f || abs(item.y - centroY) > 16f) continue
                if (!projetarChao(matriz, item.x + .5f, item.y + .5f, .01f)) continue
                val centroX = telaX()
                val baseY = telaY()
                if (centroX !in 0f..width.toFloat() || baseY !in 0f..height.toFloat()) continue
                val joia = CyroVexCenaOpenGL.joiaComModelo(item.item.id)
                // The flat icon is drawn only for items without a 3D model.
                if (cena3d?.temItem3d(item.item.id) != true) {
                    getArteChao().imagem(item.item)?.let { imagem ->
                        val proporcao = tamanho / max(imagem.width, imagem.height)
                        val metade = imagem.width * proporcao / 2f
                        caixaChao.set(centroX - metade, baseY - imagem.height * proporcao, centroX + metade, baseY)
                        pinturaChao.color = Color.WHITE
                        canvas.drawBitmap(imagem, null, caixaChao, pinturaChao)
                    }
                }
                val nome = getArteChao().nome(item.item)
                pinturaChao.textSize = 12f * escala
                pinturaChao.typeface = Typeface.DEFAULT_BOLD
                val preenchimento = 4f * escala
                // The width is capped to the view width so the coerceIn below always has a valid
                // range.
                val largura = (pinturaChao.measureText(nome) + preenchimento * 2).coerceAtMost(width.toFloat())
                val esquerda = (centroX - largura / 2f).coerceIn(0f, width - largura)
                val altura = 17f * escala
                val rodape = (baseY - tamanho - preenchimento).coerceIn(altura, height.toFloat())
                val caixa = RectF(esquerda, rodape - altura, esquerda + largura, rodape)
                // Labels placed earlier this frame take priority, and an overlapping label moves
                // up one label height until it is clear.
                while (rotulosChao.any { RectF.intersects(it, caixa) }) caixa.offset(0f, -altura)
                // A label clamped to the top edge can still overlap one that is already there.
                if (caixa.top < 0f) caixa.offsetTo(caixa.left, 0f)
                rotulosChao.add(caixa)
                pinturaChao.color = Color.argb(220, 16, 16, 13)
                canvas.drawRoundRect(caixa, preenchimento / 2f, preenchimento / 2f, pinturaChao)
                pinturaChao.color = if (joia) Color.rgb(255, 209, 106) else Color.WHITE
                canvas.drawText(nome, caixa.centerX(), caixa.bottom - preenchimento, pinturaChao)
            }
        }

        private fun desenharVidaMonstro(canvas: Canvas, nome: String, vida: Int) {
            val centroX = telaX()
            val baseY = telaY()
            if (centroX !in 0f..width.toFloat() || baseY !in 0f..height.toFloat()) return
            val escala = resources.displayMetrics.density
            val largura = 52f * escala
            val altura = 4f * escala
            val esquerda = centroX - largura / 2f
            val topo = baseY
            tintaVida.color = 0xDB180D0C.toInt()
            canvas.drawRect(esquerda, topo, esquerda + largura, topo + altura, tintaVida)
            tintaVida.color = 0xFFE04436.toInt()
            // vida is a percentage. For example, 50 fills 26 dp of the 52 dp bar.
            canvas.drawRect(esquerda, topo, esquerda + largura * vida / 100f, topo + altura, tintaVida)
            tintaVida.color = Color.WHITE
            // Only the text gets a shadow. It is cleared afterwards so the next bars are drawn
            // without one.
            tintaVida.setShadowLayer(2f * escala, 0f, escala, Color.BLACK)
            canvas.drawText("$nome  $vida%", centroX, topo - 3f * escala, tintaVida)
            tintaVida.clearShadowLayer()
        }

        private val faiscas: List<Bitmap> by lazy {
            (1..2).map { i ->
                context.assets.open("cyrovex/lorencia/spark0$i.png").use { BitmapFactory.decodeStream(it) }
            }
        }
        private val tintaFaisca = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        private fun desenharFaisca(canvas: Canvas, x: Float, y: Float, raio: Float,
                                    opacidade: Float, branca: Boolean) {
            // Opacity is clamped to 0..1, so fading callers can pass values past the ends.
            tintaFaisca.alpha = (opacidade.coerceIn(0f, 1f) * 255).toInt()
            caixaMagia.set(x - raio, y - raio, x + raio, y + raio)
            canvas.drawBitmap(faiscas[if (branca) 1 else 0],
                null, caixaMagia, tintaFaisca)
        }

        private val explosaoEspada: Bitmap by lazy {
            context.assets.open("cyrovex/lorencia/explosao-espada.png").use { BitmapFactory.decodeStream(it) }
        }
        private val quadroExplosao = Rect()

        /** Explosao na area atingida, junto com faiscas que saltam para fora do solo. */
        private fun desenharImpactoEspada(canvas: Canvas, matriz: FloatArray,
                                          x: Float, y: Float, escala: Float, idade: Float) {
            if (idade !in 0f..<640f || !projetarChao(matriz, x, y, .10f)) return
            val origemX = telaX()
            val origemY = telaY()
            // One sprite frame lasts 40 ms, so 640 ms gives 16 frames on a 4×4 sheet. For example,
            // age 250 gives frame 6, which is column 2, row 1.
            val quadro = (idade / 40f).toInt()
            val sprite = explosaoEspada
            val colunas = 4
            val largura = sprite.width / colunas
            val altura = sprite.height / colunas
            val left = (quadro % colunas) * largura
            val top = (quadro / colunas) * altura
            // Shrinking the source cell by one pixel on each side stops filtered sampling from
            // pulling in pixels of the neighbouring frame.
            quadroExplosao.set(left + 1, top + 1, left + largura - 1, top + altura - 1)
            // The radius grows from 0.55·escala to about 1.26·escala at 640 ms.
            val raio = escala * (.55f + idade / 900f)
            caixaMagia.set(origemX - raio, origemY - raio, origemX + raio, origemY + raio)
            tintaFaisca.alpha = ((1f - idade / 640f) * 255).toInt()
            canvas.drawBitmap(sprite, quadroExplosao, caixaMagia, tintaFaisca)
            // Eight sparks leave at 45° steps and travel up to 1.5 world units. Their height
            // follows sin(π·t), so they peak at z 0.70 halfway through and land back at 0.15.
            repeat(8) { i ->
                val angulo = i * Math.PI / 4.0
                val afastamento = idade / 640f
                val alturaSalto = sin(afastamento * Math.PI).toFloat()
                val saltoX = x + (cos(angulo).toFloat() * afastamento * 1.5f)
                val saltoY = y + (sin(angulo).toFloat() * afastamento * 1.5f)
                val saltoZ = .15f + alturaSalto * .55f
                if (projetarChao(matriz, saltoX, saltoY, saltoZ)) {
                    desenharFaisca(canvas, telaX(), telaY(), .18f * escala,
                        1f - afastamento, i % 2 == 0)
                }
            }
        }

        private fun desenharMagias(canvas: Canvas, matriz: FloatArray, agoraFrame: Long) {
            val agora = agoraFrame
            // An effect is dropped only when its strike time has passed and any body animation it
            // drives has ended. Dropping happens before the empty check, so redraws are only
            // scheduled while something is still alive.
            magiasVisiveis.values.removeAll { visual ->
                val animacao = agora - visual.inicio
                animacao >= CyroVexCenaOpenGL.duracaoGolpe(visual.evento.id) &&
                    (!visual.animarCorpo || !CyroVexAnimacaoBk.emCurso(
                        visual.evento.id, animacao, visual.passoBk))
            }
            if (magiasVisiveis.isEmpty()) return
            postInvalidateOnAnimation()
            magiasVisiveis.values.forEach { visual ->
                val evento = visual.evento
                val idade = agora - visual.inicio
                // Body-bound skills are drawn elsewhere. Skills 42, 43, 47, 48 and 49 also have
                // ground effects here.
                val efeitoSobreCorpo = evento.id in CyroVexCenaOpenGL.MAGIAS_BK &&
                    evento.id !in listOf(42, 43, 47, 48, 49)
                if (efeitoSobreCorpo) return@forEach
                // For 42 with passoBk 1 this is 55 ms delay + 160 ms wind-up + 640 ms explosion =
                // 855 ms. The wind-up shrinks as passoBk grows.
                val duracaoEfeito = when (evento.id) {
                    42 -> 55f + 160f / visual.passoBk + 640f
                    43, 47 -> 55f + 200f / visual.passoBk
                    else -> 580f
                }
                if (evento.id != 41 && idade >= duracaoEfeito) return@forEach
                val origemRemota = jogadoresNaTela.firstOrNull { it.dados.id == evento.autor }
                val origemNpc = npcs[evento.autor]
                // The source is looked up in this order: own hero, then a visible player, then an
                // NPC. If none is found, the effect is skipped this frame.
                val origemX = when {
                    evento.proprio -> heroiX
                    origemRemota != null -> origemRemota.x
                    origemNpc != null -> origemNpc.xVisual(agora)
                    else -> return@forEach
                }
                val origemY = when {
                    evento.proprio -> heroiY
                    origemRemota != null -> origemRemota.y
                    origemNpc != null -> origemNpc.yVisual(agora)
                    else -> return@forEach
                }
                val destinoRemoto = jogadoresNaTela.firstOrNull { it.dados.id == evento.alvo }
                val destinoNpc = evento.alvo?.let { npcs[it] }
                // An explicit tile wins and is shifted by 0.5 to the tile centre. Otherwise the
                // target player or NPC is used. The result may stay null, and the branches below
                // handle that.
                val destinoX = evento.x?.plus(.5f)
                    ?: destinoRemoto?.x ?: destinoNpc?.xVisual(agora)
                val destinoY = evento.y?.plus(.5f)
                    ?: destinoRemoto?.y ?: destinoNpc?.yVisual(agora)
                if (!projetarChao(matriz, origemX, origemY, .72f)) return@forEach
                val telaOrigemX = telaX()
                val telaOrigemY = telaY()
                // Projecting a point one world unit along x measures pixels per unit. For example,
                // 40 px apart gives escala 40. The value is clamped to 14..120.
                if (!projetarChao(matriz, origemX + 1f, origemY, .72f)) return@forEach
                val escala = hypot(telaX() - telaOrigemX, telaY() - telaOrigemY).coerceIn(14f, 120f)
                // Projectiles and rings complete over 580 ms.
                val progresso = (idade / 580f).coerceAtMost(1f)
                if (evento.id == 42) {
                    val angulo = if (evento.proprio) angulo3d else origemRemota?.angulo ?: return@forEach
                    val radianos = Math.toRadians(angulo.toDouble())
                    // The blast centre sits 0.80 ahead of the caster and 0.25 to the side. At
                    // angle 0 the offset is (−0.25, −0.80), so forward is (sin, −cos).
                    val centroAreaX = origemX + (sin(radianos) * .80 - cos(radianos) * .25).toFloat()
                    val centroAreaY = origemY - (cos(radianos) * .80 + sin(radianos) * .25).toFloat()
                    desenharImpactoEspada(canvas, matriz, centroAreaX, centroAreaY, escala,
                        idade - 55f - 160f / visual.passoBk)
                    return@forEach
                }
                if (evento.id == 43 || evento.id == 47) {
                    val angulo = if (evento.proprio) angulo3d else origemRemota?.angulo ?: return@forEach
                    val hitCenterX = if (origemRemota != null) origemRemota.x else origemX
                    val hitCenterY = if (origemRemota != null) origemRemota.y else origemY
                    val centroAlturaTerreno = CyroVexRaioTerreno.alturaNaMalha(
                        hitCenterX, hitCenterY, cena::altura) / 100f
                    val radianos = Math.toRadians(angulo.toDouble())
                    repeat(3) { estocada ->
                        // Quadro atual da estocada, contado a partir do fim do atraso inicial de 55 ms.
                        val quadroReal = (idade - 55f) * visual.passoBk / 40f
                        val centroImpacto = if (evento.id == 43) 2.2f else 3.0f
                        // Each stab's brightness peaks at 1 on its centre frame and falls to 0 at
                        // ±1.4 frames. Stabs are 0.38 frames apart. For example, skill 43, stab 1
                        // at frame 3.0 gives 1 − 0.42/1.4 = 0.7.
                        val proximidade = (1f - abs(quadroReal - (centroImpacto + estocada * .38f)) / 1.4f).coerceAtLeast(0f)
                        if (proximidade == 0f) return@repeat
                        val distanciaBase = when (estocada) { 0 -> .48f; 1 -> .74f; else -> 1.45f }
                        // Skill 43 reaches 25% further, giving 0.60, 0.925 and about 1.81.
                        val distancia = distanciaBase * if (evento.id == 43) 1.25f else 1f
                        val alvoX = origemX + sin(radianos).toFloat() * distancia
                        val alvoY = origemY - cos(radianos).toFloat() * distancia
                        val alvoZ = centroAlturaTerreno + 1.1f
                        // This check only requires the point to be in front of the camera.
                        if (projetarNome(matriz, alvoX, alvoY, alvoZ)) {
                            val raioFaisca = (.23f + proximidade * .23f) * escala
                            desenharFaisca(canvas, telaX(), telaY(), raioFaisca, proximidade, estocada != 0)
                        }
                    }
                    return@forEach
                }
                if (evento.id == 49) {
                    if (destinoX != null && destinoY != null &&
                        projetarChao(matriz, origemX + (destinoX - origemX) * progresso,
                            origemY + (destinoY - origemY) * progresso, .85f)) {
                        // The fireball is filled, and the style is set back to STROKE because the
                        // ring and arc branches below rely on it.
                        pinturaMagia.style = Paint.Style.FILL
                        pinturaMagia.color = 0xD8FF7324.toInt()
                        canvas.drawCircle(telaX(), telaY(), escala * .25f, pinturaMagia)
                        pinturaMagia.color = 0xFFFFEAA8.toInt()
                        canvas.drawCircle(telaX(), telaY(), escala * .13f, pinturaMagia)
                        pinturaMagia.style = Paint.Style.STROKE
                    }
                    return@forEach
                }
                // The ring widens from 0.65·escala to 2.3·escala while its alpha fades to zero.
                val raio = escala * (.65f + progresso * 1.65f)
                val cor = when (evento.id) { 43 -> 0xFF78CFFF.toInt(); 48 -> 0xFFFFAD42.toInt(); else -> 0xFFE2A2FF.toInt() }
                repeat(2) { camada ->
                    pinturaMagia.color = if (camada == 0) cor else Color.WHITE
                    pinturaMagia.alpha = ((if (camada == 0) 170 else 225) * (1f - progresso)).toInt()
                    pinturaMagia.strokeWidth = (if (camada == 0) .21f else .065f) * escala
                    // The height is 0.48 of the width so the ring looks like it lies flat on the
                    // ground.
                    caixaMagia.set(telaOrigemX - raio, telaOrigemY - raio * .48f, telaOrigemX + raio, telaOrigemY + raio * .48f)
                    when {
                        evento.id == 48 -> canvas.drawOval(caixaMagia, pinturaMagia)
                        destinoX != null && destinoY != null &&
                            projetarChao(matriz, destinoX, destinoY, .45f) ->
                            canvas.drawLine(telaOrigemX, telaOrigemY, telaX(), telaY(), pinturaMagia)
                        else -> canvas.drawArc(caixaMagia, 55f + progresso * 100f, 105f, false, pinturaMagia)
                    }
                }
            }
        }

        /**
         * pontoNome[3] stays 1 here, so the result is true only when clip w > 0, i.e. the point is
         * in front of the camera.
         */
        private fun projetarNome(matriz: FloatArray, x: Float, y: Float, z: Float): Boolean {
            pontoNome[0] = x; pontoNome[1] = y; pontoNome[2] = z
            Matrix.multiplyMV(clipNome, 0, matriz, 0, pontoNome, 0)
            return clipNome[3] > 0f
        }
    }

}
