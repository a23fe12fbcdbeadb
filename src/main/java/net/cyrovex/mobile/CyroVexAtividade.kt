package net.cyrovex.mobile

import android.app.Activity
import android.os.Bundle

/** A atividade de entrada: o CyroVexMenu monta todas as telas sobre o conteúdo dela. */
class CyroVexAtividade : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CyroVexMenu.attach(this)
    }
}
