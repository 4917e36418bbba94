package com.dorderio.app.fragments.tour

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.model.AutomationType
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.fetchPlaceholders
import com.dorderio.core.fragment.ScreenFragment

/**
 * A promo banner of the main screen's carousel (BannerCarousel): one class for every TOUR_BANNER_*
 * screen. Its title names the feature; a tap starts it (the command the feature's screen listens to)
 * or, for the plan banners, opens the upgrade offer.
 */
class TourBanner : ScreenFragment() {

    /** The banner this fragment shows (its "argScreen" argument, which Screen sets when it creates the fragment). */
    val banner: Screen
        get() = arguments?.getString("argScreen")?.let { name -> Screen.values().firstOrNull { it.name == name } } ?: Screen.TOUR_BANNER_UPGRADE

    override val screen: Screen get() = banner

    /** The feature's name in words: TOUR_BANNER_AI_IMAGE is "Ai image". */
    val title: String
        get() = banner.name.removePrefix("TOUR_BANNER_").lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = title })
            setOnClickListener { open() }
        }

    /** What a tap does. */
    fun open() {
        when (banner) {
            Screen.TOUR_BANNER_UPGRADE, Screen.TOUR_BANNER_FONTS, Screen.TOUR_BANNER_CUSTOMIZATION_TRIAL ->
                context?.let { startActivity(Intent().setClassName(it, "com.dorderio.app.activity.UpgradeOfferActivity").putExtra("reason", "Banner")) }
            Screen.TOUR_BANNER_CONVERT -> Event("cmdShowConvertScreen").post()
            Screen.TOUR_BANNER_PDF_EDITOR -> Event("cmdStartPdfEdit", pinned = true).post()
            Screen.TOUR_BANNER_AI_IMAGE -> Event("cmdTryAiImage").post()
            Screen.TOUR_BANNER_AI_WRITE -> Event("cmdTryAiWrite").post()
            Screen.TOUR_BANNER_ANIMATION -> Event("cmdTryAnimation").post()
            Screen.TOUR_BANNER_BACKGROUND_REMOVER -> Event("cmdStartBackgroundRemoval").post()
            Screen.TOUR_BANNER_AUTOMATION -> activity?.openTemplateAutomation()
            else -> Event("cmdFabPressed").post()
        }
    }
}

/**
 * Opens template automation for the current company, its fields filled from the account's
 * placeholders (images for the logo and image keys); the server makes the branded designs.
 */
fun android.app.Activity.openTemplateAutomation() = fetchPlaceholders { _, values ->
    val entries = org.json.JSONArray()
    values?.forEach { (key, v) ->
        entries.put(org.json.JSONObject().put("key", key).put("type", if (key.contains("logo") || key.contains("image")) "image" else "text").put("value", v.firstOrNull() ?: ""))
    }
    val group = org.json.JSONObject().put("title", currentCompany()?.name ?: "").put("entries", entries)
    startActivity(Intent(this, TemplateAutomationActivity::class.java).putExtra("argCompanyId", companyId().toString())
        .putExtra("argAutomationType", AutomationType.BRAND.name).putExtra("argPlaceholders", org.json.JSONArray().put(group).toString()))
}
