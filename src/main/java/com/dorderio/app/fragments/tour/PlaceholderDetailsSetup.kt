/*
 * Base class for flow steps that show placeholder data. Subclasses supply the content and error
 * views and render the map they are given. When the view is created, it uses placeholders already
 * in Cache if there are any, otherwise it fetches them. refresh hides both views and shows
 * progress until the fetch callback reveals either the content or the error. Changing the flow
 * clears Cache before passing the change to the superclass.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchPlaceholders
import com.dorderio.app.utilities.showError
import com.dorderio.menus.R
import t.FlowFragment
import setup.FragmentHelper

abstract class PlaceholderDetailsSetup : FlowFragment() {

    abstract fun getContentView(): View?
    abstract fun getErrorView(): View?
    abstract fun setPlaceholders(placeholders: Map<String, Collection<String>>)

    init {
        BrandKitContext.prepare()
    }

    override fun onFlowChange(forward: Int, flow: List<DialogScreen>) {
        Cache.clear()
        super.onFlowChange(forward, flow)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        FragmentHelper.ScreenHelper.configure(this)

        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener {
            refresh()
        }

        // A non-null cached map is rendered without fetching. Null falls back to refresh.
        Cache.placeholders()?.let(::setPlaceholders) ?: refresh()
    }

    fun refresh() {
        getErrorView()?.visibility = View.GONE

        getContentView()?.visibility = View.GONE

        setProgressVisibility(View.VISIBLE)

        // With no lifecycleActivity nothing is fetched, so progress stays visible and both views
        // stay hidden.
        lifecycleActivity?.fetchPlaceholders { _, data ->
            setProgressVisibility(View.GONE)

            // Null data counts as failure. The bRefresh button set in onViewCreated can run
            // refresh again.
            if (data != null) {
                setPlaceholders(data)

                getContentView()?.visibility = View.VISIBLE
            } else {
                showError()
                getErrorView()?.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
