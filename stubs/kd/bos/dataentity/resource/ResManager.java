// Stand-in for the host platform: returns the given text; no resource lookup.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** Replaces %1, %2, ... by the args. */
    public static String loadResFormat(String text, String key, String app, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
