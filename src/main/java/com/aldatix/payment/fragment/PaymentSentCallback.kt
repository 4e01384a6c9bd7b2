/*
 * Handles the outcome of sending a payment from CreatePaymentFragment. An error string closes the
 * dialog and shows that message; otherwise the response body goes to the print screen with the
 * stored type.
 */
package com.aldatix.payment.fragment

import com.aldatix.models.BaseResponse

internal class PaymentSentCallback(private val fragment: CreatePaymentFragment, private val withType: Int) : Function2<BaseResponse, String?, Unit> {
    override fun invoke(response: BaseResponse, error: String?) {
        if (error != null) {
            // I. ERROR
            fragment.dialogManager.hide()
            fragment.dialogManager.showErrorMessage(error)
        } else {
            // II. SUCCESS
            fragment.showPrintScreenFor(response.responseBody?.asString, withType) { errorMessage: String? ->
                fragment.dialogManager.hide()
                if (errorMessage != null) {
                    fragment.dialogManager.showErrorMessage(errorMessage)
                }
            }
            // This runs right after showPrintScreenFor returns, not inside its lambda, so every
            // success resets the selection and reloads invoices.
            fragment.selectedPayments.clear()
            fragment.getOpenInvoices()
        }
    }
}
