package com.aldatix.payment.activity

internal class ShowPrintError(val task: SendStringToPrinterTask, val e: Exception) : Runnable {
	override fun run() {
		task.activity.dialogManager.hide()
		task.activity.dialogManager.showErrorMessage(e.localizedMessage)
	}
}
