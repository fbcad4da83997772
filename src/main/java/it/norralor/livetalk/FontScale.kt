package it.norralor.livetalk

import android.content.Context
import android.content.res.Configuration

// Scala dei caratteri scelta dall'utente (Impostazioni). Si applica agganciando un
// nuovo Configuration (fontScale) al Context di ogni schermata.
object FontScale {
    // chiave -> moltiplicatore
    private val FACTOR = mapOf("s" to 0.88f, "m" to 1.00f, "l" to 1.18f, "xl" to 1.38f)
    /**
     * KEYS and LABELS are parallel lists: the same index names the same size.
     */
    val KEYS = listOf("s", "m", "l", "xl")
    val LABELS = listOf("Piccolo", "Medio", "Grande", "Molto grande")

    fun current(ctx: Context): String =
        ctx.getSharedPreferences("livetalk", Context.MODE_PRIVATE)
            .getString("fontscale", "m").let { if (it in FACTOR) it!! else "m" }

    /**
     * The key is not validated here. current() maps invalid values back to "m".
     */
    fun set(ctx: Context, key: String) {
        ctx.getSharedPreferences("livetalk", Context.MODE_PRIVATE)
            .edit().putString("fontscale", key).apply()
    }

    /** Da chiamare in attachBaseContext() di ogni Activity. */
    fun wrap(base: Context): Context {
        val f = FACTOR[current(base)] ?: 1.00f
        // Factor 1.0 returns the base context unchanged, without creating a new configuration
        // context.
        if (f == 1.00f) return base
        val cfg = Configuration(base.resources.configuration)
        // This multiplies the system scale rather than replacing it. For example, system 1.15 with
        // "l" gives 1.15 × 1.18 ≈ 1.36.
        cfg.fontScale = base.resources.configuration.fontScale * f
        return base.createConfigurationContext(cfg)
    }
}
