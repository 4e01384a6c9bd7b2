package com.aldatix.payment.activity

internal class ShowPrintProgress(val task: SendStringToPrinterTask) : Runnable {
	override fun run() {
		task.activity.dialogManager.showProgress()
	}
}
