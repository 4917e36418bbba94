package com.dorderio.app.activity

/**
 * Why media is being picked: for the editor (an image, the background), for a brand-kit library
 * (logos, icons, images, backgrounds), for a video or to remove an image's background. Upload events carry it back to the screen
 * that asked.
 */
enum class MediaPickingFlow {
    EDITOR_IMAGE,
    EDITOR_BACKGROUND,
    LIBRARY_LOGO,
    LIBRARY_ICON,
    LIBRARY_IMAGE,
    LIBRARY_BACKGROUND,
    VIDEO,
    IMAGE_FOR_VIDEO,
    LIBRARY_VIDEO,
    REMOVE_BACKGROUND;

    fun isVideo(): Boolean = this == VIDEO || this == LIBRARY_VIDEO

    fun isAudio(): Boolean = false
}
