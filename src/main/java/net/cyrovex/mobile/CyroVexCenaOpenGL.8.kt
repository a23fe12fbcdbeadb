package net.cyrovex.mobile

import android.content.Context
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import java.io.DataInputStream
import kotlin.math.abs


class CyroVexCenaOpenGL(context: Context) : GLSurfaceView(context) {

	private class Motor(
		private val context: Context,
		private val classe: Int,
		private val mapa: Int,
		private val pronto: (Boolean) -> Unit
	) : GLSurfaceView.Renderer {

		private var totalQuadrosBk = 0

		private var objetos = emptyList<Objeto>()
		private var janelas = emptyList<Objeto>()
		@Volatile private var fonte: Objeto? = null
		private var ligacoesVoo = FloatArray(0)
		private var ligacoesBk = FloatArray(0)

		private val modelos = mutableMapOf<Int, List<Malha>>()
		private val acoesBk = mutableMapOf<Int, AcaoBk>()

		private val contatoDosPes = mutableListOf<FloatArray>()
		private val contatoDosPesCelestial = mutableListOf<FloatArray>()
		private val contatoDosPesGuarda = mutableListOf<FloatArray>()
		private val contatoDosPesGuardaCaminhada = mutableListOf<FloatArray>()

		// preenchidos a cada carga de aranha-lorencia.dat
		private val quadrosAranha: IntArray
		private val inicioAranha: IntArray

		private val empunhaduras = mutableMapOf<Int, FloatArray>()
		private val costas = mutableMapOf<Int, FloatArray>()

		private val ponto = FloatArray(4)
		private val clip = FloatArray(4)

		private val quadrosMonstros = mutableMapOf<Int, IntArray>()

		private fun marcadorInvisivelNoPc(tipo: Int): Boolean =
			when (mapa) {
				0 -> tipo == 133
				1 -> tipo == 15060
				2 -> tipo == 15091 || tipo == 15100
				3 -> tipo == 15038
				7 -> tipo == 15039
				else -> false
			}

		// tipos de bicho que têm arquivo extra-<tipo>.dat nos assets
		private val catalogoBichos: Set<Int> by lazy {
			// A null listing becomes empty, and names not matching extra-<int>.dat are dropped.
			context.assets.list("cyrovex/monstros")
				.orEmpty()
				.mapNotNull { item ->
					if (!item.startsWith("extra-")) {
						null
					} else {
						item.removePrefix("extra-").removeSuffix(".dat").toIntOrNull()
					}
				}
				.toSet()
		}

		private fun visivel(objeto: Objeto, quadro: Quadro): Boolean {
			// This cheap box test rejects anything more than 39 units from the frame centre on
			// either axis before any matrix multiply runs.
			if (abs(objeto.x - quadro.centroX) > 39f || abs(objeto.y - quadro.centroY) > 39f) {
				return false
			}
			ponto[0] = objeto.x
			ponto[1] = objeto.y
			ponto[2] = objeto.z + 1f
			ponto[3] = 1f
			Matrix.multiplyMV(clip, 0, quadro.matriz, 0, ponto, 0)
			// The margin widens the clip-space test past w, so objects partly off screen still
			// count as visible. With w = 10, any |x| and |y| below 22 is accepted.
			val margem = clip[3] + 12f
			return abs(clip[0]) < margem && abs(clip[1]) < margem
		}

		private var inicializado = false

		private fun carregarBichosVisiveis(npcs: List<CyroVexHudPackets.Npc>) {
			val tipos = npcs.asSequence().map { it.tipo }.distinct()
				.filter { catalogoBichos.contains(it) && !modelos.containsKey(it + 512) }
				.take(2)
			tipos.forEach { tipo ->
				val altura = DataInputStream(context.assets.open("cyrovex/monstros/extra-$tipo.dat").buffered()).use { entrada ->
					quadrosMonstros[tipo] = IntArray(5) { entrada.readUnsignedByte() }
					val lida = entrada.readFloat()
					lerModelos(entrada)
					// The file must end exactly after the models. Leftover bytes throw
					// IllegalStateException.
					check(entrada.read() == -1)
					lida
				}
				// A new map is built instead of mutating the old one, so readers of the volatile
				// field always see a complete map.
				alturasBichos = alturasBichos + (tipo to altura)
			}
		}

		private fun falhar(erro: Exception) {
			inicializado = false
			Log.e("CyroVexOpenGL", "Cena 3D indisponível", erro)
			pronto(false)
		}

		private fun carregarModelos() {
			carregarRepouso("mundo-repouso.dat")
			DataInputStream(context.assets.open("cyrovex/lorencia/impacto-pc.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/npcs-pc.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			contatoDosPes.clear()
			contatoDosPesCelestial.clear()
			contatoDosPesGuarda.clear()
			contatoDosPesGuardaCaminhada.clear()
			carregarLigacoes("empunhaduras.dat", 2, empunhaduras)
			carregarLigacoes("costas-armas.dat", 1, costas)
			prepararLigacoesRepouso()
			DataInputStream(context.assets.open("cyrovex/lorencia/espadas.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/lorencia-3d.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				// The model for the player's class must be stored under classe + 256.
				check(modelos.containsKey(classe + 256))
				if (mapa == 0) {
					objetos = lerObjetos(entrada)
				}
			}
			carregarEquipamentoCelestial()
			val arquivos = context.assets.list("cyrovex/monstros").orEmpty()
			if ("mapa-$mapa.dat" in arquivos) {
				DataInputStream(context.assets.open("cyrovex/monstros/mapa-$mapa.dat").buffered()).use { entrada ->
					quadrosMonstros.clear()
					repeat(entrada.readUnsignedShort()) {
						val tipo = entrada.readUnsignedShort()
						quadrosMonstros[tipo] = IntArray(5) { entrada.readUnsignedByte() }
					}
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
			}
			if (mapa == 0) {
				DataInputStream(context.assets.open("cyrovex/lorencia/guarda-caminhada.dat").buffered()).use { entrada ->
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
				DataInputStream(context.assets.open("cyrovex/lorencia/aranha-lorencia.dat").buffered()).use { entrada ->
					// cada animação da aranha começa logo após o fim da anterior
					var inicio = 0
					// Counts 3 and 5 give starts 0 and 3. A zero count throws
					// IllegalArgumentException.
					for (i in quadrosAranha.indices) {
						inicioAranha[i] = inicio
						val quadros = entrada.readUnsignedByte()
						require(quadros > 0)
						quadrosAranha[i] = quadros
						inicio += quadros
					}
					lerModelos(entrada)
					check(entrada.read() == -1)
				}
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/magias-bk.dat").buffered()).use { entrada ->
				acoesBk.clear()
				totalQuadrosBk = 0
				for (magia in MAGIAS_BK) {
					val quadros = entrada.readUnsignedByte()
					// Each count must equal the animation's frame count plus 2, or loading fails.
					check(quadros == CyroVexAnimacaoBk.quadros(magia) + 2)
					// Offsets are cumulative. Counts 10 and 12 give starts 0 and 10 and a total of
					// 22.
					acoesBk[magia] = AcaoBk(totalQuadrosBk, quadros)
					totalQuadrosBk += quadros
				}
				// Each frame holds three 4x4 matrices, so a total of 22 frames reads 1056 floats.
				ligacoesBk = FloatArray(totalQuadrosBk * 3 * 16) { entrada.readFloat() }
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			DataInputStream(context.assets.open("cyrovex/lorencia/voo-bk.dat").buffered()).use { entrada ->
				lerLigacoesVoo(entrada)
				lerModelos(entrada)
				check(entrada.read() == -1)
			}
			// Lorencia takes its objects from lorencia-3d.dat, so objetos.dat is never read for
			// map 0.
			if (mapa == 0) {
				janelas = objetos.filter { it.tipo == 122 }
				fonte = objetos.firstOrNull { it.tipo == 105 }
				return
			}
			DataInputStream(context.assets.open(CyroVexMapas.pasta(mapa) + "/objetos.dat").buffered()).use { entrada ->
				lerModelos(entrada)
				objetos = lerObjetos(entrada)
				check(entrada.read() == -1)
			}
		}

		private fun lerLigacoesVoo(entrada: DataInputStream) {
			// 576 floats make 36 4x4 matrices.
			ligacoesVoo = FloatArray(576) { entrada.readFloat() }
		}

		@Volatile var alturasBichos: Map<Int, Float> = emptyMap(); private set
	}
}
