/*
 * Gives the format id of a BaseTemplate item, or null for any other item.
 */
package com.dorderio.app.fragments

import entity.BaseTemplate
import com.dorderio.app.model.ListItem

internal fun layoutSizeAspectRatio(listItem: ListItem): Long? = (listItem as? BaseTemplate)?.formatId
