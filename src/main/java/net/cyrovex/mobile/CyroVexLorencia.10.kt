package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout

class CyroVexLorencia(context: Context) : FrameLayout(context) {

    private class Terreno(context: Context) : View(context) {
        private var cena: Cena? = null
        private val clipNome = FloatArray(4)
        private val tintaNome = Paint(Paint.ANTI_ALIAS_FLAG)
        private val tintaBalao = Paint()
        private val tintaSeloGm = Paint(Paint.ANTI_ALIAS_FLAG)
        private val arteGm: Bitmap? = null
        private val arteGmAnimada: Bitmap? = null
        private val destinoGm = RectF()
        private val quadroGm = Rect()
        private val tintaArteGm = Paint()
        private val areaGm = RectF()

        // Draws the name tag, the speech lines and the GM seal above a world point.
        private fun desenharBalao(
            canvas: Canvas, matriz: FloatArray, x: Float, y: Float, z: Float,
            nome: String, fala: FalaBalao?, focado: Boolean, gm: Boolean, npc: Boolean,
            gmInterativo: Boolean,
        ) {
            if (!gm && !focado && fala == null) return
            if (!projetarNome(matriz, x, y, z)) return
            val w = clipNome[3]
            // Clip coordinates are divided by w to get the range -1..1 and then mapped to pixels,
            // with y flipped because screen y grows downward. For example, x/w = 0 lands at
            // width/2 and y/w = 1 lands at the top.
            val nx = (.5f + .5f * clipNome[0] / w) * width
            var ny = (.5f - .5f * clipNome[1] / w) * height

            // Speech whose `ate` uptime has passed is ignored, so only the name tag or the seal is
            // drawn.
            val texto = fala?.takeIf { SystemClock.uptimeMillis() < it.ate }?.texto
            // Long speech is split into two lines at the last space that fits.
            val linhas = if (texto == null) emptyList() else {
                val maximo = tintaNome.textSize * 17f
                val corte = tintaNome.breakText(texto, true, maximo, null)
                // A cut of 0 means not even one character fits. The text then stays on one line,
                // as it does when everything fits.
                if (corte != texto.length && corte != 0) {
                    // The search runs backward from the cut. A space at index 0, or no space at
                    // all, falls back to a hard cut. Only two lines are ever made, and the second
                    // is not measured again.
                    val espaco = texto.lastIndexOf(' ', corte).takeIf { it > 0 } ?: corte
                    listOf(texto.substring(0, espaco), texto.substring(espaco).trimStart())
                } else {
                    listOf(texto)
                }
            }
            val altura = tintaNome.descent() - tintaNome.ascent()
            // The box is lifted one row per speech line plus one for the name, so two lines lift
            // it three rows.
            if (focado || texto != null) ny -= altura * (linhas.size + 1)

            if (focado || texto != null) {
                val novena = tintaNome.measureText(nome)
                val largura = maxOf(
                    novena,
                    linhas.maxOfOrNull { tintaNome.measureText(it) } ?: 0f,
                ) / 2f + altura * .25f
                tintaBalao.color = 0x96143250.toInt()
                canvas.drawRect(nx - largura, ny, nx + largura, ny + altura, tintaBalao)
                tintaNome.color = if (npc) 0xFF96FFF0.toInt() else 0xFFC8DCFF.toInt()
                canvas.drawText(nome, nx, ny - tintaNome.ascent(), tintaNome)
                tintaBalao.color = 0x960A1E32.toInt()
                tintaNome.color = 0xFFE6DCC8.toInt()
                linhas.forEachIndexed { i, linha ->
                    val topo = ny + (i + 1) * altura
                    canvas.drawRect(nx - largura, topo, nx + largura, topo + altura, tintaBalao)
                    canvas.drawText(linha, nx, topo - tintaNome.ascent(), tintaNome)
                }
            }
            if (gm) {
                val textura = arteGmAnimada ?: arteGm
                if (textura != null) {
                    val lado = tintaNome.textSize * 3f
                    destinoGm.set(nx - lado / 2f, ny - lado, nx + lado / 2f, ny)
                    if (gmInterativo) areaGm.set(destinoGm)
                    // A null source rect draws the whole static bitmap.
                    val quadro = if (arteGmAnimada == null) null else {
                        // Animated art: 8x4 sheet of 128px frames, 50 ms per frame.
                        val frame = (SystemClock.uptimeMillis() / 50L % 32L).toInt()
                        val esquerda = frame % 8 * 128
                        val cima = frame / 8 * 128
                        quadroGm.set(esquerda, cima, esquerda + 128, cima + 128)
                        quadroGm
                    }
                    canvas.drawBitmap(textura, quadro, destinoGm, tintaArteGm)
                } else {
                    val metade = tintaNome.textSize * .72f
                    val cy = ny - metade
                    if (gmInterativo) areaGm.set(nx - metade * 1.4f, cy - metade * 1.4f,
                        nx + metade * 1.4f, cy + metade * 1.4f)
                    canvas.save()
                    canvas.translate(nx, cy)
                    // Scaling lets a unit circle become radius metade. Any stroke width scales
                    // with it.
                    canvas.scale(metade, metade)
                    canvas.drawCircle(0f, 0f, 1f, tintaSeloGm)
                    canvas.restore()
                    tintaNome.color = Color.WHITE
                    val textoSelo = tintaNome.textSize
                    // tintaNome is shared, so its size is restored after the label.
                    tintaNome.textSize = textoSelo * .67f
                    // Shifts the baseline so the glyphs sit centered on cy.
                    canvas.drawText("GM", nx, cy - (tintaNome.ascent() + tintaNome.descent()) / 2f,
                        tintaNome)
                    tintaNome.textSize = textoSelo
                }
            }
        }

        private data class FalaBalao(val texto: String, val ate: Long)

        private data class JogadorEmCena(
            val dados: CyroVexHudPackets.Jogador,
            val xAnterior: Float = dados.x + .5f,
            val yAnterior: Float = dados.y + .5f,
            val inicio: Long = 0,
            val duracao: Float = 0f,
            val angulo: Float = (dados.direcao - 1) * 45f, // direcao classica oito angulos
        ) {
            /**
             * A zero duration means the player is already at the target. Otherwise progress is
             * clamped to 0..1.
             */
            fun progresso(agora: Long): Float = if (duracao == 0f) 1f
            else ((agora - inicio) / duracao).coerceIn(0f, 1f)

            fun x(progresso: Float): Float = xAnterior + ((dados.x + .5f) - xAnterior) * progresso

            fun y(progresso: Float): Float = yAnterior + ((dados.y + .5f) - yAnterior) * progresso
        }

        private data class MagiaVisivel(
            val evento: CyroVexHudPackets.Evento.Magia,
            val inicio: Long,
            var animarCorpo: Boolean,
            val passoBk: Float,
        )
    }
}
