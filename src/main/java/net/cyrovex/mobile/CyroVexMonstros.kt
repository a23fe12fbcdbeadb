/*
 * Returns the name-tag height above ground for a monster type, with 2.12 for any type missing from
 * the table.
 */
package net.cyrovex.mobile

object CyroVexMonstros {
    fun alturaNome(tipo: Int): Float = alturas[tipo] ?: 2.12f

    private val alturas = mapOf(
        3 to 0.68f,
        2 to 1.14f,
        18 to 3.23f,
        25 to 4.47f,
        35 to 2.83f,
        38 to 3.57f,
        42 to 5.74f,
        43 to 1.5f,
        49 to 3.68f,
        50 to 2.54f,
        53 to 3.61f,
        54 to 2.44f,
        55 to 2.73f,
        56 to 1.66f,
        59 to 4.66f,
        63 to 5.67f,
        70 to 2.77f,
        75 to 3.9f,
        77 to 3.94f,
        78 to 1.2f,
        79 to 4.04f,
        80 to 2.74f,
        81 to 2.77f,
        82 to 4.03f,
        83 to 3.21f,
    )
}
