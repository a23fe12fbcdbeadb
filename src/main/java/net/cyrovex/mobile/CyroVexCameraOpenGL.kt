/*
 * Builds a combined projection-and-view matrix for a camera orbiting a point with Z as up, then
 * uses that matrix to turn a touch in pixels (y pointing down) into a pick. alvo inverts the
 * matrix to cast a ray onto the terrain, while npcNoToque and apoioNoToque project candidates
 * forward and keep the one whose screen box holds the touch and whose centre is closest. The
 * matriz the three pick methods take is the array that projetar returns.
 */
package net.cyrovex.mobile

import android.opengl.Matrix
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object CyroVexCameraOpenGL {
    fun projetar(largura: Int, altura: Int, x: Float, y: Float, z: Float,
                 giro: Float, elevacao: Float, zoom: Float): FloatArray {
        val tangente = Math.tan(Math.toRadians(25.0)).toFloat()
        // Distance at which a view `altura` pixels tall exactly fills the 50° vertical field of
        // view, whose half angle is 25°.
        val distanciaReferencia = altura * 0.5f / tangente
        // Pixels per world unit chosen so at least 27 units fit across and 15 down; for 1080x1920
        // this is max(40, 128) = 128.
        val escala = max(largura / 27f, altura / 15f)
        // A higher zoom or scale brings the camera closer to the target.
        val distancia = distanciaReferencia / (sqrt(2.0f) * escala * zoom)
        // The -45° offset means giro 0 places the eye along the diagonal between the +X and +Y
        // axes.
        val azimute = Math.toRadians((giro - 45f).toDouble())
        val inclinacao = Math.toRadians(elevacao.toDouble())
        val horizontal = cos(inclinacao).toFloat() * distancia
        val vertical = sin(inclinacao).toFloat() * distancia
        val eyeX = x + cos(azimute).toFloat() * horizontal
        val eyeY = y + sin(azimute).toFloat() * horizontal
        val eyeZ = z + vertical
        val visao = FloatArray(16)
        Matrix.setLookAtM(visao, 0, eyeX, eyeY, eyeZ, x, y, z, 0f, 0f, 1f)
        val perspectiva = FloatArray(16)
        Matrix.perspectiveM(perspectiva, 0, 50f, largura.toFloat() /
            altura, 0.22f, 110f)
        // desloca verticalmente a projeção (cisalhamento da câmera)
        perspectiva[9] = 0.1f
        val projecao = FloatArray(16)
        // Perspective times view, so a world point is first moved into camera space and then
        // projected.
        Matrix.multiplyMM(projecao, 0, perspectiva, 0, visao, 0)
        return projecao
    }

    fun alvo(matriz: FloatArray, toqueX: Float, toqueY: Float, largura: Int, altura: Int,
             cena: CyroVexLorencia.Cena): CyroVexMovimento.Posicao? {
        val inversa = FloatArray(16)
        // If the matrix is singular there is no ray to cast, so the method returns null.
        if (!Matrix.invertM(inversa, 0, matriz, 0)) return null
        val ndcX = toqueX * 2f / largura - 1f
        // Screen y is flipped, so a touch at the exact centre gives (0, 0) and a touch at the top
        // edge gives ndcY = 1.
        val ndcY = 1f - 2f * toqueY / altura
        val perto = FloatArray(4)
        val longe = FloatArray(4)
        Matrix.multiplyMV(perto, 0, inversa, 0, floatArrayOf(ndcX, ndcY, -1f, 1f), 0)
        Matrix.multiplyMV(longe, 0, inversa, 0, floatArrayOf(ndcX, ndcY, 1f, 1f), 0)
        // Dividing by w turns the near-plane and far-plane homogeneous points into world
        // coordinates.
        for (indice in 0 until 3) {
            perto[indice] /= perto[3]
            longe[indice] /= longe[3]
        }
        // Tile heights are divided by 100 here, matching the ground height used in npcNoToque.
        return CyroVexRaioTerreno.intersecao(perto, longe, cena.inicioX, cena.inicioY,
            cena.fimX, cena.fimY) { tileX, tileY ->
            cena.altura(tileX, tileY) / 100f
        }
    }

    fun npcNoToque(matriz: FloatArray, toqueX: Float, toqueY: Float, largura: Int, altura: Int,
                   cena: CyroVexLorencia.Cena, npcs: List<CyroVexHudPackets.Npc>): CyroVexHudPackets.Npc? {
        var melhor: CyroVexHudPackets.Npc? = null
        var melhorDistancia = Float.MAX_VALUE
        val ponto = FloatArray(4)
        val projetado = FloatArray(4)
        ponto[3] = 1f
        val agora = SystemClock.uptimeMillis()
        for (npc in npcs) {
            if (npc.morreu != null) continue
            val xVisual = npc.xVisual(agora)
            val yVisual = npc.yVisual(agora)
            // Ignores NPCs whose rounded position lies outside the loaded scene bounds.
            if (xVisual.toInt() !in cena.inicioX until cena.fimX || yVisual.toInt() !in cena.inicioY
                until cena.fimY) continue
            ponto[0] = xVisual
            ponto[1] = yVisual
            ponto[2] = CyroVexRaioTerreno.alturaNaMalha(xVisual, yVisual, cena::altura) / 100f
            Matrix.multiplyMV(projetado, 0, matriz, 0, ponto, 0)
            // A w of zero or less means the point is behind the camera.
            if (projetado[3] <= 0f) continue
            val baseY = (0.5f - 0.5f * projetado[1] / projetado[3]) * altura
            // The top of the body is placed 2 units above the ground beneath the feet.
            ponto[2] += 2f
            Matrix.multiplyMV(projetado, 0, matriz, 0, ponto, 0)
            if (projetado[3] <= 0f) continue
            val topoY = (0.5f - 0.5f * projetado[1] / projetado[3]) * altura
            val centroX = (0.5f + 0.5f * projetado[0] / projetado[3]) * largura
            val alturaTela = baseY - topoY
            // The hit box extends 14% of the on-screen height below the feet and 10% above the
            // head, and its half-width is 40% of that height.
            if (alturaTela <= 0f || toqueY > baseY + alturaTela * 0.14f ||
                toqueY < topoY - alturaTela * 0.1f ||
                abs(toqueX - centroX) > alturaTela * 0.4f) continue
            val centroY = (baseY + topoY) / 2f
            // Compares squared distances to the box centre; on a tie the earlier entry in the list
            // wins.
            val distancia = (toqueX - centroX) * (toqueX - centroX) + (toqueY - centroY) *
                (toqueY - centroY)
            if (distancia < melhorDistancia) {
                melhorDistancia = distancia
                melhor = npc
            }
        }
        return melhor
    }

    fun apoioNoToque(matriz: FloatArray, toqueX: Float, toqueY: Float, largura: Int, altura: Int,
                     cena: CyroVexLorencia.Cena, apoios: List<CyroVexApoioParede>): CyroVexApoioParede? {
        var melhor: CyroVexApoioParede? = null
        var melhorDistancia = Float.MAX_VALUE
        val projetado = FloatArray(4)
        val ponto = floatArrayOf(0f, 0f, 0f, 1f)
        for (apoio in apoios) {
            if (apoio.x < cena.inicioX || apoio.x >= cena.fimX || apoio.y < cena.inicioY ||
                apoio.y >= cena.fimY) continue
            ponto[0] = apoio.x
            ponto[1] = apoio.y
            // The centre of the body is placed lower for a sitting support than for a standing
            // one.
            ponto[2] = apoio.z + if (apoio.sentado) 0.56f else 1.1f
            Matrix.multiplyMV(projetado, 0, matriz, 0, ponto, 0)
            if (projetado[3] <= 0f) continue
            val centroX = (0.5f + 0.5f * projetado[0] / projetado[3]) * largura
            val centroY = (0.5f - 0.5f * projetado[1] / projetado[3]) * altura
            // Dividing by w makes the box shrink as the support gets farther from the camera.
            val tamanho = altura * (if (apoio.sentado) 0.42f else 0.53f) / projetado[3]
            // The box is 0.62 times tamanho wide on each side and tamanho tall on each side of its
            // centre.
            if (abs(toqueX - centroX) > tamanho * 0.62f ||
                abs(toqueY - centroY) > tamanho) continue
            val distancia = (toqueX - centroX) * (toqueX - centroX) + (toqueY - centroY) *
                (toqueY - centroY)
            if (distancia < melhorDistancia) {
                melhorDistancia = distancia
                melhor = apoio
            }
        }
        return melhor
    }
}
