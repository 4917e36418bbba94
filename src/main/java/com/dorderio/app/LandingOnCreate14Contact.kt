/*
 * Dialog-button callback that opens a chooser of mail apps addressed to the support address
 * resource, with a fixed subject, titled by the contact string formatted with the product
 * constant.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.dorderio.menus.R

import com.dorderio.app.utilities.Constants

import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString as string

class LandingOnCreate14Contact(val parent: OnCreate14) : (DialogInterface) -> Unit {
    override fun invoke(di: DialogInterface) {
        // An ACTION_SENDTO intent with a mailto URI narrows the chooser to apps handling that
        // scheme; the dialog argument is unused.
        parent.activity.startActivity(
            Intent.createChooser(
                Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts("mailto", string(R.string.support_at_app_com), null)
                ).putExtra(Intent.EXTRA_SUBJECT, "Banned user"),
                formatString(R.string.contact_s, Constants.PRODUCT)
            )
        )
    }
}
