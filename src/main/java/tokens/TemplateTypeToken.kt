package tokens

import com.dorderio.app.model.Template
import com.google.gson.reflect.TypeToken

/** Gson type of a template */
class TemplateTypeToken : TypeToken<Template>()

/** Gson type of a template list */
class TemplateListTypeToken : TypeToken<List<Template>>()
