package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.ext.UIBottom;

/**
 * The button bar at the bottom of a page. Each button is a link, to another action or to a
 * "javascript:" call of the page script. Before the buttons comes the operation area: a
 * "select all" box (when a target is set) and what the screen adds to it. The footer is not
 * written while it has neither.
 */
public class UIFooter extends UIComponent {
    /**
     * Created in the constructor as the footer's first child, so the footer always holds at least
     * this one component.
     */
    private final Operation operation;

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        setCssClass("footer");
        // The operation area counts among the footer's components, which is why output compares
        // the count with 1 rather than 0.
        operation = new Operation(this);
    }

    /**
     * Adds a button.
     *
     * @param caption the text of the button
     * @param url     the address it opens, or a "javascript:" call
     * @return the button's link
     */
    public FooterButton addButton(String caption, String url) {
        FooterButton button = new FooterButton(this, caption);
        button.setCssProperty("href", url);
        return button;
    }

    /** Adds a button with an id (the action it runs, "FrmX.method"). */
    public FooterButton addButton(String caption, String url, String id) {
        FooterButton button = addButton(caption, url);
        button.setId(id);
        return button;
    }

    /** Adds a button whose caption and address the caller sets. */
    public UIBottom addButton() {
        return new UIBottom(this);
    }

    /** Shows a "select all" box that checks or clears every checkbox named targetId. */
    public void setCheckAllTargetId(String targetId) {
        // Replaces any box that getCheckAll made before, together with the caption and onclick set
        // on it.
        operation.checkAll = new CheckAll(targetId);
    }

    /** The operation area, before the buttons. */
    public Operation getOperation() {
        return operation;
    }

    @Override
    public void output(HtmlWriter html) {
        // A single component can only be the operation area, so no button was added; with that
        // area empty as well, the footer writes nothing at all.
        if (getComponents().size() == 1 && operation.isEmpty())
            return;
        super.output(html);
        // Line break after the closing tag, so the next part of the page starts on its own line.
        html.println("");
    }

    /** A button of the footer: a link with a caption. */
    public static class FooterButton extends UIComponent {
        private final String caption;

        public FooterButton(UIComponent owner, String caption) {
            super(owner);
            this.caption = caption;
            setRootLabel("a");
        }

        /** The window the link opens in. */
        public FooterButton setTarget(String target) {
            setCssProperty("target", target);
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            beginOutput(html);
            html.print(escape(caption));
            endOutput(html);
        }
    }

    /** The area of the footer that holds the "select all" box and the screen's own controls. */
    public static class Operation extends UIComponent {
        private CheckAll checkAll;

        public Operation(UIComponent owner) {
            super(owner);
            setRootLabel("span");
            setCssClass("operation");
        }

        /** The "select all" box (with no target until setCheckAllTargetId is called). */
        public CheckAll getCheckAll() {
            // Asking for the box creates it, and from then on the operation area and the footer
            // are written, even with no buttons.
            if (checkAll == null)
                checkAll = new CheckAll(null);
            return checkAll;
        }

        boolean isEmpty() {
            return checkAll == null && getComponents().isEmpty();
        }

        @Override
        public void output(HtmlWriter html) {
            if (isEmpty())
                return;
            beginOutput(html);
            // The box always comes before the screen's own controls, whatever order they were
            // added in.
            if (checkAll != null)
                checkAll.output(html);
            for (UIComponent child : getComponents())
                child.output(html);
            endOutput(html);
        }
    }

    /** The "select all" box of a footer. */
    public static class CheckAll {
        private final String targetId;
        private String caption = "全选";
        private String onclick;

        CheckAll(String targetId) {
            this.targetId = targetId;
        }

        public CheckAll setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        /** Script run when the box is clicked, instead of checking the target boxes. */
        public CheckAll setOnclick(String onclick) {
            this.onclick = onclick;
            return this;
        }

        void output(HtmlWriter html) {
            // A caller's onclick replaces the default script whole; the default checks or clears
            // every element named targetId, following this box.
            String script = onclick != null ? onclick
                    : "var on = this.checked; document.getElementsByName('" + targetId
                            + "').forEach(function (box) { box.checked = on; });";
            // The script sits in a double-quoted attribute, so it is escaped as a whole after
            // being built.
            html.print("<label><input type='checkbox' onclick=\"%s\">%s</label>", UIComponent.escape(script), UIComponent.escape(caption));
        }
    }
}
