// Stand-in of the host platform: the login module's string checks, the same as the data entity's.
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
