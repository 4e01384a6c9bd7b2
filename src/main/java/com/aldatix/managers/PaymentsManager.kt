/*
 * Wraps the invoice and payment REST calls, plus two ways to print. Each network method builds a
 * relative URL, gives Volley listeners to ConnectionManager, and turns the reply or the
 * VolleyError into a BaseResponse. The completion gets a null error only for a success that has a
 * body. Every network completion passes through completionCaller, which stops delivering once
 * deInit has run. The print methods either load HTML into a new WebView, whose PrintWebViewClient
 * starts the system print job, or open the Zebra printer selection activity with the text to
 * print.
 */
package com.aldatix.managers

import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.aldatix.models.BaseResponse
import com.aldatix.models.PaymentHeader
import com.aldatix.payment.activity.ZEBRAPrinterSelectionActivity
import com.aldatix.shared.utils.WHFormatter

import java.util.Date

import org.json.JSONObject

//region Private constants
private const val STRING_TO_PRINT_KEY: String = "STRING_TO_PRINT"
//endregion

class PaymentsManager {
    /**
     * Set to false by deInit and never set back, so this instance delivers no further results
     * after that call.
     */
    private var isAlive: Boolean = true

    //region Private
    private fun completionCaller(response: BaseResponse, error: String?, completion: (BaseResponse, String?) -> Unit) {
        // The request itself still completes, but its result is dropped, so the caller gets
        // neither the success nor the error callback.
        if (!isAlive) return //! Should not call inactive completion
        completion(response, error)
    }
    //endregion

    //region Public
    fun deInit() {
        isAlive = false
    }

    /**
     * Both listeners report through completionCaller. A transport failure becomes a BaseResponse
     * parsed from the VolleyError, and its userMessage is passed as the error.
     */
    fun getOpenInvoices(customerId: String, completion: (response: BaseResponse, error: String?) -> Unit) {
        val errorListener = Response.ErrorListener { error ->
            val response = BaseResponse.parseFrom(error)
            completionCaller(response, response.userMessage, completion)
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val resp = BaseResponse.parseFrom(response)
            // A reply flagged successful but with a null responseBody goes to the else branch, so
            // the caller still receives an error string.
            if (resp.isSuccess && resp.responseBody != null) {
                completionCaller(resp, null, completion)
            }
            else {
                completionCaller(resp, resp.userMessage, completion)
            }
        }
        // The id is inserted as is. For example, customerId "C42" gives
        // "customers/C42/invoices?status=1", with the status filter always fixed at 1.
        val url = "customers/${customerId}/invoices?status=1"

        ConnectionManager.get(
            url = url,
            listener = responseListener,
            errorListener = errorListener
        )
    }

    /**
     * POSTs the header's JSON; printType is only passed through as a query parameter. Replies are
     * handled exactly as in getOpenInvoices.
     */
    fun sendPaymentToServer(customerId: String, paymentHeader: PaymentHeader, printType: Int, completion: (response: BaseResponse, error: String?) -> Unit) {
        val body = paymentHeader.json
        // For example, "C42" with printType 2 gives "customers/C42/payments?printType=2".
        val url = "customers/${customerId}/payments?printType=${printType}"

        val errorListener = Response.ErrorListener { error ->
            val response = BaseResponse.parseFrom(error)
            completionCaller(response, response.userMessage, completion)
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val resp = BaseResponse.parseFrom(response)
            if (resp.isSuccess && resp.responseBody != null) {
                completionCaller(resp, null, completion)
            }
            else {
                completionCaller(resp, resp.userMessage, completion)
            }
        }

        ConnectionManager.post(
            url = url,
            body = body,
            listener = responseListener,
            errorListener = errorListener
        )
    }

