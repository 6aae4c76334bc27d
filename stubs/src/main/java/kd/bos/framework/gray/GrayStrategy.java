// Stand-in for the host platform: gray release strategy (the stand-in has no gray groups).
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

public class GrayStrategy {
    /** App id to gray group of the user; always empty here. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return new HashMap<>();
    }
}
