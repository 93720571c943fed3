/*
 * Lets a user find source bill rows for receivable reconciliation by customer, date range and
 * transfer status, pick rows, and turn them into a receivable reconciliation bill. execute runs
 * the selectSourceToCR service, renders the rows as phone cards or a PC grid, and saves the result
 * JSON in a per-user buffer under "selectSource". importTB reads that saved JSON back, matches
 * each posted checkbox value to a saved row, and passes the matched rows to
 * reconciliationCompleted. So a search must run before importTB can work. The two actions also
 * pass status messages to each other through the buffer key "msg".
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmARManage", name = "应收对账作业", group = MenuGroupEnum.日常操作)
@Component
@Permission("acc.ar.manage")
@Scope("prototype")
@LastModified(main = "王小明", name = "陈建国", date = "2024-03-25")
public class FrmARSourceToCR extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");
        jspPage.addScriptFile("js/FrmPaidAP.js");

        // Plugins are gathered up front but are called only in the PC branch, to add grid columns.
        List<FrmARSourceToCR_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmARSourceToCR_executeImpl.class);

        // The buffer is keyed by user code and the form name, and importTB opens the same key.
        // That is how "selectSource" and "msg" travel between the two requests. try-with-resources
        // closes the buffer on every return path, including the early return after a failed
        // search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARSourceToCR")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // 查询字段
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());

            // 页面固定值
            DataRow current = new DataRow();
            // 抛转状态
            current.setValue("ToBill_", Utils.isEmpty(jspPage.getValue(buff, "ToBill_")) ? "0" : jspPage.getValue(buff, "ToBill_"));
            search.dataRow(current);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 单据状态
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // Tab keys are ordinals as strings and the labels are the constant names.
            // LinkedHashMap keeps the tabs in enum declaration order.
            for (IBillSource.ToBillTypeEnum toBillType : IBillSource.ToBillTypeEnum.values()) {
                tabMaps.put(String.valueOf(toBillType.ordinal()), toBillType.name());
            }

            // 单据状态切换
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("ToBill_", "SearchText_")).toMap(tabMaps);
            // The filter blocks stay hidden by default on phones. On other clients they use the
            // selectable display and a separate "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 客户简称
            search.addBlock(style
                            .getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog(), "true"})
                            .placeholder("请点击获取客户"))
                    .display(display);

            // 日期
            search.addBlock(style.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(display);
            // The defaults are a start date one month before today and an end date of today. Both
            // are set before loadConfig and readAll, which run after them.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1));
            search.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(display);
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            // When submit is false the service is not called. dataOut then stays an empty DataSet,
            // so the page shows an empty list and an empty selection is saved.
            boolean submit = search.readAll(this.getRequest(), "submit", "search");

            DataSet dataOut = new DataSet();
            if (submit) {
                // The whole search row is sent to the service, including CusCode_, TBDate_From,
                // TBDate_To and ToBill_.
                ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceToCR.callLocal(this, search.dataRow());
                // On failure the method returns before the buffer write further down. Any
                // "selectSource" left by an earlier search stays in place.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                    // 导出Excel插件
                    UISheetExportUrl exportSection = new UISheetExportUrl(toolBar);
                    // The export link points at export() and carries this call's service id and
                    // export key.
                    exportSection.addUrl().setSite("FrmARSourceToCR.export").setName("导出到Excel").putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                }
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmARSourceToCR.importTB");

            // The same EnableDetailCreateCRCP check decides the checkbox value format here and how
            // importTB parses it. Detail mode encodes TBNo_`CusCode_`It_, and default mode encodes
            // TBNo_`CusCode_.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                // 启用多属性对账
                if (EnableDetailCreateCRCP.isOn(this)) {
                    this.detailPhoneGrid(chunk, dataOut);
                } else {
                    // 数据源 - 默认
                    this.defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // 启用多属性对账
                if (EnableDetailCreateCRCP.isOn(this)) {
                    this.detailGrid(grid);
                } else {
                    // 数据源 - 默认
                    defaultGrid(grid);
                }
                // Plugin columns are appended after the built-in columns and before the grid is
                // bound to dataOut.
                pluginsList.forEach(item -> item.execute_attachField(grid));
                grid.setDataSet(dataOut);
            }

            // 已勾选明细的总金额
            double checkAmout = dataOut.records().stream()
                    .filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_")).sum();

            // 对账客户简称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            while (dataOut.fetch()) {
                dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("objCode")));
            }
            // The JSON goes both into a hidden field of form2 and into the buffer. importTB reads
            // only the buffer copy.
            form.addHidden("selectSource", dataOut.json());
            buff.setValue("selectSource", dataOut.json());
            // A message left by a redirect from importTB is shown once and then cleared, so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Selection controls and the submit button appear only on the 待抛转 tab, so other tabs
            // cannot reach importTB from this footer.
            if (current.getEnum("ToBill_", IBillSource.ToBillTypeEnum.class) == IBillSource.ToBillTypeEnum.待抛转) {
                UIFooter footer = jspPage.getFooter();
                // The target id matches the id given to every row checkbox.
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("智能选择", "javascript: showSummary()");
                // form2's action is FrmARSourceToCR.importTB, so this posts the checked
                // "checkBoxName" values there.
                footer.addButton("对账完成", "javascript:submitForm('form2');");
                if (this.getClient().isPhone()) {
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(
                        footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
            }
        }
        return jspPage;
    }

    /**
     * Detail-mode phone card. Each lambda reads dataOut.current() when rendered, so it shows the
     * row currently being drawn.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 第一行
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // 明细选择
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("CusCode_") + "`" + dataOut.getString("It_")));
        // 单据
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
        block2.slot1(chunkStyle.getString2("客户简称", "ShortName_"));
        block2.slot2(chunkStyle.getString2("单据类型", "TBName_"));

        // 第二行
        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle2.getCustomString("订单单号", "OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
        block3.slot1(chunkStyle.getString2("币别", "Currency_"));
        block3.slot2(chunkStyle2.getCustomString("金额", "Amount_",
                () -> new UISpan()
                        .setRole("amount")
                        .setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_")))
                        .toString()
        ));
        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString2("单位", "Unit_"));
        block4.slot1(chunkStyle.getString2("仓别", "CWCode_"));
        block4.slot2(chunkStyle.getNumber("数量", "Num_"));

        // 第三行
        VuiBlock1201 block5 = new VuiBlock1201(chunk);
        block5.slot0(chunkStyle.getNumber("单价", "OriUP_"));
        new VuiBlock1101(chunk).slot0(chunkStyle2
                .getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
    }

    /**
     * Default phone card. Its checkbox carries only bill number and customer, so importTB matches
     * rows by bill number alone.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // 数据源 - 默认
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 第一行
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // 明细选择
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("CusCode_")));
        // 单据
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("客户简称", "ShortName_"));
        block2.slot1(chunkStyle.getString2("单据日期", "TBDate_"));
        block2.slot2(chunkStyle.getString2("单据类型", "TBName_"));

        // 第二行
        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
        block3.slot1(chunkStyle.getString2("摘要", "Subject_"));
        block3.slot2(chunkStyle2.getCustomString("金额", "Amount_",
                () -> new UISpan()
                        .setRole("amount")
                        .setText(Utils.formatFloat("#.##", dataOut.getDouble("Amount_")))
                        .toString()
        ));
    }

    /**
     * Default PC grid with one row per bill. Its checkbox uses the same two-part value as
     * defaultPhoneGrid.
     */
    private void defaultGrid(DataGrid grid) {
        new ItField(grid);
        // 选择
        AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
        select.createText(((dataSet, html) -> {
            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />", dataSet.getString("TBNo_"), dataSet.getString("CusCode_"));
        }));
        // 业务单号
        TBLinkField col1 = new TBLinkField(grid, "业务单号", "TBNo_");
        col1.setShortName("");
        // 客户简称
        new StringField(grid, "客户简称", "ShortName_", 5);
        // 单据日期
        new DateField(grid, "单据日期", "TBDate_");
        // 单据类型
        new StringField(grid, "单据类型", "TBName_", 5);
        // 管理编号
        new StringField(grid, "管理编号", "ManageNo_", 5);
        // 摘要
        new StringField(grid, "摘要", "Subject_", 7);
        // 金额
        DoubleField col5 = new DoubleField(grid, "金额", "Amount_");
        // Wraps the amount in the same role='amount' marker that the phone layout uses, formatted
        // with "#.##".
        col5.createText((dataSet, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataSet.getDouble("Amount_")));
        });
    }

    /**
     * Detail PC grid with one row per bill line. The three-part checkbox value and the TBNo_/It_
     * link let importTB pick individual lines.
     */
    private void detailGrid(DataGrid grid) {
        new ItField(grid);
        // 选择
        AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
        select.createText(((dataSet, html) -> {
            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />", dataSet.getString("TBNo_"), dataSet.getString("CusCode_"), dataSet.getString("It_"));
        }));
        // 业务单号
        TBLinkField col1 = new TBLinkField(grid, "业务单号", "TBNo_", "It_");
        col1.setShortName("");
        // 单据日期
        new DateField(grid, "单据日期", "TBDate_");
        // 客户简称
        new StringField(grid, "客户简称", "ShortName_", 5);
        // 单据类型
        new StringField(grid, "单据类型", "TBName_", 5);
        // 订单单号
        new TBLinkField(grid, "订单单号", "OrdNo_");
        // 币别
        new StringField(grid, "币别", "Currency_", 3);
        // 品名规格
        new DescSpecField(grid, "品名规格", "descSpec");
        // 单位
        new StringField(grid, "单位", "Unit_", 3);
        // 仓别
        new StringField(grid, "仓别", "CWCode_", 4);
        // 数量
        new DoubleField(grid, "数量", "Num_", 4);
        // 单价
        new DoubleField(grid, "单价", "OriUP_", 4);
        // 金额
        DoubleField col5 = new DoubleField(grid, "金额", "Amount_");
        col5.createText((dataSet, html) -> {
            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataSet.getDouble("Amount_")));
        });
        // 备注
        new StringField(grid, "备注", "Remark_", 7);
    }

    // 导出功能
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmARSourceToCR", "FrmARSourceToCR.export");
    }

    // 根据勾选的原始明细生成应收对账单
    public IPage importTB() {
        // buff is shared with execute. buff2 belongs to FrmTranCRBill.modify and carries the
        // success message to that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmARSourceToCR");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCRBill.modify")) {
            // 已选择客户
            String cusCode = buff.getString("CusCode_");
            // 原始明细
            String selectSource = buff.getString("selectSource");
            // 原始单据数据集
            DataSet ds = new DataSet().setJson(selectSource);
            // The selection is empty when no search has run or the last search returned no rows.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            // 对账明细
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            // 循环原始订单明细，将需要对账的明细整出来
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // 客户验证逻辑
                if (!Utils.isEmpty(cusCode) && !cusCode.equals(arr[1])) {
                    buff.setValue("msg", "请选择相同的客户进行对账作业！");
                    return new RedirectPage(this, "FrmARSourceToCR");
                } else if (EnableDetailCreateCRCP.isOn(this)) {
                    // Only the first saved row matching the keys is copied. Items with no matching
                    // saved row are skipped without a message.
                    if (ds.locate("TBNo_;It_", new Object[]{arr[0], arr[2]})) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", new Object[]{arr[0]})) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
                cusCode = arr[1];
            }
            // This can only trigger when both the buffered customer and the customer part of the
            // last item are empty.
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "FrmARSourceToCR");
            }
            // Only the matched rows are sent, not the whole search result.
            ServiceSign svr = FinanceServices.SvrTranCRBill.reconciliationCompleted
                    .callLocal(this, DataRow.of("CusCode_", cusCode, "SelectSource", newData.json()));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmARSourceToCR");
            } else {
                // The new bill number comes from the result head and is passed to the modify page
                // as "tbNo".
                String tbNo = svr.dataOut().head().getString("TBNo_");
                buff2.setValue("msg", String.format("生成应收对账单：%s", tbNo));
                // 插入成功后 定位到应收对账单内
                return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
            }
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Extension point for extra PC grid columns. It is never invoked for phone layouts.
     */
    public interface FrmARSourceToCR_executeImpl extends PluginsImpl {
        void execute_attachField(DataGrid grid);
    }
}
