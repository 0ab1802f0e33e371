/*
 * Reads a stored, Base64-encoded card-info blob for a virtual card, decrypts it and parses it into
 * a PCardInfoDetail. The card id pcard_id is derived by hashing the decoded vid, and it is used
 * twice: to build the preferences key holding the IV and to form the Android Keystore alias
 * "<pcard_id>-COMMUNICATE". Decryption tries a one-shot AES/CBC doFinal first and falls back to
 * streamEncDec with a freshly initialised cipher. The resulting JSON supplies the optional "perso"
 * values and the "field" entries. Any failure returns null.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import card.mifare.AppConfig
import card.mifare.AppLogger
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import card.mifare.FeatureFlags
import org.json.JSONObject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

suspend fun VirtualCipurseCardWorkerImpl.readPCardInfoDetail(vid:String): PCardInfoDetail? {

    var json_string:String
    var json:JSONObject

    // Reading happens only when the flag check yields true; otherwise control falls through to the
    // final return null.
    if (FeatureFlags.isEnabled() == true) {

        AppLogger.logger.log("PCardInfoDetail", "start " + vid, false)

        var pcard_info_data:String? = PCardInfoHelper.getPCardInfoData(vid)

        // Missing or empty data is logged and ends in null.
        if ((pcard_info_data == null) || (pcard_info_data.isEmpty() == true)) {

            AppLogger.logger.log("PCardInfoDetail", "no perso " + vid, false)

        } else {

            // This catch swallows every exception from decoding, provider or key lookup,
            // decryption and parsing, so any of them yields null.
            try {

                AppLogger.logger.log("PCardInfoDetail", "start decrypt " + vid, false)

                var pcard_id_raw = Base64Codec.decodeVid(vid)

                // compute pcard_id

                var md: MessageDigest = MessageDigest.getInstance("SHA-256", "SC")
                // pcard_id is the Base64 form of SHA-256 over the decoded vid bytes, requested
                // from the "SC" provider; if that provider is not registered, getInstance throws
                // and the result is null.
                md.update(pcard_id_raw)

                var pcard_id = Base64Helper.encode(md.digest())

                // call system api

                // init cipher aex cbc

                val master_key = KeyStore.getInstance("AndroidKeyStore")
                // load(null) must come before getKey, since an uninitialised KeyStore throws
                // KeyStoreException.
                master_key.load(null)

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

                // extract secure iv

                val pref_name = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionCode, AppConfig.groupCode)
                val settings = App.getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE)
                val key_name = "virtual-card-communicate-iv-" + pcard_id
                val iv_string = settings.getString(key_name, "")
                val iv_raw = Base64Codec.decode(iv_string ?: "")

                // If the alias is absent, getKey returns null and the cast to SecretKey throws,
                // which also ends in null.
                cipher.init(Cipher.DECRYPT_MODE,
                    master_key.getKey(pcard_id + "-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv_raw))

                val pcard_info_raw = Base64Codec.decode(pcard_info_data)

                // decrypt, falling back to stream decryption

                try {

                    // For a decrypt, getOutputSize is an upper bound and the real output is
                    // shorter by the padding. For example, a bound of 1024 with an actual result
                    // of 880 differs by 144, which is over 128, so the fallback is used.
                    val output_size = cipher.getOutputSize(pcard_info_raw.size)
                    val decrypted = cipher.doFinal(pcard_info_raw)

                    // a large size mismatch counts as a failed decryption
                    if (Math.abs(decrypted.size - output_size) > 128) {
                        throw Exception()
                    }

                    // A padding failure, the size check or invalid JSON all move control to the
                    // stream fallback below.
                    json_string = Base64Helper.bytesToString(decrypted)

                    // json

                    json = JSONObject(json_string)

                } catch (ex: Exception) {

                    // The cipher is re-initialised with the same key and IV, so streamEncDec
                    // starts from the IV no matter where the first attempt stopped.
                    cipher.init(Cipher.DECRYPT_MODE,
                        master_key.getKey(pcard_id + "-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv_raw))

                    // Exceptions here are not caught locally; they reach the outer catch and yield
                    // null.
                    json_string = Base64Helper.bytesToString(streamEncDec(pcard_info_raw, cipher))

                    json = JSONObject(json_string)

                }

                AppLogger.logger.log("PCardInfoDetail", "end decrypt " + vid, false)

                // extract perso

                var perso_expdate:String? = null
                var perso_extra:String? = null
                if (json.has("perso") == true) {

                    val perso_json = json.getJSONObject("perso")

                    // Each value falls back to null on its own when its key is missing; both stay
                    // null when "perso" is absent.
                    perso_expdate = try { perso_json.getString("expdate") } catch (ex: Exception) { null }
                    perso_extra = try { perso_json.getString("extra") } catch (ex: Exception) { null }

                }

                // extract fields

                var fields = ArrayList<PCardInfoField>()
                if (json.has("field") == true) {

                    val field_json = json.getJSONObject("field")

                    val fields_names = PCardInfoHelper.getFieldsNames()

                    val field_ids = field_json.keys()
                    while (field_ids.hasNext()) {

                        // Every key of "field" becomes one PCardInfoField, with its title looked
                        // up in getFieldsNames, in the key order JSONObject gives.
                        val field_id = field_ids.next()
                        val field_title = fields_names.get(field_id)
                        // A getString failure on any field discards the whole result through the
                        // outer catch.
                        val field_value = field_json.getString(field_id)

                        fields.add(PCardInfoField(field_id, field_title, field_value))
                    }

                }

                AppLogger.logger.log("PCardInfoDetail", "end " + vid, false)

                // fields may be empty when "field" is absent.
                return PCardInfoDetail(fields, perso_expdate, perso_extra)

            } catch (ex: Exception) {

            }

        }

    }

    return null

}
