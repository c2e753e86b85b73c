package io.renbeza.client

/**
 * One submitted action, known by the id the Renbeza app gave it.
 */
class Request(
        val id: String,
        val action: Action<*>,
        val options: RequestOptions = action.options
) {

    /** The capabilities of the Renbeza app the request was made against. */
    lateinit var capabilities: Capabilities

    @Volatile
    var state: State = State.CREATED

    /** When the request last changed: created, or an update from the Renbeza app. */
    @Volatile
    var lastUpdate: Long = System.currentTimeMillis()

    /** Counted down once onSuccess or onFailure has run. */
    internal val finished = java.util.concurrent.CountDownLatch(1)

    fun options(): RequestOptions = options

    override fun toString(): String = "Request($id, ${action.javaClass.simpleName}, $state)"

    enum class State(val complete: Boolean) {
        CREATED(false),
        PROCESSING(false),
        COMPLETED(true),
        FAILED(true)
    }
}

/**
 * Milliseconds since the request last changed.
 */
fun Request.sinceLastUpdate(): Long = System.currentTimeMillis() - lastUpdate
