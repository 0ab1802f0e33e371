/*
 * Loads the encrypted photo stored for a virtual card and returns it decrypted as text. The photo
 * lives in the regional virtual-card preferences under a key built from pcard_id, which is the
 * Base64 SHA-256 of the decoded vid. The IV comes from the same preferences, and the key is read
 * from the Android Keystore alias "<pcard_id>-COMMUNICATE". Decryption tries doFinal first and
 * falls back to streamEncDec. The function returns null when the flag is off, when no photo is
 * stored, or when any step throws.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import card.mifare.AppConfig
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import card.mifare.FeatureFlags
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

suspend fun VirtualCipurseCardWorkerImpl.readPCardPhoto(vid:String): String? {

    // This try covers every step, including the fallback decryption, so any exception results in
    // null.
    try {

        if (FeatureFlags.isEnabled() == true) {

            var pcard_id_raw = Base64Codec.decodeVid(vid)

            // compute pcard_id

            var md: MessageDigest = MessageDigest.getInstance("SHA-256", "SC")
            // This derivation must produce the same pcard_id used when the photo and IV were
            // stored, because it names both preference keys and the keystore alias.
            md.update(pcard_id_raw)

            var pcard_id = Base64Helper.encode(md.digest())

            // extract photo data

            var pcard_photo_data: String?
            pcard_photo_data = run {

                val pref_name =
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionCode, AppConfig.groupCode)
                val key_name = "personal-card-photo-" + pcard_id
                val settings = App.getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE)

                // A missing key yields an empty string, which the next check treats as no photo.
                settings.getString(key_name, "")

            }

            // check photo exists

            if ((pcard_photo_data != null) && (pcard_photo_data.isEmpty() == false)) {

                // call system api

                // init cipher aex cbc

                val master_key = KeyStore.getInstance("AndroidKeyStore")
                // load(null) must come before getKey; if the alias is absent, the cast to
                // SecretKey throws and the result is null.
                master_key.load(null)

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

                // extract secure iv

                val pref_name = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionCode, AppConfig.groupCode)
                val settings = App.getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE)
                val key_name = "virtual-card-communicate-iv-" + pcard_id
                val iv_string = settings.getString(key_name, "")
                val iv_raw = Base64Codec.decode(iv_string ?: "")

                cipher.init(Cipher.DECRYPT_MODE,
                    master_key.getKey(pcard_id + "-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv_raw))

                val pcard_photo_raw = Base64Codec.decode(pcard_photo_data)

                // process: decrypt, falling back to stream decryption

                try {

                    // The same size check as for card info applies: a gap of more than 128 bytes
                    // between the getOutputSize bound and the actual result is treated as a
                    // failure.
                    val output_size = cipher.getOutputSize(pcard_photo_raw.size)
                    val decrypted = cipher.doFinal(pcard_photo_raw)

                    // a large size mismatch counts as a failed decryption
                    if (Math.abs(decrypted.size - output_size) > 128) {
                        throw Exception()
                    }

                    // On success the function returns from here directly.
                    return Base64Helper.bytesToText(decrypted)

                } catch (ex: Exception) {

                    // The re-initialisation restores the IV before streamEncDec runs; a failure in
                    // the fallback reaches the outer catch.
                    cipher.init(Cipher.DECRYPT_MODE,
                        master_key.getKey(pcard_id + "-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv_raw))

                    return Base64Helper.bytesToText(streamEncDec(pcard_photo_raw, cipher))

                }

            }

        }

    } catch (ex:Exception) { }

    return null

}
