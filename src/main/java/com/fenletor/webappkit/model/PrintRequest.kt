package com.fenletor.webappkit.model

// The print request that the PrintStation app takes as JSON.
data class PrintRequest(val printJob: PrintJob)

data class PrintJob(
    val printJobId: String,
    val printRequestType: Int,
    val maxRetry: Int,
    val printerName: String,
    val content: QueueTicketContent,
    val dateTime: String,
    val timestamp: Long
)

enum class PrintRequestType(val value: Int) { Queue(0) }

data class QueueTicketContent(
    val ticketId: String,
    val padding: Int,
    val wrapLine: Int,
    val bitmapWidth: Int,
    val bitmapHeight: Int,
    val printAsBitmap: Boolean,
    val title: String?,
    val layout: Array<QueueTicketLayout>
)

// Gson writes each layout by its own class, with its own fields.
abstract class QueueTicketLayout {
    abstract val type: Int

    enum class Type(val value: Int) { QueuePlainText(0), QueueItemTable(1), QueueTicketImage(2) }
}

data class QueuePlainText(
    override val type: Int,
    val wrapLine: Int,
    val fontSize: Int,
    val fontBold: Int,
    val alignment: String,
    val text: String
) : QueueTicketLayout()

data class QueueItemTable(
    override val type: Int,
    val wrapLine: Int,
    val fontSize: Int,
    val fontBold: Int,
    val tableWidth: Int,
    val valueItems: Array<QueueItemTableValue>
) : QueueTicketLayout()

data class QueueItemTableValue(val value: String, val dotSpan: Int, val alignment: String, val imageScale: Int)

data class QueueTicketImage(
    override val type: Int,
    val padding: Int,
    val bitmapWidth: Int,
    val alignment: String,
    val wrapLine: Int,
    val image: String
) : QueueTicketLayout()

// value is the page's align index, align the word written into the request.
enum class Alignment(val value: Int, val align: String) { Start(0, "start"), Center(1, "center"), End(2, "end") }

enum class TextStyle(val value: Int) { Normal(0) }
