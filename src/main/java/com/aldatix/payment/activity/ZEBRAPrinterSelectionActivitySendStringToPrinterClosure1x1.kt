package com.aldatix.payment.activity

internal class ZEBRAPrinterSelectionActivitySendStringToPrinterClosure1x1(val task: ZEBRAPrinterSelectionActivitySendStringToPrinterClosure) : Runnable {
	override fun run() {
		task.activity.dialogManager.showProgress()
	}
}
