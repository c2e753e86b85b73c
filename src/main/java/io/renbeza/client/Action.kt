package io.renbeza.client

/**
 * Something the client asks of the Renbeza app. The app answers with a result of type T or with a
 * failure.
 */
interface Action<T> {

    /** The options its request is made with. */
    val options: RequestOptions get() = RequestOptions()

    fun onSuccess(request: Request, result: T)

    fun onFailure(manager: Manager<*>, request: Request?, failure: Failure)

    /**
     * Answer to a question the Renbeza app asks while it processes a request.
     */
    fun interface Callback<T> {
        fun invoke(request: Request, value: T)
    }
}
