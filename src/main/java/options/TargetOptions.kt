package options

/** Names of the options that say which class a config is for. */
object TargetOptions {
    const val TARGET_CLASS = "target.class"
    const val TARGET_NAME = "target.name"
}
