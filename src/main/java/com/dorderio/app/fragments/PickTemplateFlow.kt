package com.dorderio.app.fragments

/**
 * Why the templates screen is picking a template: to start a design, to change a design's template or
 * add a page (from the project list or from inside the editor).
 */
enum class PickTemplateFlow {
    CREATE,
    CHANGE_TEMPLATE,
    EDITOR_CHANGE_TEMPLATE,
    ADD_PAGE,
    EDITOR_ADD_PAGE
}
