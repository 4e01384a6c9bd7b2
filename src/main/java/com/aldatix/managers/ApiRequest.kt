/*
 * Wraps the app's REST endpoints for invoices, orders, mail dispatch, order creation and signature
 * upload behind callback-style methods. Each method starts one request through ConnectionManager
 * or a multipart upload, parses the reply or error with BaseResponse.parseFrom, and calls the
 * completion lambda when the request finishes. Failures arrive as (null, userMessage). The success
 * shape differs by method: the list fetchers pass (data, null), sendInvoiceMail and createOrder
 * pass (userMessage, null), and the upload passes (null, null). The class keeps no state, so calls
 * are independent and any instance can be used.
 */
package com.aldatix.managers

import android.content.Context
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.models.BaseResponse
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderDocumentType
import com.aldatix.models.PostedLine
import com.aldatix.shared.utils.WHFormatter
import com.google.gson.JsonObject
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.UploadStatusDelegate
import org.json.JSONObject
import java.util.Date

class ApiRequest {

    /**
     * Fetches a customer's invoices, sending type as the status query value, so customerId "C1"
     * with type 2 requests "customers/C1/invoices?status=2". Each header is tagged TypeInvoice so
     * callers can tell it apart from order headers. If parseAsList yields null, completion
     * receives (null, null).
     */
    fun getInvoices(customerId: String, type: Int, completion: (List<PostedHeader>?, String?) -> Unit) {
        ConnectionManager.get("customers/$customerId/invoices?status=$type",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    // Both checks must pass: a successful response with a null body falls to the
                    // else branch, and its userMessage is reported as a failure.
                    if (response.isSuccess && response.responseBody != null) {
                        val data = PostedHeader.parseAsList(response.responseBody!!.asJsonArray)
                        data?.forEach { it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeInvoice }
                        completion(data, null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Lists the salesperson's orders for one send date, formatted with the "yyyy-MM-dd" pattern
     * into the query string; only the date part of sendDate reaches the server.
     */
    fun getOrdersByDate(sendDate: Date, completion: (List<PostedHeader>?, String?) -> Unit) {
        ConnectionManager.get("salesperson/orders?sendDate=${WHFormatter.dateToString(sendDate, "yyyy-MM-dd")}",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        val data = PostedHeader.parseAsList(response.responseBody!!.asJsonArray)
                        // An empty result is not passed on as an empty list; it goes to the error
                        // slot as a message.
                        if (data!!.isNotEmpty()) {
                            data.forEach { it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder }
                            completion(data, null)
                        } else {
                            // Reached only when size is 0, so the formatted text is "0
                            // SentOrders".
                            completion(null, String.format("%1d %s", data.size, "SentOrders"))
                        }
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Unlike getOrdersByDate, an empty list here is passed through as a normal success, with every
     * header tagged TypeOrder.
     */
    fun getOrdersByCustomer(customerId: String, completion: (List<PostedHeader>?, String?) -> Unit) {
        ConnectionManager.get("customers/$customerId/orders",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        val data = PostedHeader.parseAsList(response.responseBody!!.asJsonArray)
                        data?.forEach { it.postedHeaderDocumentType = PostedHeaderDocumentType.TypeOrder }
                        completion(data, null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Returns the lines of one order; the lines get no document-type tagging.
     */
    fun getOrderDetails(customerId: String, orderId: String, completion: (List<PostedLine>?, String?) -> Unit) {
        ConnectionManager.get("customers/$customerId/orders/$orderId",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        completion(PostedLine.parseAsList(response.responseBody!!.asJsonArray), null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Here type is sent as the "type" query parameter, while getInvoices sends its type as
     * "status".
     */
    fun getInvoiceDetails(customerId: String, invoiceId: String, type: Int, completion: (List<PostedLine>?, String?) -> Unit) {
        ConnectionManager.get("customers/$customerId/invoices/$invoiceId?type=$type",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        completion(PostedLine.parseAsList(response.responseBody!!.asJsonArray), null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Triggers the invoice mail with a GET request; on success the server's userMessage goes in
     * the first slot, because no data is returned.
     */
    fun sendInvoiceMail(customerId: String, invoiceId: String, invoiceType: Int, completion: (String?, String?) -> Unit) {
        ConnectionManager.get("customers/$customerId/invoices/$invoiceId/sendMail?type=$invoiceType",
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        completion(response.userMessage, null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }

    /**
     * Sends the signature file as a multipart request to the base URL plus "upload". The file goes
     * in the form field "File", with "optype" set to "1" and the access token in the Authorization
     * header. The upload library retries up to twice before giving up.
     */
    fun uploadDigitalSignature(signatureFilePath: String, completion: (String?, String?) -> Unit) {
        MultipartUploadRequest(EdafApplication.getInstance(), ConnectionManager.getBaseUrl() + "upload")
                .addFileToUpload(signatureFilePath, "File")
                .addParameter("optype", "1")
                .addHeader("Authorization", ConnectionManager.getAccessToken())
                .setNotificationConfig(UploadNotificationConfig().setIconForAllStatuses(R.drawable.logo))
                .setMaxRetries(2)
                .setDelegate(object : UploadStatusDelegate {
                    // Progress is ignored; completion is called only from the finished, error and
                    // cancelled callbacks.
                    override fun onProgress(context: Context, uploadInfo: UploadInfo) {
                    }

                    // serverResponse is nullable, for example when no reply arrived, and in that
                    // case parseFrom is handed null.
                    override fun onError(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse?, exception: Exception) {
                        val response = BaseResponse.parseFrom(serverResponse?.bodyAsString)
                        completion(null, response.userMessage)
                    }

                    override fun onCompleted(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse?) {
                        val response = BaseResponse.parseFrom(serverResponse?.bodyAsString)
                        // Success is signalled by (null, null), which callers distinguish from
                        // cancellation, since cancellation always carries a message.
                        if (response.isSuccess) {
                            completion(null, null)
                        } else {
                            // An unsuccessful response may still carry a "url" in its body
                            var data: String? = null
                            // The type check stops asJsonObject from being called on an array or
                            // primitive body; a missing "url" key leaves data null.
                            if (response.responseBody is JsonObject) {
                                data = response.responseBody!!.asJsonObject["url"]?.asString
                            }
                            completion(data, response.userMessage)
                        }
                    }

                    // The cancellation message is a fixed English string, not one taken from the
                    // server.
                    override fun onCancelled(context: Context, uploadInfo: UploadInfo) {
                        completion(null, "Upload cancelled.")
                    }
                })
                .startUpload()
    }

    /**
     * Posts the sales header JSON to "orders". As in sendInvoiceMail, success delivers the
     * server's userMessage in the first slot, and a null body counts as failure.
     */
    fun createOrder(salesHeaderJson: JSONObject, completion: (String?, String?) -> Unit) {
        ConnectionManager.post("orders", salesHeaderJson,
                Response.Listener { jsonResponse ->
                    val response = BaseResponse.parseFrom(jsonResponse)
                    if (response.isSuccess && response.responseBody != null) {
                        completion(response.userMessage, null)
                    } else {
                        completion(null, response.userMessage)
                    }
                },
                Response.ErrorListener { error ->
                    val response = BaseResponse.parseFrom(error)
                    completion(null, response.userMessage)
                })
    }
}
