package com.dorderio.app.activity.main

/** What Hilt generates for PageOrderActivity: nothing is injected. */
interface PageOrderActivityComponent {
    fun inject(activity: PageOrderActivity)
}

/**
 * The page-order screen of another version of the app (the editor now shows page order as its own
 * pull-out): a container screen; nothing starts it.
 */
class PageOrderActivity : Hilt_PageOrderActivity()
