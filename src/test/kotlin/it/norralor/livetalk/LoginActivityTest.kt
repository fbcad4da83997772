/*
 * Drives LoginActivity under Robolectric against the server from ServerTest. The tests cover the
 * form, a good and a bad login, an unreachable address, and a saved token that skips the form.
 * typeAndLogin fills the three fields and taps the button. Each test then waits for the activity
 * to finish or for text to appear in the error view.
 */
package it.norralor.livetalk

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ServerTest() {

    /**
     * Returns right after the click; the caller waits for the outcome.
     */
    private fun typeAndLogin(url: String, user: String, pass: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.server).setText(url)
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText(pass)
        a.findViewById<TextView>(R.id.login_btn).performClick()
        return a
    }

    @Test fun showsFormWithServerField() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(Chat.serverUrl, a.findViewById<EditText>(R.id.server).text.toString())
    }

    @Test fun loginOpensMainAndConnects() {
        // The trailing slash and the padded name must end up stored as server.url and "alice", as
        // the checks below expect.
        val a = typeAndLogin(server.url + "/", " Alice ", "alice1")
        waitFor { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The captured intent starts MainActivity, after which Chat is expected to connect.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        waitFor { Chat.connected }
        assertEquals("alice", Chat.me)
        assertEquals(server.url, Chat.serverUrl)
    }

    @Test fun wrongPasswordStaysOnForm() {
        val a = typeAndLogin(server.url, "alice", "sbagliata")
        waitFor { a.findViewById<TextView>(R.id.error).text.isNotEmpty() }
        assertEquals("Username o password non corretti", a.findViewById<TextView>(R.id.error).text.toString())
        // A failed login must leave the form open and Chat logged out.
        assertTrue(!a.isFinishing && !Chat.loggedIn())
    }

    @Test fun unreachableServer() {
        // Nothing is expected to be listening on port 1 of the local host, and the longer wait
        // leaves time for the network error to show.
        val a = typeAndLogin("http://127.0.0.1:1", "alice", "alice1")
        waitFor(8000) { a.findViewById<TextView>(R.id.error).text.isNotEmpty() }
        assertEquals("Rete non disponibile", a.findViewById<TextView>(R.id.error).text.toString())
    }

    @Test fun savedTokenSkipsForm() {
        appLogin("alice")
        // Nuovo processo: Chat rilegge le preferenze salvate.
        resetChat()
        // With a token already saved, the activity finishes during setup and starts MainActivity
        // instead of showing the form.
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("alice", RuntimeEnvironment.getApplication()
            .getSharedPreferences("livetalk", Context.MODE_PRIVATE).getString("", ""))
    }
}
