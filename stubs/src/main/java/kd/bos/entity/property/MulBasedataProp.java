// Stand-in of the host platform: a field choosing several records of another entity; its rows hold
// the chosen record in "fbasedataid".
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
}
