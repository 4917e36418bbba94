package com.dorderio.app.model

/** An element of the mixed lists (templates, folders, projects, grids) */
interface ListItem
