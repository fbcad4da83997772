/*
 * Shows the login form unless Chat already reports a session, in which case it goes straight to
 * MainActivity. The server field starts with Chat.serverUrl. The button clears any earlier error
 * and sends the trimmed server and the trimmed, lowercased username to Chat.login. The password is
 * passed as typed. The callback then shows a non-null error text or opens MainActivity.
 */
package it.norralor.livetalk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chat.init runs before loggedIn() and serverUrl are read below.
        Chat.init(this)
        if (Chat.loggedIn()) { goMain(); return }
        setContentView(R.layout.activity_login)

        val server = findViewById<EditText>(R.id.server)
        val user = findViewById<EditText>(R.id.username)
        val pass = findViewById<EditText>(R.id.password)
        val error = findViewById<TextView>(R.id.error)
        server.setText(Chat.serverUrl)

        findViewById<Button>(R.id.login_btn).setOnClickListener {
            error.text = ""
            Chat.login(server.text.toString().trim(), user.text.toString().trim().lowercase(),
                pass.text.toString()) { err ->
                if (err != null) error.text = err else goMain()
            }
        }
    }

    private fun goMain() {
        // finish() takes this screen off the back stack, so Back from MainActivity does not return
        // to the form.
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }
}
