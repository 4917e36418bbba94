package com.dorderio.app.fragments.library

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The brand kit's videos. Adding one first offers the Dorderio apps for editing it
 * ([showEventDialog]); else a video is picked (VideoPickerActivity, LIBRARY_VIDEO), uploaded and
 * added to the kit. A video project made here is saved into the current folder.
 */
class BrandKitVideos : BrandKitElementsWithPlaceholders<BrandKitAsset>() {
    override val screen: ScreenType = Companion

    override val assetType = BrandKitAssetType.VIDEO

    override val pickingFlows: List<MediaPickingFlow> = MediaPickingFlow.values().filter { it.name == "LIBRARY_VIDEO" }

    /** The dialog of a running download or processing step; dismissing it cancels the step */
    var progressDialog: ProgressDialog? = null

    override val cachedItems: List<BrandKitAsset>?
        get() = cache[cacheKey()]

    override fun cacheItems(items: List<BrandKitAsset>) {
        cache[cacheKey()] = items
    }

    private fun cacheKey() = "${brandKitContext.isCompany}_$folderId"

    override fun addItem(name: String) = BrandKitAsset(name)

    override fun itemParser(joItem: JSONObject) = BrandKitAsset("VIDEO").apply { readFrom(joItem) }

    override fun cloneItem(item: BrandKitAsset) = item.clone()

    override fun layoutIdFor(viewType: Int) = when (viewType) {
        0 -> if (canManage && brandKitContext.isEditing) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo
        1, 2 -> if (brandKitContext.isEditing) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        else -> super.layoutIdFor(viewType)
    }

    override fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<BrandKitAsset> =
        if (viewType == 0) VideoViewHolder(view) else super.createElementViewHolder(view, viewType)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        lifecycleScope.launch { PlayableBrandKitElementsOnCreateView1().invoke(this) }
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (checkOrPromptUpgrade(resource = "Videos"))
            lifecycleScope.launch { showEventDialog(Event("cmdAddBrandKitVideo", VideoPart.Type.VIDEO as Any?)) }
    }

    /** Adds a video without editing it first: the video picker opens for this kit and folder */
    fun addVideo(type: VideoPart.Type?) = BrandKitVideosEventVideoPicker(this)(NoDialog)

    /** Shows the blocking progress of a download or processing step */
    fun showProgress(titleRes: Int, messageRes: Int) {
        val activity = activity ?: return
        progressDialog?.dismiss()
        progressDialog = ProgressDialog(activity).apply {
            setTitle(titleRes)
            setMessage(activity.getString(messageRes))
            isIndeterminate = true
            setCancelable(true)
            show()
        }
    }

    /** Saves the video project made from a picked video, in folder [folderId] */
    fun saveProject(project: VideoProject, folderId: Long) {
        progressDialog?.dismiss()
        progressDialog = null
        if (project.name.isEmpty())
            project.name = getString(R.string.add_video)
        project.save()
        Event("cmdVideoProjectSaved", null, -1, null, project, null, longValue = folderId).post()
    }

    override fun onPhotoUploaded(media: Media, flow: MediaPickingFlow) {
        addElement(BrandKitAsset("VIDEO"), BrandKitVideosMediaSelected(media))
    }

    inner class VideoViewHolder(view: View) : NamedElementViewHolder(view, true) {
        val image: ImageView? = view.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: BrandKitAsset) {
            super.bind(position, item)
            image?.let { loadImage(item.thumbnailUrl(), it) }
        }
    }

    /** Stands for the dialog of a button when the picker opens without one */
    private object NoDialog : android.content.DialogInterface {
        override fun cancel() {}
        override fun dismiss() {}
    }

    companion object : ScreenType {
        override val name = "BRAND_KIT_VIDEOS"
        override fun create() = BrandKitVideos()

        private val cache = HashMap<String, List<BrandKitAsset>>()
    }
}
