/*
 * Lets the user set six brand-kit colour slots, from primary to white, on a placeholder setup
 * screen. Tapping a slot opens ColorPickerActivity with request code 9103 and the slot's current
 * colour. The black and white slots fall back to black and white when no asset is assigned.
 * setValue draws each row's hex text and tinted swatch. When the picker returns OK,
 * onActivityResult waits until both the cached content and the cached colours for brandKitContext
 * exist, loading whichever is missing. It then PATCHes the colour already linked to the slot, or
 * adds a new colour if none is linked. A transparent result changes nothing.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.tintContext
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.cachedColors
import com.dorderio.app.model.cachedContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.setTintCompat
import com.dorderio.app.utilities.toBody
import com.dorderio.app.utilities.toRgbString
import com.dorderio.core.util.changeVisibility
import com.dorderio.menus.R
import f0.closeDialogAndMainMenuSearch
import com.dorderio.app.model.Asset
import brandkit.BrandKitColor

class SetupPlaceholdersColors : PlaceholderAssetSetup<Asset>(
    null,
    *run {
        microApp?.ordinal
        arrayOf(
            "colour_primary" to R.id.bPrimary,
            "colour_secondary" to R.id.bSecondary,
            "colour_tertiary" to R.id.bTertiary,
            "colour_quaternary" to R.id.bQuaternary,
            "colour_black" to R.id.bBlack,
            "colour_white" to R.id.bWhite
        )
    }
) {
    override val dialogScreen = DialogScreen.SETUP_PLACEHOLDERS_COLORS

    override fun releaseResources() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The asset is cast to BrandKitColor, so callers must pass a colour asset.
    override fun getColorValue(brandKitAsset: Asset?) = (brandKitAsset as BrandKitColor).hexCode

    override fun ViewGroup.onClick(key: String, brandKitAsset: Asset?) {
        // The request code must match the 9103 branch in onActivityResult. "item" preselects the
        // current colour; for keys other than black and white with no asset, it is null.
        startActivityForResult<ColorPickerActivity>(
            9103,
            "argDisableNoColorOption" to true,
            "argBrandKitContext" to brandKitContext.ordinal,
            "item" to ((brandKitAsset as BrandKitColor?)?.colorInt ?: when (key) {
                "colour_black" -> Color.BLACK
                "colour_white" -> Color.WHITE
                else -> null
            })
        )
    }

    // The row is expected to hold a TextView at index 1 and an ImageView at index 2. A child of
    // the wrong type is skipped because of the as? casts.
    override fun ViewGroup.setValue(key: String, brandKitAsset: Asset?) {
        (getChildAt(1) as? TextView)?.run {
            text = (brandKitAsset as BrandKitColor?)?.hexCode ?: when (key) {
                "colour_black" -> "#000000"
                "colour_white" -> "#FFFFFF"
                else -> null
            }
        }

        (getChildAt(2) as? ImageView)?.run {
            val color = (brandKitAsset as BrandKitColor?)?.colorInt ?: when (key) {
                "colour_black" -> Color.BLACK
                "colour_white" -> Color.WHITE
                else -> null
            }

            // With a known colour the existing drawable is tinted. Without one, a stroked circle
            // image is shown instead.
            if (color != null)
                drawable?.setTintCompat(color, tintContext(this))
            else
                setImageResource(R.drawable.solid_circle_stroked)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            9103 -> {
                // The dialog and main-menu search are closed whatever the result code is.
                closeDialogAndMainMenuSearch()

                if (resultCode == Activity.RESULT_OK) {
                    val key = placeholderKey
                    // Missing result data and a missing extra both read as TRANSPARENT, which
                    // later means "no colour chosen".
                    val colorOrTransparent = data?.getIntExtra("item", Color.TRANSPARENT) ?: Color.TRANSPARENT

                    // These flags are shared by checkCompletion and the two load callbacks. Once a
                    // failed load sets error, it stays set.
                    var error = false
                    var contentLoaded = cachedContent(brandKitContext) != null
                    var colorsLoaded = cachedColors(brandKitContext) != null

                    // The work runs only when both flags are true, so whichever load finishes last
                    // triggers it. For example, if content is cached and colours are not, only the
                    // colour load runs, and its callback proceeds here.
                    fun checkCompletion() {
                        if (contentLoaded && colorsLoaded) {
                            if (error) {
                                progressView()?.changeVisibility(View.GONE)
                                showError()
                            } else {
                                // The slot's content entity links to a colour through assetId. If
                                // there is no entity, or no cached colour has that remoteId, color
                                // is null.
                                val entity = brandKitContext.contentFor(key)

                                val color = if (entity == null)
                                    null
                                else
                                    cachedColors(brandKitContext)!!.find { it.remoteId == entity.assetId }

                                // A null colour puts "null" into the path, but the endpoint is
                                // used only in the branch where color is non-null.
                                val endpoint = "${BrandKitAssetType.COLOR.endpoint(brandKitContext.scope())}/${color?.remoteId}"

                                if (color != null && colorOrTransparent != Color.TRANSPARENT) {
                                    // The clone is edited and sent. The cached colour is updated
                                    // only after the server succeeds, so a failure leaves it
                                    // unchanged.
                                    val updatedColor = color.clone()
                                    updatedColor.updateColor(colorOrTransparent.toRgbString())

                                    progressView()?.changeVisibility(View.VISIBLE)
                                    FirestarterK<Any?>(
                                        lifecycleActivity,
                                        endpoint,
                                        updatedColor.toJson().toBody(),
                                        brandKitContext.authToken(),
                                        method = MethodType.PATCH
                                    ) { result ->
                                        progressView()?.changeVisibility(View.GONE)

                                        if (result.data != null) {
                                            // This copies the confirmed value back into the cached
                                            // colour before assigning it to the slot.
                                            color.updateColor(updatedColor.colorValue)
                                            assignAsset(color, key)
                                        } else
                                            showError()
                                    }
                                } else if (colorOrTransparent != Color.TRANSPARENT) {
                                    // If the slot has no linked colour, a real choice creates a
                                    // new colour through addAsset instead of PATCHing.
                                    val newColor = BrandKitColor()
                                    newColor.updateColor(colorOrTransparent.toRgbString())

                                    addAsset(newColor, key)
                                } else {
                                    // A transparent result only hides the progress shown while
                                    // loading.
                                    progressView()?.changeVisibility(View.GONE)
                                }
                            }
                        }
                    }

                    if (contentLoaded && colorsLoaded)
                        checkCompletion()					// Avoiding a progress dialog if possible
                    else
                        progressView()?.changeVisibility(View.VISIBLE)

                    // Both loads can be in flight at once. Each callback marks its own flag and
                    // then rechecks completion.
                    if (!contentLoaded)
                        brandKitContext.loadAssets(BrandKitAssetType.CONTENT, lifecycleActivity) { success ->
                            if (!success)
                                error = true
                            contentLoaded = true
                            checkCompletion()
                        }

                    if (!colorsLoaded)
                        brandKitContext.loadAssets(BrandKitAssetType.COLOR, lifecycleActivity) { success ->
                            if (!success)
                                error = true
                            colorsLoaded = true
                            checkCompletion()
                        }
                }
            }
        }
    }
}
