/*
 * Shows planned cost settings by cost year-month and edits the opening planned cost. execute()
 * builds a search form whose values fill a request row, passes that row to the searchProjectCost
 * service, and renders the result as stacked chunks on phones or as a grid elsewhere, with a
 * toolbar link to modify(). modify() works out the opening month from the system cost year-month,
 * loads or blanks that month's record, and saves a submitted form through modifyProjectCost. Both
 * pages show a one-time message kept under "msg" in a per-user memory buffer, and on a successful
 * save modify() stores one and redirects to itself.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form under the basic settings menu group and guarded by the acc.product.cost
 * permission; prototype scope gives each request its own instance.
 */
@Webform(module = "McTradeCost", name = "计划成本设置", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmProjectCost extends CustomForm {
    /**
     * Builds the list page: it reads the search conditions, asks the service for matching cost
     * rows, and lays them out for the client type; if the service fails, it returns only the page
     * with the service's message.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 打开工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The last help line gives the rule for later months: next month's plan is the current
        // actual plus (current actual minus current plan). For example, plan 100 and actual 120
        // give 120 + 20 = 140.
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine("设置计划成本，用于计算成本");
        helpSheet.addLine("通过左侧操作录入和修改期初计划成本");
        helpSheet.addLine("后续月份在实际成本录入后自动计算得出");
        helpSheet.addLine("下月计划成本=（当月实际-当月计划）+当月实际");

        // 缓冲
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProjectCost")) {
            // Request row for the search service; maxRecord starts at 500 and is also bound to the
            // search button, so a submitted value can replace it.
            DataRow current = new DataRow();
            current.setValue("maxRecord", 500);
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                // Binding the form to the buffer lets it keep the user's search values between
                // visits, under the key "FrmProjectCost".
                search.buffer(buff);
                search.action(FrmProjectCost.class.getSimpleName());
                search.dataRow(current);
                search.templateId(FrmProjectCost.class.getSimpleName() + "_execute_search");
                // The mobile template id is set first and replaced here only when the client is
                // not a phone.
                if (!isPhone())
                    search.templateId(FrmProjectCost.class.getSimpleName() + "_execute_search_pc");
                var style = search.defaultStyle();
                // The year-month input must match six digits (yyyyMM) and opens the year-month
                // picker dialog; the custom search button also carries the maxRecord field.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("成本年月", "ym_")
                                .patten("\\d{4}\\d{2}").placeholder("yyyyMM")
                                .dialog(DialogConfig.showYMDialog()), "maxRecord"));
                search.loadConfig(this);
                // With strict off, the form does not insist that every field it meets is declared.
                search.strict(false);
                // Copies the request values into current when the "submit" parameter is present;
                // otherwise current keeps its defaults, including maxRecord 500.
                search.readAll(getRequest(), "submit");

                // Runs the service in-process with current as input; this must come after readAll
                // so the user's year-month and record limit are the ones sent.
                ServiceSign svr = TradeServices.SvrInitCost.searchProjectCost.callLocal(this, current);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // Both layouts below read from this one dataset, so their lambdas see whichever
                // row is current in it when they run.
                DataSet dataOut = svr.dataOut();

                // 显示尺寸
                if (getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var blockStyle = chunk.defaultStyle();
                    var chunkstyle = new SsrChunkStyleCommon();
                    // 成本年月 ym_
                    var block1 = new VuiBlock3101(chunk);
                    // First block: the item column in slot 0 and the bare ym_ value in slot 1.
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getString2("", "ym_"));
                    // 材料成本
                    var block2 = new VuiBlock2201(chunk);
                    // Each amount supplier reads the current row of dataOut when it runs and shows
                    // the value with two decimals, so 1234.5 appears as 1234.50.
                    block2.slot0(chunkstyle.getCustomString("材料成本", "part_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_"))));
                    // 材料成本比例
                    block2.slot1(chunkstyle.getCustomString("材料成本比例", "part_ratio_", () -> {
                        // Ratios are stored as fractions: the value is multiplied by 100, rounded
                        // with scale -4, then shown with two decimals and a percent sign, so 0.25
                        // becomes 25.00%.
                        double partRatio = Utils.roundTo(dataOut.getDouble("part_ratio_") * 100, -4);
                        return Utils.formatFloat("0.00", partRatio) + "%";
                    }));
                    // 人工成本
                    var block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkstyle.getCustomString("人工成本", "work_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_"))));
                    // 人工成本比例
                    block3.slot1(chunkstyle.getCustomString("人工成本比例", "work_ratio_", () -> {
                        double workRatio = Utils.roundTo(dataOut.getDouble("work_ratio_") * 100, -4);
                        return Utils.formatFloat("0.00", workRatio) + "%";
                    }));
                    // 费用成本
                    var block4 = new VuiBlock2201(chunk);
                    block4.slot0(chunkstyle.getCustomString("费用成本", "charge_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_"))));
                    // 费用成本比例
                    block4.slot1(chunkstyle.getCustomString("费用成本比例", "charge_ratio_", () -> {
                        double chargeRatio = Utils.roundTo(dataOut.getDouble("charge_ratio_") * 100, -4);
                        return Utils.formatFloat("0.00", chargeRatio) + "%";
                    }));
                    // 其他成本
                    var block5 = new VuiBlock2201(chunk);
                    block5.slot0(chunkstyle.getCustomString("其他成本", "other_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_"))));
                    // 其他成本比例
                    block5.slot1(chunkstyle.getCustomString("其他成本比例", "other_ratio_", () -> {
                        double otherRatio = Utils.roundTo(dataOut.getDouble("other_ratio_") * 100, -4);
                        return Utils.formatFloat("0.00", otherRatio) + "%";
                    }));
                    // 总成本金额
                    var block6 = new VuiBlock2201(chunk);
                    block6.slot0(chunkstyle.getCustomString("总成本金额", "cost_amount_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_"))));
                    //实际材料成本
                    block6.slot1(chunkstyle.getCustomString("实际材料成本", "actual_part_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_part_cost_"))));
                    //实际人工成本
                    var block7 = new VuiBlock2201(chunk);
                    block7.slot0(chunkstyle.getCustomString("实际人工成本", "actual_work_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_work_cost_"))));
                    //实际费用成本
                    block7.slot1(chunkstyle.getCustomString("实际费用成本", "actual_charge_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_charge_cost_"))));
                    //实际其他成本
                    var block8 = new VuiBlock2201(chunk);
                    block8.slot0(chunkstyle.getCustomString("实际其他成本", "actual_other_cost_",
                            () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_other_cost_"))));
                } else {
                    // The desktop grid uses its own template id, built from the class name without
                    // a separator before "execute_grid".
                    var grid = new VuiGrid(jspPage.getContent());
                    grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                    grid.dataSet(dataOut);
                    var gridStyle = grid.defaultStyle();
                    var commonGridStyle = new SsrGridStyleCommon();
                    // Adds the item column with display set to 0 before the data columns.
                    grid.addBlock(gridStyle.getIt()).display(0);
                    // 成本年月 ym_
                    grid.addBlock(gridStyle.getString("成本年月", "ym_", 3)
                            .align(AlginEnum.center));
                    // 材料成本
                    grid.addBlock(commonGridStyle.getCustomString("材料成本", "part_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //材料成本比例
                    grid.addBlock(commonGridStyle.getCustomString("材料成本比例", "part_ratio_", () -> {
                                // Same percentage conversion as on phones: 0.125 times 100 gives
                                // 12.5, shown as 12.50%.
                                double partRatio = Utils.roundTo(dataOut.getDouble("part_ratio_") * 100, -4);
                                return Utils.formatFloat("0.00", partRatio) + "%";
                            }, 4))
                            .option("align", AlginEnum.right.name());
                    //人工成本
                    grid.addBlock(commonGridStyle.getCustomString("人工成本", "work_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //人工成本比例
                    grid.addBlock(commonGridStyle.getCustomString("人工成本比例", "work_ratio_", () -> {
                                double workRatio = Utils.roundTo(dataOut.getDouble("work_ratio_") * 100, -4);
                                return Utils.formatFloat("0.00", workRatio) + "%";
                            }, 4))
                            .option("align", AlginEnum.right.name());
                    //费用成本
                    grid.addBlock(commonGridStyle.getCustomString("费用成本", "charge_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //费用成本比例
                    grid.addBlock(commonGridStyle.getCustomString("费用成本比例", "charge_ratio_", () -> {
                                double chargeRatio = Utils.roundTo(dataOut.getDouble("charge_ratio_") * 100, -4);
                                return Utils.formatFloat("0.00", chargeRatio) + "%";
                            }, 4))
                            .option("align", AlginEnum.right.name());
                    //其他成本
                    grid.addBlock(commonGridStyle.getCustomString("其他成本", "other_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //其他成本比例
                    grid.addBlock(commonGridStyle.getCustomString("其他成本比例", "other_ratio_", () -> {
                                double otherRatio = Utils.roundTo(dataOut.getDouble("other_ratio_") * 100, -4);
                                return Utils.formatFloat("0.00", otherRatio) + "%";
                            }, 4))
                            .option("align", AlginEnum.right.name());
                    // 总成本金额
                    grid.addBlock(commonGridStyle.getCustomString("总成本金额", "cost_amount_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_")), 4))
                            .option("align", AlginEnum.right.name());
                    //实际材料成本
                    grid.addBlock(commonGridStyle.getCustomString("实际材料成本", "actual_part_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_part_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //实际人工成本
                    grid.addBlock(commonGridStyle.getCustomString("实际人工成本", "actual_work_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_work_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //实际费用成本
                    grid.addBlock(commonGridStyle.getCustomString("实际费用成本", "actual_charge_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_charge_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    //实际其他成本
                    grid.addBlock(commonGridStyle.getCustomString("实际其他成本", "actual_other_cost_",
                                    () -> Utils.formatFloat("0.00", dataOut.getDouble("actual_other_cost_")), 4))
                            .option("align", AlginEnum.right.name());
                    // Adds the template-config icon to every grid template entry before loadConfig
                    // applies the saved column settings.
                    grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                    grid.loadConfig(this);
                }
            }

            // Links to modify(), where the opening planned cost is entered.
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName("期初计划成本录入").setSite("FrmProjectCost.modify");

            // 显示错误讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits the opening planned cost for one month. It needs the cost year-month system setting,
     * returns with only a message if that is empty or the lookup fails, and saves the record
     * through the service when the form comes back filled in.
     */
    public IPage modify() {
        // 设置页头的标题
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初计划成本录入");

        // 打开工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加和修改期初计划成本");
        section.addLine("成本年月为系统参数设置的成本期初年月");

        // 缓冲
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProjectCost.modify")) {
            // 检查期初年月
            String ym = StockCostYearMonth.getYearMonth(this);
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("成本期初年月不允许为空！");
                return jspPage;
            }
            // 获得成本期初数
            String initYm = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth();
            // Queries with a row holding only ym_, so no maxRecord is sent, unlike the search in
            // execute().
            ServiceSign initSvr = TradeServices.SvrInitCost.searchProjectCost.callLocal(this,
                    DataRow.of("ym_", initYm));
            if (initSvr.isFail()) {
                jspPage.setMessage(initSvr.dataOut().message());
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            // The save button submits this form to the modify action, so the same method handles
            // both the first display and the posted values.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // 无期初记录时以期初年月建立空白记录
            DataSet data = initSvr.dataOut();
            // When the service returns no row, a new row with only ym_ set is edited, so saving it
            // supplies the cost fields for the first time; otherwise the returned row's current
            // record is edited.
            form.setRecord(data.eof() ? DataRow.of("ym_", initYm) : data.current());
            form.setAction("FrmProjectCost.modify");
            // 成本年月 ym_
            new StringField(form, "成本年月", "ym_").setReadonly(true);
            // 材料成本
            new DoubleField(form, "材料成本", "part_cost_");
            // 人工成本
            new DoubleField(form, "人工成本", "work_cost_");
            // 费用成本
            new DoubleField(form, "费用成本", "charge_cost_");
            // 其他成本
            new DoubleField(form, "其他成本", "other_cost_");

            // 获取客户提交的表单值
            if (!Utils.isEmpty(form.readAll())) {
                // Sends the form's current record, holding ym_ and the four cost amounts, to the
                // modify service.
                ServiceSign svr = TradeServices.SvrInitCost.modifyProjectCost.callLocal(this, form.current());
                if (svr.isFail()) {
                    // On failure the message is shown and the page is returned with the values the
                    // user entered, so they are not lost.
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    // On success the message goes into the buffer and the browser is redirected
                    // back here, so a page refresh does not post the save again; the message is
                    // then shown once by the block below.
                    buff.setValue("msg", "修改计划成本明细成功");
                    return new RedirectPage(this, "FrmProjectCost.modify");
                }
            }

            // Shows the stored message once and clears it; after the redirect this is where
            // "修改计划成本明细成功" appears.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Routes a function id to the matching page method through the parent class's default
     * dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
