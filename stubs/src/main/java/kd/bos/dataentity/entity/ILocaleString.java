/* Stand-in for the host platform's API (kd.bos): a text held per locale. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
