package com.dorderio.app.model

// Members the brand-kit screens (issue 15) read that the model does not hold yet.

/** The event's command, as the brand-kit lists name it */
val Event.command: String get() = name

