package config

/** The brand the running app presents itself as. */
class AppConfig private constructor(private val brand: String) {
    fun brandName(): String = brand

    companion object {
        val current = AppConfig("Dorderio")
    }
}
