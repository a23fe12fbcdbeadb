#!/usr/bin/python3
# Ferramenta: gera os dados 3D da cena (modelos, terreno, ligações) em src/main/assets/cyrovex,
# no formato binário que CyroVexCenaOpenGL e CyroVexTerrenoPc leem. Cada modelo é uma caixa de
# cor sólida; as texturas são imagens sólidas pequenas. Uso: /usr/bin/python3 tools/gerar-cena3d.py
import io, math, os, struct
from PIL import Image

RAIZ = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "cyrovex")
CLASSES = range(4)
REPOUSO = 8          # quadros do repouso (selecao-repouso.dat e mundo-repouso.dat)
# CyroVexAnimacaoBk.quadros(magia) para cada magia de CyroVexCenaOpenGL.MAGIAS_BK
MAGIAS_BK = [(18, 8), (19, 10), (20, 10), (21, 10), (22, 10), (23, 10),
             (41, 15), (42, 12), (43, 14), (47, 14), (48, 12), (49, 12)]
ACOES = [4, 4, 3, 3, 4]  # quadros das cinco ações de um monstro (parado, andar, golpe, golpe, morte)
NPCS = [230, 236, 240, 248, 249, 250, 251, 253, 254, 255]
MONSTROS = {0: [0, 1, 2], 2: [5], 3: [6]}
EXTRAS = [4]
ARMAS = range(224)
JOIAS = [399, 461, 462, 464, 470]
ASAS = range(7)


def imagem(cor, lado=4, formato="PNG"):
    saida = io.BytesIO()
    Image.new("RGBA" if len(cor) == 4 else "RGB", (lado, lado), cor).save(saida, formato)
    return saida.getvalue()


def caixa(sx, sy, z0, z1, quadros=1, x=0.0, y=0.0, balanco=0.0):
    """Malha de uma caixa: (quadros, uv, pontos por quadro, índices). O topo oscila por quadro."""
    cantos = [(i & 1, (i >> 1) & 1, i >> 2) for i in range(8)]
    uv = [c for (a, b, _) in cantos for c in (a, b)]
    pontos = []
    for q in range(quadros):
        for (a, b, c) in cantos:
            topo = z1 + balanco * math.sin(2 * math.pi * q / quadros)
            pontos += [x + (a - 0.5) * sx, y + (b - 0.5) * sy, topo if c else z0]
    faces = [(0, 2, 3, 1), (4, 5, 7, 6), (0, 1, 5, 4), (2, 6, 7, 3), (0, 4, 6, 2), (1, 3, 7, 5)]
    indices = [i for (a, b, c, d) in faces for i in (a, b, c, a, c, d)]
    return quadros, uv, pontos, indices


