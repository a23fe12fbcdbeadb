/*
 * Streams a map's terrain file from assets in a single pass and uploads its contents to GL
 * textures for the given shader program, returning the raw terrain attribute bytes. Reads happen
 * strictly in file order: header, an optional small-material count, two 256×256 RGB maps, then
 * length-prefixed images, so each read depends on the previous ones. Every texture goes through
 * vincular, which creates it, binds it on a unit and points a sampler uniform there. Map 0 and the
 * other maps differ in header value, material counts and image sizes. A current GL context with
 * `programa` in use is required.
 */
package net.cyrovex.mobile

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.opengl.GLES30
import java.io.DataInputStream
import java.nio.ByteBuffer

/**
 * Carrega o terreno descrito em `chao-pc.dat` na pasta do mapa.
 */
internal object CyroVexTerrenoPc {
    private const val TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE
    private const val MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF

    /**
     * Carrega todas as texturas do terreno e retorna os bytes do mapa de terreno (192 KiB),
     * sem uma segunda leitura do arquivo de assets.
     */
    fun carregar(assets: AssetManager, programa: Int, mapa: Int = 0): ByteArray = DataInputStream(assets.open("${CyroVexMapas.pasta(mapa)}/chao-pc.dat").buffered()).use { entrada ->
        val terreno75 = mapa != 0
        // A header that does not match the map kind makes check throw IllegalStateException, and
        // use still closes the stream.
        check(entrada.readInt() == if (terreno75) 0x54533938 else 0x54533937)
        val pequenos = if (terreno75) entrada.readUnsignedShort() else 0
        // glUniform1i writes to the program currently in use, so `programa` must already be
        // active.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "totalMateriais"), if (terreno75) 14 else 9)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, "materiaisPequenos"), pequenos)

        // The attribute map must be read before the light map because both come from the same
        // stream. Each map takes 196,608 bytes.
        val atributos = carregarMapa(entrada, programa, "mapaTerreno", 1, GLES30.GL_RGB8UI, GLES30.GL_RGB_INTEGER)
        carregarMapa(entrada, programa, "luzTerreno", 2, GLES30.GL_RGB8, GLES30.GL_RGB)

        val unidade128 = 3
        val unidade256 = 4
        // For map 0, 5 layers of 128 plus 4 of 256 match its 9 images.
        val texturas128 = criarArray(programa, "materiais128", unidade128, 128, if (terreno75) 1 else 5)
        val texturas256 = criarArray(programa, "materiais256", unidade256, 256, if (terreno75) 14 else 4)
        val camadas128 = intArrayOf(0)
        val camadas256 = intArrayOf(0)
        val arquivos = if (terreno75) 14 else 9
        repeat(arquivos) { indice ->
            val comprimento = entrada.readInt()
            require(comprimento in 1..300_000)
            val imagem = ByteArray(comprimento).also(entrada::readFully)
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(imagem, 0, imagem.size))
            // For map 0, images 0, 2, 5 and 7 are 256×256 and the other five are 128×128, which
            // matches those layer counts.
            val grande = terreno75 || indice in intArrayOf(0, 2, 5, 7)
            val dimensao = if (grande) 256 else 128
            require(bitmap.width == dimensao && bitmap.height == dimensao)
            val argb = IntArray(dimensao * dimensao)
            bitmap.getPixels(argb, 0, dimensao, 0, 0, dimensao, dimensao)
            bitmap.recycle()
            val texeis = ByteBuffer.allocateDirect(dimensao * dimensao * 3)
            // Drops alpha and keeps R, G, B in order. For example, 0xFF336699 becomes the bytes
            // 0x33, 0x66, 0x99.
            argb.forEach { cor -> texeis.put((cor shr 16).toByte()).put((cor shr 8).toByte()).put(cor.toByte()) }
            // Rewinds the buffer to position 0 so GL reads it from the start.
            texeis.flip()
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + if (grande) unidade256 else unidade128)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, if (grande) texturas256 else texturas128)
            GLES30.glTexSubImage3D(
                GLES30.GL_TEXTURE_2D_ARRAY,
                0,
                0,
                0,
                if (grande) camadas256[0]++ else camadas128[0]++,
                dimensao,
                dimensao,
                1,
                GLES30.GL_RGB,
                GLES30.GL_UNSIGNED_BYTE,
                texeis,
            )
        }
        // This covers units 3 and 4 for map 0 but only unit 4 otherwise. Mipmaps are built only
        // after every layer has been uploaded.
        for (indice in (if (terreno75) 4 else 3) until 5) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + indice)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D_ARRAY)
            if (GLES30.glGetString(GLES30.GL_EXTENSIONS).orEmpty().split(' ').any { it == "GL_EXT_texture_filter_anisotropic" }) {
                val valor = FloatArray(1)
                GLES30.glGetFloatv(MAX_TEXTURE_MAX_ANISOTROPY_EXT, valor, 0)
                // The anisotropy is the device maximum clamped to the range 1 to 8.
                GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D_ARRAY, TEXTURE_MAX_ANISOTROPY_EXT, valor[0].coerceIn(1f, 8f))
            }
        }
        // Leaves unit 0 active, so later binds elsewhere do not replace the terrain textures on
        // units 1 to 4.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        atributos
    }

    /** Lê um mapa RGB de 256×256 texeis (192 KiB), envia-o como textura e devolve os bytes lidos. */
    private fun carregarMapa(
        entrada: DataInputStream,
        programa: Int,
        nome: String,
        unidade: Int,
        formatoInterno: Int,
        formato: Int,
    ): ByteArray {
        // 256 × 256 × 3 = 196,608 bytes. readFully throws EOFException if the stream is shorter.
        val armazenamento = ByteArray(256 * 256 * 3)
        entrada.readFully(armazenamento)
        val dados = ByteBuffer.allocateDirect(armazenamento.size).apply { put(armazenamento); flip() }
        vincular(programa, nome, unidade, GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            formatoInterno,
            256,
            256,
            0,
            formato,
            GLES30.GL_UNSIGNED_BYTE,
            dados,
        )
        // Nearest filtering keeps the texel values exact. Integer formats such as RGB8UI cannot be
        // filtered linearly.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        return armazenamento
    }

    /** Aloca um array de texturas de materiais com todos os níveis de mipmap. */
    private fun criarArray(programa: Int, nome: String, unidade: Int, dimensao: Int, camadas: Int): Int {
        val textura = vincular(programa, nome, unidade, GLES30.GL_TEXTURE_2D_ARRAY)
        // The level counts 9 and 8 are log2 of 256 and 128, plus one. This makes a full mipmap
        // chain for glGenerateMipmap to fill later.
        GLES30.glTexStorage3D(
            GLES30.GL_TEXTURE_2D_ARRAY,
            if (dimensao == 256) 9 else 8,
            GLES30.GL_RGB8,
            dimensao,
            dimensao,
            camadas,
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D_ARRAY,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR_MIPMAP_LINEAR,
        )
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        // Repeat wrapping lets material textures tile across the terrain.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT)
        return textura
    }

    /**
     * Cria uma textura, liga-a à unidade indicada e aponta o sampler `nome` do programa para essa unidade.
     */
    private fun vincular(programa: Int, nome: String, unidade: Int, alvo: Int): Int {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unidade)
        GLES30.glBindTexture(alvo, ids[0])
        // The sampler is bound to the unit number, not the texture id, and the setting applies to
        // the currently used program.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(programa, nome), unidade)
        return ids[0]
    }
}
