package cameraimpl

class MutableOptions private constructor() : OptionsSnapshot(LinkedHashMap()) {

    /** Sets the value at priority 0. */
    fun putOption(option: String, value: Any?) {
        entries[option] = 0 to value
    }

    /** Sets the value unless the option already holds one of a higher priority. */
    fun putOptionWithPriority(option: String, priority: Int, value: Any?) {
        val current = entries[option]
        if (current == null || priority >= current.first) {
            entries[option] = priority to value
        }
    }

    companion object {
        fun create(): MutableOptions = MutableOptions()
    }
}
