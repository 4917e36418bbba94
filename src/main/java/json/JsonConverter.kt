package json

import com.google.gson.reflect.TypeToken
import printing.Address

/** Gson type of a postal address as the print endpoints return it */
class JsonConverter : TypeToken<Address>()
