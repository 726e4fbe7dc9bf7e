/*
 * Wraps each AudioAttributes.Builder step in a static method: callers get a builder from
 * newBuilder, pass it through setContentType and setUsage, each of which returns the builder it
 * was given, and finish with build.
 */
package compat;

import android.media.AudioAttributes;

/** Static steps over AudioAttributes.Builder. */
public final class AudioAttributesHelper {
    private AudioAttributesHelper() {}

    public static AudioAttributes.Builder newBuilder() {
        return new AudioAttributes.Builder();
    }

    public static AudioAttributes.Builder setContentType(AudioAttributes.Builder b, int contentType) {
        return b.setContentType(contentType);
    }

    public static AudioAttributes.Builder setUsage(AudioAttributes.Builder b, int usage) {
        return b.setUsage(usage);
    }

    public static AudioAttributes build(AudioAttributes.Builder b) {
        return b.build();
    }
}
