package it.norralor.livetalk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Application con un piccolo contatore di Activity visibili, per sapere se l'app
 * è in primo piano.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { resumed++ }
            // Floored at zero so a pause without a matching counted resume cannot push the counter
            // negative and hide a later resume.
            override fun onActivityPaused(a: Activity) { if (resumed > 0) resumed-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    companion object {
        /**
         * Volatile because inForeground may be read from any thread, while the callbacks update
         * the count on the main thread.
         */
        @Volatile private var resumed = 0   // Activity attualmente in stato resumed
        val inForeground: Boolean get() = resumed > 0
    }
}
