package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.APDataSourceImpl;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Saves edits posted as JSON in the "data" parameter by merging them into a fresh download of
     * the bill, instead of trusting the posted rows as the full record.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        var val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmTranCPBill.modify")) {
            // The bill number comes from the posted JSON, not from the memory buffer that the
            // other actions read.
            var tbNo = dataSet.head().getString("TBNo_");
            // Only an exact empty string is rejected here; any other value is handed to the
            // download service to check.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svrDownload = new LocalService(this, FinanceServices.SvrTranCPBill.download.id());
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svrDownload.dataOut();
            // Header fields posted by the page overwrite the downloaded header, so any head field
            // the page sends is written back through modify.
            dataOut.head().copyValues(dataSet.head());
            // Only Remark_ and Subject_ are copied onto body rows; every other body field keeps
            // its stored value whatever the page posted.
            var defs = new FieldDefs();
            for (var code : Arrays.asList("Remark_", "Subject_"))
                defs.add(code);
            dataSet.first();
            // Each posted row must already exist in the stored bill by It_; one unknown It_ aborts
            // the save before modify is called, so nothing partial is written.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrTranCPBill.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the body rows listed in the "it" parameters from the bill whose number is held in
     * the user's buffer, along with rows that share their source document.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 调用下载服务
            ServiceSign svrDownload = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                // The result is set to true even on failure, as it is after the modify call below.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var ds = svrDownload.dataOut();
            var its = getRequest().getParameterValues("it");
            if (its != null) {
                var data = new DataSet();
                for (var it : its) {
                    // Only rows whose It_ matches a posted "it" value are touched; unknown values
                    // are skipped silently, and an absent "it" parameter leaves ds unchanged
                    // before the modify call.
                    if (ds.locate("It_", it)) {
                        // A TC-sourced row queues its SrcNo_ so every other row from the same
                        // source document is removed too; with the detail option on, the same
                        // SrcNo_ can be queued twice, which only repeats a match in the sweep
                        // below.
                        if (TBType.TC.name().equals(ds.getString("SrcTB_"))) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        // The located row goes first, so the sweep below only has to catch its
                        // sibling rows that share SrcNo_.
                        ds.delete();
                    }
                }
                // The sweep only runs when at least one SrcNo_ was queued.
                if (!data.eof()) {
                    // Relies on ds being positioned before its first row after the deletes in the
                    // loop above; otherwise rows ahead of the cursor would be skipped.
                    while (ds.fetch()) {
                        // Matching is by SrcNo_ alone, so all detail rows of one source document
                        // leave the bill together.
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // 调用修改服务
            ServiceSign svrModify = FinanceServices.SvrTranCPBill.modify.callLocal(this, ds);
            if (svrModify.isFail()) {
                rm.setMessage(svrModify.message());
            } else {
                rm.setMessage("删除成功！");
            }
            // Success and failure both report true, so callers tell them apart only by the message
            // text.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Lists one link per APDataSourceImpl bean, each carrying the current bill and supplier so the
     * chosen source form can import into this bill.
     */
    public IPage selectSource() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "修改应付对单");
        header.setPageTitle("选择明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIDiv select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var supCode = jspPage.getValue(buff, "supCode");
            new UISpan(select).setText("请选择您要导入的数据类型：");
            String[] items = Application.getContext().getBeanNamesForType(APDataSourceImpl.class);
            for (String beanName : items) {
                APDataSourceImpl bean = Application.getContext().getBean(beanName, APDataSourceImpl.class);
                if (bean != null) {
                    UIUrl url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                    url.putParam("supCode", supCode);
                }
            }
        }
        return jspPage;
    }

    /**
     * Search page for source documents not yet reconciled; the checked rows are posted to importTB
     * together with the full search result in the hidden field.
     */
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "修改应付对账单");
        header.setPageTitle("选择明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.selectCP");
            var tbNo = buff.getString("tbNo");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults cover the last month up to today; readAll below replaces them with values
            // from the request or buffer when those are present.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // TBNo_ is set after readAll so the search form cannot override which bill is being
            // reconciled.
            search.current().setValue("TBNo_", tbNo);
            var svr = FinanceServices.SvrTranCPBill.selectSourceTB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmTranCPBill.importTB");
            // The whole result set travels with the form, so importTB works from what was shown
            // rather than running the query again.
            form.addHidden("selectSource", dataOut.json());
            form.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // With the detail option on, each checkbox carries TBNo_ and It_ joined by a
                // backtick, so detail lines are picked one by one; without it only TBNo_ is sent,
                // and whole documents are picked.
                if (EnableDetailCreateCRCP.isOn(this))
                    detailPhoneGrid(chunk, dataOut);
                else
                    defaultPhoneGrid(chunk, dataOut);
            } else {
                var grid = new VuiGrid(form);
                grid.templateId(this.getClass().getSimpleName() + "_selectCP_grid");
                grid.dataSet(dataOut);
                grid.strict(false);
                if (EnableDetailCreateCRCP.isOn(this))
                    detailGrid(grid, dataOut);
                else
                    defaultGrid(grid, dataOut);
            }
            // The message is cleared after it is shown, so it appears once only.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();
        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            // Value format is "TBNo`It", for example "AB001`3"; the receiving side has to split on
            // the backtick.
            return dataOut.getString("TBNo_") + "`" + dataOut.getString("It_");
        }));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
        }));
        var block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
        block2.slot1(chunkStyle.getString2("单据类型", "TBName_"));
        block2.slot2(chunkStyle2.getCustomString("订单单号", "PurNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_");
        }));

        var block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString2("币别", "Currency_"));
        block3.slot1(chunkStyle.getNumber("金额", "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString2("单位", "Unit_"));
        var block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString2("仓别", "CWCode_"));
        block4.slot1(chunkStyle.getNumber("数量", "Num_"));
        block4.slot2(chunkStyle.getNumber("单价", "OriUP_"));
        new VuiBlock1101(chunk)
                .slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
    }

    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault style = chunk.defaultStyle();
        var style2 = new SsrChunkStyleCommon();
        var block1 = new VuiBlock2101(chunk);
        block1.slot0(style.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_");
        }));
        block1.slot1(style2.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }));
        var block2 = new VuiBlock2101(chunk);
        block2.slot0(style.getRowString2("单据日期", "TBDate_"));
        block2.slot1(style.getRowString2("单据类型", "TBName_"));
        var block3 = new VuiBlock2101(chunk);
        block3.slot0(style.getRowString2("收款户名", "BankAccount_"));
        block3.slot1(style.getRowNumber("金额", "Amount_"));
        var block4 = new VuiBlock1101(chunk);
        block4.slot0(style.getRowString2("摘要", "Subject_"));
        var block5 = new VuiBlock1101(chunk);
        block5.slot0(style.getRowString2("备注", "Remark_"));
    }

    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        var style2 = new SsrGridStyleCommon();
        grid.strict(false);
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                    dataOut.getString("TBNo_"));
        }, 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }, 6));
        grid.addBlock(style.getString("单据日期", "TBDate_", 5));
        grid.addBlock(style.getString("单据类型", "TBName_", 5));
        grid.addBlock(style.getString("摘要", "Subject_", 7));
        grid.addBlock(style.getNumber("金额", "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("收款户名", "BankAccount_", 7));
        grid.addBlock(style.getString("备注", "Remark_", 8));
        grid.loadConfig(this);
    }
}
