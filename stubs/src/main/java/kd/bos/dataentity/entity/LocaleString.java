/* Stand-in for the host platform's API (kd.bos): a text held per locale; the current locale is zh_CN. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString result = new LocaleString();
        if (values != null) {
            result.putAll(values);
        }
        return result;
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
