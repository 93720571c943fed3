/*
 * Runs the actual-cost entry web form: a listing of cost months with search, plus pages to add a
 * month's costs and to edit one. The listing puts its search row through the local
 * SvrActualCost.search service and draws the result as stacked blocks on a phone or as a grid
 * otherwise. append and modify fill a vertical form, render it empty on first open, and on submit
 * call the matching local service, then redirect. Success messages travel through per-user memory
 * buffers: append writes to the "FrmActualCost" buffer that the listing reads and clears, while
 * modify writes to its own "FrmActualCost.modify" buffer.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 实际成本录入
 */
@Webform(module = "McTradeCost", name = "实际成本录入", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Scope("prototype")
@Component
public class FrmActualCost extends CustomForm {
    /**
     * Builds the listing page; any service failure returns the page early with only the help,
     * search form and the service message, with no rows and no footer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("录入实际成本，根据本月实际成本和计划成本计算出下月计划成本");
        section.addLine("注意：只能增加和修改成本期初年月之后的明细");
        // The opening month shown in the help comes from corp options and is display only; nothing
        // on this page checks rows against it.
        String ym = StockCostYearMonth.getYearMonth(this);
        section.addLine("成本期初年月：%s", ym);

        // The buffer key must stay "FrmActualCost" because append stores its success message under
        // this same key for this page to pick up after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmActualCost")) {
            DataRow current = new DataRow();
            // current is both the search form's row and the service input, so maxRecord starts at
            // 500 unless the request or buffer supplies another value.
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            search.dataRow(current);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 输入框
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // The month field accepts six digits in yyyyMM form and offers a month picker;
            // maxRecord is passed as the extra search field name.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    searchStyle.getString("成本年月", "ym_")
                            .patten("\\d{4}\\d{2}")
                            .placeholder("yyyyMM")
                            .dialog(DialogConfig.showYMDialog()), "maxRecord")
            );
            search.loadConfig(this);
            search.strict(false);
            // strict(false) is set first; readAll then merges request values into current, which
            // is exactly what the search call below receives.
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = TradeServices.SvrActualCost.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 展示成本信息
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 块样式
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkstyle = new SsrChunkStyleCommon();
                // 序号、成本年月和操作
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(blockStyle.getIt());
                // 成本年月
                block1.slot1(blockStyle.getString2("", "ym_"));
                // 操作
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmActualCost.modify");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    return url.getUrl();
                }));
                // 材料成本和人工成本
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // Amounts are formatted to two decimals, so 1234.5 shows as 1234.50; the four
                // parts and the total all use the same format.
                block2.slot0(chunkstyle.getCustomString("材料成本", "part_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_"))));
                block2.slot1(chunkstyle.getCustomString("人工成本", "work_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_"))));
                // 费用成本和其他成本
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkstyle.getCustomString("费用成本", "charge_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_"))));
                block3.slot1(chunkstyle.getCustomString("其他成本", "other_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_"))));
                // 总成本金额
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkstyle.getCustomString("总成本金额", "cost_amount_", () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_"))));
            } else {
                // Desktop path: the same fields as the phone blocks, shown as grid columns with
                // numbers right-aligned.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                // 网格样式
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                // 序号和成本年月
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("成本年月", "ym_", 3).align(AlginEnum.center));
                grid.addBlock(gridCommonStyle.getCustomString("材料成本", "part_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("part_cost_")), 4)).option("align", AlginEnum.right.name());
                grid.addBlock(gridCommonStyle.getCustomString("人工成本", "work_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("work_cost_")), 4)).option("align", AlginEnum.right.name());
                grid.addBlock(gridCommonStyle.getCustomString("费用成本", "charge_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("charge_cost_")), 4)).option("align", AlginEnum.right.name());
                grid.addBlock(gridCommonStyle.getCustomString("其他成本", "other_cost_", () -> Utils.formatFloat("0.00", dataOut.getDouble("other_cost_")), 4)).option("align", AlginEnum.right.name());
                grid.addBlock(gridCommonStyle.getCustomString("总成本金额", "cost_amount_", () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_amount_")), 4)).option("align", AlginEnum.right.name());
                // The action column's "url" callback builds the same modify link as the phone
                // path, from the month of the row being drawn.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmActualCost.modify");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    return url.getUrl();
                }).display(0);
                // 模板配置图标
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // 增加按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmActualCost.append");
            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Serves both the empty add form and its submission; what happens depends on whether readAll
     * finds posted values.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增实际成本明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmActualCost")) {
            // 创建表单
            UIFormVertical form = jspPage.createForm();
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // The footer button submits this form by its id through the page's submitForm script,
            // tagged 'append'.
            footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));
            // 表单提交方法
            form.setAction("FrmActualCost.append");
            // 成本年月
            StringField fdYMFrom = new StringField(form, "成本年月", "ym_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setShowStar(true);
            // The month defaults to one month before now in yyyyMM form; in January this is
            // December of the prior year.
            form.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // 材料成本
            new DoubleField(form, "材料成本", "part_cost_");
            // 人工成本
            new DoubleField(form, "人工成本", "work_cost_");
            // 费用成本
            new DoubleField(form, "费用成本", "charge_cost_");
            // 其他成本
            new DoubleField(form, "其他成本", "other_cost_");

            // An empty readAll result means nothing was posted, so the form is returned with its
            // defaults for the user to fill in.
            String current = form.readAll();
            if (Utils.isEmpty(current)) {
                return jspPage;
            } else {
                // 调用服务
                ServiceSign svr = TradeServices.SvrActualCost.append.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // 跳转
                buff.setValue("msg", "增加实际成本明细成功");
                return new RedirectPage(this, "FrmActualCost");
            }
        }
    }

    /**
     * Loads one month's costs into an editable form and saves changes; the month has to arrive as
     * ym_ or the page shows only an error.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改实际成本明细");

        // Uses its own buffer key, so messages written here are read by this page rather than by
        // the listing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmActualCost.modify")) {
            // The month comes through getValue with this page's buffer; the redirect at the end
            // passes no ym_ parameter, so the reloaded page has to find the month there.
            String ym = jspPage.getValue(buff, "ym_");
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("成本年月不允许为空！");
                return jspPage;
            }
            // 搜索数据
            ServiceSign searchSvr = TradeServices.SvrActualCost.search.callLocal(this, DataRow.of("ym_", ym));
            if (searchSvr.isFail()) {
                jspPage.setMessage(searchSvr.dataOut().message());
                return jspPage;
            }
            // 创建表单
            UIFormVertical form = jspPage.createForm();
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // 设置表单数据
            form.setRecord(searchSvr.dataOut().current());
            // 表单提交方法
            form.setAction("FrmActualCost.modify");
            // 成本年月
            new StringField(form, "成本年月", "ym_").setReadonly(true);
            // 材料成本
            new DoubleField(form, "材料成本", "part_cost_");
            // 人工成本
            new DoubleField(form, "人工成本", "work_cost_");
            // 费用成本
            new DoubleField(form, "费用成本", "charge_cost_");
            // 其他成本
            new DoubleField(form, "其他成本", "other_cost_");
            // 读取数据
            String current = form.readAll();
            // Nothing posted: the form is shown with the loaded values and any pending success
            // message from the previous save, which is then cleared.
            if (Utils.isEmpty(current)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            } else {
                // 调用服务
                ServiceSign svr = TradeServices.SvrActualCost.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // 跳转
                buff.setValue("msg", "修改实际成本明细成功");
                return new RedirectPage(this, "FrmActualCost.modify");
            }
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes to the inherited callDefault; this class adds no routing of its
        // own.
        return super.callDefault(funcCode);
    }
}
