// Stand-in of the host platform: a ComboProp field of an entity.
package kd.bos.entity.property;

public class ComboProp extends TextProp {

}
