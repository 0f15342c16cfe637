// Stand-in of the host platform: the marker of bill plug-ins.
package kd.bos.bill;

public interface IBillPlugin {
}
