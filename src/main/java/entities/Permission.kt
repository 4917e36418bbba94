package entities

/** A collaborator's access to a project, as the project JSON lists it */
typealias Permission = com.dorderio.app.model.ProjectPermission