    /**
     * Fetches one stored payment document by header id. For example, "C42", 7 and 2 give
     * "customers/C42/payments/7?printType=2".
     */
    fun getPaymentDocumentFromServerFor(customerId: String, headerId: Int, printType: Int, completion: (response: BaseResponse, error: String?) -> Unit) {
        val url = "customers/${customerId}/payments/${headerId}?printType=${printType}"

        val errorListener = Response.ErrorListener { error ->
            val response = BaseResponse.parseFrom(error)
            completionCaller(response, response.userMessage, completion)
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val resp = BaseResponse.parseFrom(response)
            if (resp.isSuccess && resp.responseBody != null) {
                completionCaller(resp, null, completion)
            }
            else {
                completionCaller(resp, resp.userMessage, completion)
            }
        }

        ConnectionManager.get(
            url = url,
            listener = responseListener,
            errorListener = errorListener
        )
    }

    /**
     * Lists every payment of one customer, with no query filter.
     */
    fun getPaymentHistoryFor(customerId: String, completion: (response: BaseResponse, error: String?) -> Unit) {
        val url = "customers/${customerId}/payments"

        val errorListener = Response.ErrorListener { error ->
            val response = BaseResponse.parseFrom(error)
            completionCaller(response, response.userMessage, completion)
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val resp = BaseResponse.parseFrom(response)
            if (resp.isSuccess && resp.responseBody != null) {
                completionCaller(resp, null, completion)
            }
            else {
                completionCaller(resp, resp.userMessage, completion)
            }
        }

        ConnectionManager.get(
            url = url,
            listener = responseListener,
            errorListener = errorListener
        )
    }

    /**
     * Lists the salesperson's payments for one posting day rather than one customer.
     */
    fun getPaymentHistories(date: Date, completion: (BaseResponse, userError: String?) -> Unit) {
        // Only the calendar day reaches the server; the time part of date is dropped by the
        // yyyy-MM-dd pattern.
        val dateString = WHFormatter.dateToString(date, "yyyy-MM-dd")
        val url = "salesperson/payments?postingDate=${dateString}"

        val errorListener = Response.ErrorListener { error ->
            val response = BaseResponse.parseFrom(error)
            completionCaller(response, response.userMessage, completion)
        }

        val responseListener = Response.Listener<JSONObject> { response ->
            val resp = BaseResponse.parseFrom(response)
            if (resp.isSuccess && resp.responseBody != null) {
                completionCaller(resp, null, completion)
            }
            else {
                completionCaller(resp, resp.userMessage, completion)
            }
        }

        ConnectionManager.get(
            url = url,
            listener = responseListener,
            errorListener = errorListener
        )
    }

    //! Callback error displays error message on prints only
    fun showPrinterScreenWithHtml(fromContext: Context?, htmlString: String, completion: ((userError: String?) -> Unit)?) {
        // Printing is asynchronous: this branch returns at once, and completion runs later from
        // PrintWebViewClient.onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val webView = WebView(fromContext)
            // The asset base URL lets relative image or stylesheet paths in the HTML resolve
            // against the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null)
            // The client keeps the context and completion, and it creates the print job from this
            // same WebView.
            webView.webViewClient = PrintWebViewClient(fromContext, webView, completion)
        }
        else {
            //! Print not supported
            completion?.invoke("Printing the document is not supported under Android 5.")
        }
    }

    /**
     * A null context or a null text still calls completion with null, the same as a started print,
     * so the caller cannot tell the two apart.
     */
    fun showZebraPrinterSelectionScreen(fromContext: Context?, stringToPrint: String?, completion: ((userError: String?) -> Unit)?) {
        if (fromContext == null || stringToPrint == null) {
            completion?.invoke(null)
            return
        }

        //! Start the Zebra printer selection screen
        val intent = Intent(fromContext, ZEBRAPrinterSelectionActivity::class.java)
        // The activity receives the text under STRING_TO_PRINT_KEY, so the reading side must use
        // the same key.
        intent.putExtra(STRING_TO_PRINT_KEY, stringToPrint)
        ContextCompat.startActivity(fromContext, intent,null)
        // Fires right after the activity is launched, before any printer is chosen or anything is
        // printed.
        completion?.invoke(null)
    }
    //endregion
}
