// Stand-in of the host platform: the login module's JSON helpers, the same as the data entity's.
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
