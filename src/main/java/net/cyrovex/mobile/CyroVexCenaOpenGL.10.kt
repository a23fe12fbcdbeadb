package net.cyrovex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES30.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.ranges.coerceIn

class CyroVexCenaOpenGL(
    context: Context
) : GLSurfaceView(context) {

    /**
     * The GL calls here need a current GL ES 3.0 context, which GLSurfaceView provides on its
     * render thread.
     */
    private class Motor(
        private val mapa: Int
    ) : GLSurfaceView.Renderer {

        /**
         * This holds the location of the fase uniform passed to glUniform1f.
         */
        private var fase = 0
        private var texturaGrama = 0
        /**
         * This must be assigned before materialEm runs, since reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var materiaisTerreno: ByteArray

        private fun criarGrama(
            cena: CyroVexLorencia.Cena,
            tamanhoX: Int,
            tamanhoY: Int
        ): Malha? {
            // Grass is built only for mapa 0, and every other map gets null.
            if (mapa != 0) return null

            // The arrays are sized for tamanhoX * tamanhoY tiles, so the cena range must not hold
            // more tiles than that.
            var tiles = 0
            val uvs = FloatArray(
                tamanhoX * tamanhoY * 8
            )
            val pontos = FloatArray(
                tamanhoX * tamanhoY * 12
            )
            val ids = ShortArray(
                tamanhoX * tamanhoY * 6
            )
            for (y in cena.inicioY until cena.fimY) {
                for (x in cena.inicioX until cena.fimX) {
                    // A tile gets grass only when its channel 0 is 0 and channel 2 is 0 at all
                    // four of its corners. Because materialEm wraps, corners past 255 read row or
                    // column 0.
                    if (
                        materialEm(x, y, 0) != 0 ||
                        materialEm(x, y, 2) != 0 ||
                        materialEm(x + 1, y, 2) != 0 ||
                        materialEm(x, y + 1, 2) != 0 ||
                        materialEm(x + 1, y + 1, 2) != 0
                    ) {
                        continue
                    }

                    // Picks one of the four grass columns in the texture per tile.
                    val fase = (
                        (
                            (x + ((y xor (y shr 2)) * 73))
                            and 3
                        ) * 0.25f
                    )
                    // Each grass quad stands along the tile diagonal from (x, y) to (x + 1, y +
                    // 1). Corners 0 and 1 form the top edge, raised 1.28 above the ground and
                    // shifted 0.5 toward negative x. Corners 2 and 3 sit on the terrain, whose
                    // height is divided by 100 to get world units.
                    for (canto in 0 until 4) {
                        val deslocamentoX = canto and 1
                        val acima = canto < 2
                        val mundoX = x + deslocamentoX
                        val posicao = (
                            tiles * 12 +
                                canto * 3
                            )
                        val imagem = (
                            tiles * 8 +
                                canto * 2
                            )
                        pontos[posicao] = (
                            mundoX -
                                if (acima) 0.5f
                                else 0f
                            )
                        pontos[posicao + 1] = (
                            y + deslocamentoX
                                ).toFloat()
                        pontos[posicao + 2] = (
                            cena.altura(
                                mundoX,
                                y + deslocamentoX
                            ) / 100f +
                                if (acima) 1.28f
                                else 0f
                            )
                        // The column offset is 0, 0.25, 0.5 or 0.75. At x = 5, y = 4 it is ((4 xor
                        // 1) * 73 + 5) and 3 = 2, so u runs from 0.5 to 0.75. The local fase hides
                        // the uniform-location field of the same name.
                        uvs[imagem] = fase +
                            deslocamentoX * 0.25f
                        // v is 0 at the top corners, and the mode 6 vertex shader weights its sway
                        // by 1 - v, so only the top edge moves.
                        uvs[imagem + 1] = if (acima) {
                            0f
                        } else {
                            1f
                        }
                    }
                    val primeiro = tiles * 4
                    val indice = tiles * 6
                    // Indices are narrowed to Short but drawn as GL_UNSIGNED_SHORT. Values above
                    // 32767 wrap negative here and are read back as unsigned, so the highest
                    // vertex, 4 * tiles - 1, fits while tiles is at most 16384.
                    ids[indice] = primeiro.toShort()
                    ids[indice + 1] = (primeiro + 1).toShort()
                    // Triangles (0, 1, 3) and (0, 3, 2) cover the quad, with corners 0 and 1 on
                    // top and 2 and 3 at the ground.
                    ids[indice + 2] = (primeiro + 3).toShort()
                    ids[indice + 3] = primeiro.toShort()
                    ids[indice + 4] = (primeiro + 3).toShort()
                    ids[indice + 5] = (primeiro + 2).toShort()
                    tiles++
                }
            }

            // No mesh is built when no tile qualifies. Otherwise the arrays are trimmed to the
            // tiles actually written before upload.
            return if (tiles == 0) {
                null
            } else {
                criarMalha(
                    uvs.copyOf(tiles * 8),
                    pontos.copyOf(tiles * 12),
                    ids.copyOf(tiles * 6),
                    1,
                    texturaGrama
                )
            }
        }

        // Terrain is a wrapping 256x256 grid with three material bytes per tile.
        private fun materialEm(
            x: Int,
            y: Int,
            canal: Int
        ): Int {
            // For example, x = 1, y = 2, canal 2 gives tile 513 and byte 1541. materiaisTerreno
            // needs at least 256 * 256 * 3 = 196608 bytes, and each byte is read unsigned, 0 to
            // 255.
            val tile = (
                ((y and 0xff) *
                    256) +
                    (x and 0xff)
                )
            return (
                materiaisTerreno[
                    tile * 3 + canal
                ].toInt() and 0xff
            )
        }

        private fun criarTextura(
            bitmap: Bitmap,
            borda: Int
        ): Int {
            val ids = IntArray(1)
            glGenTextures(1, ids, 0)
            glBindTexture(GL_TEXTURE_2D, ids[0])
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR_MIPMAP_LINEAR
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR
            )
            // The wrap mode borda applies to both S and T.
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                borda
            )
            glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                borda
            )
            GLUtils.texImage2D(
                GL_TEXTURE_2D,
                0,
                bitmap,
                0
            )
            // Mipmaps are required because the minifying filter samples them, and without them the
            // texture is incomplete. The texture stays bound after return.
            glGenerateMipmap(GL_TEXTURE_2D)
            return ids[0]
        }

        private fun criarMalha(
            uvs: FloatArray,
            pontos: FloatArray,
            ids: ShortArray,
            quadros: Int,
            textura: Int
        ): Malha {
            val buffers = IntArray(2)
            val arrays = IntArray(1)
            glGenBuffers(2, buffers, 0)
            glGenVertexArrays(1, arrays, 0)
            // The VAO is bound before any buffer so that the element buffer binding and the
            // attribute pointers below are recorded in it. Binding GL_ELEMENT_ARRAY_BUFFER first
            // would store it in whatever VAO was bound before. The VAO is still bound on return.
            glBindVertexArray(arrays[0])

            // UVs and positions are packed as two consecutive blocks rather than interleaved. This
            // is why every attribute uses stride 0 and positions start at uvs.size * 4 bytes. All
            // frames share the one UV block.
            val vertices = ByteBuffer.allocateDirect(
                (uvs.size + pontos.size) * 4
            ).order(
                ByteOrder.nativeOrder()
            ).asFloatBuffer()
            vertices.put(uvs).put(pontos).flip()
            glBindBuffer(
                GL_ARRAY_BUFFER,
                buffers[0]
            )
            glBufferData(
                GL_ARRAY_BUFFER,
                vertices.remaining() * 4,
                vertices,
                GL_STATIC_DRAW
            )

            val indices = ByteBuffer.allocateDirect(
                ids.size * 2
            ).order(
                ByteOrder.nativeOrder()
            ).asShortBuffer()
            indices.put(ids).flip()
            glBindBuffer(
                GL_ELEMENT_ARRAY_BUFFER,
                buffers[1]
            )
            glBufferData(
                GL_ELEMENT_ARRAY_BUFFER,
                indices.remaining() * 2,
                indices,
                GL_STATIC_DRAW
            )

            val pt0 = uvs.size * 4
            glVertexAttribPointer(
                0,
                2,
                GL_FLOAT,
                false,
                0,
                0
            )
            // The current, next and rest positions all start at frame 0. For animated meshes,
            // desenhar moves attributes 1 and 2, while attribute 3 stays on frame 0.
            glVertexAttribPointer(
                1,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            glVertexAttribPointer(
                2,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            glVertexAttribPointer(
                3,
                3,
                GL_FLOAT,
                false,
                0,
                pt0
            )
            for (i in 0 until 4) {
                glEnableVertexAttribArray(i)
            }

            return Malha(
                arrays[0],
                buffers[0],
                buffers[1],
                textura,
                ids.size,
                pontos.size / quadros * 4,
                quadros
            )
        }

        /**
         * Binding the VAO brings back the element buffer and attribute pointers set up in
         * criarMalha.
         */
        private fun desenhar(
            malha: Malha,
            quadro: Float = 0f,
            primeiro: Int = 0,
            quadrosCiclo: Int = 1
        ) {
            glBindVertexArray(malha.vao)
            glBindTexture(
                GL_TEXTURE_2D,
                malha.textura
            )
            if (malha.quadros > 1) {
                // Clamping keeps both frame indices between primeiro and primeiro + quadrosCiclo -
                // 1, and the next frame wraps back to primeiro after the last one. quadrosCiclo
                // must be at least 1, because coerceIn(0, -1) throws and the modulo divides by it.
                // The weight sent as fase is the fractional part only while quadro lies in [0,
                // quadrosCiclo).
                val atual = floor(quadro).toInt()
                    .coerceIn(0, quadrosCiclo - 1)
                val indiceAtual = primeiro + atual
                val indiceProximo = primeiro +
                    (atual + 1) % quadrosCiclo
                // The buffer holds every UV first and then each frame's positions, so the UV block
                // is two thirds of one frame's position bytes. For example, 100 vertices per frame
                // give porQuadro 1200 and pt0 800, and frame i starts at 800 + 1200 * i.
                val pt0 = malha.porQuadro * 2 / 3
                // glVertexAttribPointer reads the buffer currently bound to GL_ARRAY_BUFFER, and
                // binding the VAO does not restore that binding, so it is bound again before
                // attributes 1 and 2 are repointed. The new offsets are stored in the VAO and stay
                // in effect for later draws of this mesh.
                glBindBuffer(
                    GL_ARRAY_BUFFER,
                    malha.vertices
                )
                glVertexAttribPointer(
                    1,
                    3,
                    GL_FLOAT,
                    false,
                    0,
                    pt0 + malha.porQuadro * indiceAtual
                )
                glVertexAttribPointer(
                    2,
                    3,
                    GL_FLOAT,
                    false,
                    0,
                    pt0 + malha.porQuadro * indiceProximo
                )
                glUniform1f(
                    fase,
                    quadro - atual
                )
            } else {
                // Single-frame meshes point attributes 1, 2 and 3 at the same positions, so a
                // weight of 0 draws them unchanged.
                glUniform1f(fase, 0f)
            }
            glDrawElements(
                GL_TRIANGLES,
                malha.quantidade,
                GL_UNSIGNED_SHORT,
                0
            )
        }

        private fun compilar(
            tipo: Int,
            fonte: String
        ): Int {
            val id = glCreateShader(tipo)
            // trimIndent drops the leading blank line and the common indentation, so #version 300
            // es becomes the very first line, as GLSL ES requires.
            glShaderSource(id, fonte.trimIndent())
            glCompileShader(id)
            val status = IntArray(1)
            glGetShaderiv(
                id,
                GL_COMPILE_STATUS,
                status,
                0
            )
            if (status[0] != GL_TRUE) {
                // A failed compile throws IllegalStateException carrying the driver's info log.
                error(
                    glGetShaderInfoLog(id)
                )
            }
            return id
        }

        private fun criarPrograma(): Int {
            // In mode 6, adding topo * 0.5 to x undoes the 0.5 lean that criarGrama gives top
            // corners, so both edges of a blade take light from the same root tile. The sway grows
            // from 0 at the ground to 0.10 at the top. In mode 7 the amplitude is 0.05 per unit
            // above the model origin, capped at 0.10 from 2 units up. In mode 0 the tile is masked
            // to 255 to match the wrapping 256x256 map.
            val vert = compilar(
                GL_VERTEX_SHADER,
                """
                #version 300 es
                layout(location=0) in vec2 uv;
                layout(location=1) in vec3 ponto;
                layout(location=2) in vec3 proximo;
                layout(location=3) in vec3 repouso;
                uniform mat4 camera;
                uniform mat4 modelo;
                uniform float fase;
                uniform float pesoAndar;
                uniform float tempoVento;
                uniform highp int modo;
                uniform highp usampler2D mapaTerreno;
                uniform highp sampler2D luzTerreno;
                out vec2 textura;
                out vec3 mundo;
                out vec4 materialTerreno;
                void main() {
                    vec3 pose = mix(
                        repouso,
                        mix(ponto, proximo, fase),
                        pesoAndar
                    );
                    vec4 posicao = modelo * vec4(pose, 1.0);
                    materialTerreno = vec4(1.0);
                    if (modo == 6) {
                        float topo = 1.0 - uv.y;
                        vec2 raiz = ponto.xy +
                            vec2(topo * 0.5, 0.0);
                        posicao.y += sin(
                            raiz.x * 5.0 + tempoVento
                        ) * 0.10 * topo;
                        materialTerreno.rgb = texelFetch(
                            luzTerreno,
                            ivec2(raiz) & ivec2(255),
                            0
                        ).rgb;
                    } else if (modo == 7) {
                        float altura = max(
                            posicao.z - modelo[3].z,
                            0.0
                        );
                        posicao.y += sin(
                            modelo[3].x * 5.0 + tempoVento
                        ) * min(altura * 0.05, 0.10);
                    }
                    gl_Position = camera * posicao;
                    mundo = posicao.xyz;
                    textura = uv;
                    if (modo == 0) {
                        ivec2 tile = ivec2(ponto.xy) &
                            ivec2(255);
                        float alpha = float(
                            texelFetch(mapaTerreno, tile, 0).b
                        ) / 255.0;
                        materialTerreno = vec4(
                            texelFetch(
                                luzTerreno,
                                tile,
                                0
                            ).rgb,
                            alpha
                        );
                    }
                }
                """
            )
            // Derivatives of mundo.xy are taken before any branch and passed to textureGrad,
            // because implicit derivatives are undefined inside the non-uniform branches. With 14
            // materials, each id is its own layer, and bit id of materiaisPequenos picks scale 0.5
            // over 0.25. Otherwise fatias maps ids 0 to 8 onto five layers: ids 0, 2, 5 and 7 come
            // from materiais256 at 0.25 and the rest from materiais128 at 0.5. The overlay
            // replaces the base outright when all four corner alphas are 255, and otherwise blends
            // only above 0.25. luz ranges from 0.72 to 1.02.
            val frag = compilar(
                GL_FRAGMENT_SHADER,
                """
                #version 300 es
                precision highp float;
                in vec2 textura;
                in vec3 mundo;
                in vec4 materialTerreno;
                uniform sampler2D imagem;
                uniform sampler2D cromoPc;
                uniform float faseCromo;
                uniform float opacidadeGolpe;
                uniform float fluxoAgua;
                uniform highp int modo;
                uniform highp usampler2D mapaTerreno;
                uniform highp sampler2DArray materiais128;
                uniform highp sampler2DArray materiais256;
                uniform int totalMateriais;
                uniform int materiaisPequenos;
                out vec4 cor;
                vec3 amostrar(
                    int id,
                    vec2 dx,
                    vec2 dy
                ) {
                    if (totalMateriais == 14) {
                        float escala = ((materiaisPequenos >> id) & 1) == 1
                            ? 0.5
                            : 0.25;
                        return textureGrad(
                            materiais256,
                            vec3(mundo.xy * escala, float(id)),
                            dx * escala,
                            dy * escala
                        ).rgb;
                    }
                    const int fatias[9] = int[9](
                        0,
                        0,
                        1,
                        1,
                        2,
                        2,
                        3,
                        3,
                        4
                    );
                    float camada = float(fatias[id]);
                    if (id == 0 || id == 2 || id == 5 || id == 7) {
                        return textureGrad(
                            materiais256,
                            vec3(mundo.xy * 0.25, camada),
                            dx * 0.25,
                            dy * 0.25
                        ).rgb;
                    }
                    return textureGrad(
                        materiais128,
                        vec3(mundo.xy * 0.5, camada),
                        dx * 0.5,
                        dy * 0.5
                    ).rgb;
                }
                void main() {
                    if (modo == 0) {
                        vec2 dx = dFdx(mundo.xy);
                        vec2 dy = dFdy(mundo.xy);
                        ivec2 tile = ivec2(floor(mundo.xy)) &
                            ivec2(255);
                        uvec2 mapa = texelFetch(
                            mapaTerreno,
                            tile,
                            0
                        ).rg;
                        float alpha = materialTerreno.a;
                        vec3 base = amostrar(
                            int(mapa.r),
                            dx,
                            dy
                        );
                        if (mapa.g < uint(totalMateriais)) {
                            uint a = texelFetch(
                                mapaTerreno,
                                tile,
                                0
                            ).b;
                            uint b = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(1, 0)) &
                                    ivec2(255),
                                0
                            ).b;
                            uint c = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(1, 1)) &
                                    ivec2(255),
                                0
                            ).b;
                            uint d = texelFetch(
                                mapaTerreno,
                                (tile + ivec2(0, 1)) &
                                    ivec2(255),
                                0
                            ).b;
                            if (
                                min(min(a, b), min(c, d)) == 255u
                            ) {
                                base = amostrar(
                                    int(mapa.g),
                                    dx,
                                    dy
                                );
                            } else if (alpha > 0.25) {
                                base = mix(
                                    base,
                                    amostrar(int(mapa.g), dx, dy),
                                    alpha
                                );
                            }
                        }
                        cor = vec4(base * materialTerreno.rgb, 1.0);
                        return;
                    }
                    if (modo == 2) {
                        float sombra = 1.0 - smoothstep(
                            0.08,
                            0.5,
                            length(textura - 0.5)
                        );
                        cor = vec4(
                            0.07,
                            0.05,
                            0.03,
                            sombra * 0.46
                        );
                        return;
                    }
                    if (modo == 4) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.85, 0.0);
                        return;
                    }
                    if (modo == 8) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb, 1.0);
                        return;
                    }
                    if (modo == 9) {
                        cor = vec4(texture(imagem, textura + vec2(0.0, fluxoAgua)).rgb * 0.65, 0.0);
                        return;
                    }
                    vec4 base = texture(imagem, textura);
                    if (modo == 10) {
                        // A superfície da seleção usa alfa pré-multiplicado.
                        vec3 brilho = base.rgb * base.a;
                        float opacidade = max(
                            brilho.r,
                            max(brilho.g, brilho.b)
                        );
                        cor = vec4(brilho, opacidade);
                        return;
                    }
                    if (modo == 3) {
                        cor = vec4(base.rgb * 0.55, 0.0);
                        return;
                    }
                    if (modo == 12) {
                        cor = vec4(
                            base.rgb,
                            base.a * opacidadeGolpe
                        );
                        return;
                    }
                    if (base.a < 0.25) {
                        discard;
                    }
                    if (modo == 6) {
                        cor = vec4(base.rgb * materialTerreno.rgb, 1.0);
                        return;
                    }
                    float luz = 1.0;
                    if (modo == 1 || modo == 5 ||
                        modo == 7 || modo == 11) {
                        vec3 normal = normalize(
                            cross(dFdx(mundo), dFdy(mundo))
                        );
                        luz = 0.72 + 0.30 * max(
                            dot(
                                normal,
                                normalize(
                                    vec3(-0.40, -0.55, 0.76)
                                )
                            ),
                            0.0
                        );
                        if (modo == 11) {
                            vec2 uvCromo = normal.yz * 0.5 +
                                vec2(
                                    faseCromo,
                                    faseCromo * 2.0
                                );
                            vec3 reflexo = texture(
                                cromoPc,
                                uvCromo
                            ).rgb * vec3(0.46, 0.54, 0.85);
                            cor = vec4(
                                base.rgb * luz + reflexo,
                                opacidadeGolpe
                            );
                            return;
                        }
                        if (modo == 5) {
                            // O PC soma Chrome01 em movimento sobre a textura base do Golden Archer.
                            vec2 uvCromo = normal.yz * 0.5 +
                                vec2(
                                    faseCromo,
                                    faseCromo * 2.0
                                );
                            vec3 reflexo = texture(
                                cromoPc,
                                uvCromo
                            ).rgb * vec3(
                                1.0,
                                0.50,
                                0.0
                            );
                            cor = vec4(
                                base.rgb * (0.8 * luz) +
                                    reflexo,
                                1.0
                            );
                            return;
                        }
                    }
                    cor = vec4(base.rgb * luz, opacidadeGolpe);
                }
                """
            )

            val id = glCreateProgram()
            glAttachShader(id, vert)
            glAttachShader(id, frag)
            glLinkProgram(id)
            // Deleting attached shaders only marks them for deletion; they are freed with the
            // program, and the link result can still be read afterwards.
            glDeleteShader(vert)
            glDeleteShader(frag)
            val status = IntArray(1)
            glGetProgramiv(
                id,
                GL_LINK_STATUS,
                status,
                0
            )
            if (status[0] != GL_TRUE) {
                error(
                    glGetProgramInfoLog(id)
                )
            }
            return id
        }

        private data class AcaoBk(
            val inicio: Int,
            val total: Int
        )

        private data class PoseBk(
            val id: Int,
            val acao: AcaoBk,
            val quadro: Float
        )

        @Volatile
        private var quadro: Quadro? = null
    }
}
