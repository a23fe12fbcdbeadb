/*
 * Turns an inventory item into description lines: durability or quantity, then skill, luck,
 * additional and excellent options. Option rules are loaded once from a tab-separated asset when
 * the object is built. linhas filters them by item id and excellent-option bits, and efeito maps
 * each chosen rule's effect id to text, returning null for unknown ids.
 */
package net.cyrovex.mobile

import android.content.Context

class CyroVexDescricaoItem(context: Context) {
    // Colunas: tipo, efeito, valor, primeiro item, último item; a última coluna é a máscara.
    private val regras = context.assets.open("cyrovex/inventario/opcoes-itens.tsv").bufferedReader().useLines { linhas ->
        linhas.map { linha ->
            val colunas = linha.split('\t').take(5).map(String::toInt)
            Regra(colunas[0], colunas[1], colunas[2], colunas[3]..colunas[4], linha.substringAfterLast('\t').toInt())
        }.toList()
    }

    fun linhas(item: CyroVexInventarioDados.Item): List<String> = buildList {
        add("${if (item.id in 448..456) "Quantidade: " else "Durabilidade: "}${item.durabilidade}")
        // O item 404 usa as regras do item 386.
        item.id.let { id -> if (id == 404) 386 else id }.let { id ->
            regras.filter {
                // A rule applies when the id is in its item range and its mask is 0 or shares at
                // least one bit with the item's excellent options; the infix and binds tighter
                // than !=, so this is a bitwise test.
                id in it.itens && (it.mascara == 0 || item.opcoesExcelentes and it.mascara != 0)
            }.let { aplicadas ->
                if (item.habilidade) add(aplicadas.firstOrNull { it.tipo == 0 }?.let { efeito(it.efeito, 0) } ?: "Habilidade")
                if (item.sorte) add("Sorte (dano crítico +5%)")
                // Only the last type 2 rule in file order counts, scaled by the level: valor 4
                // with adicional 3 gives +12.
                if (item.adicional > 0) aplicadas.lastOrNull { it.tipo == 2 }?.let { efeito(it.efeito, it.valor * item.adicional) }?.let { add(it) }
                // Keeps the last rule of each type from 3 up, one line per type in order of first
                // appearance; unknown effect ids are dropped.
                addAll(aplicadas.filter { it.tipo >= 3 }.groupBy { it.tipo }.values.mapNotNull { grupo -> grupo.last().let { efeito(it.efeito, it.valor) } })
            }
        }
    }

    private data class Regra(val tipo: Int, val efeito: Int, val valor: Int, val itens: IntRange, val mascara: Int)
    private fun efeito(id: Int, v: Int): String? = when (id) {
        60 -> "Dano adicional +$v"; 61 -> "Dano mágico adicional +$v"; 62 -> "Taxa de defesa adicional +$v%"
        63 -> "Defesa adicional +$v"; 65 -> "Recuperação automática de vida +$v%"; 66 -> "Vida máxima +$v%"
        67 -> "Mana máxima +$v%"; 68 -> "Redução de dano +$v%"; 69 -> "Reflexão de dano +$v%"
        70 -> "Taxa de defesa +$v%"; 71 -> "Zen ao derrotar monstros +$v%"; 72 -> "Chance de dano excelente +$v%"
        73 -> "Dano + nível do personagem / 20"; 74 -> "Dano +$v%"; 75 -> "Dano mágico + nível do personagem / 20"
        76 -> "Dano mágico +$v%"; 77 -> "Velocidade de ataque +$v"; 78 -> "Recupera vida máxima / 8 ao derrotar monstros"
        79 -> "Recupera mana máxima / 8 ao derrotar monstros"; 80 -> "Vida +$v"; 81 -> "Mana +$v"; 82 -> "Ignora $v% da defesa"
        83 -> "AG máximo +$v"; 84 -> "Absorção de dano +$v%"; 18 -> "Habilidade de defesa"; 19 -> "Habilidade Falling Slash"
        20 -> "Habilidade Lunge"; 21 -> "Habilidade Uppercut"; 22 -> "Habilidade Cyclone"; 23 -> "Habilidade Slash"
        24 -> "Habilidade Triple Shot"; 49 -> "Habilidade Raid Shot"; 56 -> "Habilidade Power Slash"; else -> null
    }
}
