package com.dorderio.app.activity.main

/** What Hilt generates for ExportActivity: nothing is injected. */
interface ExportActivityComponent {
    fun inject(activity: ExportActivity<*>)
}

/**
 * The export list screen of another version of the app (the editor now exports through its export
 * sheet); nothing starts it. Its rows are whatever a subclass lists.
 */
abstract class ExportActivity<T> : Hilt_ExportActivity<T>()
