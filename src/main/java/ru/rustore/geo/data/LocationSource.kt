package ru.rustore.geo.data

/**
 * Without a listener, activate starts tracking but delivers no position updates. Errors reach only
 * the callback set through setMapErrorListener.
 */
interface LocationSource {
    /**
     * Запускает отслеживание местоположения пользователя. По умолчанию в режиме общего отслеживания. Коллбэк отслеживания прозиции не подключается.
     */
    fun activate()

    /**
     * Запускает отслеживание местоположения пользователя с указанием коллбека. По умолчанию в режиме общего отслеживания.
     *
     * @param listener Установка коллбека для подписки на обновления местоположения пользователя.
     */
    fun activate(listener: (MapLocation) -> Unit)

    /**
     * Останавливает общее отслеживание местоположения пользователя.
     */
    fun deactivate()

    /**
     * Коллбек получения ошибки при недоступности получения широты и долготы от операционной системы.
     *
     * @param onMapError Установка коллбека для обработки ошибок получения местоположения пользователя на карте.
     */
    fun setMapErrorListener(onMapError: (MapError) -> Unit)
}
