package site.obvoro.common.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import com.google.gson.Gson;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIDocument;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The page of a screen: a header with the title, a toolbar (help lines, links) beside the main
 * area (message and content), a footer with buttons, and the scripts. {@link #execute()} writes
 * it as a whole HTML document to the form's response.
 * <p>
 * Every page links the page script "js/page.js", which holds the functions that the screens
 * call (submitForm, saveTran, ...).
 */
public class UICustomPage extends UIPage {
    // The script that every page links, relative to the /forms/ pages.
    private static final String PAGE_SCRIPT = "js/page.js";
    // jQuery, which the screens' own page code calls ($), from its webjar: a 1.x, as that code takes $("#") for no element
    private static final String JQUERY = "webjars/jquery/1.12.4/jquery.min.js";
    /**
     * Inline, so the layout needs no extra file; the .body, .document and .message rules match the
     * classes that this page and UIDocument set.
     */
    private static final String STYLE = """
            body { margin: 0; font-family: sans-serif; font-size: 14px; }
            .header { background: #2d6da3; color: #fff; padding: 0.4em 1em; }
            .header h1 { font-size: 1.2em; margin: 0; }
            .body { display: flex; flex-wrap: wrap; align-items: flex-start; }
            .toolbar { flex: 0 0 14em; padding: 0.5em 1em; border-right: 1px solid #ccc; }
            .toolbar h2 { font-size: 1em; margin: 0.5em 0 0.2em; }
            .toolbar p, .toolbar li { margin: 0.2em 0; }
            .toolbar ul { margin: 0; padding-left: 1.2em; }
            .document { flex: 1 1 30em; padding: 0.5em 1em; min-width: 0; }
            .message { color: #c00; padding: 0.3em 0; }
            .message:empty { display: none; }
            .field { margin: 0.3em 0; }
            .field label { display: inline-block; min-width: 6em; }
            .star { color: #c00; }
            .buttons { margin: 0.5em 0; }
            table { border-collapse: collapse; }
            th, td { border: 1px solid #bbb; padding: 0.2em 0.4em; }
            .cards { display: flex; flex-wrap: wrap; gap: 1em; }
            .card { border: 1px solid #ccc; border-radius: 4px; padding: 0 0.8em 0.8em; }
            .card h2 { font-size: 1em; }
            .footer { border-top: 1px solid #ccc; padding: 0.5em 1em; }
            .footer a { display: inline-block; margin-right: 0.5em; padding: 0.2em 1em; border: 1px solid #2d6da3; border-radius: 3px; text-decoration: none; }
            @media (max-width: 600px) { .toolbar { flex-basis: 100%; border-right: none; border-bottom: 1px solid #ccc; } }
            """;
    private final AbstractForm form;
    private final UIHeader header;
    private final UIComponent body;
    private final UIToolbar toolbar;
    private final UIDocument document;
    private final UIFooter footer;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    /**
     * LinkedHashMap keeps the keys of pageData in the order they were added; a key added again
     * keeps its first place and takes the last value.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();
    /**
     * When null, no data-search-waiting-id attribute is written.
     */
    private String searchWaitingId;
    private String message = "";

    public UICustomPage(AbstractForm form) {
        this.form = form;
        // The root itself is never written; execute outputs the header, body and footer one by
        // one.
        UIComponent root = new UIComponent();
        header = new UIHeader(root, form);
        Webform webform = form.getClass().getAnnotation(Webform.class);
        // The @Webform name when the form has one, else the class's simple name.
        header.setPageTitle(webform != null ? webform.name() : form.getClass().getSimpleName());
        body = new UIComponent(root).setRootLabel("div").setCssClass("body");
        // The toolbar is added to body before the document, so it comes first in the flex row.
        toolbar = new UIToolbar(body);
        document = new UIDocument(body, form.getRequest());
        footer = new UIFooter(root);
    }

    /** The form the page was made for. */
    AbstractForm getForm() {
        return form;
    }

    /** The toolbar of this page; the form is the one the page was made for. */
    public UIToolbar getToolBar(AbstractForm form) {
        return getToolBar();
    }

    public UIToolbar getToolBar() {
        return toolbar;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIDocument getDocument() {
        return document;
    }

    /** The container that the screen's components are added to. */
    public UIComponent getContent() {
        return document.getContent();
    }

    /** Adds an input form (one field per line) to the content. */
    public UIFormVertical createForm() {
        UIFormVertical result = new UIFormVertical(getContent());
        result.setRequest(form.getRequest());
        return result;
    }

    /** Adds the head form of a document to the content. */
    public UIFormSearch createSearch() {
        UIFormSearch result = new UIFormSearch(getContent());
        result.setRequest(form.getRequest());
        return result;
    }

    /** Adds a grid of the data set to the owner. */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /** Leaves the toolbar out of the page. */
    public void disableAside() {
        // Takes the toolbar out of body, so the output of body holds only the document.
        toolbar.setOwner(null);
    }

    /** Adds a search form to the content; its values are kept in the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal result = new UIFormHorizontal(getContent(), buff);
        result.setRequest(form.getRequest());
        return result;
    }

    /** The id of the search form whose submit shows a waiting hint until the page answers. */
    public void setSearchWaitingId(String searchWaitingId) {
        this.searchWaitingId = searchWaitingId;
    }

    /** Sets the text shown above the content; returns this page. */
    public UICustomPage setMessage(String message) {
        // null is kept as "", so getMessage never returns null.
        this.message = message == null ? "" : message;
        document.setMessage(message);
        return this;
    }

    public String getMessage() {
        return message;
    }

    /** Shows an information text above the content. */
    public void showInfo(String message) {
        setMessage(message);
    }

    /**
     * Gives the page a value by name. Components are already part of the page; other values
     * (text, numbers, flags) reach the page script as the properties of {@code pageData}.
     */
    public void add(String key, Object value) {
        // Components are left out, so pageData holds only plain values.
        if (!(value instanceof UIComponent))
            data.put(key, value);
    }

    /**
     * The request parameter of that name when the request has it (it is then also kept in the
     * buffer), else the value kept in the buffer; "" when neither has it.
     */
    public String getValue(MemoryBuffer buff, String key) {
        String value = form.getRequest().getParameter(key);
        // A request value, even "", wins and is stored, so a field the user cleared also clears
        // the remembered value.
        if (value == null)
            return buff.getString(key);
        buff.setValue(key, value);
        return value;
    }

    /** Links a script file (after the page script), relative to the /forms/ pages. */
    @Override
    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    /** Links a style sheet, relative to the /forms/ pages. */
    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    /** Links a style sheet of the shared resources (same place as the page's own). */
    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    /** Links a script file of the shared resources (same place as the page's own). */
    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    /** Adds script code at the top level of the page's script (functions the page calls). */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    /** Adds script code that runs after the page has loaded. */
    @Override
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** Adds HTML written by the consumer to the content, after what the content already holds. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        // Owned by the content, so it is written in place after the children added before it; no
        // reference is kept.
        new UIComponent(getContent()) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html>");
        html.println("<head>");
        html.println("<meta charset='UTF-8'>");
        html.println("<meta name='viewport' content='width=device-width, initial-scale=1'>");
        html.println("<title>%s</title>", UIComponent.escape(header.getPageTitle()));
        html.print("<style>\n" + STYLE + "</style>\n");
        // Linked style sheets follow the inline style, so they can override its rules.
        for (String file : cssFiles)
            html.println("<link rel='stylesheet' href='%s'>", UIComponent.escape(file));
        html.println("</head>");
        html.print("<body");
        if (searchWaitingId != null)
            html.print(" data-search-waiting-id='" + UIComponent.escape(searchWaitingId) + "'");
        html.println(">");
        header.output(html);
        body.output(html);
        footer.output(html);
        // jQuery loads before the page script and the screens' files, all of which may call $.
        html.println("<script src='%s'></script>", JQUERY);
        html.println("<script src='%s'></script>", PAGE_SCRIPT);
        // Screen files come after page.js, so they can call its functions.
        for (String file : scriptFiles)
            html.println("<script src='%s'></script>", UIComponent.escape(file));
        html.println("<script>");
        // Replacing "</" keeps a string value such as "</script>" from ending the script element;
        // "<\/" still reads as "</" in JavaScript.
        html.println("var pageData = %s;", new Gson().toJson(data).replace("</", "<\\/"));
        // Functions are written at the top level, so they exist before the load handler runs.
        for (Consumer<HtmlWriter> function : scriptFunctions)
            function.accept(html);
        // No load handler is written when there is no load code.
        if (!scriptCodes.isEmpty()) {
            html.println("window.addEventListener('load', function () {");
            for (Consumer<HtmlWriter> code : scriptCodes)
                code.accept(html);
            html.println("});");
        }
        html.println("</script>");
        html.println("</body>");
        html.println("</html>");

        HttpServletResponse response = form.getResponse();
        // The encoding is set before getWriter, since the servlet writer takes its charset when it
        // is fetched.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print(html);
        // The page has already been written to the response.
        return null;
    }
}
