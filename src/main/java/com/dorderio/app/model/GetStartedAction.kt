/*
 * Defines the entries of the "get started" list, each bundling a title resource, an image for
 * personal and one for business accounts, an availability check and a tap action, the last two
 * held as function objects. isAvailable and onClick just run those stored functions, and bindTitle
 * defaults to ApplyLabel.instance unless an entry passes its own. The two companion lists set
 * which entries each kind of account gets, and in what order.
 */
package com.dorderio.app.model

import android.content.Context
import android.widget.TextView
import com.dorderio.menus.R

/**
 * The actions of the "get started" list: each has its title (a string resource, set on the title
 * view by [bindTitle]), its image for personal and for business accounts, whether it is offered
 * now ([isAvailable]) and what a tap does ([onClick]).
 */
enum class GetStartedAction(
    val title: Int,
    val imageId: Int,
    val businessImageId: Int,
    private val availability: () -> Boolean,
    private val action: (Context) -> Unit,
    val bindTitle: (TextView, Int) -> Unit = ApplyLabel.instance
) {
    /**
     * Most entries keep the default bindTitle; only IMAGES and WEBSITE pass a sixth argument that
     * replaces it.
     */
    CREATE(R.string.create_new, R.drawable.ic_add_24dp, R.drawable.ic_add_24dp, AlwaysAvailable.instance, PostFabPressed.instance),
    AI_IMAGE(R.string.images, R.drawable.ic_images_24dp, R.drawable.ic_images_24dp, AiImageAvailable.instance, PostTryAiImage.instance),
    AI_WRITE(R.string.edit, R.drawable.ic_edit_24dp, R.drawable.ic_edit_24dp, AiWriteAvailable.instance, PostTryAiWrite.instance),
    /**
     * IMAGES is the only entry whose business image differs from its personal one, and it sets its
     * title with ShowStockImageCount.
     */
    IMAGES(R.string.images, R.drawable.ic_images_24dp, R.drawable.ic_photo_library_24dp, ImagesAvailable.instance, OpenImagesTab.instance, ShowStockImageCount.instance),
    BRAND_ASSETS(R.string.brand_kit, R.drawable.ic_photo_library_24dp, R.drawable.ic_photo_library_24dp, AlwaysAvailable.instance, OpenBrandAssetsTab.instance),
    ANIMATION(R.string.create_new, R.drawable.ic_edit_24dp, R.drawable.ic_edit_24dp, AnimationAvailable.instance, PostTryAnimation.instance),
    BACKGROUND_REMOVAL(R.string.remove_image_background, R.drawable.ic_images_24dp, R.drawable.ic_images_24dp, BackgroundRemovalAvailable.instance, PostStartBackgroundRemoval.instance),
    PDF_EDIT(R.string.import_a_pdf, R.drawable.ic_edit_24dp, R.drawable.ic_edit_24dp, PdfEditAvailable.instance, PostStartPdfEdit.instance),
    SCHEDULE(R.string.schedule_post, R.drawable.ic_schedule_24dp, R.drawable.ic_schedule_24dp, ScheduleAvailable.instance, OpenScheduleTab.instance),
    INVITE_TEAM(R.string.team, R.drawable.ic_add_24dp, R.drawable.ic_add_24dp, InviteTeamAvailable.instance, PostInviteTeam.instance),
    WEBSITE(R.string.create_s_for_free, R.drawable.ic_edit_24dp, R.drawable.ic_edit_24dp, AlwaysAvailable.instance, OpenWebsite.instance, SetAppNameText.instance);

    /**
     * Runs the availability function on every call, so the answer can change while the app runs.
     */
    fun isAvailable(): Boolean = availability()

    fun onClick(context: Context) = action(context)

    /** "ai_image", ... as analytics name it */
    val analyticsName: String get() = name.lowercase()

    companion object {
        // Personal order; it has PDF_EDIT and WEBSITE, and leaves out BRAND_ASSETS and
        // INVITE_TEAM.
        val defaultActions: List<GetStartedAction> = listOf(CREATE, AI_IMAGE, AI_WRITE, IMAGES, PDF_EDIT, BACKGROUND_REMOVAL, ANIMATION, SCHEDULE, WEBSITE)

        // Business order; it adds BRAND_ASSETS and INVITE_TEAM and leaves out PDF_EDIT and
        // WEBSITE.
        val businessActions: List<GetStartedAction> = listOf(CREATE, AI_IMAGE, AI_WRITE, BRAND_ASSETS, INVITE_TEAM, IMAGES, BACKGROUND_REMOVAL, ANIMATION, SCHEDULE)
    }
}
