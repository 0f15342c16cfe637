// Stand-in of the host platform: the regional settings of a user. The stand-in has one region, so
// every user has the same date format.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
