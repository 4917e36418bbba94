package types

import com.google.gson.reflect.TypeToken

/** Gson type of a list of colours */
class ColorListType : TypeToken<List<Int>>()

/** Gson type of a list of strings */
class StringListType : TypeToken<List<String>>()
