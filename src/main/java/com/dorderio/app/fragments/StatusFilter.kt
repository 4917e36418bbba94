/*
 * Keeps items whose shareUrl equals the status url; a non-Project item yields null, so it matches
 * only when that url is null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import entities.ProjectItem
import entities.ProjectStatus

internal class StatusFilter(private val status: ProjectStatus) : (ProjectItem) -> Boolean {

    override fun invoke(item: ProjectItem): Boolean = (item as? Project)?.shareUrl == status.url
}
