package encoding;

/**
 * An exception that occurs when the encoding of data fails.
 */
public final class EncodingException extends RuntimeException {

    /**
     * Thrown unchecked, so encoder calls need no throws clause for it.
     */
    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
