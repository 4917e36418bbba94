package tokens

import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.google.gson.reflect.TypeToken

/** Gson type of a template loaded in full (a restricted template) */
class TemplateTypeToken : TypeToken<RestrictedTemplate>()

/** Gson type of a template list */
class TemplateListTypeToken : TypeToken<List<Template>>()
