package com.dorderio.app.model

/** What a template automation request is for */
enum class AutomationType { TEMPLATE, BRAND }
