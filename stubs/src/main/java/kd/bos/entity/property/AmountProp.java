// Stand-in of the host platform: a AmountProp field of an entity.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

}
