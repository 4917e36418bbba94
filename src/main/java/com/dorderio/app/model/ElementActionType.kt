package com.dorderio.app.model

/** Actions the editor reports as available for its elements */
enum class ElementActionType { FlipAll, FlipHorizontal, FlipVertical, Duplicate, Delete, Lock }
