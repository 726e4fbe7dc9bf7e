package encoding;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    /**
     * The name/ID of the field.
     */
    public final String name;

    /**
     * Properties of the field.
     */
    public final Map properties;

    /**
     * Neither argument is checked or copied; a null name or properties map makes equals, hashCode
     * and toString throw.
     */
    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Creates a new {@code FieldDescriptor} with no properties, given
     * the specified name.
     *
     * @param name the name to use.
     * @return the descriptor.
     */
    public static FieldDescriptor named(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    /**
     * Equality and hash cover both the name and the full properties map, so two descriptors with
     * the same name but different properties are distinct map keys.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;
        FieldDescriptor that = (FieldDescriptor) o;
        return name.equals(that.name) &&
                properties.equals(that.properties);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Only the property values are printed, not their keys.
        return "FieldDescriptor{" +
                "name=" + name +
                ", properties=" + properties.values() +
                '}';
    }
}
