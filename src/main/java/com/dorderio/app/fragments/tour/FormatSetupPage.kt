/*
 * Shows each configured format as a circle inside a container and tracks which formats the user
 * has switched on. onCreate fills enabledFormats, either from a saved list of keys or from each
 * config's own enabled flag. onCreateView reads that map to shade each circle, and hands the
 * fragment, overlays and container to a FormatClickListener for clicks. On events, a background
 * task counts enabled configs or writes the flags back onto the cached formats, then posts a reply
 * event from the UI thread. onSaveInstanceState keeps only the keys whose value is true.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.drawable
import com.dorderio.core.base.maxSize
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.widget.Circles
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getList
import com.dorderio.core.util.inflate
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.onLayoutChange
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.withPlaceholder
import com.dorderio.menus.R
import f0.FormatTransform
import com.dorderio.core.util.scale
import com.dorderio.menus.R.id as ViewIds
import m2.CollectionUtils
import org.jetbrains.anko.uiThread
import t.FormatClickListener
import common.FormatConfig
import com.dorderio.app.model.LayoutFormat
import kotlin.math.sqrt

class FormatSetupPage : ScreenFragment(), Circles {

    lateinit var configuration: List<FormatConfig>

    /**
     * Keys are config keys and their dependent keys. Every read compares with true, so a missing
     * key counts as disabled.
     */
    internal val enabledFormats = mutableMapOf<String, Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configuration =  arguments?.getList<FormatConfig>("item") ?: emptyList()

        // The saved list only holds keys that were true, so the other keys stay absent and read as
        // disabled. The run branch only runs when there is no saved state or no list under this
        // key.
        savedInstanceState?.getStringArrayList("enabled_formats")?.onEach { enabledFormats[it] = true } ?: run {
            configuration.forEach {
                val enabled = it.enabled
                enabledFormats[it.key] = enabled
                // Dependent keys copy their parent's flag, so a circle matched through a dependent
                // key starts in the same state as the config.
                it.dependentKeys?.forEach { key -> enabledFormats[key] = enabled }
            }
        }
    }

    override val screen: Screen = Screen.FORMAT_SETUP_PAGE

    override val layoutId = R.layout.fragment_format_setup_page

    override fun onCreateView(savedInstanceState: Bundle?) {
        requireView().findViewById<FrameLayout>(ViewIds.container).run {
            removeAllViews()

            onLayoutChange(this@FormatSetupPage) { container ->
                // When every format has the same weight all circles get the same size
                val isGrid = configuration.none { it.weight != 1 }

                configuration.forEach { config ->
                    CollectionUtils.formats(Cache.formats).firstOrNull { it.key == config.key || it.key in (config.dependentKeys ?: emptyList()) }?.let { format ->
                        val multiplier = sqrt(if (isGrid) 2.0 else config.weight.toDouble()) / (if (isTablet) 6.0 else 4.5)
                        val circle = container.getRandomAdjacentCircle(multiplier)
                        val item: View = container.inflate(R.layout.item_format_circle)
                        circle.applyLayoutParams(item.layoutParams as ViewGroup.MarginLayoutParams)

                        item.findViewById<View>(R.id.vSelector).layoutParams.run {
                            height = (circle.size * Circles.selectorSize).toInt()
                            width = height
                        }

                        item.findViewById<TextView>(R.id.tvName).run {
                            // Every space turns into a line break, so the line count equals the
                            // word count: a two-word title gets maxLines 2.
                            maxLines = format.title.count { it == ' ' } + 1
                            text = format.title.replace(' ', '\n')
                        }

                        item.findViewById<ImageView>(R.id.ivImage).let { ivImage ->
                            (format as? LayoutFormat ?: CollectionUtils.layoutFor(format.layoutId))?.url
                                .loadImage()
                                .fit()
                                .centerCrop()
                                .apply {
                                    // Falls back to the accent circle when it can't be scaled to the context's size
                                    container.context?.maxSize?.let { size -> container.context.drawable(R.drawable.circle_accent).scale(size)?.let { placeholder(it) } }
                                        ?: withPlaceholder(R.drawable.circle_accent)
                                }
                                .transform(FormatTransform("format_${format.key}"))
                                .into(ivImage)
                        }

                        val vOverlay = item.findViewById<View>(R.id.vOverlay)
                        val vOverlaySelected = item.findViewById<View>(R.id.vOverlaySelected)

                        // format.key may be a dependent key when the match came through
                        // dependentKeys, so its own entry decides the shading.
                        val isItemEnabled = enabledFormats[format.key] == true

                        // An enabled circle hides the dim overlay and shows the selected overlay
                        // at half alpha. A disabled one is dimmed to 0.9 with no selection tint.
                        vOverlay.alpha = if (isItemEnabled) 0f else 0.9f
                        vOverlaySelected.alpha = if (isItemEnabled) 0.5f else 0f

                        item.setOnClickListener(FormatClickListener(format, vOverlay, vOverlaySelected, this@FormatSetupPage, container, isGrid))

                        requireView().findViewById<FrameLayout>(ViewIds.container)!!.addView(item)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val circles = ArrayList<Circles.Circle>()

    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdRequestEnabledFormatsCount" -> {
                runAsync {
                    // Each config counts at most once, even if several of its matching formats are
                    // enabled.
                    val count = configuration.count { config ->
                        CollectionUtils.formats(Cache.formats).any {
                            (it.key == config.key || it.key in (config.dependentKeys ?: emptyList())) && enabledFormats[it.key] == true
                        }
                    }

                    uiThread {
                        Event("cmdProvideEnabledFormatsCount", count).post()
                    }
                }
            }
            "cmdCommitFormatConfiguration" -> {
                runAsync {
                    configuration.forEach { config ->
                        val isEnabled = enabledFormats[config.key] == true || config.dependentKeys?.any { enabledFormats[it] == true } == true
                        // Only the first cached format that matches gets the flag. A config with
                        // no match is skipped.
                        CollectionUtils.formats(Cache.formats).firstOrNull { it.key == config.key || it.key in (config.dependentKeys ?: emptyList()) }?.enabled = isEnabled
                    }

                    uiThread {
                        Event("cmdCommittedFormatConfiguration").post()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Storing only the true keys matches the restore path in onCreate, which treats absent
        // keys as disabled.
        outState.putStringArrayList("enabled_formats", ArrayList(enabledFormats.filterValues { it }.map { it.key }))
    }
}
