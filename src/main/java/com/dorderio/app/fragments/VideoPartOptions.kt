package com.dorderio.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R

/**
 * What a new video starts with: a video, an image or a blank part. The choice is posted as
 * "cmdExecuteAction" with the caller's id (the "itemId" argument) as its number.
 */
class VideoPartOptions : DialogScreenFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val types = listOf(VideoPart.Type.VIDEO, VideoPart.Type.IMAGE, VideoPart.Type.BLANK)
        val labels = arrayOf(getString(R.string.videos), getString(R.string.images), getString(R.string.blank_part))
        val callerId = arguments?.getLong("itemId")?.toInt() ?: -1
        return AlertDialog.Builder(requireContext())
            .setItems(labels) { _, which -> Event("cmdExecuteAction", null, callerId, null, types[which]).post() }
            .create()
    }
}
