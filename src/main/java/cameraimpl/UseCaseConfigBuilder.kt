package cameraimpl

interface UseCaseConfigBuilder {
    fun useCaseConfig(): UseCaseConfig
}
