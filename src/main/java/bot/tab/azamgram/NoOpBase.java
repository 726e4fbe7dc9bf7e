/*
 * An empty abstract class that declares no members or behaviour.
 */
package bot.tab.azamgram;

public abstract class NoOpBase {
}
