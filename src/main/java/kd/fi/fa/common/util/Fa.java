package kd.fi.fa.common.util;

public class Fa {

    /** The dotted path of the names: dot("realcard", "mergedcard") is "realcard.mergedcard". */
    public static String dot(String... names) {
        return String.join(".", names);
    }
}
