/* Stand-in for the host platform's API (kd.bos): string checks. */
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    /** The parts between separators, empty parts left out. */
    public static String[] split(String text, String separator) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }
}
