/*
 * Two pages for browsing the change records of business documents. execute builds a search form
 * for a date range and a change number, calls the finance change-search service, and lists the
 * matching records in a grid whose change-number column links to modify. modify reads the tb_no_
 * request parameter and calls the download service. It shows the head of the result in read-only
 * fields and the changed field values in a grid. Each page keeps per-user form state in a
 * MemoryBuffer keyed by the user code and a page name, closed by try-with-resources, and a failed
 * service call ends either page early with the service message shown.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("acc.data.report2")
@Webform(module = "FrmARManage", name = "变更记录查询", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
public class FrmChangeAll extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("查询业务单据变更记录");
        // The buffer key is the class simple name, so the values held here are separate from those
        // of the modify page, which uses its own key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmChangeAll.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            String tbNo = getRequest().getParameter("tbNo");
            DataRow headIn = new DataRow();
            // Both ends of the date range default to the current date in the form's data row.
            headIn.setValue("tb_date_from", new FastDate());
            headIn.setValue("tb_date_to", new FastDate());
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmChangeAll");
            // A tbNo parameter on the request blanks both buffered dates and stores the number as
            // tb_no_, so the search runs on that change number rather than on a date range.
            if (!Utils.isEmpty(tbNo)) {
                buff.setValue("tb_date_from", "");
                buff.setValue("tb_date_to", "");
                buff.setValue("tb_no_", tbNo);
            }
            // Buffer and data row are attached before the blocks are added and before readAll
            // runs, so the fields read their values from this state.
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmChangeAll.class.getSimpleName() + "_execute");
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            // Each date is required and must match a pattern of a four-digit year, then a
            // two-digit month and a two-digit day separated by hyphens.
            form.addBlock(style.getDate("起始日期", "tb_date_from").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "tb_date_to").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getString("变更单号", "tb_no_")).display(0);
            form.loadConfig(this);
            // readAll fills the form's data row from the request. The service call below then
            // reads all three criteria from that row as strings.
            form.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrChangeAll.search.callLocal(this,
                    DataRow.of("tb_date_from", form.dataRow().getString("tb_date_from"),
                            "tb_date_to", form.dataRow().getString("tb_date_to"),
                            "tb_no_", form.dataRow().getString("tb_no_")));
            // On failure the page is returned with only the search form and the service message,
            // and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId(FrmChangeAll.class.getSimpleName());
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            ItField row = new ItField(grid);
            StringField tbNo_ = new StringField(grid, "变更单号", "tb_no_", 6);
            // Each change number becomes a link to FrmChangeAll.modify carrying that record's
            // tb_no_, which modify reads back as its request parameter.
            tbNo_.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmChangeAll.modify");
                url.putParam("tb_no_", record.getString("tb_no_"));
            });
            DateField tb_date_ = new DateField(grid, "变更日期", "tb_date_");
            StringField obj_name_ = new StringField(grid, "对象名称", "obj_name_", 6);
            StringField update_user_ = new StringField(grid, "变更人员", "update_user_", 6);
            StringField update_time_ = new StringField(grid, "变更时间", "update_time_", 6);
            // The explicit three-line layout is built only for phone clients: the row number with
            // the change number, then date with object name, then user with change time.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(row, tbNo_);
                grid.addLine().addItem(tb_date_, obj_name_).setTable(true);
                grid.addLine().addItem(update_user_, update_time_).setTable(true);
            }

        }
        return jspPage;
    }

    /**
     * Opened from a change-number link in the list. The result's head row fills the read-only
     * fields, and its rows fill the detail grid.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmChangeAll", "变更记录查询");
        header.setPageTitle("内容");

        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("查询业务单据变更记录详情");

        // This buffer uses its own key, so its search-panel state does not mix with the list
        // page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChangeAll.modify")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new StringField(search, "变更日期", "tb_date_").setReadonly(true);
            new StringField(search, "变更对象", "obj_name_").setReadonly(true);
            new StringField(search, "变更人员", "update_user_").setReadonly(true);
            new StringField(search, "变更时间", "update_time_").setReadonly(true);
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("modify");
            acForm.setAction("FrmChangeAll.modify");
            // An empty or absent tb_no_ is still passed to the download service, which decides the
            // outcome; a failure shows only the message.
            String tbNo = getRequest().getParameter("tb_no_");
            ServiceSign svr = FinanceServices.SvrChangeAll.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // The head of the downloaded data set supplies the five read-only values shown above
            // the grid.
            search.setRecord(dataOut.head());
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // Up to 500 detail rows are shown per grid page.
            grid.getPages().setPageSize(500);
            StringField it_ = new StringField(grid, "序", "it_", 2);
            StringField change_name_ = new StringField(grid, "变更字段", "change_name_", 4);
            StringField old_value_ = new StringField(grid, "旧值", "old_value_", 4);
            StringField new_value_ = new StringField(grid, "新值", "new_value_", 4);
            StringField reason_ = new StringField(grid, "变更原因", "reason_", 4);
            // Only phone clients get the four-line layout: sequence, field name, old and new
            // values side by side, then reason.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it_);
                grid.addLine().addItem(change_name_).setTable(true);
                grid.addLine().addItem(old_value_, new_value_).setTable(true);
                grid.addLine().addItem(reason_).setTable(true);
            }
        }


        return page;
    }

    /**
     * Request dispatch is left to the parent class's default handling.
     */
    @Override
    public String _call(String findCode) throws Exception {
        return super.callDefault(findCode);
    }

}
