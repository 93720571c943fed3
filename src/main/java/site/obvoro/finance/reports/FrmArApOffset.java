/*
 * Drives the list, create, edit and line-picker pages for receivable/payable offset documents,
 * plus the JSON and redirect handlers that save them, delete their lines or change their status.
 * Each page or handler calls one or more FinanceServices.SvrArApOffset operations (search, save,
 * download, updateStatus, deleteBody, selectCR, selectCP) and renders or redirects from the
 * result. Pages share state through MemoryBuffer entries keyed by user code and a target such as
 * "<id>.append" or "<id>.modify". A handler writes a message there, and the next page shows it
 * once and clears it. modify stores the loaded header as formData, and selectCR/selectCP read it
 * back. Subclasses supply the document type code and the labels, dialogs and info pages for each
 * offset type, and the form id FrmTranRP selects the first two offset types instead of the third
 * and fourth.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.Arrays;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.ArApOffsetHEntity;
import site.obvoro.common.finance.entity.ArApOffsetHEntity.OffsetType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Abstract base for the offset forms; a concrete subclass fixes the document type and the per-type
 * captions and links, while the form id decides which pair of offset types is offered.
 */
@LastModified(main = "张三", name = "王五", date = "2024-03-28")
public abstract class FrmArApOffset extends CustomForm {
    /**
     * Document type code written into tb_ when a document is created in appendSave, and passed to
     * FinanceTools when linking to source records of an approved document.
     */
    abstract protected String getTB();

    /**
     * Caption for the source party (obj_code_/obj_name_) under the given offset type, used for
     * list columns, form fields and help text.
     */
    abstract protected String sourceLabel(ArApOffsetHEntity.OffsetType type);

    /**
     * Caption for the counter party (offset_code_/offset_name_) under the given offset type.
     */
    abstract protected String targetLabel(ArApOffsetHEntity.OffsetType type);

    /**
     * Dialog for choosing the source party; append always sets it, modify only while the
     * downloaded data set is at eof.
     */
    abstract protected String sourceDialog(ArApOffsetHEntity.OffsetType type);

    /**
     * Dialog for choosing the counter party on the edit page; the create page uses
     * clickShowOffsetDialog instead.
     */
    abstract protected String targetDialog(ArApOffsetHEntity.OffsetType type);

    /**
     * Page opened in a new window from a source-party name, with the party code passed as the code
     * parameter.
     */
    abstract protected String sourceInfo();

    /**
     * Page opened from a counter-party name for the given offset type, again with the code passed
     * as code.
     */
    abstract protected String targetInfo(ArApOffsetHEntity.OffsetType type);

    /**
     * Column caption for the out_no_ adjustment link in the edit grid.
     */
    abstract protected String sourceAdjust(ArApOffsetHEntity.OffsetType type);

    /**
     * Column caption for the in_no_ adjustment link in the edit grid.
     */
    abstract protected String targetAdjust(ArApOffsetHEntity.OffsetType type);

