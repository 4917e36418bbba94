/*
 * Container screen with a floating action button that shows a toast hint on long press and
 * broadcasts a "cmdFabPressed" event when tapped.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.toastOnLongClick
import com.dorderio.menus.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabContainerActivity : ContainerActivity() {

    override val layoutId = R.layout.activity_fab_container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<FloatingActionButton>(R.id.bAddMain).run {
            toastOnLongClick(R.string.add_file)

            setOnClickListener {
                // The activity's hash code lets receivers tell which container instance's button
                // was pressed.
                Event("cmdFabPressed", this@FabContainerActivity.hashCode()).send()
            }

            show()
        }
    }
}
