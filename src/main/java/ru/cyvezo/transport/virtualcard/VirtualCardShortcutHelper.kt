/*
 * Publishes launcher shortcuts for virtual cards. Each card becomes a shortcut that uses the vid
 * as its id, has a plain square icon in the card's colour, and carries the vid in its launcher
 * intent.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ru.cyvezo.transport.App

/** Launcher shortcuts, one per card in the card's colour; the app's start takes the vid from the extra "shortcut". */
object VirtualCardShortcutHelper {
    /**
     * True from Android 7.1 (API 25), the first release with launcher shortcuts.
     */
    fun initializeRequire() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1

    fun initShortcuts(cards: List<VirtualCardShortcutInfo>) {
        // Replaces the whole set of dynamic shortcuts with these cards.
        ShortcutManagerCompat.setDynamicShortcuts(App.getContext(), cards.map(::shortcut))
    }

    fun addWithReplaceToShortcuts(card: VirtualCardShortcutInfo) {
        // Adds this card's shortcut, or replaces the existing one with the same vid as id.
        ShortcutManagerCompat.pushDynamicShortcut(App.getContext(), shortcut(card))
    }

    private fun shortcut(card: VirtualCardShortcutInfo): ShortcutInfoCompat {
        val context = App.getContext()
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // Color 0 means the card has no colour, so defaultColor is parsed instead, or grey if that
        // is null; a malformed defaultColor makes parseColor throw.
        icon.eraseColor(if (card.color != 0) card.color else Color.parseColor(card.defaultColor ?: "#808080"))
        return ShortcutInfoCompat.Builder(context, card.vid)
            .setShortLabel(card.name.ifEmpty { card.number })
            .setLongLabel(card.number)
            .setIcon(IconCompat.createWithBitmap(icon))
            .setIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName).putExtra("shortcut", card.vid))
            .build()
    }
}
