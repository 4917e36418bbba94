package o

import com.dorderio.app.model.ProcessingStatus
import com.google.gson.reflect.TypeToken

/** Gson type of the stored PDF import status */
class PdfImportStatusType : TypeToken<ProcessingStatus>()
