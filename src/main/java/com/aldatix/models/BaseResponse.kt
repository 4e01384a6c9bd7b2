/*
 * Turns server replies into one success/message envelope, whether they arrive as a raw string, an
 * org.json object or a Volley error. The string and error paths replace unreadable input with a
 * failed response that carries Utils.GENERAL_ERROR_MESSAGE as both messages and no body. The
 * JSONObject path keeps responseBody as a Gson JsonElement so callers can map it later.
 */
package com.aldatix.models

import com.android.volley.VolleyError
import com.aldatix.shared.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

data class BaseResponse(
        @SerializedName("success") val isSuccess: Boolean,
        @SerializedName("message") val userMessage: String,
        @SerializedName("developerMessage") val developerMessage: String,
        @SerializedName("responseBody") val responseBody: JsonElement?
) {

    companion object {

        @JvmStatic
        fun parseFrom(jsonString: String?): BaseResponse {

            // A null string skips Gson and becomes the general failure.
            return if(jsonString==null) {
                BaseResponse(false, Utils.GENERAL_ERROR_MESSAGE, Utils.GENERAL_ERROR_MESSAGE, null)
            } else
                Gson().fromJson(jsonString, BaseResponse::class.java) ?: BaseResponse(false, Utils.GENERAL_ERROR_MESSAGE, Utils.GENERAL_ERROR_MESSAGE, null)

        }

        @JvmStatic
        fun parseFrom(json: JSONObject): BaseResponse {

            // Re-parsing through Gson keeps responseBody as a JsonElement. The org.json getters
            // below throw JSONException when a key is missing.
            val jsonObject = JsonParser().parse(json.toString()) as JsonObject
            // This is null when the key is absent.
            val responseBody = jsonObject.get("responseBody")
            val isSuccess = json.getBoolean("success")
            val userMessage = json.getString("message")
            val developerMessage = json.getString("developerMessage")
            return BaseResponse(isSuccess, userMessage, developerMessage, responseBody)

        }

        @JvmStatic
        fun parseFrom(error: VolleyError): BaseResponse {

            // Falls back to the general error message when the error body is missing or unreadable
            return try {
                // Either the network response or its body may be absent.
                if (error.networkResponse?.data != null) {
                    val gson = Gson()
                    // The bytes are decoded with the platform default charset.
                    val body = gson.fromJson<JsonObject>(String(error.networkResponse?.data!!))

                    // A missing message key gives null here, and the resulting exception lands in
                    // the catch below.
                    BaseResponse(false, body.get("message").asString, body.get("developerMessage").asString, null)
                } else {
                    BaseResponse(false, Utils.GENERAL_ERROR_MESSAGE, Utils.GENERAL_ERROR_MESSAGE, null)
                }

            } catch (e: Throwable) {
                BaseResponse(false, Utils.GENERAL_ERROR_MESSAGE, Utils.GENERAL_ERROR_MESSAGE, null)
            }

        }
    }

}

// Parses the string using the reified generic type
inline fun <reified T> Gson.fromJson(string: String): T {
    // The anonymous TypeToken subclass keeps T's full generic type, which is possible only because
    // T is reified.
    return this.fromJson(string, object: TypeToken<T>(){}.type)
}
