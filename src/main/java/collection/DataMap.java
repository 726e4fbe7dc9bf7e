package collection;

import java.util.HashMap;

/** The data of a push message, key to value. */
public class DataMap extends HashMap<String, String> {
}
