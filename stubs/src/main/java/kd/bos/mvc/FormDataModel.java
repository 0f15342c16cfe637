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

public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel {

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

    public void removeDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void createNewData() {
        dataEntity = type.createInstance();
        // New data carries its id from creation, and a new bill starts as a draft.
        dataEntity.setPkValue(kd.bos.standin.Store.newId());
        if (type.getProperty("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
        setDefaultOrg();
        applyDefaults();
        if (initDepth == 0) {
            java.util.EventObject e = new java.util.EventObject(this);
            new ArrayList<>(listeners).forEach(l -> l.afterCreateNewData(e));
        }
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
        // Text set on an integer field is stored as its number.
        if (type.getProperty(key) instanceof kd.bos.entity.property.IntegerProp && value instanceof String text) {
            value = Integer.valueOf(text);
        }
        // Ids set on a multi base data field become its rows.
        if (type.getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp mul
            && (value instanceof Object[] || value instanceof java.util.Collection && !(value instanceof kd.bos.dataentity.entity.DynamicObjectCollection))) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(mul.getItemType(), dataEntity);
            for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                rows.addNew().set("fbasedataid", id);
            }
            value = rows;
        }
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

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();
    private boolean dataChanged;

    /** Shows the record (a bill opened for editing). */
    public void load(DynamicObject record) {
        dataEntity = record;
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.getProperty(key);
        DynamicObjectType rowType = property == null ? entryType(key) : null;
        return rowType == null ? property : rowType.getProperty(key);
    }

    /** The entry whose rows hold the field, or null for a field of the header. */
    private String entryOf(String field) {
        for (kd.bos.entity.property.EntryProp entry : entryProps()) {
            if (entry.getItemType().getProperty(field) != null || field.toLowerCase().endsWith("_id")
                && entry.getItemType().getProperty(field.substring(0, field.length() - 3)) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    private DynamicObjectType entryType(String field) {
        String entry = entryOf(field);
        return entry == null ? null : entryProp(entry).getItemType();
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? getValue(key) : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObject rowEntity = getEntryRowEntity(entry, row);
        Object oldValue = rowEntity.get(key);
        rowEntity.set(key, value);
        Object newValue = rowEntity.get(key);
        if (initDepth > 0 || Objects.equals(oldValue, newValue)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(entryType(key).getProperty(key),
            new ChangeData[] {new ChangeData(row, rowEntity, oldValue, newValue)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent != null) {
            int row = getEntryCurrentRowIndex(parent);
            return row < 0 || row >= getEntryRowCount(parent)
                ? new kd.bos.dataentity.entity.DynamicObjectCollection(entryProp(entryKey).getItemType(), null)
                : getEntryRowEntity(parent, row).getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entryKey);
        // The new row is added without telling the listeners, unlike the platform, whose model
        // raises afterAddRow on its change listeners when a row is added.
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, kd.bos.entity.datamodel.TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        int i = 0;
        for (java.util.Map<String, Object> values : setter.getRows().values()) {
            int row = createNewEntryRow(entryKey);
            values.forEach((field, value) -> getEntryRowEntity(entryKey, row).set(field, textOf(field, value)));
            created[i++] = row;
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // The row is removed without telling the listeners, unlike the platform, whose model
        // raises afterDeleteRow on its change listeners.
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /** The entries of the header and, below them, their sub-entries. */
    private List<kd.bos.entity.property.EntryProp> entryProps() {
        List<kd.bos.entity.property.EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                entries.add((kd.bos.entity.property.EntryProp) property);
            }
        }
        for (kd.bos.entity.property.EntryProp entry : new ArrayList<>(entries)) {
            for (IDataEntityProperty property : entry.getItemType().getProperties()) {
                if (property instanceof kd.bos.entity.property.EntryProp) {
                    entries.add((kd.bos.entity.property.EntryProp) property);
                }
            }
        }
        return entries;
    }

    /** The entry or sub-entry of the key, or null. */
    public kd.bos.entity.property.EntryProp entryProp(String entryKey) {
        for (kd.bos.entity.property.EntryProp entry : entryProps()) {
            if (entry.getName().equalsIgnoreCase(entryKey)) {
                return entry;
            }
        }
        return null;
    }

    /** The entry whose rows hold the sub-entry, or null for an entry of the header. */
    private String parentEntryOf(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp
                && ((kd.bos.entity.property.EntryProp) property).getItemType().getProperty(entryKey) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntryEntity) {
        return dataEntity;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    /** A new bill's org is the org the user works in, as the platform's default of the org field. */
    private void setDefaultOrg() {
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        if (orgId != 0L && type.getProperty("org") instanceof kd.bos.entity.property.OrgProp) {
            dataEntity.set("org", orgId);
        }
    }

    /** Fills the user fields that the metadata defaults to the current user. */
    private void applyDefaults() {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.entity.property.UserProp && ((kd.bos.entity.property.UserProp) property).isCurrentUserDefault()) {
                dataEntity.set(property.getName(), kd.bos.context.RequestContext.get().getCurrUserId());
            }
        }
    }

    /** A value set into a text field is held as its text, as the field shows it. */
    private Object textOf(String field, Object value) {
        return value != null && getProperty(field) instanceof kd.bos.entity.property.TextProp ? value.toString() : value;
    }
}
