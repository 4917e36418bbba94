package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout

// The app's own widget classes that layouts name: the platform / library widgets with the app's
// constructors (code and XML).

open class TextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    android.widget.TextView(context, attrs, defStyleAttr)

open class Button @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    android.widget.Button(context, attrs, defStyleAttr)

open class CheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.checkboxStyle) :
    android.widget.CheckBox(context, attrs, defStyleAttr)

open class ImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    android.widget.ImageView(context, attrs, defStyleAttr)

open class ProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.progressBarStyle) :
    android.widget.ProgressBar(context, attrs, defStyleAttr)

open class ListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle) :
    android.widget.ListView(context, attrs, defStyleAttr) {

    /** A row (of the search suggestions): [id] says what it stands for, [text] is shown with [icon] in [color]; [bold] rows are actions. */
    data class Item(val id: String, val text: String, val icon: Int? = null, val color: Int? = null, val bold: Boolean = true) {
        override fun toString() = text
    }
}

open class TextInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    com.google.android.material.textfield.TextInputEditText(context, attrs)

open class FloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    com.google.android.material.floatingactionbutton.FloatingActionButton(context, attrs)

open class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.SearchView(context, attrs) {

    /** The text field the query is typed in (its dropdown shows the suggestions). */
    val autoComplete: android.widget.AutoCompleteTextView? get() = findAutoComplete(this)

    private fun findAutoComplete(view: android.view.View): android.widget.AutoCompleteTextView? = when (view) {
        is android.widget.AutoCompleteTextView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findAutoComplete(view.getChildAt(it)) }
        else -> null
    }
}

/** A progress indicator drawn by an animated vector drawable. */
open class AnimatedVectorProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.ImageView(context, attrs) {
    companion object {
        /** [drawable] as something that can be started, when it is animated. */
        @JvmStatic
        fun toAnimatable(drawable: Drawable, view: android.view.View?): Animatable? = drawable as? Animatable
    }
}

/** A collapsing toolbar frame that tells a listener when its scrim shows (collapsed) or hides. */
open class CollapsingToolbarLayoutWithScrimListener @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var listener: ((Boolean) -> Unit)? = null
    private var collapsed = false

    fun setScrimListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    /** Called as the layout collapses or expands. */
    fun setScrimsShown(shown: Boolean) {
        if (shown != collapsed) {
            collapsed = shown
            listener?.invoke(shown)
        }
    }
}
