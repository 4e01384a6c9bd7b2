package com.aldatix.payment.activity

internal class HidePrintProgress(val task: SendStringToPrinterTask) : Runnable {
	override fun run() {
		task.activity.dialogManager.hide()
	}
}