    /**
     * Reads search conditions into headIn and runs the search service inside the try. The finally
     * block then builds help text, the amount total, the phone chunk or PC grid, and the add
     * button from whatever data and headIn hold at that point.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // Both start empty so the finally block has non-null values to render even when the try
        // block ends early.
        DataSet data = new DataSet();
        DataRow headIn = new DataRow();
        // The form id alone picks the receivable variant; every other id gets the payable texts
        // and offset types.
        boolean isRP = "FrmTranRP".equals(this.getId());

        // The buffer is keyed by this form id, so the search conditions and the one-shot message
        // belong to this list page for this user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId())) {
            DataRow dataRow = new DataRow();
            // Defaults cover the current month, from its first day (toMonthBof) to its last day
            // (toMonthEof). A submitted search can replace them.
            dataRow.setValue("dateFrom", new FastDate().toMonthBof());
            dataRow.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            dataRow.setValue("status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            // On phones the optional filters start hidden and a phone template is used. On other
            // clients they are shown on selection and the _pc template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            form.action(this.getId());

            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("单据编号", "tb_no_").autofocus(true)).display(display);
            // The date range is fixed on the form and required, and each end must be yyyy-MM-dd
            // text.
            form.addBlock(style.getDateRange("建档时间", "dateFrom", "dateTo").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            var offsetType = style.getString("冲抵类型", "offset_type_");
            // FrmTranRP offers the first two OffsetType constants (indexes 0 and 1); any other id
            // offers indexes 2 and 3. The options are keyed by ordinal text, so the submitted
            // value is the ordinal.
            ArApOffsetHEntity.OffsetType[] offsetTypes = isRP ? Arrays.copyOfRange(ArApOffsetHEntity.OffsetType.values(), 0, 2) : Arrays.copyOfRange(ArApOffsetHEntity.OffsetType.values(), 2, 4);
            for (var item : offsetTypes) {
                offsetType.toMap(String.valueOf(item.ordinal()), item.name());
            }
            form.addBlock(offsetType).display(display);
            // The first offered type is the default. It is set after the options are built and
            // before readAll, so a submitted offset_type_ can replace it.
            dataRow.setValue("offset_type_", offsetTypes[0].ordinal());
            form.addBlock(StatusField.get("status_")).display(display);
            form.loadConfig(this);
            // Request values are read only when the submit field carries search; the search text
            // button is bound to SearchText_.
            form.readAll(getRequest(), "submit", "search");

            // The row filled by the form is the service input; getDataOutElseThrow throws when the
            // search service reports failure, which skips the message handling but not the finally
            // block.
            headIn = form.dataRow();
            data = FinanceServices.SvrArApOffset.search.callLocal(this, headIn).getDataOutElseThrow();
            // A message left by another handler is displayed once and then blanked, so a refresh
            // does not show it again.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The type comes from the search row and picks the party captions, the info links and
            // the add button's type parameter for the whole list.
            OffsetType ofType = headIn.getEnum("offset_type_", OffsetType.class);
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            if (isRP) {
                section.addLine("应收冲应收：将转出客户的应收款转移至转入客户");
                section.addLine("应收冲应付：将某客户的应收款冲抵某供应商的应付款，将应收款在客户和供应商之间进行转账，实现应收业务的调整，进行应收债权和应付债务的冲抵;");
            } else {
                section.addLine("应付冲应付：将转出供应商的应付款转移至转入供应商");
                section.addLine("应付冲应收：将某供应商的应付款冲抵某客户的应收款，将应付款在供应商和客户之间进行转账，实现应付业务的调整，进行应付债务和应收债权的冲抵");
            }

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // SumRecord adds amount_ over every row of data; with rows of 100 and 250.5 the
            // toolbar shows 350.5, and an empty result shows 0.
            SumRecord sum = new SumRecord(data);
            sum.addField("amount_").run();
            new StrongItem(sumSheet).setName("总金额").setValue(sum.getDouble("amount_"));

            UIForm gridform = new UIForm(jspPage.getContent());
            gridform.setId("gridform");
            // Phones get a chunk of blocks bound to the data set; other clients get a data grid
            // inside gridform.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                DataSet dataOut = data;
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The lambdas read dataOut's current row while the chunk renders it, so each card
                // links to its own document's modify page through tbNo.
                block.slot1(chunkCommonStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    var url = new UrlRecord();
                    url.setSite(this.getId() + ".modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("单据日期", "tb_date_"));
                // offset_type_ is stored as a number and rendered through the OffsetType constant
                // list, so the card shows the constant whose position matches the ordinal.
                block2.slot1(chunkStyle.getRowNumber("冲抵类型", "offset_type_").toList(OffsetType.values()));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("金额", "amount_"));

                var block4 = new VuiBlock2201(chunk);
                // Party names link to the info pages supplied by the subclass, opened in a new
                // window with the party code as code.
                block4.slot0(chunkCommonStyle.getCustomString(sourceLabel(ofType), "obj_name_", () -> {
                    var url = new UIUrl();
                    url.setText(dataOut.getString("obj_name_"));
                    url.setSite(sourceInfo());
                    url.putParam("code", dataOut.getString("obj_code_"))
                            .setTarget("_blank");
                    return url.toString();
                }));
                block4.slot1(chunkCommonStyle.getCustomString(targetLabel(ofType), "offset_name_", () -> {
                    var url = new UIUrl();
                    url.setText(dataOut.getString("offset_name_"));
                    url.setSite(targetInfo(ofType));
                    url.putParam("code", dataOut.getString("offset_code_"))
                            .setTarget("_blank");
                    return url.toString();
                }));
            } else {
                DataGrid grid = jspPage.createGrid(gridform, data);
                new ItField(grid);

                // The number column links to <id>.modify with tbNo taken from the row.
                AbstractField col1 = new TBNoField(grid, "单号", "tb_no_", "status_").setShortName("");
                col1.createUrl((record1, url) -> url.setSite(this.getId() + ".modify").putParam("tbNo", record1.getString("tb_no_")));
                new DateField(grid, "单据日期", "tb_date_");

                // Offset type is shown as a radio-style value over all OffsetType constants, not
                // only the pair offered in the search.
                RadioField col3 = new RadioField(grid, "冲抵类型", "offset_type_", 6);
                col3.add(OffsetType.values()).setAlign("center");

                AbstractField col4 = new StringField(grid, sourceLabel(ofType), "obj_name_", 6);
                col4.createUrl((row4, url) -> {
                    url.setSite(sourceInfo());
                    url.putParam("code", row4.getString("obj_code_")).setTarget("_blank");
                });
                StringField col5 = new StringField(grid, targetLabel(ofType), "offset_name_", 6);
                col5.createUrl((row4, url) -> {
                    url.setSite(targetInfo(ofType));
                    url.putParam("code", row4.getString("offset_code_")).setTarget("_blank");
                });
                new DoubleField(grid, "金额", "amount_", 6);
                OperaField opera = new OperaField(grid);
                opera.setWidth(3).setField("opera").setValue("备注").setName("备注").setShortName("");
                // The remark link toggles the record's second line; for record 3 it builds
                // javascript:displaySwitchID('tr3_1').
                opera.createUrl((record1, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record1.dataSet().recNo())));
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), "备注", "remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Before each record renders, its second line is hidden when remark_ is empty, so
                // only records with a remark can expand.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));

            }
            UIFooter footer = jspPage.getFooter();
            // The add button carries the type ordinal. For id FrmTranRP with ordinal 1, the target
            // is FrmTranRP.append?type=1, which append reads back as its default offset type.
            footer.addButton("增加", String.format("%s.append?type=%s", getId(), ofType.ordinal()));
        }
        return jspPage;
    }

    /**
     * Renders the create form, which posts to appendSave. Its buffer uses the target <id>.append,
     * the same key appendSave writes its validation and service messages to before redirecting
     * back here.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.addLeftMenu(this.getId(), this.getName());
        header.setPageTitle("转账单建立");
        boolean isRP = "FrmTranRP".equals(this.getId());
        String target = this.getId() + ".append";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // 头部按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The script file supplies the functions the page calls by name (typeChange,
            // verifyFiled and the clickShowOffsetDialog handler name), and changing the type
            // select runs typeChange.
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");
            jspPage.addScriptCode(html -> html.println("$('#offset_type_').on('change', typeChange)"));

            var search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction(this.getId() + ".appendSave");
            var init = search.current();
            // The type value arrives through getValue with key type, set by the list page's add
            // button. Its enum drives the captions and the source dialog below.
            init.setValue("offset_type_", jspPage.getValue(buff, "type"));
            var ofType = init.getEnum("offset_type_", OffsetType.class);

            // The select offers the same pair of offset types as the list search for this form id.
            OptionField status = new OptionField(search, "冲抵类型", "offset_type_");
            if (isRP) {
                status.copyValues(Arrays.copyOfRange(OffsetType.values(), 0, 2));
            } else {
                status.copyValues(Arrays.copyOfRange(OffsetType.values(), 2, 4));
            }

            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("%s、%s不允许为空！", sourceLabel(ofType), targetLabel(ofType));

            // Both parties are required and read-only, so they can only be filled through their
            // dialogs; the source uses the subclass dialog, the counter party a fixed handler
            // name.
            var fdCusCode = new CodeNameField(search, sourceLabel(ofType), "obj_code_");
            fdCusCode.setNameField("obj_name_").setDialog(sourceDialog(ofType));
            fdCusCode.setShowStar(true).setPlaceholder("请选择作业对象");
            fdCusCode.setRequired(true).setReadonly(true);

            var fdOffsetCode = new CodeNameField(search, targetLabel(ofType), "offset_code_");
            fdOffsetCode.setNameField("offset_name_").setDialog("clickShowOffsetDialog");
            fdOffsetCode.setShowStar(true).setPlaceholder("请选择作业对象");
            fdOffsetCode.setRequired(true).setReadonly(true);

            var fdTbDate = new DateField(search, "单据日期", "tb_date_");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The document date defaults to today and is checked again on the server in
            // appendSave.
            init.setValue(fdTbDate.getField(), new FastDate());

            new StringField(search, "备注", "remark");

            // A message left by a failed appendSave is displayed once and cleared here.
            var fillMsg = jspPage.getValue(buff, "msg");
            if (!"".equals(fillMsg)) {
                jspPage.setMessage(fillMsg);
                buff.setValue("msg", "");
            }
            // The next button submits through a script check on the form with id append.
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));
        }
        return jspPage;
    }

    /**
     * Creates a document header from the posted create form. Success redirects to its modify page;
     * a bad date or a service failure stores a message in the <id>.append buffer and redirects
     * back to append.
     */
    public IPage appendSave() throws CusNotFindException, WorkingException {
        String cusCode = getRequest().getParameter("obj_code_");
        String offsetType = getRequest().getParameter("offset_type_");
        String offsetCode = getRequest().getParameter("offset_code_");
        String tbDate = getRequest().getParameter("tb_date_");
        String remark = getRequest().getParameter("remark");
        String target = this.getId() + ".append";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // A missing or empty date becomes today's date as text before the format check.
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            // The whole value must be four digits, dash, two digits, dash, two digits, so a
            // single-digit month or day fails. Only the format is checked here, not whether the
            // date exists.
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的单据日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", tbDate));
                return new RedirectPage(this, target);
            }

