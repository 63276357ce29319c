/*
 * Exposes device functions to page JavaScript: a sound toggle, a battery snapshot as JSON, and
 * receipt printing. Printing parses a JSON array of receipt rows, and a preference picks one of
 * two paths. One path converts the rows into a queue print request for a separate print-station
 * app and listens for that job's replies with a per-job receiver. The other drives the
 * PrinterService printer directly. Each call reports itself through showToast.
 */
package com.fenletor.webappkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.RemoteException
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.orhanobut.logger.Logger
import com.fenletor.sunmiprinter.PrinterService
import com.fenletor.webappkit.model.Alignment
import com.fenletor.webappkit.model.BatteryStatus
import com.fenletor.webappkit.model.PrintJob
import com.fenletor.webappkit.model.PrintRequest
import com.fenletor.webappkit.model.PrintRequestType
import com.fenletor.webappkit.model.QueueItemTable
import com.fenletor.webappkit.model.QueueItemTableValue
import com.fenletor.webappkit.model.QueuePlainText
import com.fenletor.webappkit.model.QueueTicketContent
import com.fenletor.webappkit.model.QueueTicketImage
import com.fenletor.webappkit.model.QueueTicketLayout
import com.fenletor.webappkit.model.ReceiptRow
import com.fenletor.webappkit.model.TextStyle
import com.fenletor.webappkit.widget.SoundPlayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class JsObject {

    /**
     * Starts the shared player when isPlay is true and stops it otherwise.
     */
    @JavascriptInterface
    fun playSound(isPlay: Boolean) {
        showToast("Call Play Sound: $isPlay")

        if (isPlay) {
            SoundPlayer.shared.startPlayer()
        } else {
            SoundPlayer.shared.stopPlayer()
        }
    }

    @JavascriptInterface
    fun getBatteryStatus(): String {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery broadcast, or null if there is none.
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = WebAppKit.appContext.registerReceiver(null, intentFilter)

        batteryStatus?.let { intent ->
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The percentage is the level scaled to 100 with integer division, so level 3 with
            // scale 4 gives 75; it stays null when either extra is missing.
            val batteryPct = if (level > -1 && scale > -1) (level * 100 / scale) else null
            val chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

            showToast("Battery Status: $status, Level: ${batteryPct.ifNull {0}}, ChargePlug: $chargePlug")

            return Gson().toJson(BatteryStatus(status, batteryPct ?: 0, chargePlug))
        }

        // Without a sticky broadcast, all three fields are reported as -1.
        return Gson().toJson(BatteryStatus(-1, -1, -1))
    }

    @JavascriptInterface
    @Throws(RemoteException::class)
    fun print(json: String) {
        showToast("Print")
        val usePrintStation = WebAppKit.getPreferenceAsBoolean(R.string.pref_usePrintStation_key, R.bool.pref_usePrintStation_def)
        val receiptRows = GsonBuilder().create().fromJson(json, Array<ReceiptRow>::class.java)

        if (usePrintStation) {
            // Print with PrintStation app
            val printJobId = UUID.randomUUID().toString()
            val printerName = WebAppKit.getPreferenceAsString(R.string.pref_printerName_key, "")
            // The retry and bitmap-size preferences are stored as strings and parsed here, so a
            // non-numeric value throws before anything is sent.
            val maxRetry = WebAppKit.getPreferenceAsString(R.string.pref_retryTimes_key, R.string.pref_retryTimes_def).toInt()
            val bitmapWidth = WebAppKit.getPreferenceAsString(R.string.pref_printBitmapWidth_key, R.string.pref_printBitmapWidth_def).toInt()
            val bitmapHeight = WebAppKit.getPreferenceAsString(R.string.pref_printBitmapHeight_key, R.string.pref_printBitmapHeight_def).toInt()
            // The same job id names the request, the intent extra and the reply action, which ties
            // replies to this job.
            val printRequest = createPrintRequest(receiptRows, printJobId, printerName, maxRetry, bitmapWidth, bitmapHeight)
            val json = Gson().toJson(printRequest)
            val printerIntent = Intent().apply {
                action = "com.fenletor.printstation.action.CREATE_PRINT_JOB"
                putExtra("TYPE", "json")
                putExtra("ID", printJobId)
                putExtra("PRINTER", printerName)
                putExtra("DATA", json)
                putExtra("MAXIMUM_RETRY", maxRetry)
            }

            // Register broadcast receiver to get print response
            val receiver = object : BroadcastReceiver() {
                // Replies arrive on an action ending in this job's id. The receiver unregisters
                // itself after a reply with ERROR_MESSAGE, after status 2, or once NUM_OF_RETRY
                // equals maxRetry, and otherwise keeps listening.
                override fun onReceive(context: Context?, intent: Intent?) {
                    showToast("Printing response received")
                    val error = intent?.getStringExtra("ERROR_MESSAGE")
                    // -99999 marks a reply without STATUS, and such a reply ends the listening
                    // only when it carries an error.
                    val status = intent?.getIntExtra("STATUS", -99999)
                    val numOfRetry = intent?.getIntExtra("NUM_OF_RETRY", 0)

                    if (error != null) {
                        showToast("Printing error message: $error")
                    }
                    Logger.d("Print Job Status: $status")

                    // Unregister receiver on error
                    error?.let {
                        WebAppKit.appContext.unregisterReceiver(this)
                    }

                    // Otherwise unregister receiver on status 2 or when the retry limit is reached
                    if (error == null && status != null && status != -99999 && (status == 2 || numOfRetry != null && numOfRetry == maxRetry)) {
                        WebAppKit.appContext.unregisterReceiver(this)
                    }
                }
            }
            val receiverFilter = IntentFilter("com.fenletor.printstation.PRINT_JOB.$printJobId")
            // The receiver is registered before the request is sent so that a reply arriving right
            // away is not missed.
            WebAppKit.appContext.registerReceiver(receiver, receiverFilter)
            WebAppKit.appContext.sendBroadcast(printerIntent)
        } else {
            // Print with own printer
            if (!PrinterService.shared.isConnected()) {
                // With no connection, the call returns without printing or reporting anything back
                // to the page.
                return
            }
            // All rows are printed between enterPrinterBuffer and exitPrinterBuffer, with each
            // row's image before its columns and three line wraps after the last row.
            PrinterService.shared.enterPrinterBuffer()
            receiptRows.forEach { item ->
                item.image?.let { image ->
                    val bitmap = PrinterService.shared.newBitmap(image)
                    PrinterService.shared.printHeader(bitmap)
                }

                PrinterService.shared.initPrinter()
                PrinterService.shared.setFont(item.fontSize)
                PrinterService.shared.printColumnsString(item.str, item.col, item.align)
            }
            PrinterService.shared.lineWrap(3)
            PrinterService.shared.exitPrinterBuffer()
        }
    }

    // Create a print request for PrintStation app
    private fun createPrintRequest(receiptRows: Array<ReceiptRow>, printJobId: String, printerName: String, maxRetry: Int, bitmapWidth: Int, bitmapHeight: Int): PrintRequest {
        // Each row becomes one layout entry, in row order. An image row yields only a
        // QueueTicketImage of fixed width 300, aligned by its first align value, without its text.
        // Other rows go through addQueueTicketLayout and are dropped when it returns null.
        val layout = mutableListOf<QueueTicketLayout>()

        // Combine items from receiptRows
        receiptRows.forEach { content ->
            val ticketLayout = content.image?.let { base64Image ->
                QueueTicketImage(
                    type = QueueTicketLayout.Type.QueueTicketImage.value,
                    padding = 0,
                    bitmapWidth = 300,
                    alignment = textAlignment(content.align[0]),
                    wrapLine = 0,
                    image = base64Image
                )
            } ?: addQueueTicketLayout(content)

            ticketLayout?.let { layout.add(it) }
        }

        // The content gets its own random id, separate from printJobId, and carries the bitmap
        // size taken from preferences.
        val content = QueueTicketContent(UUID.randomUUID().toString(), 0, 0, bitmapWidth, bitmapHeight, false, null, layout.toTypedArray())

        // Combine received values to print request
        val printRequest = PrintRequest(printJob = PrintJob(
            printJobId = printJobId,
            printRequestType = PrintRequestType.Queue.value,
            maxRetry = maxRetry,
            printerName = printerName,
            content = content,
            dateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Date()),
            timestamp = 0
        ))

        return printRequest
    }

    /**
     * A row with at most one column becomes plain text from its first column. Otherwise every
     * column becomes a table cell whose dot span is its col value, and tableWidth is their sum, so
     * col [20, 12] gives 32.
     */
    private fun addQueueTicketLayout(receiptRow: ReceiptRow): QueueTicketLayout? {
        var tableWidth = 0
        val valueItems = mutableListOf<QueueItemTableValue>()

        // Judge type of the content
        receiptRow.str.forEachIndexed { index, column ->
            val textAlignment = textAlignment(receiptRow.align[index])
            // align and col are read at the same index as str, so both must be at least as long as
            // str.
            val textColSpan = receiptRow.col[index]

            if (receiptRow.str.size <= 1) {
                return QueuePlainText(
                    type = QueueTicketLayout.Type.QueuePlainText.value,
                    wrapLine = 0,
                    fontSize = receiptRow.fontSize,
                    fontBold = TextStyle.Normal.value,
                    alignment = textAlignment,
                    text = column
                )
            }
            valueItems.add(
                QueueItemTableValue(
                    value = column,
                    dotSpan = textColSpan,
                    alignment = textAlignment,
                    imageScale = 1
                )
            )
            tableWidth += textColSpan

            if (index == receiptRow.str.lastIndex) {
                return QueueItemTable(
                    type = QueueTicketLayout.Type.QueueItemTable.value,
                    wrapLine = 0,
                    fontSize = receiptRow.fontSize,
                    fontBold = TextStyle.Normal.value,
                    tableWidth = tableWidth,
                    valueItems = valueItems.toTypedArray()
                )
            }
        }

        // Reached only when str is empty, which leaves the row out of the print request.
        return null
    }

    /**
     * Indices other than Center and End fall back to start alignment.
     */
    private fun textAlignment(alignIndex: Int): String {
        return when (alignIndex) {
            Alignment.Center.value -> Alignment.Center.align
            Alignment.End.value -> Alignment.End.align
            else -> Alignment.Start.align
        }
    }

    /**
     * Every message is logged, but the toast appears only when the dev-mode preference is on,
     * which defaults to off.
     */
    private fun showToast(msg: String) {
        Logger.d(msg)
        if (WebAppKit.getPreferenceAsBoolean(R.string.pref_dev_mode_key, false)) {
            Toast.makeText(WebAppKit.appContext, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
