package cameraimpl

/** Options by name, each with a value and a priority. */
interface OptionSource {
    fun listOptions(): Set<String>

    fun optionPriority(option: String): Int

    fun optionValue(option: String): Any?
}
