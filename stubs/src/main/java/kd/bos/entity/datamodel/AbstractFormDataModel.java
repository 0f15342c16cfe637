// Stand-in of the host platform: the base of form data models (FormDataModel is the one the host uses).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
