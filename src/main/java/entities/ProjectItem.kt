package entities

/** An entry of the project lists (a project or a folder) */
typealias ProjectItem = com.dorderio.app.model.Item
