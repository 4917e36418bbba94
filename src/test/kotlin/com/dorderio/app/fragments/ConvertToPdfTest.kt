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
    @Test
    fun aPickedDocumentIsConvertedToAPdf() {
        val user = server.addUser("convert${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        // The tools' Convert files card opens the convert screen; its add button picks the file.
        val activity = toolsTabFromLauncher()
        activity.findViewById<android.view.View>(R.id.cvConvertFiles).performClick()
        waitFor("the convert screen") { activity.currentFragment is UserPdfs }
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<android.view.View>(R.id.bAddMain).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult

        // The user picks a .docx.
        val docx = File(activity.getExternalFilesDir(null), "Brochure.docx").apply {
            java.util.zip.ZipOutputStream(outputStream()).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("word/document.xml"))
                zip.write("<w:document><w:body><w:p><w:r><w:t>Spring menu</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(docx)))
        ShadowLooper.idleMainLooper()

        val started: Intent = shadowOf(activity.application).nextStartedService
        assertEquals(ConvertToPdfService::class.java.name, started.component?.className)
        val convert = Robolectric.buildService(ConvertToPdfService::class.java, started).create()
        convert.get().onStartCommand(started, 0, 1)
        waitFor("the converted PDF downloaded") { convert.get().downloaded.isNotEmpty() }
        convert.destroy()

        val pdf = convert.get().downloaded.values.first()
        assertEquals("Brochure.pdf", pdf.name)
        assertEquals(1, PdfWork.pageCount(pdf.readBytes()))
        assertTrue(org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.Loader.loadPDF(pdf.readBytes())).contains("Spring menu"))
        assertEquals("doc", org.json.JSONObject(String(server.received.last { it.path.endsWith("pdf/convert") }.body)).optString("format"))
    }
}
