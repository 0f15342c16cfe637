// Stand-in of the host platform: anything of the metadata that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata extends java.io.Serializable {
    String getName();
}