def malha(m):
    quadros, uv, pontos, indices = m
    return (struct.pack(">BiH", quadros, len(indices), len(uv) // 2) + struct.pack(">%df" % len(uv), *uv)
            + struct.pack(">%dh" % len(pontos), *[round(p * 500) for p in pontos])
            + struct.pack(">%dh" % len(indices), *indices))


def gl97(modelos):
    """modelos: {id: [(cor, malha), ...]} no bloco GL97 de lerModelos."""
    cores = sorted({cor for partes in modelos.values() for cor, _ in partes})
    saida = struct.pack(">iH", 0x474C3937, len(cores))
    for cor in cores:
        png = imagem(cor)
        saida += struct.pack(">i", len(png)) + png
    saida += struct.pack(">H", len(modelos))
    for id, partes in modelos.items():
        saida += struct.pack(">HH", id, len(partes))
        for cor, m in partes:
            saida += struct.pack(">H", cores.index(cor)) + malha(m)
    return saida


def matriz(x, y, z):
    return [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1]


def floats(valores):
    return struct.pack(">%df" % len(valores), *valores)


MAOS = [matriz(0.35, 0, 0.95), matriz(-0.35, 0, 0.95), matriz(0, 0.2, 1.3)]  # mão 0, mão 1, costas


def ligacoes(quadros):
    return floats([v for q in range(quadros) for m in MAOS for v in m])


def corpo(quadros, cor, largura=0.5, balanco=0.03):
    """Cinco partes empilhadas: cabeça, armadura, calças, luvas, botas (a parte 4 toca o chão)."""
    return [(cor, caixa(0.3, 0.3, 1.45, 1.75, quadros, balanco=balanco)),
            (cor, caixa(largura, 0.3, 0.9, 1.45, quadros, balanco=balanco)),
            (cor, caixa(largura * 0.9, 0.28, 0.3, 0.9, quadros)),
            (cor, caixa(largura * 1.4, 0.2, 0.95, 1.3, quadros, balanco=balanco)),
            ((60, 40, 20, 255), caixa(largura * 0.9, 0.32, 0.0, 0.3, quadros))]


def cor_classe(c):
    return [(200, 60, 60, 255), (60, 60, 200, 255), (60, 170, 60, 255), (190, 150, 40, 255)][c]


def gravar(caminho, dados):
    caminho = os.path.join(RAIZ, caminho)
    os.makedirs(os.path.dirname(caminho), exist_ok=True)
    with open(caminho, "wb") as arquivo:
        arquivo.write(dados)


def objetos(lista):
    saida = struct.pack(">H", len(lista))
    for (id, x, y, z, escala) in lista:
        saida += struct.pack(">H7f", id, x, y, z, 0, 0, 0, escala)
    return saida


def chao(mapa):
    """chao-pc.dat: materiais (base, sobreposição, alfa), luz e as imagens dos materiais."""
    material = bytearray()
    for y in range(256):
        for x in range(256):
            base = 4 if mapa == 0 and 140 <= x < 147 and 110 <= y < 117 else (1 if 130 <= x < 133 else 0)
            material += bytes([base, 255, 0])
    luz = bytes([210, 210, 200]) * (256 * 256)
    verdes = [(70 + 12 * i, 110 + 8 * (i % 4), 50, 255) for i in range(14)]
    if mapa == 0:
        saida = struct.pack(">i", 0x54533937) + material + luz
        lados = [256 if i in (0, 2, 5, 7) else 128 for i in range(9)]
    else:
        saida = struct.pack(">iH", 0x54533938, 0) + material + luz
        lados = [256] * 14
    for i, lado in enumerate(lados):
        png = imagem(verdes[i][:3], lado)
        saida += struct.pack(">i", len(png)) + png
    return saida


def arquivos_monstro(tipos, cor):
    return {t + 512: [(cor, caixa(0.8, 1.2, 0.0, 1.0, sum(ACOES), balanco=0.05))] for t in tipos}


def main():
    pele = (230, 190, 150, 255)
    # Tela de login: 1 céu, 2 água, 3 mar, 4 e 5 brilhos, 6 navio, 10..18 tripulação (3 cada).
    navio = 8
    login = {1: [((40, 60, 120, 255), caixa(60, 2, 0, 30, y=30))],
             2: [((30, 90, 160, 255), caixa(60, 60, -0.2, -0.1))],
             3: [((20, 50, 90, 255), caixa(80, 80, -0.4, -0.3))],
             4: [((250, 200, 90, 255), caixa(0.3, 0.3, 3, 3.3))],
             5: [((250, 230, 150, 255), caixa(2, 0.5, 2, 4))],
             6: [((120, 80, 40, 255), caixa(2, 6, 0, 1.2, navio, balanco=0.1))]}
    for tripulante in range(3):
        for acao, quadros in enumerate([6, 5, 5]):
            login[10 + tripulante * 3 + acao] = [(pele, caixa(0.4, 0.3, 0, 1.7, quadros, balanco=0.05))]
    conves = [1.2 + 0.1 * math.sin(2 * math.pi * q / navio) for q in range(navio)]
    gravar("interface/login-pc.dat", gl97(login) + struct.pack(">B", navio) + floats(conves * 3))

    armas = {1024 + a: [((150 + a % 4 * 25, 150, 170, 255), caixa(0.08, 0.08, 0, 1.0))] for a in ARMAS}
    joias = {1024 + j: [((80, 200, 230, 255), caixa(0.2, 0.2, 0, 0.2))] for j in JOIAS}
    asas = {5000 + a: [((240, 240, 250, 255), caixa(1.4, 0.1, -0.4, 0.6, 4, balanco=0.1))] for a in ASAS}
    # Seleção: armas e asas da prévia; repouso das classes com as ligações das mãos e das costas.
    gravar("lorencia/selecao-3d.dat", gl97({**armas, **asas}))
    repouso = {4000 + c * 5 + p: [parte] for c in CLASSES for p, parte in enumerate(corpo(REPOUSO, cor_classe(c)))}
    cabecalho = struct.pack(">BB", REPOUSO, len(CLASSES))
    por_classe = b"".join(struct.pack(">B", c) + ligacoes(REPOUSO) for c in CLASSES)
    gravar("lorencia/selecao-repouso.dat", cabecalho + por_classe + gl97(repouso))
    gravar("lorencia/mundo-repouso.dat", cabecalho + por_classe + gl97(repouso))
    celeste = (240, 220, 120, 255)
    previa = {3900 + p: [parte] for p, parte in enumerate(corpo(6, celeste))}
    for id in (6101, 6102):
        previa[id] = [(celeste, caixa(0.9, 0.2, 0.8, 1.5, 6)), ((255, 255, 200, 255), caixa(1.2, 0.3, 0.7, 1.6, 6))]
    gravar("lorencia/previa-celestial.dat", gl97(previa))
    gravar("lorencia/joias-chao.dat", gl97(joias))
    # Voo: 3 partes x 12 quadros de ligação; 6300..6304 e 6310..6314 com 12 quadros.
    voo = {base + p: [parte] for base in (6300, 6310) for p, parte in enumerate(corpo(12, celeste))}
    gravar("lorencia/voo-bk.dat", floats([v for m in MAOS for _ in range(12) for v in m]) + gl97(voo))
    celestial = {5020: [(celeste, caixa(1.6, 0.1, -0.4, 0.7, 4, balanco=0.1))]}
    celestial.update({6200 + p: [parte] for p, parte in enumerate(corpo(9, celeste))})
    celestial.update({6400 + p: [parte] for p, parte in enumerate(corpo(REPOUSO, celeste))})
    gravar("lorencia/equipamento-celestial.dat", gl97(celestial))
    gravar("lorencia/impacto-pc.dat", gl97({6451 + i: [((120, 110, 100, 255), caixa(0.5, 0.5, 0, 0.02, x=i * 0.4))]
                                            for i in range(3)}))
    npcs = {t + 512: [((90 + t % 5 * 30, 120, 160, 255), caixa(0.5, 0.4, 0, 1.8, 4, balanco=0.03))] for t in NPCS}
    guarda = (170, 170, 180, 255)
    npcs[761] = [(guarda, caixa(0.5, 0.4, 0, 1.9, 4)), (guarda, caixa(0.06, 0.06, 0, 2.6, 4, x=0.4))]
    gravar("lorencia/npcs-pc.dat", gl97(npcs))
    gravar("lorencia/guarda-caminhada.dat",
           gl97({780: [(guarda, caixa(0.5, 0.4, 0, 1.9, 8)), (guarda, caixa(0.06, 0.06, 0, 2.6, 8, x=0.4))]}))
    gravar("lorencia/empunhaduras.dat", struct.pack(">B", len(CLASSES)) + b"".join(
        struct.pack(">B", c) + floats([v for m in MAOS[:2] for _ in range(7) for v in m]) for c in CLASSES))
    gravar("lorencia/costas-armas.dat", struct.pack(">B", len(CLASSES)) + b"".join(
        struct.pack(">B", c) + floats(MAOS[2] * 7) for c in CLASSES))
    gravar("lorencia/espadas.dat", gl97({**armas, **joias}))
    # Lorência: corpos das classes (256 + classe, 9 quadros) e objetos do mapa 0.
    pedra, telhado = (150, 140, 130, 255), (150, 60, 40, 255)
    mundo = {256 + c: corpo(9, cor_classe(c)) for c in CLASSES}
    mundo.update({20: [((40, 110, 40, 255), caixa(1.2, 1.2, 0, 4))],
                  105: [(pedra, caixa(3, 3, 0, 0.8)), ((60, 120, 200, 255), caixa(2.6, 2.6, 0.8, 0.9))],
                  122: [(pedra, caixa(0.8, 0.1, 1, 2)), ((250, 220, 120, 255), caixa(0.7, 0.12, 1.1, 1.9))],
                  125: [(telhado, caixa(7, 7, 4, 4.5))], 126: [(telhado, caixa(3, 7, 4.5, 5))],
                  133: [(pedra, caixa(0.2, 0.2, 0, 0.2))], 0: [(pedra, caixa(6, 6, 0, 4))]})
    lista = [(105, 135.5, 134.5, 0, 1), (20, 124.5, 124.5, 0, 1), (20, 146.5, 138.5, 0, 1),
             (0, 118, 140, 0, 1), (122, 143.5, 109.9, 0, 1), (125, 143.5, 113.5, 0, 1),
             (126, 143.5, 113.5, 0, 1), (133, 128, 128, 0, 1)]
    gravar("lorencia/lorencia-3d.dat", gl97(mundo) + objetos(lista))
    aranha = (40, 30, 30, 255)
    gravar("lorencia/aranha-lorencia.dat", bytes(ACOES) + gl97(arquivos_monstro([3], aranha)))
    acoes_bk = bytes(q + 2 for _, q in MAGIAS_BK)
    total_bk = sum(acoes_bk)
    bk = {base + p: [parte] for base in (6320, 6330) for p, parte in enumerate(corpo(total_bk, celeste))}
    gravar("lorencia/magias-bk.dat",
           acoes_bk + floats([v for m in MAOS for _ in range(total_bk) for v in m]) + gl97(bk))
    agua, passaro = caixa(2.4, 2.4, 0.9, 1.4, 4, balanco=0.1), caixa(0.4, 0.2, 0, 0.1, 4, balanco=0.05)
    png_agua, png_passaro = imagem((80, 150, 230)), imagem((60, 50, 40))
    gravar("lorencia/efeitos-praca.dat", struct.pack(">i", 1180186935)
           + struct.pack(">i", len(png_agua)) + png_agua + malha(agua)
           + struct.pack(">i", len(png_passaro)) + png_passaro + malha(passaro))
    gravar("lorencia/grama-pc.png", imagem((90, 160, 60, 255), 16))
    gravar("lorencia/chrome01-pc.jpg", imagem((180, 180, 190), 16, "JPEG"))
    gravar("lorencia/spark02.png", imagem((255, 240, 180, 255), 16))
    # Terreno de cada mapa; objetos dos mapas 1..16 (modelos 15000 + n); monstros.
    for mapa in range(17):
        pasta = "lorencia" if mapa == 0 else "mundos/%d" % min(mapa + 1, 12)
        gravar(pasta + "/chao-pc.dat", chao(mapa))
        if mapa in (0,) or mapa > 11:
            continue
        modelos = {15000: [(pedra, caixa(4, 4, 0, 3))], 15001: [((50, 100, 50, 255), caixa(1, 1, 0, 3.5))]}
        gravar(pasta + "/objetos.dat", gl97(modelos) + objetos(
            [(15000, 120, 136, 0, 1), (15001, 136, 120, 0, 1), (15001, 121, 121, 0, 1)]))
    vermelho = (160, 50, 50, 255)
    for mapa, tipos in MONSTROS.items():
        cabecalho = struct.pack(">H", len(tipos)) + b"".join(struct.pack(">H", t) + bytes(ACOES) for t in tipos)
        gravar("monstros/mapa-%d.dat" % mapa, cabecalho + gl97(arquivos_monstro(tipos, vermelho)))
    for tipo in EXTRAS:
        gravar("monstros/extra-%d.dat" % tipo,
               bytes(ACOES) + struct.pack(">f", 2.0) + gl97(arquivos_monstro([tipo], vermelho)))


main()
