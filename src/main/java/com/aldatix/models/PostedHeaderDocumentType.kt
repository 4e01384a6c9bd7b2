package com.aldatix.models

/**
 * Type of document.
 */
enum class PostedHeaderDocumentType {
    /** Type invoice.  */
    TypeInvoice,

    /** Type order.  */
    TypeOrder
}
