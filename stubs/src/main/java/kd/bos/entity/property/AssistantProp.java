// Stand-in of the host platform: a AssistantProp field of an entity.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

}
