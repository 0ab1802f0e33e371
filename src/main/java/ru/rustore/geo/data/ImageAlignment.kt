package ru.rustore.geo.data

/**
 * Расположение изображения маркера относительно якоря.
 */
sealed interface ImageAlignment {
    /**
     * Only Center carries offsets, both zero by default. The other alignments are fixed objects
     * without offsets.
     */
    data class Center(val offsetX: Int = 0, val offsetY: Int = 0) : ImageAlignment // По центру
    object Top : ImageAlignment         // Сверху
    object Bottom : ImageAlignment      // Снизу
    object Right : ImageAlignment       // Справа
    object Left : ImageAlignment        // Слева
    object BottomLeft : ImageAlignment  // Слева внизу
    object BottomRight : ImageAlignment // Справа внизу
    object TopLeft : ImageAlignment     // Слева сверху
    object TopRight : ImageAlignment    // Справа сверху
}
