package app.channel

interface SendChannel<in E> {

    /**
     * @param element the message to send
     */
    suspend fun send(element: E)

    /**
     * @param element the message to send
     */
    fun offer(element: E): Any?

    /**
     * @param cause A causal exception if channel is closed
     */
    fun close(cause: Throwable?): Boolean
}
