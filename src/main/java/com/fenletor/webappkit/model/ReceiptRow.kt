package com.fenletor.webappkit.model

// One row of the page's receipt: an optional base64 image, or columns of text with their widths and
// alignments (0 start, 1 center, 2 end).
data class ReceiptRow(
    val image: String?,
    val fontSize: Int,
    val str: Array<String>,
    val col: IntArray,
    val align: IntArray
)
