// Stand-in of the host platform: the data model of a form, holding one data entity of the form's
// metadata. setValue tells the listeners of a change, except between beginInit and endInit.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel implements IDataModel {

    private final DynamicObjectType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private DynamicObject dataEntity;
    private int initDepth;

    public FormDataModel(DynamicObjectType type) {
        this.type = type;
        this.dataEntity = type.createInstance();
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void createNewData() {
        dataEntity = type.createInstance();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, value);
        Object newValue = dataEntity.get(key);
        if (initDepth > 0 || Objects.equals(oldValue, newValue)) {
            return;
        }
        IDataEntityProperty property = type.getProperty(key);
        PropertyChangedArgs args =
            new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(-1, dataEntity, oldValue, newValue)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
