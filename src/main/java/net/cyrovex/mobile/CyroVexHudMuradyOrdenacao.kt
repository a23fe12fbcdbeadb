package net.cyrovex.mobile

/** Ordena as habilidades aprendidas antes das demais. */
class CyroVexHudMuradyOrdenacao<T : Number>(private val aprendidas: Set<Int>) : Comparator<T> {
    /**
     * false sorts before true, so learned values come first. Equal groups return 0, which leaves a
     * stable sort's order alone. Values are looked up by toInt().
     */
    override fun compare(a: T, b: T) =
        compareValues(a.toInt() !in aprendidas, b.toInt() !in aprendidas)
}
