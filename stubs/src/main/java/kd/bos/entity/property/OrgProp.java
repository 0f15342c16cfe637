// Stand-in of the host platform: a OrgProp field of an entity.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

}
