package com.aldatix.payment.activity

internal class ZEBRAPrinterSelectionActivitySendStringToPrinterClosure1x2(val task: ZEBRAPrinterSelectionActivitySendStringToPrinterClosure) : Runnable {
	override fun run() {
		task.activity.dialogManager.hide()
	}
}
