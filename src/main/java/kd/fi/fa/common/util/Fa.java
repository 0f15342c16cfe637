package kd.fi.fa.common.util;

public class Fa {

    /** The dotted path of the names: dot("realcard", "mergedcard") is "realcard.mergedcard". */
    public static String dot(String... names) {
        return String.join(".", names);
    }

    /** The name under which a reference field answers its id: id("org") is "org_id". */
    public static String id(String name) {
        return name + "_id";
    }

    /** The names joined by the separator. */
    public static String join(String separator, String[] names) {
        return String.join(separator, names);
    }

    /** The names joined by commas, as a select list: comma("number", "org") is "number,org". */
    public static String comma(String... names) {
        return String.join(",", names);
    }

    /** The stack trace of the throwable as text, causes included. */
    public static String fetchStackTrace(Throwable e) {
        java.io.StringWriter out = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
