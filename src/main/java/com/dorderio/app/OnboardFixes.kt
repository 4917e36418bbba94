package com.dorderio.app

import com.dorderio.app.model.Event

/** Tells the open screens (and the analytics listeners on the bus) that [command] happened. */
fun sendCommand(command: String) = Event(command).post()
