package com.dorderio.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.app.utilities.App

/** Lists the sibling Dorderio apps; tapping one opens its store page. */
class MoreAppsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (app in listOf(App.DORDERIO, App.DORDERIO_PRO)) {
            list.addView(TextView(this).apply {
                text = app.displayName()
                // setPadding takes pixels, so these 48s are not scaled by screen density.
                setPadding(48, 48, 48, 48)
                setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))) }
            })
        }
        setContentView(list)
    }
}
