package data

import com.dorderio.app.model.Media

/** Stock media that the user holds a license for (search results mark them so) */
class LicensedMedia : Media()
