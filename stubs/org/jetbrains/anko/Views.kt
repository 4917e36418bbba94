// Stand-in for org.jetbrains.anko (view and context helpers): find, backgroundColor(Resource), bottomPadding, textResource, notificationManager.
package org.jetbrains.anko

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView

inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById(id) as T

/**
 * This stub throws UnsupportedOperationException, whereas Anko's noGetter throws AnkoException
 * with the same message.
 */
private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

var View.backgroundColor: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR) get() = noGetter()
    set(v) = setBackgroundColor(v)

var View.backgroundColorResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR) get() = noGetter()
    set(colorId) = setBackgroundColor(context.getColor(colorId))

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var TextView.textResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR) get() = noGetter()
    set(v) = setText(v)

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
