/*
 * Builds camera use-case configurations on top of a MutableOptions store, with mode choosing which
 * target class is checked and recorded. The Int constructor keeps modes 2 and 3 with empty options
 * and no registration, while any other value, 1 included, becomes mode 0 and registers
 * CameraRuntime as target; the two-argument constructor always registers for the mode it is given.
 * Options from another source can be merged in with their priorities, and the create methods wrap
 * a snapshot of the current options in the resulting config type.
 */
package app.barcode

import cameraimpl.CaptureKind
import cameraimpl.MutableOptions
import cameraimpl.OptionSource
import cameraimpl.OptionsSnapshot
import cameraimpl.ReadableOptions
import cameraimpl.UseCaseConfig
import cameraimpl.UseCaseConfigBuilder
import interop.InteropConfig
import options.TargetOptions
import sharing.SharedStreamConfig
import sharing.SharedStreamUseCase
import java.util.UUID

class CameraConfigBuilder : UseCaseConfigBuilder, ExtensibleBuilder {
    var mode: Int
    val config: MutableOptions

    constructor(mode: Int) {
        this.mode = mode
        when (mode) {
            2 -> config = MutableOptions.create()
            3 -> config = MutableOptions.create()
            else -> {
                // Same as CameraConfigBuilder(MutableOptions.create(), 0).
                config = MutableOptions.create()
                this.mode = 0
                registerTarget()
            }
        }
    }

    constructor(config: MutableOptions, mode: Int) {
        this.mode = mode
        this.config = config
        registerTarget()
    }

    // Checks the configured target class and fills in the target class and name.
    private fun registerTarget() {
        when (mode) {
            1 -> {
                val classOption = TargetOptions.TARGET_CLASS
                val targetClass = config.retrieveOption(classOption, null) as Class<*>?
                if (targetClass != null && targetClass != SharedStreamUseCase::class.java) {
                    throw IllegalArgumentException("Invalid target class configuration for $this: $targetClass")
                } else {
                    config.putOption(UseCaseConfig.CAPTURE_TYPE, CaptureKind.STREAM_SHARING)
                    config.putOption(classOption, SharedStreamUseCase::class.java)
                    val nameOption = TargetOptions.TARGET_NAME
                    if (config.retrieveOption(nameOption, null) == null) {
                        config.putOption(nameOption, SharedStreamUseCase::class.java.canonicalName + "-" + UUID.randomUUID())
                    }
                }
            }
            else -> {
                val classOption = TargetOptions.TARGET_CLASS
                val targetClass = config.retrieveOption(classOption, null) as Class<*>?
                if (targetClass != null && targetClass != CameraRuntime::class.java) {
                    throw IllegalArgumentException("Invalid target class configuration for $this: $targetClass")
                } else {
                    config.putOption(classOption, CameraRuntime::class.java)
                    val nameOption = TargetOptions.TARGET_NAME
                    if (config.retrieveOption(nameOption, null) == null) {
                        config.putOption(nameOption, CameraRuntime::class.java.canonicalName + "-" + UUID.randomUUID())
                    }
                }
            }
        }
    }

    fun createAnalysisConfig(): CameraRuntimeConfig = CameraRuntimeConfig(OptionsSnapshot.from(config))

    fun createCaptureConfig(): InteropConfig = InteropConfig(OptionsSnapshot.from(config))

    /**
     * Only mode 1 returns the mutable options; any other mode throws NullPointerException.
     */
    override fun mutableConfig(): ReadableOptions =
        when (mode) {
            1 -> config
            else -> throw NullPointerException()
        }

    override fun useCaseConfig(): UseCaseConfig = SharedStreamConfig(OptionsSnapshot.from(config))

    /**
     * Each option is copied with its own priority, so putOptionWithPriority decides how it
     * combines with a value already present in config.
     */
    fun mergeOptions(source: OptionSource) {
        for (option in source.listOptions()) {
            val priority = source.optionPriority(option)
            val value = source.optionValue(option)
            config.putOptionWithPriority(option, priority, value)
        }
    }
}
