package com.aldatix.managers

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import com.aldatix.shared.utils.Utils
import org.json.JSONObject

/**
 * Sends the app's calls to the sales API with Volley. URLs are relative to [getBaseUrl]; every request carries
 * the access token (prefs "accessToken") as the "Authorization" header.
 */
object ConnectionManager {

    /** The vendor's API; a run or test points the app elsewhere with the system property "edaf.baseUrl". */
    const val DEFAULT_BASE_URL = "https://salesapi.vendor.example/api/"

    // Built by hand: Volley.newRequestQueue links Apache HttpClient, which API 28+ (and the host) lacks.
    private val queue: RequestQueue by lazy { RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() } }

    @JvmStatic
    fun getBaseUrl(): String = System.getProperty("edaf.baseUrl", DEFAULT_BASE_URL)

    @JvmStatic
    fun getAccessToken(): String = Utils.getFromGlobals("accessToken", "")

    @JvmStatic
    fun get(url: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
        send(Request.Method.GET, url, null, listener, errorListener)

    @JvmStatic
    fun post(url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
        send(Request.Method.POST, url, body, listener, errorListener)

    @JvmStatic
    fun delete(url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
        send(Request.Method.DELETE, url, body, listener, errorListener)

    /** GETs raw bytes (the invoice PDF) with the given extra headers. */
    @JvmStatic
    fun getInputStream(url: String, headers: Map<String, String>, listener: Response.Listener<ByteArray>, errorListener: Response.ErrorListener) {
        add(object : Request<ByteArray>(Request.Method.GET, getBaseUrl() + url, errorListener) {
            override fun getHeaders(): MutableMap<String, String> = withToken(headers)
            override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
                Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
            override fun deliverResponse(response: ByteArray) = listener.onResponse(response)
        })
    }

    private fun send(method: Int, url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        add(object : JsonObjectRequest(method, getBaseUrl() + url, body, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> = withToken(emptyMap())
        })
    }

    private fun withToken(headers: Map<String, String>): MutableMap<String, String> {
        val all = HashMap(headers)
        if (getAccessToken().isNotEmpty()) all["Authorization"] = getAccessToken()
        return all
    }

    private fun add(request: Request<*>) {
        request.setShouldCache(false)
        request.retryPolicy = DefaultRetryPolicy(30000, 0, 1f) // no silent resend of orders and payments
        queue.add(request)
    }
}