            // Only the head is filled; the new document has no lines until appendBody adds them.
            var ds = new DataSet();
            var headIn = ds.head();
            headIn.setValue("obj_code_", cusCode);
            headIn.setValue("offset_type_", offsetType);
            headIn.setValue("offset_code_", offsetCode);
            headIn.setValue("tb_date_", tbDate);
            headIn.setValue("remark_", remark);
            // tb_ is taken from the subclass, not from the request.
            headIn.setValue("tb_", getTB());
            ServiceSign svr = FinanceServices.SvrArApOffset.save.callLocal(this, ds);
            // isFail hands the service message to the buffer, and append shows it after the
            // redirect.
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, target);
            }
            // The new document number comes from the save result's head and becomes the tbNo
            // parameter of the modify page.
            var tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, this.getId() + ".modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one document for editing or viewing. A status button submission is applied first, then
     * the document is downloaded and rendered, so the page reflects the new status. The page also
     * prepares buffer state (formData) used by the picker pages.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        boolean isRP = "FrmTranRP".equals(this.getId());

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // The help text describes the adjustment documents that approval produces for each offset
        // type of this variant.
        if (isRP) {
            section1.addLine("应收冲应收：生效将自动生成转出客户的应收调整单，转入客户的应收调整单");
            section1.addLine("应收冲应付：生效将自动生成客户的应收调整单，供应商的应付调整单");
        } else {
            section1.addLine("应付冲应付：生效将自动生成转出客户的应付调整单，转入客户的应付调整单");
            section1.addLine("应付冲应收：生效将自动生成供应商的应付调整单，客户的应收调整单");
        }

        header.addLeftMenu(this.getId(), this.getName());
        String target = this.getId() + ".modify";

        // Handlers that work on the shown document (saveData, deleteBody, appendBody,
        // selectCR/selectCP) open a buffer with this same target and read tbNo or formData from
        // it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Each button carries a status value in its data: approve 1, void -1, revoke 0. Save
            // is a plain button that posts through saveTran to saveData instead.
            var bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + this.getId() + ".saveData',this)");
            var bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            var bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            var bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed status button, if any. Its data is parsed as the new
            // status and sent with the document number before the download below.
            var submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrArApOffset.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // isFail reports the failure message with the button's caption; otherwise a
                // success message with the same caption is set.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg)))) {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }

            // getDataOutElseThrow throws when the download fails, so no page is built for a
            // document that cannot be loaded.
            DataSet dataOut = FinanceServices.SvrArApOffset.download
                    .callLocal(this, DataRow.of("tb_no_", tbNo)).getDataOutElseThrow();
            OffsetType ofType = dataOut.head().getEnum("offset_type_", OffsetType.class);

            new StringField(search, "单号", "tb_no_").setReadonly(true);
            // The hidden Status_ field copies the document status into the form for the page
            // scripts.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // offset_type_ is shown as the enum constant name instead of its stored value.
            new StringField(search, "冲抵类型", "offset_type_").createText((row1, html) -> {
                String text = row1.getEnum("offset_type_", OffsetType.class).name();
                html.print(text);
            }).setReadonly(true);

            var fdCus = new CodeNameField(search, sourceLabel(ofType), "obj_code_").setNameField("obj_name_");
            // The source party gets a picking dialog only when the downloaded data set is at eof;
            // otherwise it has no dialog.
            if (dataOut.eof()) {
                fdCus.setDialog(sourceDialog(ofType));
            }

            var fdOffset = new CodeNameField(search, targetLabel(ofType), "offset_code_").setNameField("offset_name_");
            fdOffset.setDialog(targetDialog(ofType));

            new DoubleField(search, "总金额", "amount_").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);

            // Status 0 keeps save, approve and void and drops revoke. Any other status drops those
            // three, and status -1 also drops revoke, leaving no action buttons.
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);
            if (status == 0) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");
            // For any status other than 0 the script makes inputs read-only, disables selects and
            // checkboxes and removes the dialog icons, so only a status-0 document can be edited
            // in the browser.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });
            // The head values fill the form fields after the fields exist, including the hidden
            // Status_ set just above.
            search.current().copyValues(dataOut.head());

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 puts the document's lines on a single page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "it_", 2);
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Subject, amount and remark are editable only at status 0, and an amount edit calls
            // onGridEdit in the page script.
            col1.setReadonly(status != 0);
            DoubleField col2 = new DoubleField(grid, "金额", "amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != 0);
            TBLinkField col3 = new TBLinkField(grid, "对账单号", "cr_no_", "cr_it_");
            TBLinkField col4 = new TBLinkField(grid, sourceAdjust(ofType), "out_no_");
            TBLinkField col5 = new TBLinkField(grid, targetAdjust(ofType), "in_no_");
            StringField col6 = new StringField(grid, "备注", "remark_", 10);
            col6.setReadonly(status != 0);

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record4, url) -> {
                    String site = "javascript:deleteAlter('%s.deleteBody',%s,'', delCallback)";
                    url.setSite(String.format(site, this.getId(), record4.getInt("it_")));
                });
            }
            // Phones get a stacked layout; the delete link is included only when it was created
            // for a status-0 document.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col3, fdDelete);
                } else {
                    grid.addLine().addItem(it, col3);
                }
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            var section3 = new UISheetUrl(toolbar);
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            // An approved document viewed by a user who may execute acc.data.input gets an
            // accounting link. With no voucher number it links to the source-records page for the
            // document date; with voucher AC9 it opens TFrmAccBook.modify for AC9-1.
            if ((status == 1) && ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(this.getTB(), tbNo, tbDate, tbDate);
                    section3.addUrl(url3);
                } else {
                    var url3 = section3.addUrl();
                    url3.setName("查看会计凭证");
                    url3.setSite("TFrmAccBook.modify");
                    url3.putParam("tbNo", String.format("%s-1", accNo));
                    url3.setTarget("TFrmAccBook.modify");
                }
            }

            UIFooter footer = jspPage.getFooter();
            // Only status-0 documents get the picker button. The cross offset types are labelled
            // as offsets and the same-side types as merges, and FrmTranRP goes to selectCR while
            // other ids go to selectCP.
            if (status == 0) {
                // 判断是否是应收与应付之间的冲抵
                boolean bl = ((ofType == ArApOffsetHEntity.OffsetType.应收冲应付) || (ofType == ArApOffsetHEntity.OffsetType.应付冲应收));
                String select = isRP ? "selectCR" : "selectCP";
                footer.addButton(bl ? "冲抵操作" : "并账操作", String.format("%s.%s", this.getId(), select));
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The head is stored as JSON under formData. selectCR and selectCP rebuild their
            // read-only party fields and the offset number from it, so they depend on this page
            // having run first.
            buff.setValue("formData", dataOut.head().json());
        }
        return jspPage;
    }

    // 保存数据信息
    public IPage saveData() throws IOException {
        var jsonPage = new JsonPage(this);
        var rm = new ResultMessage();
        jsonPage.setData(rm);

        // The data parameter holds a data set as JSON: its head carries header fields, and its
        // rows carry it_ and the edited line fields.
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet().setJson(val);

        String target = this.getId() + ".modify";
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
        try (buff) {
            // 找出单号
            String tbNo = buff.getString("tbNo");
            // An empty buffered number stops before any service call and returns the message with
            // result left unset.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            // 加载已有的数据
            var ds = DataRow.of("tb_no_", tbNo);
            var svr = FinanceServices.SvrArApOffset.download.callLocal(this, ds);
            if (svr.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }

            // 找出需要更新的字段，并修改掉
            DataSet dataOut = svr.dataOut();
            // Posted head values replace the downloaded ones field by field, so header fields not
            // posted keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            String type = dataOut.head().getString("offset_type_");
            // Enum.valueOf needs the text to equal a constant name exactly and throws
            // IllegalArgumentException for any other text.
            dataOut.head().setValue("offset_type_", Enum.valueOf(ArApOffsetHEntity.OffsetType.class, type));

            // 与明细进行比较，进行替换
            String[] defs = {"it_", "subject_", "amount_", "remark_"};
            // Each posted row is matched to a stored line by it_. A missing line returns before
            // save, so none of the posted changes are saved. Only it_, subject_, amount_ and
            // remark_ are copied.
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            svr = FinanceServices.SvrArApOffset.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            // The reload marker is set on both success and service failure, but not on the early
            // returns above.
            rm.setData("reload");
            return jsonPage;
        }
    }

    /**
     * Lists receivable statement lines that can be added to the current document, using the
     * parties and number from the buffered formData. Checked rows and their transfer amounts post
     * to appendBody.
     */
    public IPage selectCR() throws ServiceExecuteException {
        final var jspPage = new UICustomPage(this);

        final var header = jspPage.getHeader();
        final String target = this.getId() + ".modify";
        // The back link and this page's buffer both use the modify target, the one that holds
        // formData and the msg that appendBody writes.
        header.addLeftMenu(target, "修改");
        header.setPageTitle("选择应收对账明细");

        final var toolBar = jspPage.getToolBar(this);
        final var section = new UISheetHelp(toolBar);
        section.addLine("点击列表行可快速填入金额");

        final var footer = jspPage.getFooter();

        final var section1 = new UISheetLine(jspPage.getToolBar());
        // The total starts at 0.0, and the initOnInput call below points the script at its id
        // totalAmount and the OffsetAmount_ inputs.
        new StrongItem(section1).setName("转账金额").setValue(0.0).setId("totalAmount");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
        try (buff) {
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setAction(this.getId() + ".selectCR");
            String formData = buff.getString("formData");
            DataRow data = new DataRow().setJson(formData);

            jspPage.addScriptCode(html -> html
                    .print(String.format("initOnInput('%s', '%s');", "totalAmount", "OffsetAmount_")));

            // 名称：应收冲应收（isCRofCR = true），应收冲应付（isCRofCR = false）
            OffsetType type = data.getEnum("offset_type_", OffsetType.class);
            // Only the same-side receivable type gets the extra statement and write-off number
            // filters and the merge wording; every other type gets the offset wording.
            boolean isCRofCR = type == OffsetType.应收冲应收;

            var fdCusCode = new CodeNameField(search, sourceLabel(type), "CusCode_");
            fdCusCode.setNameField("CusName_").setReadonly(true);
            // Party codes and names come from the buffered header, so the service searches for the
            // document's parties.
            search.current().setValue("CusCode_", data.getString("obj_code_"));
            search.current().setValue("CusName_", data.getString("obj_name_"));

            var fdOffsetCode = new CodeNameField(search, targetLabel(type), "OffsetCode_");
            fdOffsetCode.setNameField("OffsetName_").setReadonly(true);
            search.current().setValue("OffsetCode_", data.getString("offset_code_"));
            search.current().setValue("OffsetName_", data.getString("offset_name_"));

            var fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            if (isCRofCR) {
                new StringField(search, "对账单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
            }

            // Defaults (end date today, positive amounts only) are set before readAll, so a
            // submitted search can replace them.
            new BooleanField(search, "正数金额", "isPositive");
            search.current().setValue("isPositive", true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The document number is written after readAll, so the query is tied to the buffered
            // document regardless of request values.
            search.current().setValue("offset_no_", data.getString("tb_no_"));
            ServiceSign handle = FinanceServices.SvrArApOffset.selectCR.callLocal(this, search.current());
            // A service failure shows its message on a page that has the search form but no grid.
            if (handle.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = handle.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            // The grid form posts to appendBody with the id form2 used by submitData.
            form1.setAction(this.getId() + ".appendBody");
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            var select = new StringField(grid, "", "item").setAlign("center").setShortName("");
            select.createText((record1, html) ->
                    html.print("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s\" />",
                            record1.getString("TBNo_"), record1.getString("It_")));

            var it = new ItField(grid);
            var col1 = new StringField(grid, "单据类型", "TBName_", 4);
            var col2 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col2.setShortName("");
            var col3 = new DateField(grid, "预估收款日", "DueDate_");
            var col4 = new StringField(grid, "摘要", "Subject_", 10);
            var col5 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            var col6 = new DoubleField(grid, "冲账金额", "Amount_");

            var col7 = new DoubleField(grid, "转账金额", "OffsetAmount_");
            // The transfer amount is the only editable column, and up to 500 lines show per page.
            col7.setReadonly(false);
            grid.getPages().setPageSize(500);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The finish button submits the selection through submitData in the page script.
            footer.addButton(isCRofCR ? "并账完成" : "冲抵完成", "javascript:submitData()");
            return jspPage;
        }
    }

    /**
     * Same flow as selectCR for payable statements. The source party fields are SupCode_/SupName_,
     * the service call is selectCP, and only the same-side payable type gets the extra filters and
     * merge wording.
     */
    public IPage selectCP() throws ServiceExecuteException {
        final var jspPage = new UICustomPage(this);

        final var header = jspPage.getHeader();
        final String target = this.getId() + ".modify";
        header.addLeftMenu(target, "修改");
        header.setPageTitle("选择应付对账明细");

        final var toolBar = jspPage.getToolBar(this);
        final var section = new UISheetHelp(toolBar);
        section.addLine("点击列表行可快速填入金额");

        final var footer = jspPage.getFooter();

        final var section1 = new UISheetLine(jspPage.getToolBar());
        new StrongItem(section1).setName("转账金额").setValue(0.0).setId("totalAmount");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
        try (buff) {
            jspPage.addScriptFile("js/arap/FrmArApOffset.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setAction(this.getId() + ".selectCP");
            String formData = buff.getString("formData");
            DataRow data = new DataRow().setJson(formData);

            jspPage.addScriptCode(html -> html.print(String.format("initOnInput('%s', '%s');", "totalAmount", "OffsetAmount_")));

            // 名称：应付冲应付（isCPofCP = true），应付冲应收（isCPofCP = false）
            OffsetType type = data.getEnum("offset_type_", OffsetType.class);
            boolean isCPofCP = type == OffsetType.应付冲应付;

            var fdCusCode = new CodeNameField(search, sourceLabel(type), "SupCode_");
            fdCusCode.setNameField("SupName_").setReadonly(true);
            // The supplier code and name are filled from the buffered header's
            // obj_code_/obj_name_, because the header stores the source party under those fields
            // for both sides.
            search.current().setValue("SupCode_", data.getString("obj_code_"));
            search.current().setValue("SupName_", data.getString("obj_name_"));

            var fdOffsetCode = new CodeNameField(search, targetLabel(type), "OffsetCode_");
            fdOffsetCode.setNameField("OffsetName_").setReadonly(true);
            search.current().setValue("OffsetCode_", data.getString("offset_code_"));
            search.current().setValue("OffsetName_", data.getString("offset_name_"));

            var fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // The extra number filters appear only for the same-side payable type, as in selectCR.
            if (isCPofCP) {
                new StringField(search, "对账单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
            }

            new BooleanField(search, "正数金额", "isPositive");
            search.current().setValue("isPositive", true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The document number is set after readAll so the query stays bound to the buffered
            // document.
            search.current().setValue("offset_no_", data.getString("tb_no_"));
            ServiceSign handle = FinanceServices.SvrArApOffset.selectCP.callLocal(this, search.current());
            if (handle.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = handle.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction(this.getId() + ".appendBody");
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            var select = new StringField(grid, "", "item").setAlign("center").setShortName("");
            select.createText((record1, html) -> html
                    .print("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s`%s\" />", record1.getString("TBNo_"), record1.getString("It_")));

            var it = new ItField(grid);
            var col1 = new StringField(grid, "单据类型", "TBName_", 4);
            var col2 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col2.setShortName("");
            var col3 = new DateField(grid, "预估收款日", "DueDate_");
            var col4 = new StringField(grid, "摘要", "Subject_", 10);
            var col5 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            var col6 = new DoubleField(grid, "冲账金额", "Amount_");

            var col7 = new DoubleField(grid, "转账金额", "OffsetAmount_");
            col7.setReadonly(false);
            grid.getPages().setPageSize(500);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The caption follows the same-side check; the post goes through submitData to
            // appendBody.
            footer.addButton(isCPofCP ? "并账完成" : "冲抵完成", "javascript:submitData()");
            return jspPage;
        }
    }

    /**
     * Deletes one line of the buffered document and answers with a ResultMessage for the delete
     * callback.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        var jsonPage = new JsonPage(this);
        var rm = new ResultMessage();
        jsonPage.setData(rm);

        // 取回 tbNo
        var target = this.getId() + ".modify";
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException with the cache message when the buffered
            // document number is empty.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            // The it parameter is the line number placed in the delete link by modify.
            String it = getRequest().getParameter("it");
            var svr = FinanceServices.SvrArApOffset.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr.isFail()) {
                // On failure the message is taken from the service output rather than passed to
                // isFail.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        return jsonPage;
    }

    /**
     * Adds the picked statement lines to the buffered document and redirects to the modify page
     * with a message for the outcome.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);

        String target = this.getId() + ".modify";
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到请款单号！", "".equals(tbNo));

            String[] items = getRequest().getParameterValues("item");
            // No checked rows redirects with a prompt and makes no service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请至少对一条数据输入并账金额，进行并账操作！");
                return new RedirectPage(this, target);
            }

            // A failed download stores the service message and returns to the modify page for this
            // number.
            var svr = FinanceServices.SvrArApOffset.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
            }
            DataSet dataOut = svr.dataOut();

            for (String key : items) {
                // For an item CR1`2`150, the statement number is CR1, the line is 2 and the amount
                // is 150.
                String[] split = key.split("`"); // split[0] 对账单号 split[1] 序 split[2] 金额
                // Any item with fewer than three parts stops the loop and redirects before saving,
                // so no item of the post is stored.
                if (split.length < 3) {
                    buff.setValue("msg", "数据出错，请重新进行操作！");
                    return new RedirectPage(this, target);
                }
                var type = dataOut.head().getEnum("offset_type_", OffsetType.class);
                // A statement line already in the document gets the amount added: stored 100 plus
                // 150 becomes 250. Otherwise a new line is appended.
                if (dataOut.locate("cr_no_;cr_it_", split[0], split[1])) {
                    dataOut.setValue("amount_", dataOut.getDouble("amount_") + Double.valueOf(split[2]));
                } else {
                    dataOut.append();
                    // The new line's it_ is its position after append, so a document with 3 lines
                    // gives the new line it_ 4.
                    dataOut.setValue("tb_no_", tbNo).setValue("it_", dataOut.recNo());
                    String cusName = dataOut.head().getString("obj_name_");
                    String ofName = dataOut.head().getString("offset_name_");
                    // The subject joins the type name with the source and counter-party names from
                    // the head.
                    dataOut.setValue("subject_", String.format("%s：%s -> %s", type.name(), cusName, ofName));
                    dataOut.setValue("cr_no_", split[0]).setValue("cr_it_", split[1]).setValue("amount_", split[2]);
                }
            }
            // The whole data set, head and merged lines, is saved in one call; the success message
            // replaces any earlier one in the buffer.
            svr = FinanceServices.SvrArApOffset.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "并账完成！");
            }
            // Both outcomes redirect with tbNo in the query, and modify displays the buffered
            // message once.
            return new RedirectPage(this, String.format("%s?tbNo=%s", target, tbNo));
        }
    }
}
