/*
 * Serves the receivable change document pages: a filtered list, a detail page, and the JSON and
 * dialog endpoints that the detail page's scripts post to. execute reads search fields into a row,
 * sends it to the change-document search service, and renders the results as a phone card list or
 * a PC grid linking to modify. modify loads one document by number, applies any status button
 * press, and renders the header, the detail lines and the buttons allowed by the current status.
 * saveData, appendBody and deleteBody open the same per-user buffer as modify (key "<form
 * id>.modify") and read the document number from it, so they reject calls when that buffer holds
 * no number.
 */
package site.obvoro.finance.cr.forms;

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
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope gives each request its own form instance; access needs the acc.ar.order
 * permission.
 */
@Webform(module = "FrmARManage", name = "应收变更单", group = MenuGroupEnum.日常操作)
@Description("应收变更单")
@Permission("acc.ar.order")
@Component
@Scope("prototype")
public class FrmCrChange extends CustomForm {

    /**
     * Routes the requested method name through the base form's default dispatch to the public page
     * methods below.
     */
    @Override
    public String _call(String method) throws Exception {
        return callDefault(method);
    }

    /**
     * Builds the search form, queries documents with the submitted criteria and renders them; an
     * optional message left in the buffer is shown once at the end.
     */
    public IPage execute() throws Exception {
        IPage page = new UICustomPage(this);
        UIToolbar toolBar = ((UICustomPage) page).getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine("对应收对账单进行变更");

        // The buffer is keyed by user and this class name, so search values persist for each user
        // between visits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCrChange")) {
            DataRow headIn = new DataRow();
            // Defaults cover the current month, e.g. from the first to the last day of this month,
            // and status "-2", which the status dropdown below labels as valid documents.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("status_", "-2");

            VuiForm form = new VuiForm(((UICustomPage) page).getContent());
            form.action(this.getId()).buffer(buff).dataRow(headIn).strict(false);
            // On phones the optional search fields start hidden; PC clients switch to selective
            // display and a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();

            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            {
                var style = form.defaultStyle();
                form.addBlock(style.getSearchTextButton().field("searchText_"));
                form.addBlock(style.getString("单据编号", "tb_no_")).display(display);
                // The date range is mandatory and must match yyyy-mm-dd digits, such as 2024-01-31
                // matching the pattern shape.
                form.addBlock(style.getDateRange("日期范围", "dateFrom", "dateTo").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
                form.addBlock(style.getCodeName("制单人员", "created_user_", new String[]{DialogConfig.showUserDialog()})).display(display);
                // Status options are "" for all, "-2" for valid, then one entry per TBStatusEnum
                // value keyed by its ordinal as a string, so the submitted status_ is an ordinal
                // text.
                var fdStatus = style.getString("单据状态", "status_").toMap("", "所有单据").toMap("-2", "有效单据");
                for (TBStatusEnum status : TBStatusEnum.values()) {
                    fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
                }
                form.addBlock(fdStatus).display(display);
            }
            // Config must load before readAll so request values, read with the "submit" button,
            // overwrite the defaults in headIn before it is sent to the search service.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrCrChange.search.callLocal(this, headIn);
            // On a service failure the message is placed on the page and the list is skipped.
            if (svr.isFail(msg -> ((UICustomPage) page).setMessage(msg)))
                return page;
            DataSet dataOut = svr.dataOut();

            // Phone clients get a two-block card per record instead of a grid.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(((UICustomPage) page).getContent());
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var blockStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    // The link supplier reads tb_no_ from the data set's current record when the
                    // URL is built, pointing to modify with that number.
                    block.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("%s.modify", this.getId()));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot1(blockStyle.getRowString2("变更日期", "tb_date_"));
                }
            } else {
                // PC branch: a grid whose first line holds the columns and whose second line holds
                // the remark.
                DataGrid grid = ((UICustomPage) page).createGrid(((UICustomPage) page).getContent(), dataOut);
                new ItField(grid);
                // 单据编号
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "tb_no_", "status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                });
                // 变更日期
                new DateField(grid, "变更日期", "tb_date_");
                // 来源单据
                new TBLinkField(grid, "来源单据", "src_no_");
                new UserField(grid, "更新人员", "update_user_", "update_name_");
                new UserField(grid, "建档人员", "create_user_", "create_name_");
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                // The remark link toggles element "tr<recNo>_1", the second line of the same
                // record, e.g. recNo 3 toggles tr3_1.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
                //备注
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, "备注", "remark_", 2).setReadonly(true);
                //合并行
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Visibility follows the current record's remark_: an empty remark hides the line
                // passed to the callback.
                grid.setBeforeOutput(line2 -> {
                    line2.setVisible(!"".equals(line2.dataSet().getString("remark_")));
                });
            }


            // A message stored in the buffer is displayed once and then cleared so it does not
            // repeat on the next visit.
            String msg = ((UICustomPage) page).getValue(buff, "msg");
            if (!"".equals(msg)) {
                ((UICustomPage) page).setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 单据内容页面
    public IPage modify() throws ServiceExecuteException {
        // Renders one document: applies a submitted status change first, then downloads the
        // document so the page reflects the new status.
        IPage page = new UICustomPage(this);
        UIHeader header = ((UICustomPage) page).getHeader();
        header.addLeftMenu(this.getId(), this.getName());// 产生返回按钮
        UIToolbar toolbar = ((UICustomPage) page).getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("生效后会对应收对账单进行变更");

        // This buffer key is shared with saveData, appendBody and deleteBody, which read tbNo from
        // it.
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // tbNo is obtained through the page with this buffer; everything below uses it for the
            // service calls.
            String tbNo = ((UICustomPage) page).getValue(buff, "tbNo");
            UIFormHorizontal search = ((UICustomPage) page).createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            ((UICustomPage) page).addScriptFile("js/modifyDocument-7.js");
            ((UICustomPage) page).addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            ((UICustomPage) page).addScriptFile("js/FrmBankAdjust.js");
            ((UICustomPage) page).appendContent((html) -> {
                html.println("<div id='append' style='display: none;'>");
                html.println(String.format("<form method='post' action='%s.appendBody'>", this.getId()));
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Save is a plain button calling the saveTran script against saveData instead of
            // submitting the form.
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", this.getId()));
            // 审核按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            // Void also goes through a script (cancelAlter) rather than a direct submit.
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销按钮
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button or null; its data is parsed as the new status
            // ordinal and sent with tbNo to updateStatus, with success or failure messages naming
            // the button.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrCrChange.updateStatus.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                if (!svr.isFail(msg -> ((UICustomPage) page).setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg))))
                    ((UICustomPage) page).setMessage(String.format("单据%s成功！", submit.getName()));
            }

            // 读取变更单资料
            DataSet dataOut = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo)).getDataOutElseThrow();
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);
            ((UICustomPage) page).addScriptCode(html -> {
                // The page script receives the status ordinal, plus the auto-save interval from
                // TranAutoSave.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");//显示审批流程
            });

            // Header values are copied into the search row before the fields are declared so each
            // field shows the stored value.
            search.current().copyValues(head);//字段赋值
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new StringField(search, "来源单号", "src_no_").setReadonly(true);
            // The source line number field appears only when type_ is true.
            if (head.getBoolean("type_"))
                new StringField(search, "来源单序", "src_it_").setReadonly(true);
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "变更日期", "tb_date_").setReadonly(true);
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);
            search.current().setValue("Status_", status);

            // Unconfirmed documents keep save, confirm and void but lose undo; any other status
            // loses the three editing buttons, and voided documents also lose undo, so undo
            // remains only for statuses other than unconfirmed and voided.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废)  //若为作废，撤销按钮也删除
                    search.getButtons().remove(bt3);
            }

            UIForm acForm = new UIForm(((UICustomPage) page).getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            // Detail lines sit in a form posting to deleteBody and are keyed by It_.
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 keeps all lines on one page so the scripts see every row.
            grid.getPages().setPageSize(10000);//设置每页显示条数
            new StringField(grid, "序", "it_", 2).setAlign("center");
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Subject and new value are editable only while the document is unconfirmed.
            col1.setReadonly(status != TBStatusEnum.未生效);
            new StringField(grid, "变更栏位", "change_field_name_", 5);
            new StringField(grid, "旧值", "old_value_", 5);
            StringField col2 = new StringField(grid, "新值", "new_value_", 5);
            // Edits to the new value trigger the onGridEdit script.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            OperaField fdDelete = null;
            // 删除按钮
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }

            // Same one-shot buffer message as execute, checked with Utils.isEmpty.
            String msg = ((UICustomPage) page).getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                ((UICustomPage) page).setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    //js保存数据
    public IPage saveData() throws IOException {
        // Answers in JSON; the result stays false unless the save service succeeds.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The client posts the edited header and lines as JSON in the data parameter.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a buffered document number nothing is loaded or saved.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }
            //获取数据
            ServiceSign svr1 = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg)))
                return jsonPage;

            //组织 dataSet
            DataSet dataOut = svr1.dataOut();
            // Client header values overwrite the stored header.
            dataOut.head().copyValues(dataSet.head());
            // Only these four fields are copied from each client line into the matching stored
            // line.
            String[] defs = new String[]{"it_", "subject_", "new_value_", "old_value_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by it_; one unknown number aborts the whole save before the
                // service is called.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            ServiceSign svr = FinanceServices.SvrCrChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            // reload is returned whether or not the save succeeded.
            rm.setData("reload");
        }
        return jsonPage;
    }

    public IPage appendBody() throws DataValidateException, WorkingException {
        // Errors are shown in a dialog page; success redirects back to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stops with an exception when the buffer has no document number.
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));

            //获取数据
            ServiceSign svr1 = FinanceServices.SvrCrChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            //组织 dataSet
            DataSet dataSet = new DataSet();
            // The new data set reuses the stored header so the save targets the same document,
            // with one appended line holding only subject_ and amount_ and no it_.
            dataSet.head().copyValues(svr1.dataOut().head());
            dataSet.append();
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);

            ServiceSign svr2 = FinanceServices.SvrCrChange.save.callLocal(this, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // Redirects to modify with the same number so the new line appears.
            return new RedirectPage(this, String.format(this.getId() + ".modify?tbNo=%s", tbNo));
        }
    }

    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Stops with an exception when the buffer has no document number.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));

            //删除数据
            String it = getRequest().getParameter("it");
            // The it request parameter is passed as text with tbNo to the deleteBody service.
            ServiceSign svr1 = FinanceServices.SvrCrChange.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
            // reload is returned regardless of outcome so the client refreshes the grid.
            rm.setData("reload");
        }
        return jsonPage;
    }
}
