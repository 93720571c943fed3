package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * A picker page, as SelectBankInfo: the page that sends the user here puts into the user's buffer of the
 * picker's name selectTitle (the page title), selectTarget (the action that takes the choice) and
 * proirPage (the page to go back to). The picker lists the records of its table that the search text
 * finds (at most 500) and links each to selectTarget?&lt;param&gt;=&lt;its code&gt;.
 */
public abstract class SelectForm extends AbstractForm {

    private final String table;
    private final String param;
    private final String help;
    /**
     * searchFields[0] is the code field: the list is ordered by it and the links carry it, so at
     * least one field must be given.
     */
    private final String[] searchFields;

    /**
     * The table listed, the name under which selectTarget takes the chosen code, the help line of the page, and
     * the code field first, then the other fields the search text is looked for in.
     */
    protected SelectForm(String table, String param, String help, String... searchFields) {
        this.table = table;
        this.param = param;
        this.help = help;
        this.searchFields = searchFields;
    }

    /** The filters the calling page asks for through the buffer. */
    protected void where(SqlWhere where, MemoryBuffer buff) {
    }

    /** The columns after the choice link. */
    protected abstract void addColumns(DataGrid grid);

    /** Where the choice of the record goes. */
    protected String link(String target, DataRow record) {
        // Target "FrmX.select", param "bankCode" and code "B01" give "FrmX.select?bankCode=B01".
        return String.format("%s?%s=%s", target, param, record.getString(searchFields[0]));
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        new UISheetHelp(jspPage.getToolBar(this)).addLine(help);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            UIHeader header = jspPage.getHeader();
            // The back menu is added only when proirPage is not the empty string.
            if (!"".equals(buff.getString("proirPage")))
                header.addLeftMenu(buff.getString("proirPage"), "返回");
            header.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(getId()).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(getId() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", table);
            // The corporation filter always comes first; where() adds the caller's filters after
            // it.
            SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
            where(where, buff);
            // Surrounding spaces are dropped; empty text lists every record, up to the cap.
            String text = search.dataRow().getString("SearchText_").trim();
            if (!text.isEmpty()) {
                // One AND group of ORs: the record must match the filters and the text in any one
                // of the search fields.
                SqlWhere any = where.AND();
                for (String field : searchFields)
                    any.or().like(field, text);
            }
            where.build();
            query.add("order by %s", searchFields[0]);
            // At most 500 rows, ordered by the code field.
            query.setMaximum(500);
            DataSet dataOut = query.openReadonly();

            String target = buff.getString("selectTarget");
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new OperaField(grid).setShortName("")
                    .createText((record, html) -> html.print("<a href=\"%s\">选择</a>", link(target, record)));
            addColumns(grid);

            // The message is shown once, then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
