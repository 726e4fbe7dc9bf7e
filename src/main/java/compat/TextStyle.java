package compat;

/** Big-text style of a notification. */
public class TextStyle {
    public CharSequence text;
}
