/*
 * Builds the page where unreconciled payable source documents are searched, checked and turned
 * into a payable reconciliation bill. execute reads the search conditions and, on submit, calls
 * SvrTranCPBill.selectSourceToCP. It renders the rows as phone cards or a desktop grid, per bill
 * or per detail line depending on EnableDetailCreateCRCP. It then stores the result as JSON under
 * "selectSource" in a per-user memory buffer. importTB reads that buffered JSON back, matches the
 * checked checkbox values against it and calls reconciliationCompleted. Messages cross the
 * redirect through the buffer key "msg", so a query in execute must precede importTB.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmAPManage", name = "应付对账作业", group = MenuGroupEnum.日常操作)
@Component
@Permission("acc.ap.manage")
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-26")
public class FrmAPSourceToCP extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension point: each plugin registered for this form receives the desktop grid after the
     * built-in columns are added and before the dataset is attached, so it can append its own
     * columns; phone layouts never call it.
     */
    public interface FrmAPSourceToCP_executeImpl extends PluginsImpl {
        void execute_attachField(DataGrid grid);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应付对账作业");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");
        // js
        jspPage.addScriptFile("js/FrmPaidAP.js");
        List<FrmAPSourceToCP_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmAPSourceToCP_executeImpl.class);
        // The buffer is keyed by user code and form name, the same key importTB opens, so the
        // queried rows and the one-shot message survive the redirect between the two actions.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPSourceToCP")) {
            // Emits a call to trCheck() into the page script so it runs when the page loads.
            jspPage.addScriptCode(html -> {
                String tip = "trCheck();";
                html.println(tip);
            });
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmAPSourceToCP");
            DataRow dataRow = new DataRow();
            // When neither request nor buffer holds ToBill_, it defaults to "0", the ordinal of
            // the first ToBillTypeEnum constant, so the first tab is selected.
            dataRow.setValue("ToBill_", Utils.isEmpty(jspPage.getValue(buff, "ToBill_")) ? "0" : jspPage.getValue(buff, "ToBill_"));
            search.dataRow(dataRow);
            search.buffer(buff);
            // Phone and desktop differ in both field visibility and template: a phone gets
            // hidden-by-default fields and the template "FrmAPSourceToCP_execute_search", a
            // desktop gets selectively shown fields and "FrmAPSourceToCP_execute_search_pc".
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Tab keys are ordinals as strings and labels are enum names, kept in declaration
            // order by the LinkedHashMap; the keys match ToBill_ values such as the default "0".
            Map<String, String> tabMaps = new LinkedHashMap<>();
            for (IBillSource.ToBillTypeEnum toBillType : IBillSource.ToBillTypeEnum.values()) {
                tabMaps.put(String.valueOf(toBillType.ordinal()), toBillType.name());
            }
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("ToBill_", "SearchText_")).toMap(tabMaps);
            search.addBlock(style.getCodeName("供应商名称","SupCode_", new String[] {DialogConfig.showSupDialog()})).display(display);
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(display);
            // Both date bounds start at today and are placed in the row before readAll is called.
            dataRow.setValue("TBDate_From", new FastDate());
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(display);
            dataRow.setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            //判断是否查询
            boolean submit = search.readAll(this.getRequest(), "submit");
            DataSet dataOut = new DataSet();
            if(submit) {
                // 记录查询结果
                ServiceSign svr = FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    // On failure the page returns early with the service message, so no list,
                    // buffer update or footer is produced.
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                    // 导出相关
                    UISheetExportUrl exportSection = new UISheetExportUrl(toolBar);
                    // The export link carries this query's service id and export key as parameters
                    // for the export action.
                    exportSection.addUrl().setSite("FrmAPSourceToCP.export").setName("导出到Excel")
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                }
            }
            // 列表
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmAPSourceToCP.importTB");

            // 判断终端
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                // The option decides whether rows are whole bills or detail lines, and with it the
                // checkbox value format; importTB checks the same option to parse those values, so
                // both requests must see the same setting.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // 是否明细抛转
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailGrid(grid);
                } else {
                    defaultGrid(grid);
                }
                // 扩展专用
                pluginsList.forEach(item -> item.execute_attachField(grid));
                grid.setDataSet(dataOut);
            }
            // The footer total sums Amount_ over rows whose Check_ is true, e.g. checked rows of
            // 100.5 and 20 give 120.5, printed with "#.##" as "120.5".
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_")).sum();

            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Walks every row with fetch and writes SupName_ from the supplier batch cache looked
            // up by the row's objCode.
            while (dataOut.fetch()) {
                dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("objCode")));
            }

            // The JSON is taken after SupName_ is filled and stored both as a hidden field and in
            // the buffer; importTB reads only the buffer copy, and a visit without submit stores
            // the empty result, replacing any earlier one.
            String selectSource = dataOut.json();
            form.addHidden("selectSource", selectSource);
            buff.setValue("selectSource", selectSource);

            // 底部
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared so it does not reappear on the next
            // visit.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Selection buttons and the running total appear only on the 待抛转 tab, the only state
            // in which rows can be submitted for reconciliation.
            if (dataRow.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class) == IBillSource.ToBillTypeEnum.待抛转) {
                UIFooter footer = jspPage.getFooter();
                // The check-all control targets the id "checkBoxName" that every row checkbox
                // carries.
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("智能选择", "javascript: showSummary()");
                footer.addButton("对账完成", "javascript:submitForm('form2');");

                if (getClient().isPhone()) {
                    // On a phone a line break is inserted so the total sits on its own line below
                    // the buttons.
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
            }
        }
        return jspPage;
    }

    /**
     * Lays out one phone card per detail line; the checkbox value is TBNo_`SupCode_`It_, the same
     * three-part format detailGrid emits and importTB splits in detail mode.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

        // 第一块内容
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // The suppliers feed the value from dataOut.current() at render time, so each card reads
        // the row the chunk is currently on.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("SupCode_") + "`" + dataOut.getString("It_")));
        block.slot1(commonStyle.getCustomString("", "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

        // 第二块内容
        VuiBlock3201 blockInfo = new VuiBlock3201(chunk);
        blockInfo.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
        blockInfo.slot1(chunkStyle.getString2("供应商简称", "ShortName_"));
        blockInfo.slot2(chunkStyle.getString2("单据类型", "TBName_"));

        VuiBlock3201 blockPur = new VuiBlock3201(chunk);
        blockPur.slot0(commonStyle.getCustomString("采购单号", "PurNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_")));
        blockPur.slot1(chunkStyle.getString2("币别", "Currency_"));
        blockPur.slot2(commonStyle.getCustomString("金额", "Amount_",
                () -> new UISpan().setRole("amount").setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString()));

        VuiBlock3201 blockUnit = new VuiBlock3201(chunk);
        blockUnit.slot0(chunkStyle.getString2("单位", "Unit_"));
        blockUnit.slot1(chunkStyle.getString2("仓别", "CWCode_"));
        blockUnit.slot2(chunkStyle.getNumber("数量", "Num_"));

        VuiBlock1201 blockPrice = new VuiBlock1201(chunk);
        blockPrice.slot0(chunkStyle.getNumber("单价", "OriUP_"));
        // The name-and-specification block is built from the current row's PartCode_.
        new VuiBlock1101(chunk).slot0(commonStyle.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
    }


    /**
     * Lays out one phone card per bill with a two-part checkbox value TBNo_`SupCode_, matching
     * defaultGrid.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

        // 第一块内容
        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("SupCode_")));
        block.slot1(commonStyle.getCustomString("", "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

        // 第二块内容
        VuiBlock3201 blockInfo = new VuiBlock3201(chunk);
        blockInfo.slot0(chunkStyle.getString2("供应商简称", "ShortName_"));
        blockInfo.slot1(chunkStyle.getString2("单据日期", "TBDate_"));
        blockInfo.slot2(chunkStyle.getString2("单据类型", "TBName_"));

        VuiBlock3201 blockAmount = new VuiBlock3201(chunk);
        blockAmount.slot0(chunkStyle.getString2("摘要", "Subject_"));
        blockAmount.slot1(commonStyle.getCustomString("金额", "Amount_",
                () -> new UISpan().setRole("amount").setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_"))).toString()));
        blockAmount.slot2(chunkStyle.getString2("备注", "Remark_"));
    }

    /**
     * Builds the per-bill desktop grid; each checkbox value joins bill number and supplier code
     * with a backtick, e.g. bill AB001 of supplier S01 gives "AB001`S01".
     */
    private void defaultGrid(DataGrid grid) {
        // 序号
        new ItField(grid);

        // 选择
        AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
        // Every row's checkbox shares the name "checkBoxName", which importTB reads with
        // getParameterValues and the footer's check-all targets by id.
        select.createText(((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                record.getString("TBNo_"), record.getString("SupCode_"))));
        // 单据号
        TBLinkField col1 = new TBLinkField(grid, "业务单号", "TBNo_");
        col1.setShortName("");
        // 供应商
        new StringField(grid, "供应商简称", "ShortName_", 5);
        // 单据日期
        new DateField(grid, "单据日期", "TBDate_");
        // 单据类型
        new StringField(grid, "单据类型", "TBName_", 5);
        new StringField(grid, "摘要", "Subject_", 7);
        // 金额
        DoubleField col5 = new DoubleField(grid, "金额", "Amount_");
        // Amounts are wrapped in role='amount' elements and formatted with "#.##", which drops
        // trailing zeros, e.g. 3.0 prints as "3" and 12.5 as "12.5".
        col5.createText((record, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
        });

        // 备注
        new StringField(grid, "备注", "Remark_", 8);
    }

    /**
     * Builds the per-detail desktop grid; checkboxes add the line number It_ as a third part, e.g.
     * "AB001`S01`2", so a single line of a bill can be picked.
     */
    private void detailGrid(DataGrid grid) {
        // 序号
        new ItField(grid);

        // 选择
        AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
        select.createText(((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                record.getString("TBNo_"), record.getString("SupCode_"), record.getString("It_"))));
        // 单据号
        TBLinkField col1 = new TBLinkField(grid, "业务单号", "TBNo_", "It_");
        col1.setShortName("");
        // 单据日期
        new DateField(grid, "单据日期", "TBDate_");

        // 供应商
        new StringField(grid, "供应商简称", "ShortName_", 5);
        // 单据类型
        new StringField(grid, "单据类型", "TBName_", 5);
        // The purchase order number is rendered as a link like the bill number.
        new TBLinkField(grid, "采购单号", "PurNo_");

        new StringField(grid, "币别", "Currency_", 3);
        // 品名规格
        new DescSpecField(grid, "品名规格", "descSpec");
        new StringField(grid, "单位", "Unit_", 3);
        new StringField(grid, "仓别", "CWCode_", 4);
        // Quantity and unit price are plain string columns, so they appear unformatted.
        new StringField(grid, "数量", "Num_", 4);
        new StringField(grid, "单价", "OriUP_", 4);
        // 金额
        DoubleField col5 = new DoubleField(grid, "金额", "Amount_");
        col5.createText((record, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
        });
        // 备注
        new StringField(grid, "备注", "Remark_", 7);
    }

    /**
     * 导出处理
     */
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue with this form's simple name and the export route;
        // the service id and export key arrive as the parameters set on the export link in
        // execute.
        return new ExportExcelQueue(this).export(FrmAPSourceToCP.class.getSimpleName(), "FrmAPSourceToCP.export");
    }

    /**
     * Turns the checked rows into a reconciliation bill; every failure path stores a message in
     * the buffer and redirects back to the search page, which shows it once.
     */
    public IPage importTB() {
        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPSourceToCP");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify")) {
            // The selection is rebuilt from the buffered JSON rather than from the posted hidden
            // field.
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet();
            if (!Utils.isEmpty(selectSource))
                ds.setJson(selectSource);
            // An empty selection, which is what a page shown without a query stores, forces the
            // user to search again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmAPSourceToCP");
            }

            // Starts as the SupCode_ value held in the buffer; when that is non-empty, every
            // checked item must carry the same supplier.
            String supCode = buff.getString("SupCode_");
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            DataSet newData = new DataSet();
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmAPSourceToCP");
            } else {
                for (String item : items) {
                    // The parts are TBNo_ at index 0, SupCode_ at index 1 and, in detail mode
                    // only, It_ at index 2.
                    String[] arr = item.split("`");
                    // With no supplier in the buffer, the first item sets supCode at the end of
                    // the loop and each later item is compared with it, e.g. items from S01 then
                    // S02 fail on the second item.
                    if (!Utils.isEmpty(supCode) && !supCode.equals(arr[1])) {
                        buff.setValue("msg", "请选择相同的厂商进行对账作业！");
                        return new RedirectPage(this, "FrmAPSourceToCP");
                    }

                    if (EnableDetailCreateCRCP.isOn(this)) {
                        // Only items found in the buffered rows are copied into newData; a value
                        // with no match is skipped without a message.
                        if (ds.locate("TBNo_;It_", arr[0], arr[2])) {
                            newData.append();
                            newData.copyRecord(ds.current());
                        }
                    } else {
                        if (ds.locate("TBNo_", arr[0])) {
                            newData.append();
                            newData.copyRecord(ds.current());
                        }
                    }
                    // Remembers this item's supplier so the next item is checked against it.
                    supCode = arr[1];
                }

                // Reached when the checked values carry an empty supplier part and the buffer held
                // none either.
                if (Utils.isEmpty(supCode)) {
                    buff.setValue("msg", "供应商代码不允许为空！");
                    return new RedirectPage(this, "FrmAPSourceToCP");
                }
            }

            // 对账调用
            ServiceSign svr = FinanceServices.SvrTranCPBill.reconciliationCompleted.callLocal(this, DataRow.of("SupCode_", supCode, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAPSourceToCP");
            }
            // The new bill number goes into the modify page's buffer as its message and is passed
            // as the tbNo parameter of the redirect.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            buffModify.setValue("msg", String.format("生成应付对账单：%s", tbNo));
            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
        }
    }

    @Override
    public String _call(String procedure) throws Exception {
        // Procedure calls are routed through the base class's default dispatch.
        return super.callDefault(procedure);
    }

}
