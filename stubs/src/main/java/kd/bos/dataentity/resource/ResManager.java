// Stand-in for the host platform: resource strings (the text itself, formatted with its arguments).
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0 || text.indexOf('%') < 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
