package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The place of a script-built (React) page: an element with the given id that names the page and
 * carries its input as JSON (data-react, data-props), for the page's script to build into.
 */
public class UIVersionReact extends UIComponent {
    private String react = "";
    /**
     * Starts as an empty row, so output works without addReact.
     */
    private DataRow props = new DataRow();

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setRootLabel("div");
        setId(id);
    }

    /** Names the page to build here and its input. */
    public UIVersionReact addReact(String react, DataRow props) {
        this.react = react;
        this.props = props;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Set at output time, so the last addReact wins and props are serialised as they are then.
        setCssProperty("data-react", react);
        setCssProperty("data-props", props.json());
        beginOutput(html);
        endOutput(html);
    }
}
