package com.fenletor.sunmiprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Base64

import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Drives the printer service of a Sunmi device. MainActivity binds it at start; until the service
 * is connected every call does nothing.
 */
class PrinterService {
    companion object {
        val shared = PrinterService()
    }

    private var service: IWoyouService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IWoyouService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    fun binding(context: Context) {
        val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5")
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun isConnected() = service != null

    // What follows is held by the printer until exitPrinterBuffer commits it.
    fun enterPrinterBuffer() {
        service?.enterPrinterBuffer(true)
    }

    fun exitPrinterBuffer() {
        service?.exitPrinterBuffer(true)
    }

    fun newBitmap(base64: String): Bitmap? {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun printHeader(bitmap: Bitmap?) {
        bitmap?.let { service?.printBitmap(it) }
    }

    fun initPrinter() {
        service?.printerInit()
    }

    fun setFont(size: Int) {
        service?.setFontSize(size.toFloat())
    }

    // aligns: 0 start, 1 center, 2 end, as the page gives them.
    fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray) {
        service?.printColumnsString(texts, widths, aligns)
    }

    fun lineWrap(lines: Int) {
        service?.lineWrap(lines)
    }
}
