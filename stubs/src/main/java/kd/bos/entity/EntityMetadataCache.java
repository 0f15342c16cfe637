// Stand-in of the host platform: entity types built from src/main/resources/metadata/<name>.json.
// A file holds {"table": ..., "fields": {name: type}} where a type is one of text, decimal, amount,
// qty, date, boolean, integer, long, combo, mulcombo, or {"ref": entity, "type": "org"|"user"|
// "assistant"} for a reference, {"mulref": entity} for a multi-select reference, or {"entry":
// {fields}} for an entry. Every type has an "id"; entry rows have "seq" too. An entity without a file is a type with only its id.
// A form whose data is a record of another entity names it under "entity"; "plugins" lists a form's plug-in classes.
// Where a "table" is named, the store keeps its records there too (kd.bos.standin.Store): id in fid, a field in
// "f" + its name, a reference by its id in "f" + name + "id" where the table has that column, else "f" + name; a
// field whose column is named otherwise gives it, e.g. "curperiod": {"ref": "fa_period", "column": "fcurrentperiodid"}.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        MainEntityType type = new MainEntityType(name);
        addProperty(type, "id", "long");
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                return type;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (json.containsKey("entity")) {
                type = read(json.getString("entity"));
            } else {
                type.setAlias(json.getString("table"));
                addFields(type, json.getJSONObject("fields"));
            }
            readNames(json.getJSONObject("controls"), type.getControls());
            readNames(json.getJSONObject("operations"), type.getOperations());
            readNames(json.getJSONObject("listcolumns"), type.getListColumns());
            if (json.containsKey("plugins")) {
                type.getPlugins().addAll(json.getJSONArray("plugins").toJavaList(String.class));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + name, e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            addProperty(type, field.getKey(), field.getValue());
        }
    }

    private static void addProperty(DynamicObjectType type, String name, Object spec) {
        DynamicProperty prop;
        if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("mulref")) {
            MulBasedataProp mul = new MulBasedataProp();
            DynamicObjectType rowType = new DynamicObjectType(name);
            addProperty(rowType, "id", "long");
            JSONObject ref = new JSONObject();
            ref.put("ref", ((JSONObject) spec).getString("mulref"));
            addProperty(rowType, "fbasedataid", ref);
            mul.setItemType(rowType);
            prop = mul;
        } else if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("entry")) {
            EntryProp entry = new EntryProp();
            DynamicObjectType rowType = new DynamicObjectType(name);
            addProperty(rowType, "id", "long");
            addProperty(rowType, "seq", "integer");
            addFields(rowType, ((JSONObject) spec).getJSONObject("entry"));
            entry.setItemType(rowType);
            prop = entry;
        } else if (spec instanceof JSONObject && !((JSONObject) spec).containsKey("ref")) {
            prop = simple(((JSONObject) spec).getString("type"));
        } else if (spec instanceof JSONObject) {
            JSONObject ref = (JSONObject) spec;
            String kind = ref.getString("type");
            BasedataProp basedata = "org".equals(kind) ? new OrgProp()
                : "user".equals(kind) ? new UserProp() : "assistant".equals(kind) ? new AssistantProp() : new BasedataProp();
            basedata.setBaseEntityId(ref.getString("ref"));
            if (basedata instanceof UserProp) {
                ((UserProp) basedata).setCurrentUserDefault("currentuser".equals(ref.getString("default")));
            }
            prop = basedata;
        } else {
            prop = simple(String.valueOf(spec));
        }
        prop.setName(name);
        prop.setImportable(!"id".equals(name) && !"seq".equals(name)
            && !(spec instanceof JSONObject && Boolean.FALSE.equals(((JSONObject) spec).getBoolean("importable"))));
        if (spec instanceof JSONObject) {
            JSONObject field = (JSONObject) spec;
            prop.setAlias(field.getString("column"));
            if (field.containsKey("caption")) {
                prop.setDisplayName(new LocaleString(field.getString("caption")));
            }
            JSONObject items = field.getJSONObject("items");
            if (items != null && prop instanceof ComboProp) {
                for (Map.Entry<String, Object> item : items.entrySet()) {
                    ((ComboProp) prop).getComboItems()
                        .add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                }
            }
        }
        type.addProperty(prop);
    }

    private static DynamicProperty simple(String kind) {
        switch (kind) {
            case "decimal": return new DecimalProp();
            case "amount": return new AmountProp();
            case "qty": return new QtyProp();
            case "date": return new DateProp();
            case "boolean": return new BooleanProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "combo": return new ComboProp();
            case "mulcombo": return new MulComboProp();
            default: return new TextProp();
        }
    }

    private static void readNames(JSONObject names, Map<String, String> into) {
        if (names != null) {
            names.forEach((key, value) -> into.put(key.toLowerCase(), String.valueOf(value)));
        }
    }
}
