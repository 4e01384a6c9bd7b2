/*
 * One payment line: document type, document number and amount.
 */
package com.aldatix.models

import java.io.Serializable
import java.math.BigDecimal

data class PaymentLine(
    val documentType: Int,
    val documentNo: String,
    val amount: BigDecimal
) : Serializable
