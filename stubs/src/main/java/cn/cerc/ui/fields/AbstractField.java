// Replacement for the outside framework's cn.cerc.ui.fields.AbstractField: a field of a form, or a column of a grid.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

/**
 * A named field (the row's value under {@link #getField()}) with a caption. Owned by a
 * {@link DataGrid} it is a column that the grid writes cell by cell; anywhere else it writes
 * itself as a labelled input showing the value of the current row of the nearest
 * {@link UIForm} that holds it.
 * <p>
 * A form field is editable unless set read-only. A grid column is an input only when it was set
 * editable with {@code setReadonly(false)}; otherwise its cell is text.
 */
public abstract class AbstractField extends UIComponent {
    private String name;
    private String shortName;
    private String field;
    private int width;
    // null while not set: a form field is then editable, a grid column is not.
    private Boolean readonly;
    private boolean showStar;
    private String onclick;
    private String value;
    private BiConsumer<DataRow, HtmlWriter> buildText;
    private BiConsumer<DataRow, UIUrl> buildUrl;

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

    /** The caption where room is short (the items of a grid's phone lines); the caption when not set. */
    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    /** The name of the value in the row, also the name of the posted input. */
    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** The relative width of the column in a grid. */
    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public boolean isReadonly() {
        return readonly != null && readonly;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    // A grid writes a column as an input only when it was set editable on purpose.
    private boolean isGridInput() {
        return readonly != null && !readonly && buildUrl == null;
    }

    /** Marks the field as one that must be filled (a star beside the caption). */
    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    /** Script run when the input is clicked. */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** A fixed text shown instead of the row's value (for an operation column: its link text). */
    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    /** Writes the shown text of a row by code instead of taking the row's value. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> buildText) {
        this.buildText = buildText;
        return this;
    }

    /** Makes the shown text a link; the code sets the link's address for the row. */
    public AbstractField createUrl(BiConsumer<DataRow, UIUrl> buildUrl) {
        this.buildUrl = buildUrl;
        return this;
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

    /** The row's value as text. */
    protected String format(DataRow row) {
        return row.getString(field);
    }

    /**
     * Writes the content of this field's grid cell for the row: an input when editable, else its
     * text (HTML from createText as it is, other text escaped), as a link when createUrl was given.
     */
    public void outputCell(HtmlWriter html, DataRow row) {
        if (isGridInput()) {
            outputInput(html, null, getText(row));
            return;
        }
        String text = buildText != null ? getText(row) : escape(getText(row));
        if (buildUrl == null) {
            html.print(text);
            return;
        }
        UIUrl url = new UIUrl(null);
        buildUrl.accept(row, url);
        url.setText(text);
        url.output(html);
    }

    /** Writes the input that edits the value; id is null in a grid. */
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<input type='text'");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s' value='%s'", escape(field), escape(value));
        if (isReadonly())
            html.print(" readonly");
        if (onclick != null)
            html.print(" onclick='%s'", escape(onclick));
        html.print(">");
    }

    /** Writes the field as a labelled input bound to the current row of the form that holds it. */
    @Override
    public void output(HtmlWriter html) {
        UIComponent owner = getOwner();
        while (owner != null && !(owner instanceof UIForm))
            owner = owner.getOwner();
        DataRow row = owner != null ? ((UIForm) owner).current() : new DataRow();
        html.print("<div class='field'><label for='%s'>", escape(field));
        if (showStar)
            html.print("<span class='star'>*</span>");
        html.print("%s</label>", escape(name));
        outputInput(html, field, getText(row));
        html.println("</div>");
    }
}
