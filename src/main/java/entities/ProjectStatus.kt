package entities

/** The status of a job that makes or exports a project (its [url] is the project's) */
typealias ProjectStatus = com.dorderio.app.model.ProcessingStatus
