package bot.tab.azamgram;

/**
 * Build configuration constants: build flags, application ID and version.
 */
public final class BuildConfig {

    /**
     * True in debug builds.
     */
    public static final boolean DEBUG = false;

    /**
     * Application ID for the current build.
     */
    public static final String APPLICATION_ID = "bot.tab.azamgram";

    /**
     * The build type used to produce this build.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The version code of this build.
     */
    public static final int VERSION_CODE = 12;

    /**
     * The version name of this build.
     */
    public static final String VERSION_NAME = "2.2";

}
