// Stand-in: a Sunmi printer device. It records what comes out of it as lines of text; what is
// buffered counts only once it is committed.
package stubs

import android.graphics.Bitmap

import woyou.aidlservice.jiuiv5.IWoyouService

class StandInPrinter : IWoyouService.Stub() {
    val printed = mutableListOf<String>()
    private var buffer: MutableList<String>? = null
    private var fontSize = 24f

    private fun out(line: String) {
        (buffer ?: printed).add(line)
    }

    override fun printerInit() {
        fontSize = 24f
    }

    override fun setFontSize(size: Float) {
        fontSize = size
    }

    override fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray) {
        out("text ${fontSize.toInt()}: " + texts.indices.joinToString(" | ") { "${texts[it]}/${widths[it]}/${aligns[it]}" })
    }

    override fun printBitmap(bitmap: Bitmap) = out("image ${bitmap.width}x${bitmap.height}")

    override fun lineWrap(lines: Int) = out("feed $lines")

    override fun enterPrinterBuffer(clean: Boolean) {
        if (clean || buffer == null) buffer = mutableListOf()
    }

    override fun exitPrinterBuffer(commit: Boolean) {
        buffer?.let { if (commit) printed.addAll(it) }
        buffer = null
    }
}
