package compat;

import android.graphics.drawable.Icon;

/** The person on a call notification. */
public class CallPerson {
    public CharSequence name;
    public String uri;
    public String key;
    public Icon icon;
    public boolean isBot;
    public boolean isImportant;
}
