/*
 * Follows a file from the tools tab's convert screen to a downloaded PDF. convertPicked signs in a
 * new user, opens UserPdfs from the Convert files card, and answers the add button's chooser with
 * a file written into the app's external files dir. It expects ConvertToPdfService to be started,
 * runs that service by hand until it has downloaded a file, and returns that file. The two tests
 * supply a minimal .docx and a 300 by 200 PNG. They check the PDF's name, page count, text or page
 * size, and the format field sent to pdf/convert.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.net.Uri
import com.dorderio.app.toolsTabFromLauncher
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.PdfWork
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J68: a Word document picked on the tools' convert screen is converted to a PDF by the server and downloaded. */
@RunWith(RobolectricTestRunner::class)
class ConvertToPdfTest : StandInServerTest() {
    /** Picks the file [name] ([write] makes it) on the tools' convert screen and answers the PDF the app downloads. */
    private fun convertPicked(name: String, write: (File) -> Unit): File {
        val user = server.addUser("convert${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        // The tools' Convert files card opens the convert screen; its add button picks the file.
        val activity = toolsTabFromLauncher()
        activity.findViewById<android.view.View>(R.id.cvConvertFiles).performClick()
        waitFor("the convert screen") { activity.currentFragment is UserPdfs }
        // Earlier started activities are cleared, so the next activity started for result is the
        // add button's chooser.
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<android.view.View>(R.id.bAddMain).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult

        val picked = File(activity.getExternalFilesDir(null), name).also(write)
        // The chooser is answered with RESULT_OK and the picked file's file URI as data.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        ShadowLooper.idleMainLooper()

        // The service start is recorded on the application, not on the activity.
        val started: Intent = shadowOf(activity.application).nextStartedService
        assertEquals(ConvertToPdfService::class.java.name, started.component?.className)
        // buildService(...).create() only creates the service, so onStartCommand is called by hand
        // with the same intent to begin the conversion.
        val convert = Robolectric.buildService(ConvertToPdfService::class.java, started).create()
        convert.get().onStartCommand(started, 0, 1)
        waitFor("the converted PDF downloaded") { convert.get().downloaded.isNotEmpty() }
        // The downloaded map is read after destroy, so its entries are expected to stay on the
        // service object.
        convert.destroy()
        return convert.get().downloaded.values.first()
    }

    @Test
    fun aPickedDocumentIsConvertedToAPdf() {
        // The user picks a .docx.
        val pdf = convertPicked("Brochure.docx") { docx ->
            java.util.zip.ZipOutputStream(docx.outputStream()).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("word/document.xml"))
                // The .docx is a zip with a single word/document.xml entry holding one run of
                // text, and the PDF must contain that text.
                zip.write("<w:document><w:body><w:p><w:r><w:t>Spring menu</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }
        // The PDF keeps the picked file's base name, with a .pdf extension.
        assertEquals("Brochure.pdf", pdf.name)
        assertEquals(1, PdfWork.pageCount(pdf.readBytes()))
        assertTrue(org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.Loader.loadPDF(pdf.readBytes())).contains("Spring menu"))
        // A .docx is sent with the format doc, while the picture test below expects image.
        assertEquals("doc", org.json.JSONObject(String(server.received.last { it.path.endsWith("pdf/convert") }.body)).optString("format"))
    }

    @Test
    fun aPickedPictureBecomesAPageOfItsSize() {
        val pdf = convertPicked("Poster.png") { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }
        val page = org.apache.pdfbox.Loader.loadPDF(pdf.readBytes()).use { it.getPage(0).mediaBox }
        // The media box must match the picture's pixels one to one, so 300 by 200 pixels gives a
        // 300 by 200 page.
        assertEquals(300f to 200f, page.width to page.height)
        assertEquals("image", org.json.JSONObject(String(server.received.last { it.path.endsWith("pdf/convert") }.body)).optString("format"))
    }
}
