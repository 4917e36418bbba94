package com.dorderio.core.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

// Core call forms the project actions use (model/Project.kt) that core does not offer yet.

/** An alert of string resources (Project.deleteProject's dialogs). */
fun createAlert(context: Context, messageRes: Int, titleRes: Int, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    context.alertCompat(messageRes, titleRes, init)

/** This text encoded for a URL (a page id in an image URL). */
fun String.encodeUrl(): String = encodeUrl(this)
