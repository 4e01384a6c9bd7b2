/*
 * Describes one line of a posted order or invoice and parses a JSON array of such lines into
 * PostedLine objects; Gson also builds this class when it appears inside a PostedHeader's
 * salesLines.
 */
package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.math.BigDecimal

/**
 * Sub orders/invoices lines data class.
 */
data class PostedLine(
    @SerializedName("id") val postedLineId: String,
    @SerializedName("lineNo") val lineNo: Int,
    @SerializedName("parentLineNo") val parentLineNo: Int?,
    @SerializedName("itemId") val itemId: String,
    @SerializedName("itemName") val itemName: String?,
    @SerializedName("itemVisual") val itemVisual: Visual?,
    @SerializedName("unitOfMeasureCode") val unitOfMeasureCode: String,
    @SerializedName("unitPrice") val unitPrice: BigDecimal,
    @SerializedName("quantity") val quantity: BigDecimal,
    @SerializedName("amount") val amount: BigDecimal,
    @SerializedName("vatPercentage") val vatPercentage: BigDecimal,
    @SerializedName("note") val note: String?
) : Serializable {

    companion object {
        @JvmStatic
        /**
         * Parse to object from JSON data.
         * @param responseBody JSON responseBody.
         */
        fun parseAsList(responseBody: JsonArray): List<PostedLine> {
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the List<PostedLine> element type at runtime,
            // so Gson builds PostedLine objects instead of generic maps; a plain Gson instance is
            // enough because no field is a Date.
            return gson.fromJson<List<PostedLine>>(responseBody, object : TypeToken<List<PostedLine>>() {}.type)
        }
    }
}
