/*
 * Holds the app's display name, version code and version name as package-private constants.
 */
package bot.tab.azamgram;

final class BuildInfo {
    static final String NAME = "Connexta";
    static final int    CODE = 12;
    static final String VERSION = "2.2";

    public BuildInfo() {}
}
