/*
 * Loads item art from the app's assets and draws items, their names and their small numeric labels
 * on a Canvas. A tab-separated catalog is read once at construction and maps each id to a size and
 * a name. Bitmaps are decoded on first request and cached by id, or by id and grade, and `imagem`
 * and `poseInventario` chain fallbacks across those caches. `desenhar` draws the bitmap and, for
 * glowing items, an additive tinted second pass. All label methods share one Paint, so each sets
 * its own size, alignment and color before drawing.
 */
package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import java.io.IOException
import kotlin.math.sin

class CyroVexArteItens(private val context: Context) {
    data class Definicao(val largura: Int, val altura: Int, val nome: String)

    /**
     * Each line needs at least four tab-separated columns with integers in the first three, or
     * construction throws. The limit of 4 keeps any later tabs inside the name. With duplicate
     * ids, the last line wins.
     */
    private val catalogo: Map<Int, Definicao> = context.assets.open("cyrovex/inventario/catalogo.tsv")
        .bufferedReader()
        .useLines { linhas ->
            linhas.associate { linha ->
                val colunas = linha.split('\t', limit = 4)
                colunas[0].toInt() to Definicao(colunas[1].toInt(), colunas[2].toInt(), colunas[3])
            }
        }
    /**
     * The caches also store null for assets that failed to load, so the containsKey checks below
     * stop a missing file from being reopened on every frame.
     */
    private val imagens = mutableMapOf<Int, Bitmap?>()
    private val imagensLoja = mutableMapOf<Pair<Int, Int>, Bitmap?>()
    private val posesInventario = mutableMapOf<Int, Bitmap?>()
    /**
     * Only one rotation atlas is held at a time, and asking for a different id replaces it.
     */
    private var idGiro: Int? = null
    private var atlasGiro: Bitmap? = null
    private val pincelBrilho = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { blendMode = BlendMode.PLUS }
    private val pincelRotulo = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    /**
     * Color.rgb always sets alpha to 255, so a computed color never equals this initial 0 and the
     * first glow always builds its filter.
     */
    private var corBrilho = 0

    /**
     * Ids missing from the catalog fall back to a 1×1 size and a placeholder name.
     */
    fun definicao(id: Int): Definicao = catalogo[id] ?: Definicao(1, 1, "Item #$id")

    fun nome(item: CyroVexInventarioDados.Item): String {
        val definicao = definicao(item.id)
        return definicao.nome + if (item.nivel > 0) " +${item.nivel}" else ""
    }

    fun desenharQuantidade(canvas: Canvas, item: CyroVexInventarioDados.Item, area: RectF) {
        if (item.id !in 448..456 || item.durabilidade <= 1) return
        pincelRotulo.textSize = 10f
        pincelRotulo.textAlign = Paint.Align.RIGHT
        pincelRotulo.color = 0xffffe6b3.toInt()
        pincelRotulo.setShadowLayer(1f, 0f, 1f, Color.BLACK)
        canvas.drawText(item.durabilidade.toString(), area.right - 1f, area.top + 9f, pincelRotulo)
        pincelRotulo.clearShadowLayer()
    }

    fun desenharNome(canvas: Canvas, item: CyroVexInventarioDados.Item, area: RectF) {
        val texto = nome(item)
        pincelRotulo.textSize = 11f
        pincelRotulo.textAlign = Paint.Align.LEFT
        val largura = pincelRotulo.measureText(texto)
        // Wide names shrink to fit 172 px. For example, text measuring 215 at size 11 becomes 11 ×
        // 172 / 215 = 8.8.
        if (largura > 172f) pincelRotulo.textSize *= 172f / largura
        val caixaLargura = pincelRotulo.measureText(texto).coerceAtMost(172f) + 10f
        // The box is at most 182 wide, so the clamp range 4..(186 − width) is never empty.
        val esquerda = (area.centerX() - caixaLargura / 2f).coerceIn(4f, 186f - caixaLargura)
        // The label goes above the area when there are 22 px of room, and below it otherwise.
        val topo = if (area.top >= 22f) area.top - 20f else area.bottom + 2f
        pincelRotulo.color = 0xf0181010.toInt()
        canvas.drawRect(esquerda, topo, esquerda + caixaLargura, topo + 18f, pincelRotulo)
        pincelRotulo.color = if (item.excelente) 0xff8bdb8d.toInt() else Color.WHITE
        canvas.drawText(texto, esquerda + 5f, topo + 13f, pincelRotulo)
    }

