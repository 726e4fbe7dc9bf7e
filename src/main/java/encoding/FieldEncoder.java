/*
 * Writes values for fields; each setter returns a FieldEncoder for chaining and may throw
 * IOException.
 */
package encoding;

import java.io.IOException;

/**
 * Used to write field values.
 */
public interface FieldEncoder {

    FieldEncoder setObject(FieldDescriptor field, Object value) throws IOException;

    FieldEncoder setInt(FieldDescriptor field, int value) throws IOException;

    FieldEncoder setLong(FieldDescriptor field, long value) throws IOException;
}
