// Stand-in of the host platform: a MulComboProp field of an entity.
package kd.bos.entity.property;

public class MulComboProp extends TextProp {

}
