package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.ARDataSourceImpl;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "周强", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {
    /**
     * The class is a prototype-scoped bean, so each form instance gets its own map.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Change page for the bill number held in the user's ".modify" buffer. It shows the head
     * read-only except for the date and remark, lists the details (block view on phones, grid
     * otherwise), and on submit sends old and new head values to the change service.
     */
    public IPage change() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "内容");
        header.setPageTitle("变更");
        // 将输入的变更原因同步到隐藏字段
        jspPage.addScriptCode((html) -> {
            html.print("$('#ChangeReason_input').on('input', function(e){");
            html.print("    $('#ChangeReason_').val(e.target.value);");
            html.print("})");
        });
        // 添加帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("业务单据字段进行变更");

        // Two buffers are used. ".modify" holds the bill number and receives the success message,
        // and ".change" carries an error message back to this page after a failed change.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".change"})) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                // An empty bill number means the page was opened without going through modify
                // first.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("单号为空，请重新进入该页面！");
                    return jspPage;
                }
                // 显示主表数据
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                new StringField(search, "对账单号", "TBNo_").setReadonly(true);
                new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
                new DateField(search, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, "预估收款日", "DueDate_").setReadonly(true);
                new DoubleField(search, "本期应收", "Amount_").setReadonly(true);
                new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
                new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);
                new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values())
                        .setReadonly(true);
                new OptionField(search, "开票状态", "InvoiceStatus_")
                        .copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
                new StringField(search, "发票号", "InvoiceNo_").setReadonly(true);
                new StringField(search, "变更原因", "ChangeReason_").setHidden(true);
                new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
                new StringField(search, "备注", "Remark_");
                // 初始化数据
                DataRow headIn3 = new DataRow();
                headIn3.setValue("TBNo_", tbNo);
                ServiceSign svr3 = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn3);
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());

                // 添加变更原因
                search.readAll();
                UIFooter footer = jspPage.getFooter();
                UIText date_ = new UIText(footer).setText("变更原因：");
                UITextBox text = new UITextBox(date_);
                text.setId("ChangeReason_input");
                // 确定按钮
                footer.addButton("确认", String.format("javascript:submitForm('%s', 'add')", search.getId()));
                // 开始变更处理
                String submit = getRequest().getParameter("opera");
                // Only TBDate_ and Remark_ are treated as changeable. The entire current head is
                // recorded as the old data for comparison.
                if (submit != null && !"".equals(submit)) {
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));

                    DataSet oldSet = new DataSet();
                    oldSet.head().copyValues(search.current());

                    DataRow currenr = DataRow.of("TBNo_", getRequest().getParameter("TBNo_"), "ChangeReason_",
                            getRequest().getParameter("ChangeReason_"), "newData", newSet.json(), "oldData",
                            oldSet.json());

                    ServiceSign svr = FinanceServices.SvrChangeAll.change.callLocal(this, currenr);

                    if (svr.isFail()) {
                        // 变更失败，保存错误信息并返回变更页面
                        buff2.setValue("msg", svr.dataOut().message());
                        // On failure the user is redirected back here, and the message is shown
                        // once by the msg handling at the end of this method.
                        return new RedirectPage(this, FrmTranCRBill.class.getSimpleName() + ".change");
                    }

                    buff.setValue("msg", "变更成功！");
                    return new RedirectPage(this, FrmTranCRBill.class.getSimpleName() + ".modify");
                }
                // 判断客户端是否为手机
                if (this.getClient().isPhone()) {
                    // 创建SSR块视图
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    // 得到SSR的默认样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 第一行
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                    // 第二行
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                    // 第三行
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString2("单据类型", "TBName_"));
                    block3.slot1(chunkStyle2.getCustomString("增加额", "AddAmount_",
                            () -> "" + dataOut.getDouble("AddAmount_", -2)));
                    block3.slot2(chunkStyle2.getCustomString("减少额", "ReduceAmount_",
                            () -> "" + dataOut.getDouble("ReduceAmount_", -2)));
                    // 第四行
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getString2("本期应收", "Amount_"));
                    block4.slot1(chunkStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                    block4.slot2(chunkStyle2.getCustomString("销项税", "TaxAmount_",
                            () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                    // 第五行
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(chunkStyle2.getCustomString("冲账金额", "BillAmount_",
                            () -> "" + dataOut.getDouble("BillAmount_", -2)));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    // The large page size shows all detail lines on one page.
                    grid.getPages().setPageSize(10000);

                    StringField it = new StringField(grid, "序", "It_", 3);
                    it.setAlign("center");
                    StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                    col1.setAlign("center");
                    new TBLinkField(grid, "业务单号", "SrcNo_");
                    new StringField(grid, "摘要", "Subject_", 10);
                    new DoubleField(grid, "增加额", "AddAmount_");
                    new DoubleField(grid, "减少额", "ReduceAmount_");
                    // 改造主列
                    DoubleField col6 = new DoubleField(grid, "本期应收", "Amount_");

                    col6.createText((record1, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", record1.getString("Amount_"));
                    });

                    new DoubleField(grid, "冲账金额", "BillAmount_");
                    new DoubleField(grid, "销项税", "TaxAmount_");
                    RadioField col7 = new RadioField(grid, "冲账状态", "ARStatus_", 4);
                    col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                    StringField col13 = new StringField(grid, "发票金额", "IVAmount_", 4);
                    col13.setAlign("center").createUrl((record1, url) -> {
                        // A link is added only when the line has an invoiced amount. The detail
                        // key is TBNo_ and It_ joined by "-", for example bill AB001 line 3 gives
                        // "AB001-3".
                        if (record1.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCRInvoice.showIVDetail");
                            url.putParam("crNo", record1.getString("TBNo_") + "-" + record1.getString("It_"));
                            url.setTarget("FrmTranCRInvoice.showIVDetail");
                        }
                    });
                }

                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is cleared after it is shown so that it appears only once.
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Saves header fields and per-line Remark_/Subject_ edits posted as JSON in "data". The bill
     * is re-read from the service and only those two detail fields are copied onto it, so other
     * detail values in the request are never sent to modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            // 获取对账单号
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCRBill.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Header values from the request overwrite the downloaded head, so any head field the
            // client posts replaces the stored value.
            dataOut.head().copyValues(dataSet.head());

            // Only these field codes are copied per detail line; adding a field here makes it
            // editable through this endpoint.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted line must match an existing It_; one unknown sequence number aborts
                // the whole save before anything is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrTranCRBill.modify.callLocal(this, dataOut);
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
     * Deletes the detail lines whose It_ values come in the "it" parameters, then submits the
     * remaining bill through modify. The result is always reported with result=true, even on
     * failure, and only the message tells them apart.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // 移除业务单明细项
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameters nothing is removed, but the unchanged bill is still
            // submitted to modify.
            if (its != null) {
                DataSet data = new DataSet();
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        // 启用明细生成时，记录来源单号，以便一并删除同来源的其它明细
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }

                // data only has rows when the option is on and at least one line was found, so
                // this second pass is skipped otherwise.
                if (!data.eof()) {
                    // Iteration continues from the cursor left by the deletes above rather than
                    // starting again from first().
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // 提交
            ServiceSign svr2 = FinanceServices.SvrTranCRBill.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Lists one entry per ARDataSourceImpl bean registered in the Spring context. Each link
     * carries the current bill number so the chosen source page can add details to this bill.
     */
    public IPage selectSource() {
        // 创建主画面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改应收对账单");
        header.setPageTitle("选择明细");
        // 添加帮助信息
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");
        UIDiv select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                FrmTranCRBill.class.getSimpleName() + ".modify"})) {

            String tbNo = buff.getString("tbNo");
            // 生成超链至不同的查询画面
            new UISpan(select).setText("请选择您要导入的数据类型：");

            // This local array shadows the items field of the class.
            String[] items = Application.getContext().getBeanNamesForType(ARDataSourceImpl.class);
            for (String beanName : items) {
                ARDataSourceImpl bean = Application.getContext().getBean(beanName, ARDataSourceImpl.class);
                if (bean != null) {
                    UIUrl url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                }
            }
        }
        return jspPage;
    }
}
