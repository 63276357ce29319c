// Stand-in: the interface of a Sunmi device's printer service, which no registry serves. Only the
// members that PrinterService calls, written from those calls.
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWoyouService : IInterface {
    fun printerInit()
    fun setFontSize(size: Float)
    fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray)
    fun printBitmap(bitmap: Bitmap)
    fun lineWrap(lines: Int)
    fun enterPrinterBuffer(clean: Boolean)
    fun exitPrinterBuffer(commit: Boolean)

    // A service in the caller's own process, reached through its binder.
    abstract class Stub : Binder(), IWoyouService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            fun asInterface(binder: IBinder?) = binder?.queryLocalInterface(DESCRIPTOR) as? IWoyouService
        }
    }
}
