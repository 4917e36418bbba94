// Stand-in for androidx.core (core-ktx net.toUri): a Uri from a String or a File.
package androidx.core.net

import android.net.Uri
import java.io.File

fun String.toUri(): Uri = Uri.parse(this)

fun File.toUri(): Uri = Uri.fromFile(this)
