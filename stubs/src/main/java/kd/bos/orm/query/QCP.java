/* Stand-in for the host platform's API (kd.bos): the compare operators of QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
