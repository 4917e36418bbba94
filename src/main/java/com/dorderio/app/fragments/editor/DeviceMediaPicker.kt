package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R

/**
 * A picker page of the device's media ([mediaUri], of [mimeType]): the media the device holds in a
 * grid, and a button that opens the system picker for the rest. A pick is sent as
 * "cmdMediaSelected" (data: its Uri, flow: the picking flow), which the picker screen ends with.
 */
abstract class DeviceMediaPicker : ScreenFragment() {
    abstract val mediaUri: Uri
    abstract val mimeType: String

    val items = ArrayList<Uri>()
    private var list: RecyclerView? = null

    val flow: MediaPickingFlow?
        get() = arguments?.getString("argMediaPickingFlow")?.let { runCatching { MediaPickingFlow.valueOf(it) }.getOrNull() }

    val isLargeScreen: Boolean get() = resources.configuration.smallestScreenWidthDp >= 480

    /** Columns of the grid: 1, 2 or 3 steps of the screen size. */
    open fun pickerMode(): Int = if (isLargeScreen) 2 else 1

    fun recyclerView(): RecyclerView = list!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                id = R.id.bBrowse
                setText(R.string.gallery)
                setOnClickListener { browse() }
            })
            list = RecyclerView(context).apply {
                id = R.id.rv
                layoutManager = GridLayoutManager(context, 2 + pickerMode())
                adapter = Adapter()
            }
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreated(savedInstanceState)
    }

    /** The view is there: the device's media are listed. */
    open fun onCreated(state: Bundle?) {
        items.clear()
        runCatching {
            requireContext().contentResolver.query(mediaUri, arrayOf(MediaStore.MediaColumns._ID), null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")
        }.getOrNull()?.use { c -> while (c.moveToNext()) items += Uri.withAppendedPath(mediaUri, c.getLong(0).toString()) }
        list?.adapter?.notifyDataSetChanged()
    }

    /** The system picker (request 6001); its answer comes back through the screen ("cmdPickerOnActivityResult"). */
    fun browse() {
        activity?.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_BROWSE)
    }

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdPickerOnActivityResult" && event.number == REQUEST_BROWSE && event.data == Activity.RESULT_OK && isAdded)
            (event.extra as? Intent)?.data?.let { pick(it) }
    }

    /** Sends the pick, with the asker's id (the picker's "item") as its ctx. */
    fun pick(uri: Uri) = Event("cmdMediaSelected", data = uri, flow = flow).apply { ctx = activity?.intent?.getStringExtra("item") }.send()

    /** The page shows or hides; [wasImagePlaying]: a preview was playing when it was hidden. */
    open fun onVisibilityChanged(wasImagePlaying: Boolean) {}

    open fun getItemViewType(position: Int): Int = 0

    fun adapterPositionOf(position: Int): Int = position

    fun refreshItem(position: Int) = list?.adapter?.notifyItemChanged(adapterPositionOf(position)) ?: Unit

    fun refreshAdapterItem(adapterPosition: Int) = list?.adapter?.notifyItemChanged(adapterPosition) ?: Unit

    open fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    /** Builds the row of a view type; the default is an image tile. */
    open fun createViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ImageHolder(ImageView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (96 * resources.displayMetrics.density).toInt())
        scaleType = ImageView.ScaleType.CENTER_CROP
    })

    /** A tile of the grid; [clickable] tiles pick their item. */
    open inner class ViewHolder(v: View, clickable: Boolean) : RecyclerView.ViewHolder(v) {
        init {
            if (clickable) v.setOnClickListener { dataPosition()?.let { items.getOrNull(it)?.let(::pick) } }
        }

        fun dataPosition(): Int? = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }

        /** [view]'s taps give this tile's position. */
        fun onClick(view: View?, action: (Int) -> Unit) = view?.setOnClickListener { dataPosition()?.let(action) }

        open fun bind(position: Int, uri: Uri) {}
    }

    inner class ImageHolder(private val image: ImageView) : ViewHolder(image, true) {
        override fun bind(position: Int, uri: Uri) = image.setImageURI(uri)
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = items.size
        override fun getItemViewType(position: Int) = this@DeviceMediaPicker.getItemViewType(position)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createViewHolder(parent, viewType)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position, items[position])
    }

    companion object {
        const val REQUEST_BROWSE = 6001
    }
}

/** The device's images (the Gallery page of the photo picker). */
class DevicePhotoPicker : DeviceMediaPicker() {
    override val mediaUri: Uri get() = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    override val mimeType: String get() = "image/*"
}

/** A picker page that tells what it needs before it can list anything ([message]) and offers [action]. */
abstract class MessagePickerPage : ScreenFragment() {
    abstract val message: Int
    open val actionText: Int get() = 0
    open fun action() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply { id = R.id.tvMessage; setText(message); gravity = Gravity.CENTER })
            if (actionText != 0) addView(Button(context).apply { id = R.id.bAction; setText(actionText); setOnClickListener { action() } })
        }
}

/** The user's Facebook photos: without a Facebook account signed in, the page asks for one. */
class FacebookPhotoPicker : MessagePickerPage() {
    override val message: Int get() = if (com.facebook.AccessToken.getCurrentAccessToken() == null) R.string.facebook else R.string.loading
}

/** Images uploaded before (the brand kit's images of the user). */
class PlatformPhotoPicker : MessagePickerPage() {
    override val message: Int get() = R.string.previously_uploaded
}

/** More sources: any file the system picker offers. */
class MediaSourcePicker : MessagePickerPage() {
    override val message: Int get() = R.string.more
    override val actionText: Int get() = R.string.gallery
    override fun action() {
        activity?.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), DeviceMediaPicker.REQUEST_BROWSE)
    }
}
