/*
 * An empty abstract class with no members or behaviour.
 */
package bot.tab.azamgram;

public abstract class StubHolder {}
