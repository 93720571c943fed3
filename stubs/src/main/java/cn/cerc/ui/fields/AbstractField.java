// Replacement for the outside framework's cn.cerc.ui.fields.AbstractField: a field of a form, or a column of a grid.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

/**
 * A named field (the row's value under {@link #getField()}) with a caption. Owned by a
 * {@link DataGrid} (it then goes to the grid's master line) or a grid line it is a column that the
 * grid writes cell by cell; anywhere else it writes itself as a labelled input showing the value of
 * the current row of the nearest {@link UIForm} that holds it.
 * <p>
 * A form field is editable unless set read-only. A grid column is an input only when it was set
 * editable with {@code setReadonly(false)}; otherwise its cell is text.
 * <p>
 * The setters return the field itself typed as the caller needs it (so that
 * {@code DateField f = new DateField(..).setPattern(..)} compiles), which is why they are generic.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractField extends UIComponent {
    private String name;
    private String shortName;
    private String field;
    private int width;
    // null while not set: a form field is then editable, a grid column is not.
    private Boolean readonly;
    private boolean showStar;
    private boolean hidden;
    private boolean ellipsis;
    private String align;
    private String phoneClass;
    private String value;
    private BiConsumer<DataRow, HtmlWriter> buildText;
    private BiConsumer<DataRow, UIUrl> buildUrl;
    private Dialog dialog;
    private final Editor editor = new Editor();
    // attributes of the input
    private final UIComponent input = new UIComponent();

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    public <T extends AbstractField> T setName(String name) {
        this.name = name;
        return (T) this;
    }

    /** The caption where room is short (the items of a grid's phone lines); the caption when not set. */
    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public <T extends AbstractField> T setShortName(String shortName) {
        this.shortName = shortName;
        return (T) this;
    }

    /** The name of the value in the row, also the name of the posted input. */
    public String getField() {
        return field;
    }

    public <T extends AbstractField> T setField(String field) {
        this.field = field;
        return (T) this;
    }

    /** The id of the field's input in a form, which is its field name. */
    @Override
    public String getId() {
        return field;
    }

    /** The relative width of the column in a grid; in a form the size of the input (characters). */
    public int getWidth() {
        return width;
    }

    public <T extends AbstractField> T setWidth(int width) {
        this.width = width;
        return (T) this;
    }

    public boolean isReadonly() {
        return readonly != null && readonly;
    }

    public <T extends AbstractField> T setReadonly(boolean readonly) {
        this.readonly = readonly;
        return (T) this;
    }

    // A grid writes a column as an input only when it was set editable on purpose.
    private boolean isGridInput() {
        return readonly != null && !readonly && buildUrl == null;
    }

    /** Marks the field as one that must be filled (a star beside the caption). */
    public <T extends AbstractField> T setShowStar(boolean showStar) {
        this.showStar = showStar;
        return (T) this;
    }

    /** A hidden form field is a hidden input (still posted); a hidden grid column is left out. */
    public boolean isHidden() {
        return hidden;
    }

    public <T extends AbstractField> T setHidden(boolean hidden) {
        this.hidden = hidden;
        return (T) this;
    }

    /** Cuts a long text in the grid cell short (with …), showing it whole on hover. */
    public <T extends AbstractField> T setShowEllipsis(boolean showEllipsis) {
        this.ellipsis = showEllipsis;
        return (T) this;
    }

    public boolean isShowEllipsis() {
        return ellipsis;
    }

    /** The text alignment of the grid cells: left, center or right. */
    public String getAlign() {
        return align;
    }

    public <T extends AbstractField> T setAlign(String align) {
        this.align = align;
        return (T) this;
    }

    /** The css class of the item in a grid's phone line. */
    public String getCSSClass_phone() {
        return phoneClass;
    }

    public <T extends AbstractField> T setCSSClass_phone(String phoneClass) {
        this.phoneClass = phoneClass;
        return (T) this;
    }

    /** Script run when the input is clicked. */
    public <T extends AbstractField> T setOnclick(String onclick) {
        input.setCssProperty("onclick", onclick);
        return (T) this;
    }

    /** Script run while the input is typed into. */
    public <T extends AbstractField> T setOninput(String oninput) {
        input.setCssProperty("oninput", oninput);
        return (T) this;
    }

    /** The input's role attribute, for the page script to find it. */
    public <T extends AbstractField> T setRole(String role) {
        input.setCssProperty("role", role);
        return (T) this;
    }

    public <T extends AbstractField> T setPlaceholder(String placeholder) {
        input.setCssProperty("placeholder", placeholder);
        return (T) this;
    }

    /** The browser refuses to submit the form while the input is empty. */
    public <T extends AbstractField> T setRequired(boolean required) {
        input.setCssProperty("required", required);
        return (T) this;
    }

    public <T extends AbstractField> T setAutofocus(boolean autofocus) {
        input.setCssProperty("autofocus", autofocus);
        return (T) this;
    }

    /** A regular expression the browser checks the input against. */
    public <T extends AbstractField> T setPattern(String pattern) {
        input.setCssProperty("pattern", pattern);
        return (T) this;
    }

    /**
     * Adds a button beside the input that calls the page script's
     * {@code showDialog(dialog, inputId, params...)} (which runs the script function of that name).
     */
    public <T extends AbstractField> T setDialog(String dialog, String... params) {
        this.dialog = new Dialog(dialog, params);
        return (T) this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /** The settings of an editable grid column's inputs. */
    public Editor getEditor() {
        return editor;
    }

    /** A fixed text shown instead of the row's value (for an operation column: its link text). */
    public <T extends AbstractField> T setValue(String value) {
        this.value = value;
        return (T) this;
    }

    /** Writes the shown text of a row by code instead of taking the row's value. */
    public <T extends AbstractField> T createText(BiConsumer<DataRow, HtmlWriter> buildText) {
        this.buildText = buildText;
        return (T) this;
    }

    /** Makes the shown text a link; the code sets the link's address for the row. */
    public <T extends AbstractField> T createUrl(BiConsumer<DataRow, UIUrl> buildUrl) {
        this.buildUrl = buildUrl;
        return (T) this;
    }

    public BiConsumer<DataRow, UIUrl> getBuildUrl() {
        return buildUrl;
    }

    /** The row the field shows in its form (the form's current row; an empty row outside a form). */
    protected DataRow formRow() {
        UIComponent owner = getOwner();
        while (owner != null && !(owner instanceof UIForm))
            owner = owner.getOwner();
        return owner != null ? ((UIForm) owner).current() : new DataRow();
    }

    /** The field's value in its form's current row (after the form read the request). */
    public String getString() {
        return formRow().getString(field);
    }

    public double getDouble() {
        return formRow().getDouble(field);
    }

    public int getInt() {
        return formRow().getInt(field);
    }

    /** The value as a number, or the default when it is empty. */
    public int getInt(int def) {
        return getString().isEmpty() ? def : getInt();
    }

    public boolean getBoolean() {
        return new Variant(getString()).getBoolean();
    }

    /** Copies the posted value of this field (when the request holds it) into the row. */
    public void readValue(HttpServletRequest request, DataRow row) {
        String posted = request.getParameter(field);
        if (posted != null)
            row.setValue(field, posted);
    }

    /**
     * The text shown for the row: what createText writes (trimmed), else the fixed value, else
     * the row's value as {@link #format(DataRow)} gives it.
     */
    protected String getText(DataRow row) {
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.accept(row, html);
            return html.toString().trim();
        }
        return value != null ? value : format(row);
    }

    /** The row's value as text (as its field's onGetText gives it, when the row's data set has one). */
    protected String format(DataRow row) {
        return row.fields().exists(field) ? row.fields().get(field).getText(row) : row.getString(field);
    }

    /**
     * Writes the content of this field's grid cell for the row: an input when editable, else its
     * text as HTML (as createText writes it, or as the data holds it: a service may give markup for
     * display), as a link when createUrl was given.
     */
    public void outputCell(HtmlWriter html, DataRow row) {
        if (isGridInput()) {
            outputInput(html, null, getText(row));
            return;
        }
        if (buildUrl == null) {
            html.print(getText(row));
            return;
        }
        UIUrl url = new UIUrl(null);
        buildUrl.accept(row, url);
        url.setText(getText(row));
        url.output(html);
    }

    /** Writes the attributes set on the input (onclick, placeholder, required...). */
    protected void outputAttributes(HtmlWriter html) {
        input.getCssProperties().forEach((k, v) -> {
            if (!Boolean.FALSE.equals(v))
                html.print(Boolean.TRUE.equals(v) ? " %s" : " %s='%s'", k, escape(String.valueOf(v)));
        });
        if (editor.onUpdate != null)
            html.print(" onchange='%s'", escape(editor.onUpdate));
    }

    /** Writes the input that edits the value; id is null in a grid. */
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<input type='%s'", hidden ? "hidden" : "text");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s' value='%s'", escape(field), escape(value));
        if (isReadonly())
            html.print(" readonly");
        outputAttributes(html);
        html.print(">");
    }

    /** Writes the dialog button of the input with that id (when a dialog is set; also for a read-only input, which only the dialog fills). */
    protected void outputDialog(HtmlWriter html, String id) {
        if (dialog == null || dialog.closed)
            return;
        StringBuilder call = new StringBuilder("showDialog('").append(dialog.name).append("', '")
                .append(dialog.inputId != null ? dialog.inputId : id).append("'");
        for (String param : dialog.params)
            call.append(", '").append(param == null ? "" : param.replace("'", "\\'")).append("'");
        html.print("<button type='button' class='dialog' onclick='%s'>…</button>", escape(call + ")"));
    }

    /** Writes the field as a labelled input bound to the current row of the form that holds it. */
    @Override
    public void output(HtmlWriter html) {
        DataRow row = formRow();
        if (hidden) {
            outputInput(html, field, getText(row));
            html.println("");
            return;
        }
        html.print("<div class='field'><label for='%s'>", escape(field));
        if (showStar)
            html.print("<span class='star'>*</span>");
        html.print("%s</label>", name);
        outputInput(html, field, getText(row));
        outputDialog(html, field);
        html.println("</div>");
    }

    /** The selection dialog of a field: a script function called with the input's id and parameters. */
    public static class Dialog {
        private final String name;
        private final String[] params;
        private String inputId;
        private boolean closed;

        Dialog(String name, String[] params) {
            this.name = name;
            this.params = params;
        }

        /** The ids of the inputs the dialog fills (comma separated), instead of the field's own. */
        public Dialog setInputId(String inputId) {
            this.inputId = inputId;
            return this;
        }

        /** The field offers no dialog (no picker button is written). */
        public Dialog close() {
            this.closed = true;
            return this;
        }
    }

    /** The settings of an editable grid column's inputs. */
    public static class Editor {
        private String onUpdate;

        /** Script run when the input's value changed. */
        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }
}
