/*
 * Builds a page that searches asset records and lists them with stock counts in a grid, and offers
 * an Excel export of the same results. execute sets up the title, help and toolbars, opens a
 * per-user memory buffer, binds a search form to it and reads the submitted request. The form's
 * data row is then passed to the local search service. On failure only the service message is
 * shown; on success the returned dataset fills a grid laid out differently for phones and
 * desktops, an export link is added, and any pending buffer message is shown once. export passes
 * the request to an Excel export queue.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "pa", name = "资产基本档查询", group = MenuGroupEnum.管理报表)
@Description("查看资产相关信息及库存使用情况")
@Submenu(subname = "基本档查询", order = 3, parent = "FrmWareShareList")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareBasic extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        // 标题
        var header = jspPage.getHeader();
        header.setPageTitle("资产基本档查询");

        // 右侧工具栏
        var right = jspPage.getToolBar(this);
        // 帮助按钮
        var section = new UISheetHelp(right);
        section.addLine("资产基本档查询");

        // 底部工具栏
        var toolbar = jspPage.getToolBar(this);

        // The buffer key combines the user code and this form name, so saved search input stays
        // separate per user; try-with-resources closes it on the early failure return as well as
        // on normal exit.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareBasic")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareBasic");
            form.buffer(buff);
            form.dataRow(new DataRow());
            form.strict(false);
            form.templateId(FrmWareBasic.class.getSimpleName() + "_execute_search");
            var style = form.defaultStyle();

            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("资产搜索", "SearchText_").autofocus(true)));

            // Configuration is loaded before the request is read, and the filled data row is what
            // the search service receives as its parameters.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 读取服务service中的数据
            var svr = FinanceServices.SvrWareBasic.search.callLocal(this, form.dataRow());
            // Returning here skips the grid, the export link and the buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 取出返回的数据
            var dataOut = svr.dataOut();

            // 设置表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            var it = new ItField(grid);

            // 显示栏位
            var col0 = new StringField(grid, "资产类别", "ClassName_", 4);
            col0.setShortName("");
            var col1 = new StringField(grid, "资产名称", "WareName_", 6);
            var col2 = new StringField(grid, "型号", "WareSpec_", 6);
            var col3 = new StringField(grid, "单位", "Unit_", 3);
            var col7 = new DoubleField(grid, "库存", "Total_");
            var col4 = new DoubleField(grid, "未使用", "Stock_");
            var col5 = new DoubleField(grid, "使用中", "UseNum_");
            var col6 = new DoubleField(grid, "已作废", "VoidNum_");

            // 备注
            var line1 = grid.getLine(1);
            // The blank field fills the first cell of the second line so the remark can start
            // under the data columns.
            new StringField(line1, "", "_blank");
            new StringField(line1, "备注", "Remark_");
            // The span is the master line's field count minus one, so the blank cell plus the
            // remark together cover the full width of the master line.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 手机端设置多行显示
            if (this.getClient().isPhone()) {
                // On phones the columns are regrouped into five stacked lines, pairing related
                // values so each record fits a narrow screen.
                grid.addLine().addItem(it, col0);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            } else {
                // 备注为空时隐藏备注行
                grid.setBeforeOutput(gridLine -> {
                    // Only an exact empty string hides the remark line; any other value, even
                    // whitespace, keeps it visible.
                    var remark = gridLine.dataSet().getString("Remark_");
                    gridLine.setVisible(!"".equals(remark));
                });
            }

            var section2 = new UISheetExportUrl(toolbar);
            // The service id and export key from this search go into the link, so the export works
            // on the same query result.
            section2.addUrl().setSite("FrmWareBasic.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            var msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared in the buffer, so it does not reappear on
            // the next page load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出到excel
    public IPage export() throws WorkingException {
        var queue = new ExportExcelQueue(this);
        // The site name passed here matches the export link built in execute.
        return queue.export("FrmWareBasic", "FrmWareBasic.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the default dispatcher, which is how requests reach execute
        // and export.
        return super.callDefault(funcId);
    }
}
