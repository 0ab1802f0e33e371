/*
 * Keeps cards by UID so that the shadows find the card behind each Tag.
 */
package stubs.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for a MIFARE Classic card on the phone's reader (a device): an in-memory card of 1 KB (16 sectors of 4
 * blocks) with keys A and B per sector, reached through the shadows below, so that the app's own NFC code runs
 * unchanged. Tests register the shadows with @Config(shadows = [ShadowBasicTagTechnology::class,
 * ShadowMifareClassic::class]) and tap the card with [tag]. A trailer block reads with key A as zeros, as on a real
 * card; [present] false makes the card leave the field, [writable] false makes writes fail.
 */
class FakeMifareCard(val uid: ByteArray) {
    private val blocks = Array(64) { ByteArray(16) }
    private val keysA = Array(16) { ByteArray(6) { 0xFF.toByte() } }
    private val keysB = Array(16) { ByteArray(6) { 0xFF.toByte() } }
    private var authenticated = -1
    var present = true
    var writable = true

    fun sector(sector: Int, keyA: ByteArray, image: ByteArray) = apply {
        keysA[sector] = keyA
        for (b in 0..2) blocks[sector * 4 + b] = image.copyOfRange(b * 16, b * 16 + 16)
    }

    /** The sector's three data blocks and its trailer as read with key A. */
    fun image(sector: Int) = (0..3).fold(ByteArray(0)) { image, b -> image + read(sector * 4 + b) }

    fun tag(): Tag {
        cards[uid.toList()] = this
        return Tag.createMockTag(uid, intArrayOf(TagTechnology.MIFARE_CLASSIC), arrayOf(Bundle()), 0L)
    }

    internal fun check() {
        if (!present) throw TagLostException()
    }

    internal fun authenticate(sector: Int, key: ByteArray, keys: Array<ByteArray>): Boolean {
        check()
        authenticated = if (keys[sector].contentEquals(key)) sector else -1
        return authenticated == sector
    }

    internal fun read(block: Int): ByteArray =
        if (block % 4 == 3) ByteArray(6) + byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69) + keysB[block / 4] else blocks[block].copyOf()

    internal fun readBlock(block: Int): ByteArray {
        check()
        if (authenticated != block / 4) throw IOException("not authenticated")
        return read(block)
    }

    internal fun writeBlock(block: Int, data: ByteArray) {
        check()
        // A trailer always refuses writes here, though the access bits read back from it let key A
        // write it on a real card.
        if (authenticated != block / 4 || block % 4 == 3 || !writable) throw IOException("write refused")
        blocks[block] = data.copyOf()
    }

    internal fun keys(a: Boolean) = if (a) keysA else keysB

    companion object {
        internal val cards = HashMap<List<Byte>, FakeMifareCard>()

        internal fun of(tag: Tag) = cards[tag.id.toList()]!!
    }
}

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
open class ShadowBasicTagTechnology {
    @RealObject
    private lateinit var real: TagTechnology
    private var connected = false

    @Implementation
    fun connect() {
        FakeMifareCard.of(real.tag).check()
        connected = true
    }

    @Implementation
    fun isConnected() = connected && FakeMifareCard.of(real.tag).present

    @Implementation
    fun close() {
        connected = false
    }
}

@Implements(MifareClassic::class)
class ShadowMifareClassic : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var real: MifareClassic

    private val card get() = FakeMifareCard.of(real.tag)

    /**
     * Empty, so nothing is read from the tag's extras, which the real constructor reads to learn
     * the card's type.
     */
    @Implementation
    protected fun __constructor__(tag: Tag) {
    }

    @Implementation
    fun getSize() = MifareClassic.SIZE_1K

    @Implementation
    fun authenticateSectorWithKeyA(sector: Int, key: ByteArray) = card.authenticate(sector, key, card.keys(true))

    @Implementation
    fun authenticateSectorWithKeyB(sector: Int, key: ByteArray) = card.authenticate(sector, key, card.keys(false))

    @Implementation
    fun readBlock(block: Int) = card.readBlock(block)

    @Implementation
    fun writeBlock(block: Int, data: ByteArray) = card.writeBlock(block, data)
}
