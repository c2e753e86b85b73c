package io.renbeza.client

/**
 * The Renbeza app a client talks to: its package, the service it binds, the app id and, for a
 * variant build, the variant's name.
 */
class RenbezaTargetApp @JvmOverloads constructor(
        val packageName: String,
        val target: String,
        val app: String,
        val name: String = app,
        val variant: String = ClientUtil.NOT_AVAILABLE
) {
    override fun toString(): String = "$packageName/$target"

    companion object {
        /** The Renbeza app: its package and the service the client binds. */
        @JvmField
        val RENBEZA = RenbezaTargetApp("io.renbeza.app", "io.renbeza.app.RenbezaService", "renbeza")
    }
}
