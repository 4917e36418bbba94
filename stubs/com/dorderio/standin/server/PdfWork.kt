// Stand-in for the backend's PDF processing (part of the stand-in server): real PDF files made, counted,
// merged, split, protected and unlocked with Apache PDFBox.
package com.dorderio.standin.server

import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

object PdfWork {
    private fun PDDocument.bytes(): ByteArray = ByteArrayOutputStream().also { save(it) }.toByteArray()

    /** A PDF of [pages] pages, each showing [title] and its page number; [missingFont] names a font it uses but does not embed. */
    fun create(title: String, pages: Int, missingFont: String? = null): ByteArray = PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        repeat(pages.coerceAtLeast(1)) { i ->
            val page = PDPage().also { doc.addPage(it) }
            if (missingFont != null) page.resources = (page.resources ?: org.apache.pdfbox.pdmodel.PDResources()).apply {
                put(org.apache.pdfbox.cos.COSName.getPDFName("F9"), org.apache.pdfbox.pdmodel.font.PDTrueTypeFont(org.apache.pdfbox.cos.COSDictionary().apply {
                    setItem(org.apache.pdfbox.cos.COSName.TYPE, org.apache.pdfbox.cos.COSName.FONT)
                    setItem(org.apache.pdfbox.cos.COSName.SUBTYPE, org.apache.pdfbox.cos.COSName.TRUE_TYPE)
                    setName(org.apache.pdfbox.cos.COSName.BASE_FONT, missingFont)
                }))
            }
            PDPageContentStream(doc, page).use { s ->
                s.beginText(); s.setFont(font, 24f); s.newLineAtOffset(72f, 720f)
                s.showText("${title.filter { it.code in 32..126 }} - page ${i + 1}"); s.endText()
            }
        }
        doc.bytes()
    }

    /** The page count; a protected PDF counts too (its pages are not encrypted away). */
    fun pageCount(pdf: ByteArray): Int = runCatching { Loader.loadPDF(pdf).use { it.numberOfPages } }.getOrElse {
        Regex("/Type\\s*/Page[^s]").findAll(String(pdf, Charsets.ISO_8859_1)).count()
    }

    fun isEncrypted(pdf: ByteArray): Boolean = runCatching { Loader.loadPDF(pdf).use { it.isEncrypted } }.getOrElse { it is InvalidPasswordException }

    /** One PDF of [sources], in order. */
    fun merge(sources: List<ByteArray>): ByteArray = PDDocument().use { out ->
        val merger = PDFMergerUtility()
        sources.forEach { bytes -> Loader.loadPDF(bytes).use { merger.appendDocument(out, it) } }
        out.bytes()
    }

    /** The pages [pages] (1-based) of [pdf]; all of them when empty. */
    fun select(pdf: ByteArray, pages: List<Int>): ByteArray = Loader.loadPDF(pdf).use { doc ->
        if (pages.isEmpty()) return@use doc.bytes()
        PDDocument().use { out ->
            pages.mapNotNull { doc.pages.toList().getOrNull(it - 1) }.forEach { out.importPage(it) }
            out.bytes()
        }
    }

    /** [pdf] opened only with [password]. */
    fun protect(pdf: ByteArray, password: String): ByteArray = Loader.loadPDF(pdf).use { doc ->
        doc.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 128 })
        doc.bytes()
    }

    /** [pdf] without its password; null when [password] is wrong. */
    fun unlock(pdf: ByteArray, password: String): ByteArray? = try {
        Loader.loadPDF(pdf, password).use { doc -> doc.isAllSecurityToBeRemoved = true; doc.bytes() }
    } catch (e: InvalidPasswordException) {
        null
    }

    /** Fonts of [pdf] that are not embedded, and of those the ones a viewer does not have (not one of the standard 14). */
    fun fonts(pdf: ByteArray): Pair<List<String>, List<String>> = runCatching {
        Loader.loadPDF(pdf).use { doc ->
            val notEmbedded = doc.pages.flatMap { page ->
                val res = page.resources ?: return@flatMap emptyList<Pair<String, Boolean>>()
                res.fontNames.mapNotNull { res.getFont(it) }.filter { !it.isEmbedded }.map { it.name to it.isStandard14 }
            }.distinct()
            notEmbedded.map { it.first } to notEmbedded.filter { !it.second }.map { it.first }
        }
    }.getOrElse { emptyList<String>() to emptyList() }

    /** Fonts of [pdf] that are embedded only as a subset (a "ABCDEF+" name): characters outside the subset can't be edited with them. */
    fun subsetFonts(pdf: ByteArray): List<String> = runCatching {
        Loader.loadPDF(pdf).use { doc ->
            doc.pages.flatMap { page -> page.resources?.let { res -> res.fontNames.mapNotNull { res.getFont(it) } }.orEmpty() }
                .filter { it.isEmbedded && it.name?.matches(Regex("[A-Z]{6}\\+.+")) == true }.map { it.name.substringAfter('+') }.distinct()
        }
    }.getOrElse { emptyList() }

    /** The pages of [pdf] ([pages], 1-based; all when empty) rendered as images of [format] ("jpg" or "png"). */
    fun renderPages(pdf: ByteArray, format: String, pages: List<Int> = emptyList()): List<ByteArray> = Loader.loadPDF(pdf).use { doc ->
        val renderer = org.apache.pdfbox.rendering.PDFRenderer(doc)
        pages.ifEmpty { (1..doc.numberOfPages).toList() }.map { page ->
            val image = renderer.renderImageWithDPI(page - 1, 72f, org.apache.pdfbox.rendering.ImageType.RGB)
            ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, if (format == "png") "png" else "jpg", it) }.toByteArray()
        }
    }

    /** A PDF of the text of a Word document ([docx]: the w:t runs of word/document.xml, one line per paragraph); null when it holds none. */
    fun fromDocx(docx: ByteArray): ByteArray? {
        val xml = runCatching {
            java.util.zip.ZipInputStream(docx.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.firstOrNull { it.name == "word/document.xml" }?.let { String(zip.readBytes()) }
            }
        }.getOrNull() ?: return null
        val lines = Regex("<w:p[ >].*?</w:p>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { p ->
            Regex("<w:t(?: [^>]*)?>([^<]*)</w:t>").findAll(p.value).joinToString("") { it.groupValues[1] }
        }.toList()
        return fromLines(lines)
    }

    /** A PDF of [lines] of text, 40 a page. */
    fun fromLines(lines: List<String>): ByteArray =
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            lines.chunked(40).ifEmpty { listOf(emptyList()) }.forEach { chunk ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(font, 12f); s.newLineAtOffset(72f, 720f)
                    chunk.forEach { s.showText(it.filter { c -> c.code in 32..126 }); s.newLineAtOffset(0f, -16f) }
                    s.endText()
                }
            }
            doc.bytes()
        }

    /** A PDF with one page the size of the image ([bytes], any format ImageIO reads) showing it; null when it is not an image. */
    fun fromImage(bytes: ByteArray): ByteArray? {
        val image = runCatching { javax.imageio.ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
        return PDDocument().use { doc ->
            val page = PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle(image.width.toFloat(), image.height.toFloat())).also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { it.drawImage(org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory.createFromImage(doc, image), 0f, 0f) }
            doc.bytes()
        }
    }
}
