/*
 * Web pages for adjustment documents that raise or lower amounts on sales lines (GR type) or
 * purchase lines. Subclasses supply the document type, object label, picker dialog, object lookup
 * service and toolbar links. execute lists documents, selectObj and appendHead create a header,
 * and modify shows and edits one document. selectSrc lists source lines, appendBody adds the
 * picked lines, and saveData and deleteBody answer the edit page's scripts with JSON. User memory
 * buffers keyed by id plus ".modify", ".selectSrc" and ".append" carry the document number, form
 * data and messages between requests, so modify must run before the body operations.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Subclasses fix the document type and the counterparty kind; every page below reads them through
 * the abstract getters.
 */
public abstract class FrmPsiAdjust extends CustomForm {

    /**
     * Caption for the customer or supplier field, used in the list search, the list grid, the edit
     * form and the source search.
     */
    protected abstract String getObjLabel();

    /**
     * Picker dialog attached to the counterparty code field in the list search and the edit form.
     */
    protected abstract String getDialog();

    /**
     * Document type code stored in tb_; when it equals TBType.GR, the pages use customer fields,
     * otherwise supplier fields.
     */
    protected abstract String getTB();

    // 创建创建后操作的菜单
    protected abstract void createSheetUrl(UIToolbar toolBar);

    /**
     * Page id of the counterparty selection page; selectObj both fills the buffer stored under
     * this key and redirects to it.
     */
    protected abstract String getBaseInfo();

    /**
     * Service that appendHead calls with Code_ to read the chosen counterparty; its output must
     * carry Code_ and TaxRate_.
     */
    protected abstract ServiceSign getObjSign();

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        // The help text depends on the page id, not on getTB.
        if ("FrmTranGR".equals(getId()))
            help.addLine("对销售单明细进行金额的增加或者减少的调整");
        else
            help.addLine("对进货单明细进行金额的增加或者减少的调整");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", getId() + ".selectObj");

        // The buffer keyed by this page id keeps the search values, so the last filter is restored
        // on the next visit.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId())) {
            // 默认查找本月的单据
            DataRow headIn = new DataRow();
            // Defaults cover the current calendar month; for a visit on the 15th, the range runs
            // from the 1st to the month's last day unless the form overrides it.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("tb_", getTB());
            headIn.setValue("status_", "-2");

