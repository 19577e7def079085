/*
 * Stand-in for the host platform's runtime (kd.bos): the in-memory database. Each table keeps rows
 * of plain values (a reference as its id, a locale field as a map, an entry as a list of rows);
 * entities naming one table share its rows. Filters are evaluated here, through references and
 * entries, with values coerced to the property's type.
 */
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static final Map<String, Integer> SERIALS = new HashMap<>();
    private static long sequence = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        SERIALS.clear();
        sequence = 100000L;
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    /** The next number of a counter kept per prefix, starting at 1. */
    public static synchronized int nextSerial(String prefix) {
        int next = SERIALS.getOrDefault(prefix, 0) + 1;
        SERIALS.put(prefix, next);
        return next;
    }

    private static Map<Object, Map<String, Object>> table(MainEntityType type) {
        return TABLES.computeIfAbsent(type.getTable(), key -> new LinkedHashMap<>());
    }

    public static boolean sameTable(String entity, String other) {
        if (entity.equals(other)) {
            return true;
        }
        return Schemas.has(entity) && Schemas.has(other)
                && Schemas.get(entity).getTable().equals(Schemas.get(other).getTable());
    }

    public static boolean isEmptyId(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String text = pk.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    private static Object pkKey(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return coerce("string".equals(type.getPkType()) ? "text" : "long", pk);
    }

    // ---- values -------------------------------------------------------------------------------

    /** Converts a value to the stored form of a field type (text, locale, boolean, int, long, decimal, date). */
    public static Object coerce(String kind, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (kind) {
            case "text":
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
                return value == null ? "" : String.valueOf(value);
            case "locale":
                if (value instanceof Map) {
                    Map<String, String> copy = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        copy.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                    }
                    return LocaleString.fromMap(copy);
                }
                return value == null ? new LocaleString() : new LocaleString(String.valueOf(value));
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
            case "int":
                return (int) (long) (Long) coerce("long", value);
            case "long":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1L : 0L;
                }
                return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            case "date":
                if (value == null || value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return parseDate(value.toString().trim());
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    // ---- objects and rows -----------------------------------------------------------------------

    /** Builds an object of the type from a row of plain values (or from a data file's JSON row). */
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if (!row.containsKey(name)) {
                continue;
            }
            Object value = row.get(name);
            if ("entry".equals(property.getType())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object entryRow : value == null ? Collections.emptyList() : (Collection<?>) value) {
                    rows.add(toObject(property.getEntryType(), castRow(entryRow)));
                }
            } else {
                object.set(name, value);
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castRow(Object row) {
        return (Map<String, Object>) row;
    }

    /** The plain row of an object, without giving ids to new entry rows. */
    public static Map<String, Object> plainRow(DynamicObject object) {
        return toRow(object, false);
    }

    private static Map<String, Object> toRow(DynamicObject object, boolean assignIds) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object raw = object.getRaw(name);
            switch (property.getType()) {
                case "entry":
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject entryRow : (DynamicObjectCollection) raw) {
                        if (assignIds && isEmptyId(entryRow.getPkValue())) {
                            entryRow.set("id", nextId());
                        }
                        rows.add(toRow(entryRow, assignIds));
                    }
                    row.put(name, rows);
                    break;
                case "ref":
                    Object pk = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                    row.put(name, isEmptyId(pk) ? null : pk);
                    break;
                case "locale":
                    row.put(name, new LinkedHashMap<>((Map<?, ?>) raw));
                    break;
                default:
                    row.put(name, raw);
            }
        }
        return row;
    }

    /** Stores a data file's JSON row of the entity. */
    public static synchronized void insert(MainEntityType type, Map<String, Object> json) {
        Object id = json.get("id");
        if (id instanceof Number && ((Number) id).longValue() > sequence) {
            sequence = ((Number) id).longValue();
        }
        save(toObject(type, json));
    }

    /** Writes every field of the object back to its row; a new object gets an id. */
    public static synchronized void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDynamicObjectType();
        if (isEmptyId(object.getPkValue())) {
            object.set("id", nextId());
        }
        Map<Object, Map<String, Object>> table = table(type);
        Object key = pkKey(type, object.getPkValue());
        Map<String, Object> row = table.computeIfAbsent(key, k -> new LinkedHashMap<>());
        row.putAll(toRow(object, true));
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entity) {
        MainEntityType type = Schemas.get(entity);
        if (isEmptyId(pk)) {
            return null;
        }
        Map<String, Object> row = table(type).get(pkKey(type, pk));
        return row == null ? null : toObject(type, row);
    }

    public static synchronized List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows(type, filters, orderBy)) {
            result.add(toObject(type, row));
        }
        return result;
    }

    /** The rows of the entity's table that pass every filter, in the given order. */
    public static synchronized List<Map<String, Object>> rows(MainEntityType type, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : table(type).values()) {
            if (matchesAll(type, row, filters)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(type, orderBy));
        }
        return result;
    }

    public static synchronized int delete(MainEntityType type, QFilter[] filters) {
        List<Map<String, Object>> matched = rows(type, filters, null);
        for (Map<String, Object> row : matched) {
            table(type).remove(pkKey(type, row.get("id")));
        }
        return matched.size();
    }

    public static synchronized int deleteByPks(DynamicObjectType type, Object[] pks) {
        int count = 0;
        MainEntityType main = Schemas.get(type.getName());
        for (Object pk : pks) {
            if (table(main).remove(pkKey(main, pk)) != null) {
                count++;
            }
        }
        return count;
    }

    // ---- filters --------------------------------------------------------------------------------

    private static boolean matchesAll(MainEntityType type, Map<String, Object> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(leaf -> matches(type, row, leaf))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObjectType type, Map<String, Object> row, QFilter filter) {
        DynamicProperty property = propertyAt(type, filter.getProperty());
        String kind = compareKind(property);
        List<Object> found = read(type, row, filter.getProperty());
        if (found.isEmpty()) {
            found.add(null);
        }
        String cp = filter.getCP().trim().toLowerCase();
        // An empty reference compares as id 0 (or ""), but still counts as null for "is null".
        boolean emptyRefIsZero = "ref".equals(property.getType()) && !cp.startsWith("is ");
        for (Object actual : found) {
            Object value = actual == null && emptyRefIsZero ? coerce(kind, null) : actual;
            if (compare(kind, cp, normalize(kind, value), filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(String kind, String cp, Object actual, Object expected) {
        switch (cp) {
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            case "=":
                return !isNull(actual) && Objects.equals(actual, normalize(kind, expected)) || isNull(actual) && isNull(expected);
            case "!=":
            case "<>":
                return !compare(kind, "=", actual, expected);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (actual == null || expected == null) {
                    return false;
                }
                int order = compareValues(actual, normalize(kind, expected));
                return ">".equals(cp) ? order > 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0 : order <= 0;
            case "in":
                for (Object one : values(expected)) {
                    if (compare(kind, "=", actual, one)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !compare(kind, "in", actual, expected);
            case "like":
                if (actual == null) {
                    return false;
                }
                String[] parts = String.valueOf(expected).split("%", -1);
                StringBuilder regex = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static List<Object> values(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
        } else {
            list.add(expected);
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object left, Object right) {
        return ((Comparable) left).compareTo(right);
    }

    private static String compareKind(DynamicProperty property) {
        switch (property.getType()) {
            case "ref":
                return "string".equals(Schemas.get(property.getRefEntity()).getPkType()) ? "text" : "long";
            case "int":
                return "long";
            case "locale":
            case "entry":
                return "text";
            default:
                return property.getType();
        }
    }

    private static Object normalize(String kind, Object value) {
        if (value == null) {
            return null;
        }
        try {
            return coerce(kind, value);
        } catch (RuntimeException notOfThatType) {
            return value;
        }
    }

    /** The property a filter path ends at. */
    public static DynamicProperty propertyAt(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty property = property(type, head, path);
        if (dot < 0) {
            return property;
        }
        DynamicObjectType next = "entry".equals(property.getType()) ? property.getEntryType() : Schemas.get(property.getRefEntity());
        return propertyAt(next, path.substring(dot + 1));
    }

    private static DynamicProperty property(DynamicObjectType type, String name, String path) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name + " (path " + path + ")");
        }
        return property;
    }

    /** The values a path reaches in a row: one per entry row when it passes through an entry. */
    public static List<Object> read(DynamicObjectType type, Map<String, Object> row, String path) {
        List<Object> found = new ArrayList<>();
        collect(type, row, path, found);
        return found;
    }

    private static void collect(DynamicObjectType type, Map<String, Object> row, String path, List<Object> found) {
        if (row == null) {
            found.add(null);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty property = property(type, head, path);
        Object value = row.get(property.getName());
        if (dot < 0) {
            found.add(value instanceof Map ? ((Map<?, ?>) value).get(LocaleString.CURRENT) : value);
            return;
        }
        String rest = path.substring(dot + 1);
        if ("entry".equals(property.getType())) {
            for (Object entryRow : value == null ? Collections.emptyList() : (Collection<?>) value) {
                collect(property.getEntryType(), castRow(entryRow), rest, found);
            }
        } else {
            MainEntityType target = Schemas.get(property.getRefEntity());
            collect(target, value == null ? null : table(target).get(pkKey(target, value)), rest, found);
        }
    }

    private static Comparator<Map<String, Object>> comparator(DynamicObjectType type, String orderBy) {
        Comparator<Map<String, Object>> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            String kind = compareKind(propertyAt(type, field));
            Comparator<Map<String, Object>> one = (a, b) -> {
                Object left = normalize(kind, read(type, a, field).stream().filter(v -> v != null).findFirst().orElse(null));
                Object right = normalize(kind, read(type, b, field).stream().filter(v -> v != null).findFirst().orElse(null));
                return left == null ? (right == null ? 0 : -1) : right == null ? 1 : compareValues(left, right);
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }
}
