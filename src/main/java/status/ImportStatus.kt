package status

/** The stored status of a PDF import */
typealias ImportStatus = com.dorderio.app.model.ProcessingStatus
