package kd.fi.fa.common.util;

public class Fa {

    /** The dotted path of the names: dot("realcard", "mergedcard") is "realcard.mergedcard". */
    public static String dot(String... names) {
        return String.join(".", names);
    }

    /** The names joined by commas, as a select list: comma("masterid", "barcode") is "masterid,barcode". */
    public static String comma(String... names) {
        return String.join(",", names);
    }

    /** The path of the id of a reference: id("assetunit") is "assetunit.id". */
    public static String id(String name) {
        return dot(name, "id");
    }

    /** The stack trace of the throwable as text, causes included. */
    public static String fetchStackTrace(Throwable e) {
        java.io.StringWriter out = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
