/*
 * Stand-in for the host platform's API (kd.bos): a query condition "property cp value". and()/or()
 * chain further conditions onto this one, evaluated left to right; a QFilter[] is and-ed.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates this condition and its chain, asking leaf for each single condition. */
    public boolean test(Predicate<QFilter> leaf) {
        boolean result = leaf.test(this);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(leaf);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray chain = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject link = new JSONObject();
            link.put("op", nest[0]);
            link.put("filter", ((QFilter) nest[1]).toJson());
            chain.add(link);
        }
        json.put("nests", chain);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray chain = json.getJSONArray("nests");
        for (int i = 0; chain != null && i < chain.size(); i++) {
            JSONObject link = chain.getJSONObject(i);
            filter.nests.add(new Object[]{link.getString("op"), fromJson(link.getJSONObject("filter"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + JSON.toJSONString(value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
