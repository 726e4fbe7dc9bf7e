package encoding;

import java.io.IOException;

/**
 * An object that can be used to write pairs as they are encountered.
 */
public interface PairWriter {
    /**
     * Writes the pair.
     *
     * @param key   the key.
     * @param value the value.
     * @throws IOException if writing fails.
     */
    void accept(Object key, Object value) throws IOException;
}
