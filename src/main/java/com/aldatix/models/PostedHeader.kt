/*
 * Turns a JSON array of posted headers into PostedHeader objects with Gson, taking each property
 * from the JSON key named in its @SerializedName and filling the nested salesLines array as
 * PostedLine objects. Instances are Serializable, so they can be passed whole with their lines.
 */
package com.aldatix.models

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

data class PostedHeader(
    @SerializedName("id") val postedHeaderId: String,
    @SerializedName("type") val type: Int,
    @SerializedName("postingDate") val date: Date?,
    @SerializedName("amount") val amount: BigDecimal,
    @SerializedName("vatAmount") val vatAmount: BigDecimal,
    @SerializedName("grossAmount") val grossAmount: BigDecimal,
    @SerializedName("discount") val discount: BigDecimal,
    @SerializedName("discountAmount") val discountAmount: BigDecimal,
    @SerializedName("remainingAmount") val remainingAmount: BigDecimal,
    @SerializedName("customerId") val customerId: String,
    @SerializedName("comment") val comment: String,
    @SerializedName("statusDescriptionKey") val statusDescriptionKey: String,
    @SerializedName("salesLines") val lines: List<PostedLine>,
    @SerializedName("description") val headerDescription: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("shipToAddress") val shipToAddress: String?
) : Serializable {

    var postedHeaderDocumentType: PostedHeaderDocumentType

    init {
        postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder
    }

    companion object {
        @JvmStatic
        /**
         * Parse http response body to list.
         * @param responseBody JSON body.
         */
        fun parseAsList(responseBody: JsonArray): List<PostedHeader>? {

            // The pattern has no zone part, so postingDate strings are read in the JVM's default
            // time zone.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
            return gson?.fromJson<List<PostedHeader>>(
                responseBody, object : TypeToken<List<PostedHeader?>?>() {}.type
            )
        }
    }
}