            // 搜索表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(this.getId());
            form.buffer(buff);
            // The form writes user input and buffered values into headIn, which is then sent
            // unchanged to the search service.
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(this.getClass().getSimpleName() + "_execute");
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString("单据编号", "tb_no_"));
            form.addBlock(style.getDate("起始日期", "dateFrom").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "dateTo").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName(this.getObjLabel(), "obj_code_", this.getDialog()));
            form.addBlock(style.getString("查询条件", "searchText_"));
            form.addBlock(style.getCodeName("制单人员", "create_user_", DialogConfig.showUserDialog()));
            form.addBlock(StatusField.get("status_"));
            form.loadConfig(this);
            // readAll must come after the defaults above so that submitted or buffered values
            // replace them.
            form.readAll(getRequest(), "submit");

            // 获取单据列表
            ServiceSign svr = FinanceServices.SvrPsiAdjust.search.callLocal(this, headIn);
            // A failed search shows the service message and returns the page without a grid.
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            DataSet dataOut = svr.dataOut();

            boolean isGR = this.getTB().equals(TBType.GR.name());
            // 创建页面
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // 单据编号
            TBNoField col1 = new TBNoField(grid, "单据编号", "tb_no_", "status_");
            col1.setShortName("");
            // Each number links to this page's modify action with tbNo, which is how modify learns
            // which document to open.
            col1.createUrl((record, urlField) -> {
                urlField.setSite(String.format("%s.modify", this.getId()));
                urlField.putParam("tbNo", record.getString("tb_no_"));
            });

            // 单据日期
            DateField col2 = new DateField(grid, "单据日期", "tb_date_");
            // 客户/供应商名称
            AbstractField col3 = null;
            // Customer fields for sales adjustments and supplier fields otherwise, both bound to
            // obj_code_ and obj_name_.
            if (isGR)
                col3 = new CusField(grid, this.getObjLabel(), "obj_code_", "obj_name_");
            else
                col3 = new SupField(grid, this.getObjLabel(), "obj_code_", "obj_name_");
            // 经手人员
            UserField col4 = new UserField(grid, "主责业务", "sales_code_", "sales_name_");

            DoubleField col5 = new DoubleField(grid, "调整金额", "amount_", 4);

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The remark link toggles the hidden second line of the same record, whose element id
            // is built from the record number.
            opera2.createUrl((source, urlField) -> {
                urlField.setSite(String.format("javascript:displaySwitchID('tr%d_1')", source.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // 备注
            new StringField(line1, "备注", "remark_", 2).setReadonly(true);
            // The remark cell spans all master columns but one; with seven master fields it spans
            // six, and the blank first cell fills the remaining column.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the fields are regrouped into three lines; on desktop the remark line is
            // shown only when remark_ is not empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // The total adds amount_ over every returned row, so signed adjustments offset: 100
            // and -30 give 70.
            double sum = dataOut.records().stream().mapToDouble(item -> item.getDouble("amount_")).sum();
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sum);

            this.createSheetUrl(toolBar);

            // 显示返回的提示
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by another action is shown once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 选择单据
    public IPage selectObj() {
        String src = String.format("%s.append", getId());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), src)) {
            // Clearing removes a code left from an earlier selection, so appendHead does not pick
            // up a stale counterparty.
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getBaseInfo())) {
            buff.setValue("selectTitle", String.format("登记%s", getName()));
            // selectTitle, proirPage and selectTarget tell the selection page its caption, its
            // return page and where to send the chosen code.
            buff.setValue("proirPage", this.getId());
            String tb = getTB();

            // 客户
            if (TBType.GR.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendHead", this.getId()));

                // Only sales adjustments set salesMode, to "0".
                buff.setValue("salesMode", "0");
            } else // 供应商
                buff.setValue("selectTarget", String.format("%s.appendHead", this.getId()));
        }
        return new RedirectPage(this, this.getBaseInfo());
    }

    /**
     * 增加单头（创建整张单据）
     */
    public IPage appendHead() throws Exception {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".append")) {
            // 取得客户/供应商代码
            String code = jspPage.getValue(buff, "code");

            // 取相关资料
            ServiceSign svr = this.getObjSign().callLocal(this, new DataRow().setValue("Code_", code));
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The code is taken from the service output rather than from the buffer, so the header
            // stores the code the service returned.
            String objCode = dataOut.getString("Code_");

            DataSet dataIn = new DataSet();
            DataRow head = dataIn.head();
            // A new header starts as status 0 (draft) with zero amount and tax, today's date, the
            // current user as sales person, and rate 1 in CNY.
            head.setValue("tb_date_", new FastDate());
            head.setValue("sales_code_", this.getUserCode());
            head.setValue("obj_code_", objCode);
            head.setValue("ex_rate_", 1).setValue("currency_", "CNY");
            head.setValue("tb_", this.getTB()).setValue("status_", 0);
            head.setValue("fianl_", false).setValue("amount_", 0);
            // 使用取到的客户或供应商的缺省税率
            head.setValue("tax_rate_", dataOut.getDouble("TaxRate_")).setValue("tax_", 0);
            svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }

            // The save service returns the assigned tb_no_, which becomes the tbNo parameter of
            // the edit page.
            return new RedirectPage(this, String.format("%s.modify?tbNo=%s", this.getId(), svr.dataOut().head().getString("tb_no_")));
        }
    }

    // 修改
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), getName());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("金额为正数时为调整增加，为负数时则为调整减少");
        if ("FrmTranGR".equals(this.getId())) {
            section.addLine("生效后会往对应销售单明细中插入对应商品的明细，并且金额为调整金额");
        } else {
            section.addLine("生效后会往对应进货单明细中插入对应商品的明细，并且金额为调整金额");
        }

        String target = this.getId() + ".modify";
        // buff holds tbNo, msg and formData for this document; buff2 holds the last source number
        // for selectSrc.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".selectSrc")) {
            // getValue on the ".modify" buffer is where saveData, deleteBody and appendBody later
            // look for the same tbNo.
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            // Each button carries a target status in its data: save, 1, -1 and 0.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + this.getId() + ".saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 自动填值，调整状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrPsiAdjust.updateStatus.callLocal(this, new DataRow().setValue("status_", updateStatus).setValue("tb_no_", tbNo));
                // The message names the pressed button and reports success or the service's
                // reason.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg)))) {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }
            // getDataOutElseThrow raises an error instead of returning when the download fails, so
            // the rest of the page can assume data.
            DataSet dataOut = FinanceServices.SvrPsiAdjust.download.callLocal(this, new DataRow().setValue("tb_no_", tbNo)).getDataOutElseThrow();

            new StringField(search, "单号", "tb_no_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            CodeNameField fdObj = new CodeNameField(search, this.getObjLabel(), "obj_code_").setNameField("obj_name_");
            fdObj.setDialog(this.getDialog());

            // 单据金额
            new DoubleField(search, "调整总额", "amount_").setReadonly(true);
            new DoubleField(search, "税率", "tax_rate_").setOninput("onThEdit(this)");
            new DoubleField(search, "税金", "tax_");

            // 单据日期
            new DateField(search, "单据日期", "tb_date_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            new StringField(search, "备注", "remark_");
            new UserField(search, "经手人", "sales_code_", "sales_name_").setReadonly(true);
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);

            // 根据单据状态修改页面样式
            int status = dataOut.head().getInt("status_");
            // The status is copied into the hidden Status_ field, which the page scripts can read.
            search.current().setValue("Status_", status);
            // Status 0 keeps save, activate and void and drops revoke; any other status keeps only
            // revoke, and -1 drops that as well.
            if (0 == status) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 已作废的单据不可撤销
                if (-1 == status) {
                    search.getButtons().remove(bt3);
                }
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/FrmTranGRGP_modify.js");
            jspPage.addScriptCode((html) -> {
                // The status and the auto-save interval are passed to the page scripts so they can
                // set up editing for this document.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Header values are copied into the form after the fields exist, filling every field
            // declared above.
            search.current().copyValues(dataOut.head());

            // 明细列表
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A large page size puts all lines on one page, so the grid submits and edits the
            // whole body at once.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "it_", 2);
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Subject, amount and remark are editable only while the status is 0.
            col1.setReadonly(status != 0);
            DescSpecField col5 = new DescSpecField(grid, "品名规格", "part_code_");
            col5.setDescField("desc_");
            col5.setSpecField("spec_");
            TBLinkField col3 = new TBLinkField(grid, "源单号", "src_no_", "src_it_");
            DoubleField col2 = new DoubleField(grid, "调整金额", "amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);

            StringField col4 = new StringField(grid, "备注", "remark_", 10);
            col4.setReadonly(status != 0);
            OperaField fdDelete = null;
            // 根据状态做相应显示
            if (0 == status) {
                // Delete links exist only for drafts; each calls deleteBody with the line's it_.
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete")
                        .setValue("删除")
                        .setShortName("");
                fdDelete.createUrl((source, urlField) -> {
                    String site = "javascript:deleteAlter('" + this.getId() + ".deleteBody',%s,'', delCallback)";
                    urlField.setSite(String.format(site, source.getInt("it_")));
                });
            }

            // 手机显示
            if (getClient().isPhone()) {
                // fdDelete is null unless the status is 0, so it is added to the phone line only
                // in that case.
                if (0 == status)
                    grid.addLine().addItem(it, col3, fdDelete);
                else
                    grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            if (0 == status) {
                // Keeps the src_no_ of the current downloaded line, or empty when there are no
                // lines; selectSrc pre-fills and locks that number.
                buff2.setValue("bNo", dataOut.eof() ? "" : dataOut.getString("src_no_")); // 增加这个用来记录上一个增加的是哪张单，下一次增加是默认的单号
                footer.addButton("调整作业", this.getId() + ".selectSrc");
            }

            // 如果生效，并且有凭证权限，则显示凭证信息
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            FastDate tbDate = dataOut.head().getFastDate("tb_date_");
            String accNo = dataOut.head().getString("to_acc_no_");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The voucher section appears only when the status is 1 and the user may run the
            // acc.data.input permission.
            if (1 == status && ps.isExecute()) {
                // Without a voucher number, the link opens the source records for this document
                // and date; otherwise it opens voucher accNo with "-1" appended, e.g. AB12 gives
                // AB12-1.
                if (Utils.isEmpty(accNo)) {
                    UrlRecord url = FinanceTools.FrmSourceRecordsUrl(this.getTB(), tbNo, tbDate, tbDate);
                    section2.addUrl(url);
                } else {
                    UrlRecord url = section2.addUrl();
                    url.setName("查看会计凭证");
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
            // 缓存显示clientMsg
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The header is stored as JSON so that selectSrc can rebuild the counterparty,
            // document number and type without downloading again.
            buff.setValue("formData", dataOut.head().json());
        }
        return jspPage;
    }

    // 保存单据
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // 获取前台提交的单据数据
        String val = getRequest().getParameter("data");
        // 前方数据写入Json
        DataSet dataSet = new DataSet().setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // The document number comes only from the ".modify" buffer, never from the request.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            ServiceSign svr = FinanceServices.SvrPsiAdjust.download.callLocal(this, new DataRow().setValue("tb_no_", tbNo));
            if (svr.isFail(msg -> rm.setMessage(msg)))
                return jsonPage;
            DataSet dataOut = svr.dataOut();
            // Posted header values overwrite the downloaded header, while fields that were not
            // posted keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only these four columns are taken from each posted line; source links, part codes
            // and the other columns keep their downloaded values.
            String[] defs = new String[]{"it_", "subject_", "amount_", "remark_"};
            for (dataSet.first(); dataSet.fetch(); ) {
                // Lines are matched by it_. An unknown number such as 7 stops the save with a
                // not-found message before anything is written.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            // "reload" is set whether the save succeeded or failed.
            rm.setData("reload");
        }
        return jsonPage;
    }

    // 删除行
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws a DataValidateException when tbNo is empty, so the delete service is
            // never called without a document.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));

            String it = getRequest().getParameter("it");

            ServiceSign svr = FinanceServices.SvrPsiAdjust.deleteBody.callLocal(this, new DataRow().setValue("it_", it).setValue("tb_no_", tbNo));
            // On failure the message is read from the service's output data set.
            if (svr.isFail())
                rm.setMessage(svr.dataOut().message());
            else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }

            rm.setData("reload");
        }
        return jsonPage;
    }


    // 查找并返回下页
    @SuppressWarnings({"resource"})
    public IPage selectSrc() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String target = this.getId() + ".modify";
        header.addLeftMenu(target, "修改");
        header.setPageTitle("调整作业");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("请在对应需要调整的行 输入调整金额进行调整");
        section.addLine("点击列表行可快速填入金额");
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".selectSrc")) {
                // bNo is the source number kept by modify; when present it fixes the source-number
                // field.
                String bNo = jspPage.getValue(buff2, "bNo");

                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction(this.getId() + ".selectSrc");
                // formData was written by modify; opening this page first leaves it empty, and the
                // counterparty and type fields then stay blank.
                String formData = buff.getString("formData");
                DataRow data = new DataRow().setJson(formData);

                // The type is read from the stored header, not from getTB.
                boolean isGR = "GR".equals(data.getString("tb_"));

                // 客户/供应商代码名称
                CodeNameField fdCusCode = new CodeNameField(search, this.getObjLabel(), "obj_code_");
                fdCusCode.setNameField("obj_name_").setReadonly(true);

                // 起始日期
                DateField fdDateForm = new DateField(search, "起始日期", "dateFrom");
                fdDateForm.setPlaceholder("yyyy-MM-dd");
                fdDateForm.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateForm.setRequired(true);
                // Month defaults are set before readAll, so submitted or buffered dates replace
                // them.
                search.current().setValue(fdDateForm.getField(), new FastDate().toMonthBof());

                // 截至日期
                DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());

                String tbName = isGR ? "销售单号" : "进货单号";
                // 单号
                StringField fdTBNo = new StringField(search, tbName, "TBNo_");
                if (!Utils.isEmpty(bNo)) {
                    // 填入上一次单号
                    search.current().setValue("TBNo_", bNo);
                    fdTBNo.setReadonly(true);
                }
                new StringField(search, "对账单号", "BillNo_");

                // 查询
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                // 回填
                search.current().setValue("obj_code_", data.getString("obj_code_"));
                search.current().setValue("obj_name_", data.getString("obj_name_"));
                search.current().setValue("adjNo", data.getString("tb_no_"));
                search.current().setValue("tb_", data.getString("tb_"));

                ServiceSign svr = FinanceServices.SvrPsiAdjust.selectSrc.callLocal(this, search.current());
                if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form = new UIForm(jspPage.getContent());
                form.setAction(this.getId() + ".appendBody");
                form.setId("form2");
                DataGrid grid = jspPage.createGrid(form, dataOut);

                AbstractField select = new StringField(grid, "", "item").setAlign("center").setShortName("");
                // The checkbox value joins the source number, source line, part code, description
                // and specification with backticks; each part goes through htmlAttr.
                select.createText((source, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s`%s`%s`%s\" />",
                            htmlAttr(source.getString("TBNo_")),
                            htmlAttr(source.getString("It_")),
                            htmlAttr(source.getString("PartCode_")),
                            htmlAttr(source.getString("Desc_")),
                            htmlAttr(source.getString("Spec_"))
                    );
                });
                ItField it = new ItField(grid);
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col2 = new TBLinkField(grid, tbName, "TBNo_", "It_").setShortName("");
                AbstractField col3 = new TBLinkField(grid, "对账单号", "BillNo_").setShortName("");
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
                DoubleField col5 = new DoubleField(grid, "金额", "OriAmount_");
                DoubleField col6 = new DoubleField(grid, "调整金额", "amount_");
                // The amount column is editable; the page script takes it from here when the user
                // picks rows.
                col6.setReadonly(false);
                grid.getPages().setPageSize(500);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                jspPage.addScriptFile("js/arap/FrmTranGRGP_modify.js");
                jspPage.addScriptCode((html) -> {
                    html.println("$(document).on('click', '.dbgrid tr', selectTrClick);");
                });

                footer.addButton("调整完成", "javascript:submitSelectSrtData()");

                // 显示返回的提示
                String msg = jspPage.getValue(buff2, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Escapes the five characters that could end or break a double-quoted HTML attribute. Null
     * becomes an empty string. For example, a"b<c becomes a&quot;b&lt;c, so a product description
     * cannot close the checkbox value early.
     */
    private static String htmlAttr(String value) {
        if (value == null)
            return "";
        // The input length is a lower bound on the result, since escaping only lengthens it.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Appends the picked source lines to the document in the ".modify" buffer, saves them and
     * redirects back to the edit page with a message.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".selectSrc")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到请款单号！", "".equals(tbNo));

            // 从前台提交的勾选数据
            String[] items = getRequest().getParameterValues("item");
            // With no rows picked, a message goes to the ".modify" buffer, and the edit page reads
            // the number from that buffer.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请至少对一条数据输入调整金额，进行调整操作！");
                return new RedirectPage(this, target);
            }

            // 得到调整单相关资料
            ServiceSign svr = FinanceServices.SvrPsiAdjust.download.callLocal(this, new DataRow().setValue("tb_no_", tbNo));
            if (svr.isFail(msg -> buff.setValue("msg", msg)))
                return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));

            // 源单号（当选择所有行进行调整时，单号应该处于同一张源单）
            Set<String> srcNos = new HashSet<>();

            // 得到调整单的缺省信息
            DataSet dataOut = svr.dataOut();

            // Each item must split on backticks into at least six parts: source number, source
            // line, part code, description, specification and amount.
            for (String key : items) {
                // 将items中的数据分割，获得源单号、源单序、商品编号、品名、规格及调整金额
                String[] split = key.split("`");
                if (split.length < 6) {
                    buff.setValue("msg", "数据出错，请重新进行操作！");
                    return new RedirectPage(this, target);
                }
                // New lines are numbered by their record position; a document with two lines gives
                // the first added line it_ 3.
                dataOut.append();
                dataOut.setValue("tb_no_", tbNo).setValue("it_", dataOut.recNo());
                dataOut.setValue("src_no_", split[0]).setValue("src_it_", split[1]).setValue("part_code_", split[2]).setValue("desc_", split[3]).setValue("spec_", split[4]).setValue("amount_", split[5]);
                // Only a positive amount is described as an increase; 50 gives 增加金额 50, while 0 or
                // -20 are described as 减少.
                String changeStr = dataOut.getDouble("amount_") > 0 ? "增加" : "减少";
                dataOut.setValue("subject_", String.format("%s：%s金额 %s", this.getName(), changeStr, dataOut.getString("amount_")));
                srcNos.add(dataOut.getString("src_no_"));
            }

            // The source check runs after all items are appended but before saving, so a mixed
            // selection saves nothing and returns to selectSrc with a warning.
            if (srcNos.size() > 1) {
                buff2.setValue("msg", "请选择同一源单据的明细进行调整！");
                return new RedirectPage(this, String.format("%s.selectSrc", this.getId()));
            }

            svr = FinanceServices.SvrPsiAdjust.save.callLocal(this, dataOut);
            // A failure message is stored first; on success it is replaced by the completion
            // message shown by modify.
            if (!svr.isFail(msg -> buff.setValue("msg", msg)))
                buff.setValue("msg", "调整完成！");

            return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
        }
    }
}
