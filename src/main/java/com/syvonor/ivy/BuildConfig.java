package com.syvonor.ivy;

/**
 * Build flags that the code reads (Gradle would generate this class).
 */
public final class BuildConfig {
    public static final boolean CRASHLYTICS_ENABLED = true;
    public static final boolean LOGGING_ENABLED = true;

    private BuildConfig() {
    }
}
