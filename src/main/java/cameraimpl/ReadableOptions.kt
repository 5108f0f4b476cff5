package cameraimpl

interface ReadableOptions : OptionSource {
    /** The option's value, or [default] when it is not set. */
    fun retrieveOption(option: String, default: Any?): Any?
}
