/* Stand-in for the host platform's API (kd.bos): how a form is shown (show type, target container, inline size). */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** Key of the container (e.g. a Tab control) the form is shown in; null for none. */
    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /** The stand-in draws no form, so the inline size is not kept. */
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
