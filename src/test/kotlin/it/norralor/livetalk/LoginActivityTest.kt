package it.norralor.livetalk

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test fun showsFormWithServerField() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(Chat.serverUrl, a.findViewById<EditText>(R.id.server).text.toString())
    }
}
