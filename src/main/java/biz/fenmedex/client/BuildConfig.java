package biz.fenmedex.client;

/**
 * Сборочные константы (compile-time).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "biz.fenmedex.client";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String SERVER = "https://crm.company.example";
}
