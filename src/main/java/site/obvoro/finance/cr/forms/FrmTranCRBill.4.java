package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    /**
     * Nothing in this class reads or writes this map; the import loop uses a local variable of the
     * same name.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * 新增明细
     */
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改应收对账单");
        header.setPageTitle("选择明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2');");

        // This buffer key is shared with modify, importTB and appendBody; tbNo, the stored source
        // list and the pending message all travel through it between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            String tbNo = buff.getString("tbNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults cover the last month up to today; submitted values replace them when the
            // form is read.
            DataRow dataIn = new DataRow()
                    .setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCRBill.selectCR").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectCR_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("管理编号", "ManageNo_").autofocus(true)));
            search.addBlock(formStyle.getString("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(formStyle.getString("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The document number is set after readAll so that request parameters cannot replace
            // the one held in the buffer.
            search.dataRow().setValue("TBNo_", tbNo);

            ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceTB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The full query result is kept as JSON so importTB can rebuild the selected rows; a
            // later search overwrites it.
            buff.setValue("selectSource", dataOut.json());

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRBill.importTB");
            form1.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                VuiGrid grid = new VuiGrid(form1);
                grid.templateId(this.getClass().getSimpleName() + "_selectCR_grid");
                grid.dataSet(dataOut);
                // The detail option switches both the columns and the checkbox value format; it
                // must match the branch taken in importTB.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
            }
            // The message left by importTB or appendBody is shown once and then cleared, so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // chunk
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 头部块
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // One checkbox per detail line; the value format must match the split in importTB.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("It_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_","It_")));

        // 第二行
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期","TBDate_"));
        block2.slot1(chunkStyle.getString2("单据类型","TBName_"));
        block2.slot2(chunkStyle2.getCustomString("订单单号","OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));

        // 第三行
        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString2("币别","Currency_"));
        block3.slot1(chunkStyle.getNumber("金额","Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString2("单位","Unit_"));

        // 第四行
        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString2("仓别","CWCode_"));
        block4.slot1(chunkStyle.getNumber("数量","Num_"));
        block4.slot2(chunkStyle.getNumber("单价","OriUP_"));

        // 描述行1
        new VuiBlock1101(chunk).slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());

        // 描述行2
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注","Remark_"));
    }

    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // chunk
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 头部块
        VuiBlock2101 block = new VuiBlock2101(chunk);
        // Without the detail option one checkbox stands for a whole document, so only the document
        // number is submitted.
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

        // 第二行
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期","TBDate_"));
        block2.slot1(chunkStyle.getNumber("金额","Amount_").formatStyle("0.00"));
        block2.slot2(chunkStyle.getString2("管理编号","ManageNo_"));

        // 描述行1
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("单据类型","TBName_"));

        // 描述行2
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("摘要","Subject_"));
    }

    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        // grid
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />", dataOut.getString("TBNo_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号","TBNo_",() -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
        grid.addBlock(style.getString("单据日期","TBDate_", 4));
        grid.addBlock(style.getString("单据类型","TBName_", 5));
        grid.addBlock(style.getString("管理编号","ManageNo_", 5));
        grid.addBlock(style.getString("摘要","Subject_", 7));
        grid.addBlock(style.getNumber("金额","Amount_", 4).formatStyle("0.00"));
        grid.loadConfig(this);
    }

    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        // grid
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);
        // With the detail option on, each checkbox value is the document number and line number
        // joined by a backquote, for example "AB001`3"; importTB splits on that backquote, so both
        // sides must use the same separator.
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />", dataOut.getString("TBNo_"), dataOut.getString("It_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号","TBNo_",() -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString("单据日期","TBDate_", 4));
        grid.addBlock(style.getString("单据类型","TBName_", 5));
        grid.addBlock(style2.getCustomString("订单单号","OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_"), 6));
        grid.addBlock(style.getString("币别","Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_"));
        grid.addBlock(style.getString("单位","Unit_", 3));
        grid.addBlock(style.getString("仓别","CWCode_", 4));
        grid.addBlock(style.getNumber("数量","Num_", 4));
        grid.addBlock(style.getNumber("单价","OriUP_", 4));
        grid.addBlock(style.getNumber("金额","Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("备注","Remark_", 7));
        grid.loadConfig(this);
    }

    /**
     * 导入勾选的原始单据明细
     */
    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // A browser sends no checkBoxName parameter at all when nothing is checked, so null is
            // the usual empty case.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            // Rows are taken from the list that selectCR stored in the shared buffer, not from the
            // request, so only rows that were actually listed can be imported; a checked value
            // that no longer matches is silently dropped by locate.
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty or missing stored list means selectCR was not run in this buffer, so the
            // user is sent back to search again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            DataSet newData = new DataSet();
            for (String item : items) {
                // The option is read again here rather than carried from selectCR, so toggling it
                // between listing and import makes the checkbox values and the locate keys
                // disagree.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // Splitting "AB001`3" gives ["AB001", "3"]; a value with no backquote leaves
                    // arr[1] out of range, so the checkbox format and the option must agree
                    // between the listing and the import.
                    String[] arr = item.split("`");
                    if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            ServiceSign svr = null;
            // Both services receive the same input shape, the current document number plus the
            // selected rows as JSON, and differ only by whole-document or per-line import.
            if (EnableDetailCreateCRCP.isOn(this))
                svr = FinanceServices.SvrTranCRBill.importSrcTBDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            else
                svr = FinanceServices.SvrTranCRBill.importTB.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            // On failure the user goes back to the selection page with the service message instead
            // of the edit page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmTranCRBill.modify");
        }
    }

    /**
     * 按摘要与金额新增一行明细
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff,"tbNo");
            // An empty tbNo means the buffer has expired or was never filled, and saving would
            // attach the line to no document.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            // The service takes the document number from the head and one body row holding only
            // the summary and amount.
            dataOut.append();
            dataOut.setValue("Subject_",getRequest().getParameter("subject"));
            // A missing or non-numeric amount is saved as 0.0 rather than rejected.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0));
            ServiceSign svr = FinanceServices.SvrTranCRBill.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg",svr.message());
            } else {
                buff.setValue("msg","新增成功！");
            }
            // Redirects whether or not saving succeeded; the outcome is passed only through the
            // buffered message.
            return new RedirectPage(this, String.format("FrmTranCRBill.modify?tbNo=%s", tbNo));
        }
    }
}
