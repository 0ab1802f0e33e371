package ru.rustore.geo.data

/**
 * Источник данных для отображения ориентации.
 */
interface OrientationSource {

    /**
     * Запуск источника для рассчета ориентации.
     * Ориентация будет поступать в лямбду listener.
     */
    fun activate(listener: (Vector3) -> Unit)

    /**
     * Остановка источника для рассчета ориентации.
     */
    fun deactivate()
}
