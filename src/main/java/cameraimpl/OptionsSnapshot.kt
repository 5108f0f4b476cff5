package cameraimpl

/** Options that are only read; [from] copies another source. */
open class OptionsSnapshot protected constructor(protected val entries: MutableMap<String, Pair<Int, Any?>>) :
    ReadableOptions {

    override fun listOptions(): Set<String> = entries.keys

    override fun optionPriority(option: String): Int = entries.getValue(option).first

    override fun optionValue(option: String): Any? = entries.getValue(option).second

    override fun retrieveOption(option: String, default: Any?): Any? =
        if (option in entries) entries.getValue(option).second else default

    companion object {
        fun from(source: OptionSource): OptionsSnapshot =
            OptionsSnapshot(source.listOptions().associateWithTo(LinkedHashMap()) {
                source.optionPriority(it) to source.optionValue(it)
            })
    }
}
