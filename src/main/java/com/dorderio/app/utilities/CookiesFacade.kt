package com.dorderio.app.utilities

/** The app variant values its Kotlin callers read through `CookiesKt`. */
object CookiesKt {
    @JvmStatic val microApp: MicroApp? get() = com.dorderio.app.utilities.microApp
    @JvmStatic fun currentMicroApp(): MicroApp? = com.dorderio.app.utilities.currentMicroApp()
}
