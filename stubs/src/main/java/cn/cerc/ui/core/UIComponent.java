// Replacement for the outside framework's cn.cerc.ui.core.UIComponent: a node of the page tree that writes its HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;

/**
 * A component belongs to its owner and writes itself as an element named by its root label (or,
 * without one, only its children), with its id, css class and other properties.
 */
public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String rootLabel;

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    protected void addComponent(UIComponent child) {
        if (!components.contains(child))
            components.add(child);
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public UIComponent setId(String id) {
        return setCssProperty("id", id);
    }

    public String getCssClass() {
        return (String) properties.get("class");
    }

    public UIComponent setCssClass(String cssClass) {
        return setCssProperty("class", cssClass);
    }

    public Object getCssProperty(String key) {
        return properties.get(key);
    }

    /** An attribute of the root element; null removes it. */
    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
        return this;
    }

    public void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        properties.forEach((k, v) -> {
            if (v instanceof Boolean b) {
                if (b)
                    html.print(" " + k);
            } else
                html.print(" " + k + "='" + escape(String.valueOf(v)) + "'");
        });
        html.print(">");
    }

    public void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    public void output(HtmlWriter html) {
        beginOutput(html);
        for (UIComponent child : components)
            child.output(html);
        endOutput(html);
    }

    /** Text for an HTML attribute or element body. */
    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
