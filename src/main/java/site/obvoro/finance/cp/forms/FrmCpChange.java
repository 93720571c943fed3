/*
 * Runs the payable change order web form, which lists, edits and changes the status of orders that
 * alter payable statements. execute takes filters from a search form, fetches matching orders
 * through the search service, and renders them as a phone card list or a desktop grid whose order
 * numbers link to modify. modify loads one order by tbNo from the per-user buffer keyed "<form
 * id>.modify". It shows the order's head and lines and offers save, activate, void and revoke
 * buttons according to its status. saveData, appendBody and deleteBody are posted from that page
 * and read the order number from the same buffer key, so they act on the order last opened in
 * modify.
 */
package site.obvoro.finance.cp.forms;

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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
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
 * A prototype scope gives each request a fresh form instance, so no request state is shared
 * between users.
 */
@Webform(module = "FrmAPManage", name = "应付变更单", group = MenuGroupEnum.日常操作)
@Description("应付变更单")
@Permission("acc.ap.order")
@Component
@Scope("prototype")
public class FrmCpChange extends CustomForm {

    /**
     * Dispatch on funcId is handed unchanged to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return this.callDefault(funcId);
    }

    /**
     * Builds the search form, runs the search service with the resulting filter row, then renders
     * the results in a layout that depends on the client type.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine("对应付对账单进行变更");

        // This buffer is keyed by the user and the fixed name "FrmCpChange", so each user keeps
        // their own search state; it is closed in the finally block even when an exception
        // escapes.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCpChange");
        try {
            // 初切数据
            DataRow headIn = new DataRow();
            // The defaults cover the current calendar month, from its first day to its last.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            // "-2" is the "valid orders" entry in the status options built below, so the first
            // search shows valid orders rather than all of them.
            headIn.setValue("status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(this.getId());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // On a phone the optional filters start hidden and a different template is used; on a
            // desktop they can be switched on.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_"));
            form.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            // The date range is the only required filter, and both ends must match the yyyy-mm-dd
            // pattern before the form submits.
            form.addBlock(style
                    .getDateRange("日期范围", "dateFrom", "dateTo")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .fixed(form);
            form.addBlock(style
                    .getCodeName("制单人员", "created_user_",
                            DialogConfig.showUserDialog()))
                    .display(display);
            // The status options are "" for all orders, "-2" for valid orders, and then one entry
            // per TBStatusEnum value keyed by its ordinal, so "0" selects the first enum constant.
            FormStringField fdStatus = style.getString("单据状态", "status_")
                    .toMap("", "所有单据")
                    .toMap("-2", "有效单据");
            for (TBStatusEnum status : TBStatusEnum.values()) {
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form.addBlock(fdStatus)
                    .display(display);
            // Request values are read into headIn before the service call, so the search uses what
            // the user entered and falls back to the month defaults only when nothing was entered.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            //服务
            ServiceSign svr = FinanceServices.SvrCpChange.search.callLocal(this, headIn);
            // When the search fails, its message goes on the page and the page returns with no
            // result list.
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }

            // 添加列
            DataSet dataOut = svr.dataOut();
            // Phones get stacked blocks with a row number, a linked order number and the change
            // date; the other columns appear only in the desktop grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The link supplier reads tb_no_ from dataOut at render time, so it relies on
                // dataOut being positioned on the row being drawn.
                block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot1(blockStyle.getRowString2("变更日期", "tb_date_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "tb_no_", "status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_");
                new TBLinkField(grid, "来源单据", "src_no_");
                new UserField(grid, "更新人员", "update_user_", "update_name_");
                new UserField(grid, "建档人员", "create_user_", "create_name_");
                // This column's link toggles the hidden second grid line of its row, which holds
                // the remark.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                opera2.createUrl((record, url) -> {
                    // The element id is built from the record number, so row 3 toggles 'tr3_1'.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "remark_", 2).setReadonly(true);
                // The remark cell spans every master column except the first, which the blank
                // field fills; with 8 master fields it spans 7.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                //隐藏无备注的数据
                DataGrid dg = grid;
                // The second line is hidden for rows whose remark_ is empty, so only rows with a
                // remark can be expanded.
                dg.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // A message left in the buffer by another request is shown once and then cleared, so
            // it does not show up again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Shows one change order for viewing or editing, first applying any status change submitted by
     * one of its buttons.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("生效后会对应付对账单进行变更");


        // This buffer key is shared with saveData, appendBody and deleteBody, which all read tbNo
        // from it.
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptFile("js/FrmBankAdjust.js");

            // This hidden form posts a subject and an amount to appendBody, which adds a new line
            // to the order.
            jspPage.appendContent(html -> {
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

            // The save button is a plain button whose script posts the grid to saveData. The other
            // buttons carry a target status ordinal as their value.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", this.getId()));

            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the clicked button, or null on a plain page load. The button's data
            // is parsed as the status ordinal sent to updateStatus.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrCpChange.updateStatus.callLocal(this, DataRow.of(
                        "status_", updateStatus,
                        "tb_no_", tbNo
                ));
                // The result message names the button, for example "单据生效成功！" on success, or the
                // failure reason on failure.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg)))) {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }

            // The order is downloaded after any status update so the page shows the new status. If
            // the download fails, getDataOutElseThrow throws and no page is built.
            DataSet dataOut = FinanceServices.SvrCpChange.download.callLocal(this, DataRow.of("tb_no_", tbNo)).getDataOutElseThrow();
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);

            // 添加脚本
            jspPage.addScriptCode(html -> {
                // The page scripts are started with the status ordinal and the user's auto-save
                // interval taken from TranAutoSave.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");
            });

            // 设置列
            search.current().copyValues(head);
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new StringField(search, "来源单号", "src_no_").setReadonly(true);
            // The source line number is shown only for orders whose type_ flag is true.
            if (head.getBoolean("type_")) {
                new StringField(search, "来源单序", "src_it_").setReadonly(true);
            }
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "变更日期", "tb_date_").setReadonly(true);
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);
            search.current().setValue("Status_", status);

            // 根据状态设置按钮
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // 变更内容明细
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            // The page size of 10000 puts all detail lines on one page, so the scripts and
            // saveData see every line together.
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            grid.getPages().setPageSize(10000);

            //添加列
            new StringField(grid, "序", "it_", 2).setAlign("center");
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Subject and new value are editable only while the order is unactivated, which
            // matches the buttons above.
            col1.setReadonly(status != TBStatusEnum.未生效);
            new StringField(grid, "变更栏位", "change_field_name_", 5);
            new StringField(grid, "旧值", "old_value_", 5);
            StringField col2 = new StringField(grid, "新值", "new_value_", 5);
            // Edits to the new value call onGridEdit in the page script.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);

            OperaField fdDelete = null;
            // Delete links appear only on unactivated orders. Each link passes the line's it_ to
            // deleteAlter, which targets deleteBody.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + this.getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }

            // Any message stored in the buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 保存单头及明细
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The "data" parameter carries a JSON data set with the edited head and lines from the
        // modify page.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Without an order number in the buffer nothing is loaded or saved, and only a message
            // is returned.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            ServiceSign svr1 = FinanceServices.SvrCpChange.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            // The posted head values overwrite the downloaded head, so fields the client did not
            // send keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // 复制传递过来的明细记录到数据库中
            String[] defs = {"it_", "subject_", "new_value_", "old_value_"};
            // Each posted line is matched to a stored line by it_. One unmatched number stops the
            // whole request before the save service runs, so none of the edits are saved.
            for (dataSet.first(); dataSet.fetch(); ) {//遍历需要保存的明细
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {//定位到数据库中的明细
                    dataOut.copyRecord(dataSet.current(), defs);//复制记录到数据库中
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
            }

            ServiceSign svr = FinanceServices.SvrCpChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            // "reload" is returned on both success and service failure, so the client refreshes
            // the page either way.
            rm.setData("reload");
            return jsonPage;
        }
    }

    /**
     * Adds a detail line built from the posted subject and amount under the current order's head,
     * saves it, then redirects back to modify.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), getId() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when its condition is true, so an empty order number ends the request
            // with that message.
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));

            ServiceSign svr1 = FinanceServices.SvrCpChange.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // The data set sent to the save service holds the downloaded head and only the new
            // line; none of the existing lines are included.
            DataSet dataSet = new DataSet();
            dataSet.head().copyValues(svr1.dataOut().head());
            dataSet.append();
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);
            ServiceSign svr2 = FinanceServices.SvrCpChange.save.callLocal(this, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // The redirect carries tbNo so modify reopens the same order and shows the added line.
            return new RedirectPage(this, String.format(getId() + ".modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Deletes one detail line of the buffered order and returns a JSON result for the page script.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            // The line number comes from the "it" request parameter and is passed to the service
            // as the raw string.
            String it = getRequest().getParameter("it");
            ServiceSign svr1 = FinanceServices.SvrCpChange.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
            // "reload" is returned whether or not the delete succeeded, so the client refreshes
            // the line list.
            rm.setData("reload");
            return jsonPage;
        }
    }
}
