/*
 * Drives the launcher screens before the world through the CyroVexNoMundo base. Each test starts
 * from the first screen, clicks the real views, and waits with esperar until the expected text or
 * screen shows. The sign-in test runs the form against the servers the base sets up. The menu test
 * goes through the popup and the settings dialog, then reads the choices back through a new
 * CyroVexGraficos. The character tests use contasNoJogo, whose lists the server keeps, so a test
 * can add characters to an account before signing in.
 */
package net.cyrovex.mobile

import android.content.DialogInterface
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import net.cyrovex.stubs.GameServerSubstituto.Personagem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The jobs before the world, each started from the launcher activity as a user does (clicks on
 * the real views), under the GPU stand-in with OpenGL ES 3.0, against the stand-in servers on
 * loopback.
 */
class CyroVexAtividadeTest : CyroVexNoMundo() {
    /**
     * Replaces the base's accounts; each gets password 1234 and code 1234567, and none is
     * "mestre", the one account the base marks as GM.
     */
    override val contas = listOf("dora", "eva", "gil")

    /**
     * Null while the character screen is not shown, and also if more than one were shown.
     */
    private fun selecao() = vistas<CyroVexSelecao>().singleOrNull()

    @Test
    fun salaAbertaSenhaMostradaLoginRecusadoEAceitoEVoltar() {
        val (conta, senha) = abrirSala()
        assertTrue("the splash has left", vistas<View>().none { it.contentDescription == "Logo CyroVex" })

        senha.setText("1234")
        val olho = vistas<ImageButton>().single()
        // The single ImageButton toggles the field: a null transformation shows the typed
        // password, and a second click puts a PasswordTransformationMethod back.
        olho.performClick()
        assertNull("shown", senha.transformationMethod)
        olho.performClick()
        assertTrue("hidden", senha.transformationMethod is PasswordTransformationMethod)

        conta.setText("dora")
        // An empty password gets the 1-to-10-character message, and a wrong one gets the refusal
        // text; neither opens the character screen.
        senha.setText("")
        botao("Entrar").performClick()
        esperar { "Senha deve ter de 1 a 10 caracteres." in textos() }
        senha.setText("errada")
        botao("Entrar").performClick()
        esperar { "Senha incorreta." in textos() }
        assertNull(selecao())
        senha.setText("1234")
        botao("Entrar").performClick()
        esperar { selecao() != null }
        assertTrue("Esta conta não tem personagens." in textos())

        // Voltar leaves both the character screen and the form, so no EditText remains and the
        // first screen's buttons show again.
        botao("Voltar").performClick()
        assertNull(selecao())
        assertTrue(vistas<EditText>().isEmpty())
        assertTrue(botao("Menu").isShown && botao("Trade  ›").isShown)
    }

    @Test
    fun menuAbreConfiguracoesESai() {
        primeiraTela()
        // Each action reopens Menu and takes the newest popup, then idles the looper so the
        // click's effects apply before the checks.
        fun acao(rotulo: String) {
            botao("Menu").performClick()
            val popup = shadowOf(atividade.application).latestPopupWindow
            botao(rotulo, popup.contentView).performClick()
            ocioso()
        }
        acao("Configurações")
        val dialogo = ShadowDialog.getLatestDialog()
        fun painel() = dialogo.window!!.decorView
        vistas<RadioButton>(painel()).single { it.text == "60" }.performClick()
        // A fresh CyroVexGraficos reads 60, so the choice outlives the dialog's own state.
        assertEquals(60, CyroVexGraficos(atividade).fps)
        assertTrue(vistas<RadioButton>(painel()).single { it.text == "60" }.isChecked)
        vistas<Switch>(painel()).single { it.text == "Luzes" }.performClick()
        // Toggling Luzes clears the bit with value 2: 31 and 2.inv() is 29.
        assertEquals(31 and 2.inv(), CyroVexGraficos(atividade).detalhes)
        botao("×", painel()).performClick()
        assertFalse(dialogo.isShowing)

        acao("Sair do jogo")
        assertTrue(atividade.isFinishing)
    }

    @Test
    fun personagemCriadoApagadoESelecionadoEntraNoMundo() {
        entrar("eva")
        fun campo() = vistas<EditText>(dialogo().window!!.decorView).single()
        fun criar(nome: String) {
            botao("Criar").performClick()
            campo().setText(nome)
            dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        criar("um nome")
        // A name with a space fails the check, so the dialog stays open with the error on its
        // field; dismissing it lets the next criar open a new dialog.
        assertTrue("an invalid name keeps the dialog open", dialogo().isShowing)
        assertEquals("Use até 10 caracteres, sem espaços.", campo().error)
        dialogo().dismiss()
        criar("Heroi")
        esperar { "Heroi" in textos() }
        criar("Outro")
        esperar { "Outro" in textos() }
        assertTrue("Dark Wizard - Level 1" in textos())

        fun apagar(codigo: String) {
            // A row is chosen by clicking the name label's parent, not the label.
            vistas<TextView>().single { it.text == "Outro" }.let { (it.parent as View).performClick() }
            botao("Deletar").performClick()
            campo().setText(codigo)
            dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // 7654321 is not the account's 1234567, so the server refuses and Outro stays; the second
        // call deletes it.
        apagar("7654321")
        esperar { "Código pessoal incorreto." in textos() }
        apagar("1234567")
        esperar { "Outro" !in textos() }
        assertTrue("Heroi" in textos())

        vistas<TextView>().single { it.text == "Heroi" }.let { (it.parent as View).performClick() }
        botao("Entrar").performClick()
        esperar { vistas<CyroVexLorencia>().isNotEmpty() }
        assertNull(selecao())
        // The HUD shows the entry cell before any step.
        assertEquals("135, 129", coordenadas())
    }

    @Test
    fun selecaoRedesenhaOSinalGmEVoltarDuranteOCarregamentoFicaNoMenu() {
        // Adds characters on the server side before sign-in; only Chefe has gm set, so choosing it
        // must redraw the sign.
        contasNoJogo.getValue("gil").personagens += listOf(Personagem("Comum", 1, 0), Personagem("Chefe", 1, 1, gm = true))
        entrar("gil")
        val vale = vistas<View>().single { it.javaClass.simpleName == "Vale" }
        // Clears the flag so that only a redraw caused by choosing Chefe can set it.
        shadowOf(vale).clearWasInvalidated()
        vistas<TextView>().single { it.text == "Chefe" }.let { (it.parent as View).performClick() }
        assertTrue("the GM sign is drawn for the chosen GM character", shadowOf(vale).wasInvalidated())

        // The world's scenery can't be read while the assets are held, so Back comes during its loading.
        val carregando = {
            Thread.getAllStackTraces().values.any { pilha ->
                pilha.any { it.methodName == "carregar" && it.className.endsWith("CyroVexLorencia\$Companion") }
            }
        }
        // Voltar is clicked while a thread's stack still shows CyroVexLorencia's companion
        // carregar, found by scanning every thread's stack trace.
        synchronized(atividade.assets) {
            botao("Entrar").performClick()
            esperar(carregando)
            botao("Voltar").performClick()
        }
        // After the lock is released and loading ends, no world screen may appear and Menu is
        // back.
        esperar { !carregando() }
        ocioso()
        assertNull(lorencia())
        assertTrue(botao("Menu").isShown)
    }
}
