/*
 * Requests one card field. The Base64-decoded field name is AES-encrypted with the card key,
 * re-encoded and sent with a hash of the client id and field. The encrypted reply is decrypted,
 * parsed from JSON and returned under the original field name. Server status and HTTP codes pass
 * through, and any failure while decrypting or parsing yields -1.
 */
package app.cardrequest

import card.mifare.AppConfig
import card.mifare.Base64Codec
import card.mifare.Base64Helper
import card.mifare.CardCipher
import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardFieldResponseData
import ru.cyvezo.transport.api.models.card.CardFieldResponseValue
import util.CardUtils

/**
 * Реализация запроса поля объекта карты
 */
class CardFieldRequestImpl(val apiService: ApiService) : CardFieldRequest {

    override suspend fun fetchCardField(field: String): ApiResponse<CardFieldResponseData> {

        // The hash covers the field string as received, before it is decoded or encrypted.
        val hash = CardUtils.hash("${AppConfig.clientId}$field")

        val gson = Gson()

        val plain = Base64Codec.toBytes(field)

        // AES/CBC, вектор инициализации — первые 16 байт SHA-256 от ключа
        val key = CardCipher.key!!
        val iv = ByteArray(16)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(key)
        // Only the first 16 of the 32 SHA-256 bytes are kept, matching the AES block size that CBC
        // needs for its IV.
        System.arraycopy(messageDigest.digest(), 0, iv, 0, 16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))

        val encrypted =
            Base64Helper.encode(cipher.doFinal(plain))

        val response = apiService.getCardField(
            AppConfig.clientId, encrypted, CardCipher.keyAlias!!, hash)

        val result: ApiResponse<CardFieldResponseData> =
            if (response.isSuccessful) {

                val data = response.body()!!

                if(data.status == 0) {

                    try {

                        // The reply value is Base64 text that CardCipher decrypts, and its UTF-8
                        // result must be JSON for CardFieldResponseValue.
                        val decrypted = CardCipher.decrypt(Base64Codec.decode(data.value!!))

                        val value = String(decrypted, Charsets.UTF_8)

                        val cardFieldValue =
                            gson.fromJson(value, CardFieldResponseValue::class.java)

                        ApiResponse.result(
                            data.status,
                            CardFieldResponseData(field, cardFieldValue.data)
                        )

                    } catch (e: Exception) {

                        ApiResponse.result(-1)

                    }

                } else ApiResponse.result(data.status)

            } else ApiResponse.result(response.code())

        return result

    }
}
