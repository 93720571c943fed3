/*
 * Builds the time-based allocation report, where costs come from reported hours multiplied by the
 * summary rates. execute prepares the same search row and service call as the piece-rate report,
 * then branches on device type. On PC it shows a VuiGrid with per-column sums. On phones it shows
 * a totals section in the toolbar instead. Its MemoryBuffer is keyed "FrmStockProcessDetail", the
 * same key importProcess writes to, so a message left by an import or by another form using that
 * key is shown here once and then cleared.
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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.elasticsearch.common.collect.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Same module and permission as the piece-rate report. With prototype scope, Spring creates a new
 * instance each time the bean is looked up.
 */
@Webform(module="McProduceCost", name="计时分摊明细表", group=MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcessTime extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // A back link is added only when the caller passes a non-empty url.
        String url = getRequest().getParameter("url");
        // 顶部工具栏
        UIHeader header = jspPage.getHeader();
        if (Utils.isNotEmpty(url)) {
            header.addLeftMenu(url, "返回上级页面");
        }
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 使用说明块
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看计时分摊明细记录");
        section1.addLine("计算出报工明细对应的工费、制费、其他费用");
        // These lines are help text only. The rate multiplication is done by the service that
        // fills work_amount_, make_amount_ and other_amount_.
        section1.addLine("人工费用=报工工时*汇总表的人工费用率");
        section1.addLine("制造费用=报工工时*汇总表的制造费用率");
        section1.addLine("其他费用=报工工时*汇总表的其他费用率");
        // The buffer key is the shared "FrmStockProcessDetail" rather than this class's name. As a
        // result, saved search values and the pending msg are shared with any other form that uses
        // that key for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockProcessDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 查询条件块
            DataRow search;
            search = new DataRow();
            // This default applies until readAll replaces it with submitted or buffered input.
            search.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth()); // 默认返回上个月数据
            // Row cap sent to the service. The grid sums and phone totals cover only the returned
            // rows.
            search.setValue("maxRecord", 500); // 最大返回500条数据
            VuiForm vuiForm = new VuiForm(jspPage.getContent());
            // The buffer must be attached before readAll so that earlier search values are
            // restored and saved.
            vuiForm.buffer(buff);
            vuiForm.strict(false);
            vuiForm.dataRow(search);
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
            // Accepts exactly six digits, a four-digit year followed by a two-digit month.
            vuiForm.addBlock(defaultStyle.getString("成本年月", "ym_").patten("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog())).display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getString("报工单号", "tb_no_")).display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getString("生产单号", "ord_no_")).display(ViewDisplay.强制显示.ordinal());
            vuiForm.addBlock(defaultStyle.getCodeName("部门查询", "dept_code_" ,  "showDepartmentDialog").readonly(true)).display(display);
            vuiForm.loadConfig(this);
            // readAll runs after all blocks are defined. The resulting dataRow is what
            // searchProcessDetail receives.
            vuiForm.readAll(getRequest(), "submit");
            // 获取数据
            ServiceSign callLocal = TradeServices.SvrStockInitCost.searchProcessDetail.callLocal(this, vuiForm.dataRow());
            // On failure the page shows only the message; neither device branch nor the export
            // link is built.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet current = callLocal.dataOut();
            // PC端展示
            if (!isPhone()) {
                VuiGrid vuiGrid = new VuiGrid(jspPage.getContent());
                // The grid template id is this class's simple name followed by "execute_grid".
                vuiGrid.templateId(this.getClass().getSimpleName() + "execute_grid");
                vuiGrid.dataSet(current);
                SsrGridStyleDefault defaultStyle2 = vuiGrid.defaultStyle();
                SsrGridStyleCommon config = new SsrGridStyleCommon();
                // Adds the item-number column with a summary cell. The sum() calls on the numeric
                // columns below add per-column totals to the grid itself.
                vuiGrid.addBlock(FinanceTools.getIt().sum());
                vuiGrid.addBlock(defaultStyle2.getString("成本年月", "ym_", 3).align(AlginEnum.center));
                // 报工单号
                vuiGrid.addBlock(config.getCustomString("报工单号", "tb_no_", () -> FinanceTools.getTBNoLink(current.getString("tb_no_"), current.getString("it_")), 6, AlginEnum.center.name()));
                // 订单单号
                vuiGrid.addBlock(config.getCustomString("订单单号", "ord_no_", () -> FinanceTools.getTBNoLink(current.getString("ord_no_"), current.getString("ord_it_")), 6, AlginEnum.center.name()));
                vuiGrid.addBlock(config.getDescSpecField(current, "品名规格" , "part_code_"));
                vuiGrid.addBlock(defaultStyle2.getString("单位", "unit_", 3).align(AlginEnum.center));
                vuiGrid.addBlock(defaultStyle2.getString("部门名称", "dept_name_", 5).align(AlginEnum.center));
                // The stored cal_type_ values "0" and "1" are mapped to the labels 计时 and 计件 for
                // display.
                vuiGrid.addBlock(defaultStyle2.getString("计算方式", "cal_type_", 4).align(AlginEnum.center).toMap(Map.of("0", "计时", "1", "计件")));
                vuiGrid.addBlock(defaultStyle2.getString("制程", "proc_name_", 5).align(AlginEnum.center));
                vuiGrid.addBlock(FinanceTools.getNumber("报工数量", "num_", 5).sum());
                // share_num_ holds the reported hours that the rates are multiplied by. The
                // piece-rate report has no such column.
                vuiGrid.addBlock(FinanceTools.getNumber("报工工时", "share_num_" , 5).sum());
                vuiGrid.addBlock(FinanceTools.getNumber("工费", "work_amount_", 5).sum());
                vuiGrid.addBlock(FinanceTools.getNumber("制费", "make_amount_", 5).sum());
                vuiGrid.addBlock(FinanceTools.getNumber("其他费用", "other_amount_", 5).sum());
                // Attaches the template-configuration icon to each template entry before the saved
                // layout is loaded.
                vuiGrid.template().forEach(v -> v.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                vuiGrid.loadConfig(this);
            }
            // 移动端展示
            if (isPhone()) {
                // 数据合计块
                UISheetLine sumSection = new UISheetLine(toolbar);
                // The phone layout has no grid, so the totals shown here are the only figures
                // displayed from the result.
                sumSection.setCaption("数据合计");
                SumRecord sumRecord = new SumRecord(current);
                // Each listed column is summed over all returned rows, adding share_num_ to the
                // four columns the piece-rate report totals.
                sumRecord.addField("num_", "share_num_" ,"work_amount_", "make_amount_", "other_amount_").run();
                new StrongItem(sumSection).setName("报工数合计").setValue(sumRecord.getDouble("num_"));
                new StrongItem(sumSection).setName("工时合计").setValue(sumRecord.getDouble("share_num_"));
                new StrongItem(sumSection).setName("工费合计").setValue(sumRecord.getDouble("work_amount_"));
                new StrongItem(sumSection).setName("制费合计").setValue(sumRecord.getDouble("make_amount_"));
                new StrongItem(sumSection).setName("其他费用合计").setValue(sumRecord.getDouble("other_amount_"));
            }


            // 导出文件块
            UISheetExportUrl uiSheetUrl = new UISheetExportUrl(toolbar);
            // Both device layouts get the same export link, carrying this call's service id and
            // export key to FrmStockProcessDetail.exportList.
            uiSheetUrl.addUrl().setSite("FrmStockProcessDetail.exportList").setName("导出到Excel")
                    .putParam("service", callLocal.id()).putParam("exportKey", callLocal.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once, then cleared, so reloading does not show it again.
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
        // The export is queued under the FrmStockProcessDetail names, the same target the toolbar
        // link uses.
        return new ExportExcelQueue(this).export("FrmStockProcessDetail", "FrmStockProcessDetail.exportList");
    }

    /**
     * 导入制程数据
     */
    public IPage importProcess() {
        // This buffer uses the same "FrmStockProcessDetail" key as execute, so the message written
        // here appears in this report's next execute for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockProcessDetail")) {
            String ym = getRequest().getParameter("ym");
            // 成本计算年月不允许为空
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, "FrmStockProcessDetail");
            }
            // A successful call only starts a background import, which the success message below
            // reflects.
            ServiceSign callLocal = TradeServices.SvrStockInitCost.importProcess.callLocal(this, DataRow.of("ym_", ym));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            // Redirects after either outcome; the stored message is displayed and cleared by the
            // target page.
            return new RedirectPage(this, "FrmStockProcessDetail");
        }
    }

    @Override
    public String _call(String subCall) throws Exception {
        // Sub-calls are dispatched by the base class's default handling.
        return super.callDefault(subCall);
    }

}
