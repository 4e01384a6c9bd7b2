package com.aldatix.payment.activity

internal class ZEBRAPrinterSelectionActivitySendStringToPrinterClosure1x3(val task: ZEBRAPrinterSelectionActivitySendStringToPrinterClosure, val e: Exception) : Runnable {
	override fun run() {
		task.activity.dialogManager.hide()
		task.activity.dialogManager.showErrorMessage(e.localizedMessage)
	}
}