    fun imagem(item: CyroVexInventarioDados.Item, poseLoja: Boolean = false): Bitmap? {
        if (!poseLoja) {
            return imagemBase(item.id)
            ?: imagemLoja(item.id, 0)
        }
        // Example: level 8 gives grade 7 and tries loja/id-7, then loja/id-0, then the base image.
        // Levels 0–2 and 16 or more map to grade 0.
        val grau = when (item.nivel) {
            in 3 until 5 -> 3
            in 5 until 7 -> 5
            in 7 until 9 -> 7
            in 9 until 11 -> 9
            in 11 until 16 -> 11
            else -> 0
        }
        return imagemLoja(item.id, grau)
            ?: imagemLoja(item.id, 0)
            ?: imagemBase(item.id)
    }

    fun poseInventario(item: CyroVexInventarioDados.Item): Bitmap? {
        if (item.id !in posesInventario) posesInventario[item.id] = ler("pose/${item.id}.webp")
        // If there is no pose file, the shop pose chain from `imagem` is used instead.
        return posesInventario[item.id] ?: imagem(item, poseLoja = true)
    }

    fun giroInventario(id: Int): Bitmap? {
        if (idGiro != id) {
            idGiro = id
            atlasGiro = ler("giro/$id.webp")
        }
        return atlasGiro
    }

    fun temBrilhoExcelente(item: CyroVexInventarioDados.Item): Boolean =
        item.excelente && item.id !in 384..390

    fun desenharNivel(canvas: Canvas, item: CyroVexInventarioDados.Item, area: RectF) {
        if (item.nivel < 13 || item.id in 448..456) return
        pincelRotulo.textSize = 8f
        pincelRotulo.textAlign = Paint.Align.RIGHT
        pincelRotulo.color = 0xffffe6b3.toInt()
        pincelRotulo.setShadowLayer(1f, 0f, 1f, Color.BLACK)
        canvas.drawText("+${item.nivel}", area.right - 1f, area.bottom - 2f, pincelRotulo)
        pincelRotulo.clearShadowLayer()
    }

    fun desenhar(
        canvas: Canvas,
        item: CyroVexInventarioDados.Item,
        imagem: Bitmap,
        destino: RectF,
        pincel: Paint,
        recorte: Rect? = null
    ) {
        // Setting white also resets the alpha to 255, so a Paint left translucent by a caller
        // still draws the bitmap opaque.
        pincel.color = Color.WHITE
        canvas.drawBitmap(imagem, recorte, destino, pincel)
        if (!temBrilhoExcelente(item)) return

        // Pulsing glow, quantized to 80 ms steps so the filter is rebuilt only when the color changes
        val tempo = SystemClock.uptimeMillis() / 80L * 80L
        // The wave runs from 0 to 1 with a period of about 3142 ms. At 1 the tint is
        // rgb(255,76,0), and at 0 it is rgb(0,0,255).
        val onda = (sin(tempo * 0.002) + 1.0) * 0.5
        val cor = Color.rgb((255.0 * onda).toInt(), (76.0 * onda).toInt(), ((1.0 - onda) * 255.0).toInt())
        if (cor != corBrilho) {
            corBrilho = cor
            // The lighting filter multiplies the bitmap's channels by the tint, and the PLUS blend
            // adds the result over the first pass.
            pincelBrilho.colorFilter = LightingColorFilter(cor, 0)
        }
        canvas.drawBitmap(imagem, recorte, destino, pincelBrilho)
    }

    private fun imagemLoja(id: Int, grau: Int): Bitmap? {
        val chave = id to grau
        if (chave !in imagensLoja) imagensLoja[chave] = ler("loja/$id-$grau.webp")
        return imagensLoja[chave]
    }

    private fun imagemBase(id: Int): Bitmap? {
        // The front image is preferred, and the generic item image is the fallback.
        if (id !in imagens) imagens[id] = ler("frente/$id.webp") ?: ler("itens/$id.webp")
        return imagens[id]
    }

    /**
     * Only IOException is caught. A stream that decodes to null is cached as null just like a
     * missing file.
     */
    private fun ler(caminho: String): Bitmap? = try {
        context.assets.open("cyrovex/inventario/$caminho").use(BitmapFactory::decodeStream)
    } catch (_: IOException) {
        null
    }
}
