package net.cyrovex.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import java.io.DataInputStream
import kotlin.math.max
import kotlin.math.min

internal class CyroVexCenaOpenGL(
    context: Context,
    private val selecao: Boolean
) : GLSurfaceView(context) {

    private class Motor(
        private val context: Context,
        private val classe: Int,
        private val selecao: Boolean,
        private val limitesPrevia: MutableMap<Int, FloatArray>,
        private val solasRepouso: MutableMap<Int, MutableList<FloatArray>>,
        private val modelos: MutableMap<Int, MutableList<Malha>>,
        private val contatoDosPes: MutableList<FloatArray>,
        private val contatoDosPesCelestial: MutableList<FloatArray>,
        private val contatoDosPesGuarda: MutableList<FloatArray>,
        private val contatoDosPesGuardaCaminhada: MutableList<FloatArray>,
        private val apoioItens: MutableMap<Int, Float>
    ) : GLSurfaceView.Renderer {
        private lateinit var cena: CyroVexLorencia.Cena
        private var grama: Malha? = null
        private var malhaTerreno: Malha? = null
        /**
         * Volatile so a frame written on one thread is seen by another.
         */
        @Volatile private var quadro: Quadro? = null
        private var totalQuadrosBk = 0

        private fun lerObjetos(entrada: DataInputStream): List<Objeto> {
            val total = entrada.readUnsignedShort()
            val objetos = ArrayList<Objeto>(total)
            for (i in 0 until total) {
                val id = entrada.readUnsignedShort()
                val x = entrada.readFloat()
                val y = entrada.readFloat()
                val z = entrada.readFloat()
                val rotacaoX = entrada.readFloat()
                val rotacaoY = entrada.readFloat()
                val rotacaoZ = entrada.readFloat()
                val escala = entrada.readFloat()
                val transformacao = FloatArray(16)
                Matrix.setIdentityM(transformacao, 0)
                Matrix.translateM(transformacao, 0, x, y, z)
                // Rotations are multiplied on the right, so vertices are scaled first, then
                // rotated about X, Y and Z, then translated.
                Matrix.rotateM(transformacao, 0, rotacaoZ, 0f, 0f, 1f)
                Matrix.rotateM(transformacao, 0, rotacaoY, 0f, 1f, 0f)
                Matrix.rotateM(transformacao, 0, rotacaoX, 1f, 0f, 0f)
                Matrix.scaleM(transformacao, 0, escala, escala, escala)
                objetos.add(Objeto(id, x, y, z, transformacao))
            }
            // The sort is stable, so objects with the same id keep their file order.
            return objetos.sortedBy { it.id }
        }

        private fun carregarLigacoes(arquivo: String, total: Int, destino: MutableMap<Int, FloatArray>) {
            destino.clear()
            DataInputStream(context.assets.open("cyrovex/lorencia/$arquivo").buffered()).use { entrada ->
                val classes = entrada.readUnsignedByte()
                for (i in 0 until classes) {
                    val classeLigada = entrada.readUnsignedByte()
                    // 7 matrizes 4x4 por quadro
                    destino[classeLigada] = FloatArray(total * 7 * 16) { entrada.readFloat() }
                }
            }
            // Outside selection mode the file must contain the current class.
            check(selecao || destino.containsKey(classe))
        }

        private fun carregarEquipamentoCelestial() {
            DataInputStream(context.assets.open("cyrovex/lorencia/equipamento-celestial.dat").buffered()).use { entrada ->
                lerModelos(entrada)
                // The file must end right after the models.
                check(entrada.read() == -1)
            }
        }

        private fun lerModelos(entrada: DataInputStream) {
            // Assinatura "GL97" no início do arquivo
            check(entrada.readInt() == 0x474C3937)
            val texturas = IntArray(entrada.readUnsignedShort()) { lerTextura(entrada) }
            val totalModelos = entrada.readUnsignedShort()
            for (i in 0 until totalModelos) {
                val id = entrada.readUnsignedShort()
                val partes = entrada.readUnsignedShort()
                // Reloading an id releases its old meshes, and in selection mode its preview
                // bounds are rebuilt from scratch.
                modelos.remove(id)?.forEach { it.liberar() }
                if (selecao) {
                    limitesPrevia.remove(id)
                }
                val malhas = ArrayList<Malha>(partes)
                for (parte in 0 until partes) {
                    val textura = texturas[entrada.readUnsignedShort()]
                    // Part 0 of these models clamps at the edges instead of repeating.
                    if ((id == 6100 || id == 5020) && parte == 0) {
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textura)
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
                        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
                    }
                    val pes = when {
                        !selecao && (id == 6404 || (id in 4004..4054 && id % 5 == 4)) ->
                            solasRepouso.getOrPut(id) { ArrayList() }
                        !selecao && id == 6204 -> contatoDosPesCelestial
                        id == classe + 256 -> contatoDosPes
                        // The last part of these guard models is never collected as foot contact.
                        id == 761 && parte < partes - 1 -> contatoDosPesGuarda
                        id == 780 && parte < partes - 1 -> contatoDosPesGuardaCaminhada
                        else -> null
                    }
                    val quadrosEsperados = totalQuadrosBk.takeIf {
                        it > 0 && (id in 6320..6324 || id in 6330..6334)
                    }
                    val idPrevia = id.takeIf { selecao && (it in 3000..4054 || it in 6400..6404) }
                    // Ground items use ids 1024 to 1535, mapped to indices 0 to 511.
                    val itemChao = (id - 1024).takeIf { !selecao && it in 0 until 512 }
                    malhas.add(lerMalha(entrada, textura, pes, idPrevia, quadrosEsperados, itemChao))
                }
                modelos[id] = malhas
            }
        }

        private fun lerTextura(entrada: DataInputStream): Int {
            val tamanho = entrada.readInt()
            // Embedded images are limited to 4 MiB.
            require(tamanho in 1..4194304)
            val bytes = ByteArray(tamanho)
            entrada.readFully(bytes)
            val opcoes = BitmapFactory.Options()
            // Colour channels are kept unscaled by alpha.
            opcoes.inPremultiplied = false
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opcoes))
            val textura = criarTextura(bitmap, GLES30.GL_REPEAT)
            bitmap.recycle()
            return textura
        }

        private fun lerMalha(
            entrada: DataInputStream,
            textura: Int,
            pes: MutableList<FloatArray>? = null,
            idPrevia: Int? = null,
            quadrosEsperados: Int? = null,
            itemChao: Int? = null
        ): Malha {
            val quadros = entrada.readUnsignedByte()
            val contagemIndices = entrada.readInt()
            val total = entrada.readUnsignedShort()
            // When a frame count is expected, the mesh must match it exactly instead of falling in
            // 1..64.
            val quadrosValidos = if (quadrosEsperados == null) quadros in 1..64 else quadros == quadrosEsperados
            require(quadrosValidos && contagemIndices in 3..1000000 && total > 0)
            val uv = FloatArray(total * 2) { entrada.readFloat() }
            // Positions are shorts divided by 500, so 250 becomes 0.5 and the range is about
            // ±65.5.
            val pontos = FloatArray(quadros * total * 3) { entrada.readShort() / 500f }
            val indices = ShortArray(contagemIndices) { entrada.readShort() }
            if (itemChao != null) {
                // Jewels with a model rest along z, everything else along y.
                val eixoVertical = if (joiaComModelo(itemChao)) 2 else 1
                val minimo = (0 until total).minOf { pontos[it * 3 + eixoVertical] }
                // The lowest point across all parts of the item is kept.
                apoioItens.merge(itemChao, minimo) { atual, novo -> min(atual, novo) }
            }
            if (idPrevia != null) {
                // Pares (mínimo, máximo) de altura por quadro
                val limites = limitesPrevia.getOrPut(idPrevia) {
                    // Infinite starting values let the first vertex of each frame replace both
                    // bounds.
                    FloatArray(quadros * 2) { if (it % 2 == 0) Float.POSITIVE_INFINITY else Float.NEGATIVE_INFINITY }
                }
                // All parts sharing a preview id must have the same frame count.
                require(limites.size == quadros * 2)
                for (quadro in 0 until quadros) {
                    val minimo = quadro * 2
                    for (vertice in 0 until total) {
                        val z = pontos[(quadro * total + vertice) * 3 + 2]
                        limites[minimo] = min(limites[minimo], z)
                        limites[minimo + 1] = max(limites[minimo + 1], z)
                    }
                }
            }
            if (pes != null) {
                val eCaminhada = pes === contatoDosPes || pes === contatoDosPesCelestial
                require(!eCaminhada || quadros == 9)
                // Walk cycles must have 9 frames, and the last one is never tested for ground
                // contact.
                val quadrosDeContato = if (eCaminhada) quadros - 1 else quadros
                var limiteContato = 0.045f
                if (solasRepouso.values.any { it === pes }) {
                    // Rest soles measure contact from their own lowest z over all frames, plus
                    // 0.045, not from the ground plane.
                    limiteContato = 0.045f + (2 until pontos.size step 3).minOf { pontos[it] }
                }
                for (vertice in 0 until total) {
                    val inicio = vertice * 3
                    // Guarda a trajetória dos vértices que tocam o chão em algum quadro
                    if ((0 until quadrosDeContato).any { pontos[it * total * 3 + inicio + 2] <= limiteContato }) {
                        // Each frame takes three slots, so slot it reads frame it / 3 and axis it
                        // % 3; slot 4 is frame 1's y.
                        pes.add(FloatArray(quadros * 3) { pontos[it / 3 * total * 3 + inicio + it % 3] })
                    }
                }
            }
            return criarMalha(uv, pontos, indices, quadros, textura)
        }

        private fun prepararTerreno(novo: CyroVexLorencia.Cena) {
            // The old terrain and grass are released before new ones replace them.
            malhaTerreno?.liberar()
            val w = novo.fimX - novo.inicioX
            val h = novo.fimY - novo.inicioY
            val uv = FloatArray((w + 1) * (h + 1) * 2)
            val pontos = FloatArray((w + 1) * (h + 1) * 3)
            for (y in 0..h) {
                for (x in 0..w) {
                    val i = (w + 1) * y + x
                    pontos[i * 3] = (novo.inicioX + x).toFloat()
                    pontos[i * 3 + 1] = (novo.inicioY + y).toFloat()
                    // Stored heights are in hundredths of a unit.
                    pontos[i * 3 + 2] = novo.altura(novo.inicioX + x, novo.inicioY + y) / 100f
                    // Texture coordinates run from 0 to 1 across the whole grid.
                    uv[i * 2] = x.toFloat() / w
                    uv[i * 2 + 1] = y.toFloat() / h
                }
            }
            // Dois triângulos por célula da grade
            val indices = ShortArray(w * h * 6)
            var p = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val inicio = (w + 1) * y + x
                    // Indices are stored as shorts, so the grid must stay within 32768 vertices.
                    indices[p++] = inicio.toShort()
                    indices[p++] = (inicio + 1).toShort()
                    // With w = 2 the cell at 0 gives triangles (0, 1, 4) and (0, 4, 3).
                    indices[p++] = (inicio + w + 2).toShort()
                    indices[p++] = inicio.toShort()
                    indices[p++] = (inicio + w + 2).toShort()
                    indices[p++] = (inicio + w + 1).toShort()
                }
            }
            malhaTerreno = criarMalha(uv, pontos, indices, 1, 0)
            grama?.liberar()
            grama = criarGrama(novo, w, h)
            // The scene is assigned only after both meshes have been built.
            cena = novo
        }
    }

    companion object
}
