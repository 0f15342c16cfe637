// Stand-in of the host platform: multi-language texts. The stand-in has one language, so a text
// is answered as the code gives it, with its arguments filled in ({0}-style, else %s-style).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
