package runtime;

import kotlin.UninitializedPropertyAccessException;

public final class Checks {
    private Checks() {
    }

    public static void throwUninitialized(String name) {
        throw new UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }
}
