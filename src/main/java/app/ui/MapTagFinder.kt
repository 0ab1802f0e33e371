package app.ui

import card.mifare.AppLogger
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import ru.cyvezo.transport.api.models.map.MapTag
import ru.rustore.geo.data.MapLocation
import java.security.MessageDigest

/**
 * Находит MapTag, у которого SHA-256 хеш имени и координат совпадает с переданным id,
 * и перемещает к нему камеру.
 */
internal class MapTagFinder(private val viewModel: MapViewModel) : (String, MapLocation) -> Unit {

    override fun invoke(id: String, location: MapLocation) {
        AppLogger.Logger.log("OpenMap", "id = $id, locatin = $location", false)

        // The first matching tag wins. With no match, the camera does not move.
        var matchingTag: MapTag? = null
        for (tag in viewModel.tags) {
            // The strings of name, lat and lng are concatenated and taken as UTF-8 before hashing.
            // id must equal the Base64 of that SHA-256 digest.
            val bytes = Base64Codec.toBytes(tag.name + tag.lat + tag.lng)
            // Throws if no provider named "SC" is registered. A new digest is created for each
            // tag.
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            if (Base64Helper.encode(digest) == id) {
                matchingTag = tag
                break
            }
        }
        matchingTag?.let {
            viewModel.moveCamera(
                it.lat,
                it.lng,
                17.0f,
                it
            )
        }
    }
}
