package com.dorderio.app.viewmodel.qrcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** A QR code of some text at error-correction level M, encoded by ZXing; [encode] gives null when the text does not fit. */
class QrMatrix private constructor(private val bits: BitMatrix) {

    /** The code as SVG: one unit per module, the quiet zone included. */
    fun toSvg(): String = buildString {
        val n = bits.width
        append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $n $n\" shape-rendering=\"crispEdges\"><rect width=\"$n\" height=\"$n\" fill=\"#fff\"/><path fill=\"#000\" d=\"")
        for (r in 0 until n) for (c in 0 until n) if (bits[c, r]) append("M$c ${r}h1v1h-1z")
        append("\"/></svg>")
    }

    companion object {
        fun encode(text: String): QrMatrix? = try {
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 4)
            QrMatrix(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints))
        } catch (e: WriterException) {
            null
        }
    }
}
