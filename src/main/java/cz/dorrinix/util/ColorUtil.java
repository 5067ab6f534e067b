package cz.dorrinix.util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns '&' colour and format codes into Minecraft's '§' codes.
 */
public final class ColorUtil {

    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);

    private ColorUtil() {
    }

    /**
     * Replaces each &-code (0-9, a-f, k-o, r, either case) with its §-code.
     */
    public static String colorize(String text) {
        return CODE.matcher(text).replaceAll(m -> "§" + m.group(1).toLowerCase());
    }

    /**
     * Colorizes each line of the list.
     */
    public static List<String> colorizeList(List<String> lines) {
        return lines.stream().map(ColorUtil::colorize).toList();
    }
}
