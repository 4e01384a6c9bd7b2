/*
 * Holds a payment posting and its lines. The json property builds the outgoing request body, and
 * parseAsList reads a server array back. Both use the same date pattern for postingDate, which
 * maps onto date.
 */
package com.aldatix.models

import com.aldatix.shared.utils.WHFormatter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class PaymentHeader : Serializable {
    var id = 0
    var customerId = ""
    @SerializedName("postingDate")
    var date = Date()
    var paymentLines: List<PaymentLine> = ArrayList()
    /**
     * This leaves out id and customerId and is rebuilt on every access.
     */
    val json: JSONObject
        get() {
            val jsonObject = JSONObject()
            // Gson serializes the lines, then the JSON text is re-wrapped as an org.json array.
            val arrayLines = JSONArray(Gson().toJson(paymentLines))
            jsonObject.put("paymentLines", arrayLines)
            jsonObject.put("postingDate", WHFormatter.dateToString(date, "yyyy-MM-dd'T'HH:mm:ss"))
            return jsonObject
        }

    companion object {
        @JvmStatic
        fun parseAsList(responseBody: JsonArray): List<PaymentHeader> {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().create()
            // A null result, such as from a JSON null, becomes an empty list.
            return gson.fromJson<List<PaymentHeader>>(responseBody, object : TypeToken<List<PaymentHeader?>?>() {}.type) ?: ArrayList()
        }
    }
}
