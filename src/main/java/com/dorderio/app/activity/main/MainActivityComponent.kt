package com.dorderio.app.activity.main

/** What Hilt generates for MainActivity: the component injects the activity (nothing is injected). */
interface MainActivityComponent {
    fun inject(activity: MainActivity)
}
