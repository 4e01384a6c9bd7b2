/*
 * Callback contract for basket operations: a nullable success string or a BasketManager.Error.
 */
package com.aldatix.managers

interface BasketManagerCompletion {
    abstract fun onSuccess(success:String?)
    abstract fun onFailure(failure:BasketManager.Error)
}
