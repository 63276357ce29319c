// Stand-in: the PrintStation app, another program on the device. It takes a print job broadcast,
// lays its ticket out as lines of text and answers on com.fenletor.printstation.PRINT_JOB.<ID>:
// STATUS 2 once printed, or ERROR_MESSAGE when it cannot print.
package stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class PrintStation : BroadcastReceiver() {
    val printed = mutableListOf<String>()

    override fun onReceive(context: Context, intent: Intent) {
        val answer = Intent("com.fenletor.printstation.PRINT_JOB.${intent.getStringExtra("ID")}")
        try {
            val printer = intent.getStringExtra("PRINTER")
            require(!printer.isNullOrEmpty()) { "No printer name" }
            require(intent.getStringExtra("TYPE") == "json") { "Unknown type" }
            val job = JsonParser.parseString(intent.getStringExtra("DATA")).asJsonObject["printJob"].asJsonObject
            val lines = job["content"].asJsonObject["layout"].asJsonArray.map { layOut(it.asJsonObject) }
            printed += "job on $printer, retry ${intent.getIntExtra("MAXIMUM_RETRY", 0)}"
            printed += lines
            answer.putExtra("STATUS", 2).putExtra("NUM_OF_RETRY", 0)
        } catch (e: RuntimeException) {
            answer.putExtra("ERROR_MESSAGE", e.message ?: e.toString())
        }
        context.sendBroadcast(answer)
    }

    // Layout types: 0 plain text, 1 item table, 2 image.
    private fun layOut(item: JsonObject): String = when (item["type"].asInt) {
        0 -> pad(item["text"].asString, LINE_WIDTH, item["alignment"].asString)
        1 -> item["valueItems"].asJsonArray.joinToString("") {
            val value = it.asJsonObject
            pad(value["value"].asString, value["dotSpan"].asInt, value["alignment"].asString)
        }
        2 -> "[image]"
        else -> throw IllegalArgumentException("Unknown layout ${item["type"]}")
    }

    private fun pad(text: String, width: Int, alignment: String) = when (alignment) {
        "end" -> text.padStart(width)
        "center" -> text.padStart((width + text.length) / 2).padEnd(width)
        else -> text.padEnd(width)
    }

    companion object {
        const val LINE_WIDTH = 32
    }
}
