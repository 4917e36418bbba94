/*
 * Predicate matching project items equal, by equals, to the given project.
 */
package com.dorderio.app.fragments

import entities.ProjectItem

internal class MatchingProjectFilter(private val project: ProjectItem) : (ProjectItem) -> Boolean {

    override fun invoke(item: ProjectItem): Boolean = item == project
}
