package encoding;

/**
 * A {@link PairWriter} for objects.
 */
public interface StrictPairWriter extends PairWriter {
}
