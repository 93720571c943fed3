/*
 * Lists, edits, deletes and adds production cost adjustment amounts per part, cost month and
 * warehouse. execute reads search criteria into a row, sends it to searchAdjust and shows the
 * result as blocks on a phone or as a grid on PC. On PC each grid row links to modify, which loads
 * one record with downloadAdjust, then deletes or saves it and redirects back to execute. Both
 * methods share a per-user memory buffer under the same key, so the message modify leaves there is
 * shown once by execute and then cleared. append builds a separate entry form for a new record,
 * and getAllCW supplies warehouse choices to both the search and the entry form.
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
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
 * Menu registration and the acc.product.cost permission guard every function of this form;
 * prototype scope makes the container create a new instance on each lookup, so per-call state is
 * not shared.
 */
@Webform(module = "McProduceCost", name = "生产成本调整", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope(value = "prototype")
public class FrmProduceCostAdjust extends CustomForm {

    /**
     * Builds the list page: default criteria, the search form, the service call, then phone or PC
     * rendering, and finally any message buffered by modify.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmProduceCostAdjust.append");
        // 取工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        //帮助
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("对料品的成本金额进行调整");
        // The key is the user code plus the form name, exactly as in modify, which is what lets
        // the message written there be read here; try-with-resources closes the buffer on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmProduceCostAdjust"})) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            DataRow current = new DataRow();

            // The cost month defaults to the month before the current one, and the row limit
            // defaults to 500; values submitted in the request replace these defaults when readAll
            // runs below.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmProduceCostAdjust.class.getSimpleName());

            // On a phone the optional search fields start hidden, and on PC they can be chosen;
            // the cost month block overrides this with forced display, and the two template ids
            // keep separate layouts for the two clients.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmProduceCostAdjust.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmProduceCostAdjust.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("料品搜索", "part_code_"), "maxRecord"));
            // The pattern accepts exactly six digits in year-then-month order, matching the yyyyMM
            // placeholder and the month picker dialog.
            search.addBlock(style.getString("成本年月", "ym_").patten("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(new String[]{DialogConfig.showYMDialog()})).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()}).readonly(true)).display(display);
            search.addBlock(style.getString("商品类别", "partClass").dialog(new String[]{DialogConfig.showProductClassDialog()}).readonly(true)).display(display);

            // getAllCW puts an empty code labelled 所有仓别 first, then the service warehouses, and 总仓
            // is appended last. LinkedHashMap keeps that order for the dropdown, and a repeated
            // code keeps its first position but takes the later name.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            CWCode_list.add(new CWCode_Recoder("总仓", "总仓"));
            Map<String, String> cwCodeMap = new LinkedHashMap<>();
            for (CWCode_Recoder list : CWCode_list) {
                cwCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(style.getString("仓别查询", "cw_code_").toMap(cwCodeMap)).display(display);

            // Config loading comes before readAll, and readAll copies the submitted criteria into
            // current, so the service sees the user's values on top of the defaults.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // On failure the page shows only the service message and returns, so neither the
            // results nor any buffered message are rendered.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchAdjust.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 判断是否为移动端
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("成本年月", "ym_"));
                block2.slot1(chunkStyle.getRowString2("单位", "unit_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("品牌", "Brand_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Joins the class levels with hyphens down to the deepest non-empty one:
                // Class1_=A, Class2_=B and an empty Class3_ give "A-B", while an empty Class2_
                // gives just "A".
                block4.slot0(chunkCommonStyle.getCustomRowString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"), dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString2("仓别", "cw_code_"));
                block5.slot1(chunkStyle.getRowNumber("料品调整金额", "amount_"));
            } else {
                // The PC grid shows the same fields as the phone blocks, plus the description
                // column and an operation link.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "商品编号", "part_code_");
                StringField col1 = new StringField(grid, "成本年月", "ym_", 3);
                col1.setAlign("center");
                new StringField(grid, "品牌", "Brand_", 5);
                StringField col5 = new StringField(grid, "类别", "class", 6);
                // Same level-joining rule as the phone block, applied to each grid record while it
                // is printed.
                col5.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_"))) {
                        html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"), record.getString("Class3_"));
                    } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                });
                new DescSpecField(grid, "品名规格", "part_code_");
                StringField col3 = new StringField(grid, "单位", "unit_", 3);
                col3.setAlign("center");
                new StringField(grid, "仓别", "cw_code_", 4);
                new DoubleField(grid, "料品调整金额", "amount_", 5);
                // The link passes only the month and the part code; the warehouse is not sent, so
                // modify loads by those two keys alone.
                OperaField opera1 = new OperaField(grid, "操作", 6);
                opera1.setShortName("");
                opera1.setValue("内容");
                opera1.createUrl((ds, url) -> {
                    url.setSite("FrmProduceCostAdjust.modify");
                    url.putParam("ym", ds.getString("ym_"));
                    url.putParam("code", ds.getString("part_code_"));
                });

            }
            // Shows a message left by a previous modify, then blanks it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Requires code and ym request parameters and shows the record as a form in which only the
     * amount is editable. The opera parameter picks the outcome: absent renders the form, delete
     * or modify calls the matching service and then redirects to the list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCostAdjust", "生产成本调整");
        header.setPageTitle("维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改料品调整金额");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmProduceCostAdjust"})) {

            String code = this.getRequest().getParameter("code");
            String ym = this.getRequest().getParameter("ym");
            // Both keys are checked before any service call; a missing one returns the page with a
            // message and no form.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("料品代码不允许为空！");
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("年月不允许为空！");
                return jspPage;
            }
            ServiceSign svr = TradeServices.SvrStockInitCost.downloadAdjust.callLocal(this,
                    DataRow.of("code", code, "ym", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 内容
            UIFormVertical form = jspPage.createForm();
            // The form is bound to the current row of the downloaded data, so all fields below
            // read from that record.
            form.setRecord(dataOut.current());

            // 按钮
            UIFooter footer = jspPage.getFooter();
            // The second script argument is the action name, and it matches the opera values
            // tested below.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", form.getId()));

            StringField col1 = new StringField(form, "成本年月", "ym_");
            col1.setReadonly(true);
            StringField col2 = new StringField(form, "品牌", "Brand_");
            col2.setReadonly(true);
            StringField col5 = new StringField(form, "类别", "class");
            col5.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"), record.getString("Class3_"));
                } else if (!Utils.isEmpty(record.getString("Class2_"))) {
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                } else {
                    html.print("%s", record.getString("Class1_"));
                }
            });
            col5.setReadonly(true);
            StringField col6 = new StringField(form, "品名规格", "Desc_");
            col6.setReadonly(true);
            StringField col4 = new StringField(form, "单位", "unit_");
            col4.setReadonly(true);
            StringField col3 = new StringField(form, "仓别", "cw_code_");
            col3.setReadonly(true);
            new DoubleField(form, "料品调整金额", "amount_");
            // Copies submitted values into the bound record, so an edited amount_ is present in
            // form.current() before it is saved.
            form.readAll();
            // 获取提交事件
            String submit = this.getRequest().getParameter("opera");
            // A request without opera is the first display, and just returns the form.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            if ("delete".equals(submit)) {
                DataRow current = form.current();
                // Deletion is keyed by the part code from the URL, with the month and warehouse
                // taken from the form record.
                ServiceSign svr1 = TradeServices.SvrStockInitCost.deleteCostAdjust.callLocal(this, DataRow.of(
                        "part_code_", code,
                        "ym_", current.getString("ym_"),
                        "cw_code_", current.getString("cw_code_")));
                // Success or failure is only buffered here, and in both cases control falls
                // through to the redirect, where the list shows the message.
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", "删除成功！");
                }
            } else if ("modify".equals(submit)) {
                // Builds a one-row data set: the URL part code is set first, then every field of
                // the form record is copied into that row.
                DataSet dataSet = new DataSet();
                dataSet.append();
                dataSet.setValue("part_code_", code);
                dataSet.copyRecord(form.current());
                ServiceSign svr1 = TradeServices.SvrStockInitCost.saveCostAdjust.callLocal(this, dataSet);
                // Unlike delete, a failed save stays on this page with the message instead of
                // redirecting.
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "修改成功");
            }
            // Redirecting to the list lets execute pick up and clear the buffered message.
            return new RedirectPage(this, "FrmProduceCostAdjust");
        }
    }

    /**
     * Returns the warehouse choices: an empty code labelled 所有仓别 first, then one entry per CWCode_
     * from the service, using the code as its label. A failed service call throws WorkingException
     * with the service message, so callers get no partial list.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();

        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            DataSet ds = svr.dataOut();
            while (ds.fetch()) {
                item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
                // When the service returns an empty warehouse code, that entry is marked selected,
                // because its own code is also empty.
                if ("".equals(ds.getString("CWCode_"))) {
                    item.setSelected("".equals(item.getCode()));
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Shows a blank entry form and, once it is submitted, sends the form record to the append
     * service. The page stays open after both success and failure.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCostAdjust", "生产成本调整表");
        header.setPageTitle("新增成本调整明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增料品成本调整明细");
        section.addLine("未启动是否按仓别计算成本权限，仓别默认为总仓");
        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form1.getId()));
        // Posting to this same function is what makes a submission reach the readAll check below.
        form1.setAction("FrmProduceCostAdjust.append");

        CodeNameField col1 = new CodeNameField(form1, "商品编号", "part_code_");
        col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
        col1.setShowStar(true);

        StringField fdYMFrom = new StringField(form1, "成本年月", "ym_");
        fdYMFrom.setPattern("\\d{4}\\d{2}");
        fdYMFrom.setPlaceholder("yyyyMM");
        fdYMFrom.setDialog(DialogConfig.showYMDialog());
        fdYMFrom.setShowStar(true);

        // The previous month is preset before readAll, so a submitted month replaces it.
        form1.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());

        // The warehouse field exists only when the corp option is on; without it no cw_code_ is
        // collected from the form.
        if (EnableStockCostCWCode.isOn(this)) {
            OptionField fdCWCode = new OptionField(form1, "仓别", "cw_code_");
            List<CWCode_Recoder> CWCode_list = getAllCW();
            // Removing index 0 drops the empty 所有仓别 entry from getAllCW, so a real warehouse must
            // be picked, and 总仓 is not added here as it is in the search form.
            CWCode_list.remove(0);
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            fdCWCode.setShowStar(true);
        }

        new DoubleField(form1, "料品调整金额", "amount_");
        new StringField(form1, "备注", "remark_");
        // 表单已提交时才保存
        String submit = form1.readAll();
        if (!Utils.isEmpty(submit)) {
            ServiceSign svr = TradeServices.SvrStockInitCost.append.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("增加生产成本调整明细成功");
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Routes the requested function id through the base class default dispatch, which reaches
     * execute, modify or append.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
