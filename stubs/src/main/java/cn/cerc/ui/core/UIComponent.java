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
    private Object origin;

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    /** The web form whose page the component belongs to: set on the page's root, found up the owner chain. */
    public Object getOrigin() {
        return origin != null || owner == null ? origin : owner.getOrigin();
    }

    public UIComponent setOrigin(Object origin) {
        this.origin = origin;
        return this;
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

    /** Makes the component a child of this one (at the end); a container may place it deeper. */
    public void addComponent(UIComponent child) {
        if (child.owner != this) {
            child.setOwner(this);
            return;
        }
        if (!components.contains(child))
            components.add(child);
    }

    /** Takes the child out of this component. */
    public void remove(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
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

    /** The inline style attribute. */
    public UIComponent setCssStyle(String style) {
        return setCssProperty("style", style);
    }

    /**
     * Asks for the component to be drawn by the browser's script. This replacement draws every
     * component on the server, so the flag only marks the element ({@code data-client-render}).
     */
    public UIComponent setClientRender(boolean clientRender) {
        return setCssProperty("data-client-render", clientRender ? "true" : null);
    }

    /** All attributes of the root element, in the order set. */
    public Map<String, Object> getCssProperties() {
        return properties;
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
