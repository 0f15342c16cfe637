// Stand-in of the host platform: a QtyProp field of an entity.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {

}
