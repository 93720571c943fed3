/*
 * Builds the piece-rate allocation report. execute assembles a search row with defaults (last
 * month, 500 rows), merges in buffered and submitted values, sends it to the searchProcessDetail
 * service, and shows the returned rows in a grid with column totals and an Excel export link. A
 * per-user MemoryBuffer keyed by this class's simple name carries a one-time "msg" value, which
 * execute shows and then clears. importProcess requires a year-month, starts the importProcess
 * service, and redirects to FrmStockProcessDetail, leaving its result message in a buffer keyed
 * "FrmStockProcessDetail". exportList hands the export to ExportExcelQueue.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under the McProduceCost module and requires the acc.product.cost permission.
 * Prototype scope makes Spring create a new instance each time the bean is looked up.
 */
@Webform(module = "McProduceCost", name = "计件分摊明细表", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcessPiece extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The optional url parameter names the calling page. A back link is added only when it is
        // non-empty.
        String url = getRequest().getParameter("url");
        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(url)) {
            header.addLeftMenu(url, "返回上级页面");
        }
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 使用说明块
        UISheetHelp section = new UISheetHelp(toolbar);
        // These lines are help text only. The three cost formulas are applied by the service, not
        // in this form.
        section.addLine("查看计件分摊明细记录");
        section.addLine("计算出报工明细对应的人工费用、制造费用、其他费用");
        section.addLine("人工费用=报工数量*BOM表中对应制程的加工单价");
        section.addLine("制造费用=报工数量*BOM表中对应制程的制费单价");
        section.addLine("其他费用=报工数量*BOM表中对应制程的其他费用单价");
        // The buffer is keyed by user code plus this class's simple name, so each user keeps their
        // own saved search values and pending message. Try-with-resources closes the buffer when
        // the method returns, including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getClass().getSimpleName())) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 查询条件块
            DataRow search;
            search = new DataRow();
            // Defaults apply only until readAll overwrites them with request or buffered values.
            // The default is the previous month in yyyyMM form.
            search.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth()); // 默认返回上个月数据
            // maxRecord caps the number of rows the service returns. The custom search button
            // below is bound to this same field.
            search.setValue("maxRecord", 500); // 最大返回500条数据
            VuiForm vuiForm = new VuiForm(jspPage.getContent());
            // The buffer must be attached before readAll so that earlier search values are
            // restored and saved.
            vuiForm.buffer(buff);
            vuiForm.strict(false);
            vuiForm.dataRow(search);
            // The form posts back to this same form, which runs execute again with the submitted
            // values.
            vuiForm.action(this.getClass().getSimpleName());
            // 移动端/PC端模板
            int display = ViewDisplay.默认隐藏.ordinal();
            vuiForm.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                vuiForm.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault defaultStyle = vuiForm.defaultStyle();
            vuiForm.addBlock(new SsrFormStyleExtends().getCustomSearchButton(defaultStyle.getString("商品搜索", "part_code_"), "maxRecord"));
            // The pattern accepts exactly six digits, a four-digit year followed by a two-digit
            // month, matching the default built above.
            vuiForm.addBlock(defaultStyle.getString("成本年月", "ym_").patten("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()))
                    .display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getString("报工单号", "op_no_")).display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getString("生产单号", "ord_no_")).display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getCodeName("部门查询", "dept_code_", "showDepartmentDialog").readonly(true))
                    .display(display);
            vuiForm.loadConfig(this);
            // This runs after every block is defined, so it can fill each bound field. The
            // resulting dataRow is exactly what the service call receives.
            vuiForm.readAll(getRequest(), "submit");
            // 获取数据
            ServiceSign callLocal = TradeServices.SvrStockInitCost.searchProcessDetail.callLocal(this, vuiForm.dataRow());
            // On failure, only the message is shown; no grid, totals or export link are built.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet current = callLocal.dataOut();
            // Each column reads the service's output field of the same name. The trailing numbers
            // set relative column widths.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), current);
            new ItField(grid);
            new StringField(grid, "商品编号", "part_code_");
            StringField cols = new StringField(grid, "成本年月", "ym_", 4);
            cols.setAlign("center");
            // The link pairs the document number with its line number (it_). The order column
            // pairs ord_no_ with ord_it_ in the same way.
            new TBLinkField(grid, "报工单号", "tb_no_", "it_");
            new TBLinkField(grid, "订单单号", "ord_no_", "ord_it_");
            new DescSpecField(grid, "品名规格", "part_code_");
            cols = new StringField(grid, "单位", "unit_", 3);
            cols.setAlign("center");
            cols = new StringField(grid, "部门名称", "dept_name_", 5);
            cols.setAlign("center");
            RadioField cal_type = new RadioField(grid, "计算方式", "cal_type_", 5);
            // The labels are added in the same order as the explicit 0/1 mapping that the timed
            // report's grid uses for cal_type_.
            cal_type.add("计时", "计件");
            new StringField(grid, "制程", "proc_name_", 5);
            new DoubleField(grid, "报工数量", "num_", 5);
            new DoubleField(grid, "加工单价", "work_up_", 5);
            new DoubleField(grid, "制费单价", "make_up_", 5);
            new DoubleField(grid, "其他费用单价", "other_up_", 5);
            new DoubleField(grid, "工费", "work_amount_", 5);
            new DoubleField(grid, "制费", "make_amount_", 5);
            new DoubleField(grid, "其他费用", "other_amount_", 5);
            // 数据合计块
            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            SumRecord sumRecord = new SumRecord(current);
            // The totals sum each listed column over all rows the service returned. Because
            // maxRecord caps the query, they cover at most the capped rows, not every record in
            // the month.
            sumRecord.addField("num_", "work_amount_", "make_amount_", "other_amount_").run();
            new StrongItem(sumSection).setName("报工数合计").setValue(sumRecord.getDouble("num_"));
            new StrongItem(sumSection).setName("工费合计").setValue(sumRecord.getDouble("work_amount_"));
            new StrongItem(sumSection).setName("制费合计").setValue(sumRecord.getDouble("make_amount_"));
            new StrongItem(sumSection).setName("其他费用合计").setValue(sumRecord.getDouble("other_amount_"));
            // 导出文件块
            UISheetExportUrl uiSheetUrl = new UISheetExportUrl(toolbar);
            // The export points at FrmStockProcessDetail.exportList and carries this call's
            // service id and export key.
            uiSheetUrl.addUrl().setSite("FrmStockProcessDetail.exportList").setName("导出到Excel")
                    .putParam("service", callLocal.id()).putParam("exportKey", callLocal.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared in the buffer, so a later reload does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出Excel
     */
    public IPage exportList() throws WorkingException {
        // The export is queued under the FrmStockProcessDetail names, the same names the export
        // link above uses.
        return new ExportExcelQueue(this).export("FrmStockProcessDetail", "FrmStockProcessDetail.exportList");
    }

    /**
     * 导入制程数据
     */
    public IPage importProcess() {
        // This buffer is keyed "FrmStockProcessDetail", so the message it stores is read by the
        // page whose buffer uses that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockProcessDetail")) {
            String ym = getRequest().getParameter("ym");
            // 成本计算年月不允许为空
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, "FrmStockProcessDetail");
            }
            // On success the service only starts a background import; the message below tells the
            // user they will be notified when it finishes.
            ServiceSign callLocal = TradeServices.SvrStockInitCost.importProcess.callLocal(this, DataRow.of("ym_", ym));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            // Both outcomes redirect, so the stored message is shown by the target page's execute.
            return new RedirectPage(this, "FrmStockProcessDetail");
        }
    }

    @Override
    public String _call(String subCall) throws Exception {
        // Sub-calls are dispatched by the base class's default handling.
        return super.callDefault(subCall);
    }
}
