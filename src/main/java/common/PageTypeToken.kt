package common

import com.google.gson.reflect.TypeToken
import pages.Page

/** Gson type of a page */
class PageTypeToken : TypeToken<Page>()
