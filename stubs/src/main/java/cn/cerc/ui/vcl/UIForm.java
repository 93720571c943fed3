// Replacement for the outside framework's cn.cerc.ui.vcl.UIForm: an HTML form that edits one row through its fields.
package cn.cerc.ui.vcl;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * A {@code <form method='post'>} that holds its current row. The fields placed in it (at any
 * depth, except inside a grid) show the row's values as labelled inputs; {@link #readFields()}
 * reads the posted values back into the row.
 */
public class UIForm extends UIComponent {
    private DataRow current = new DataRow();
    private HttpServletRequest request;

    public UIForm() {
        this(null);
    }

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setCssProperty("method", "post");
        UIComponent root = this;
        while (root.getOwner() != null)
            root = root.getOwner();
        setId("form" + countForms(root));
    }

    private static int countForms(UIComponent node) {
        int count = node instanceof UIForm ? 1 : 0;
        for (UIComponent child : node.getComponents())
            count += countForms(child);
        return count;
    }

    /** The address the form posts to. */
    public UIForm setAction(String action) {
        setCssProperty("action", action);
        return this;
    }

    /** How the form's data is posted; multipart/form-data for one that uploads files. */
    public UIForm setEnctype(String enctype) {
        setCssProperty("enctype", enctype);
        return this;
    }

    /** Adds a hidden input posting name=value. */
    public UIForm addHidden(String name, String value) {
        new UIComponent(this).setRootLabel("input").setCssProperty("type", "hidden").setCssProperty("name", name)
                .setCssProperty("value", value);
        return this;
    }

    /** The row whose values the fields show and receive. */
    public DataRow current() {
        return current;
    }

    /** Shows and edits the given row from now on. */
    public UIForm setRecord(DataRow record) {
        this.current = record;
        return this;
    }

    /** The request that {@link #readFields()} reads (when not set: that of the form the page's root has as origin). */
    public HttpServletRequest getRequest() {
        return request;
    }

    public UIForm setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    /**
     * Copies into the current row the posted value of every field of this form that the request
     * holds (a field it does not hold keeps its value). The subclasses' readAll call it.
     *
     * @return the posted "opera" parameter (see submitForm in the page script), "" when absent
     */
    protected String readFields() {
        if (request == null && getOrigin() instanceof AbstractForm form)
            request = form.getRequest();
        if (request == null)
            throw new IllegalStateException("UIForm: no request to read, call setRequest or the page root's setOrigin");
        readFields(this);
        String opera = request.getParameter("opera");
        return opera == null ? "" : opera;
    }

    private void readFields(UIComponent node) {
        for (UIComponent child : node.getComponents()) {
            if (child instanceof AbstractField field)
                field.readValue(request, current);
            if (!(child instanceof DataGrid))
                readFields(child);
        }
    }
}
