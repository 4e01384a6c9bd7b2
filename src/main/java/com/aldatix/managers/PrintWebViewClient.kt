/*
 * Prints a payment document once its HTML has loaded. When the page finishes, it asks the system
 * PrintManager to print the WebView's print adapter, then calls completion with no error.
 */
package com.aldatix.managers

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrintWebViewClient internal constructor(private val context: Context?, private val webView: WebView, private val completion: ((userError: String?) -> Unit)?) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        //! Create print job
        val printManager = context?.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The print job is named "Payment Document" and uses default print attributes, so paper
        // size and other settings are left to the system print dialog.
        val printJob = printManager.print("Payment Document", webView.createPrintDocumentAdapter("Document"), PrintAttributes.Builder().build())
        printManager.printJobs.add(printJob)

        //! Callback
        completion?.invoke(null)
    }
}
