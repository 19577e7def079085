/* Stand-in for the host platform's API (kd.bos): the inline size of a shown form; the stand-in draws no form, so it is not kept. */
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
