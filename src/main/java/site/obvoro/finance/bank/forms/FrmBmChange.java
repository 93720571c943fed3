/*
 * Web form for listing and editing transfer change documents, built from the SvrBmChange finance
 * service calls. execute draws a search form and a result list: blocks on a phone, a grid
 * elsewhere. modify loads one document by number, applies any status button the user pressed, and
 * renders its head and detail lines. saveData and deleteBody are JSON endpoints that the modify
 * page's scripts call. They read the document number from the per-user MemoryBuffer keyed getId()
 * + ".modify" that modify reads, so they depend on a number being held there for the current user.
 */
package site.obvoro.finance.bank.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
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
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmCashManage", name = "转账变更单", group = MenuGroupEnum.日常操作)
@Description("转账变更单")
@Permission("acc.teller")
@Component
@Scope("prototype")
public class FrmBmChange extends CustomForm {

    /**
     * Hands the function id to CustomForm's default dispatch, which picks the handler method such
     * as modify, saveData or deleteBody.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine("对转账单进行变更");

        String sessionId = getUserCode();
        // Keeps the search values and a pending message for this user between requests. The
        // finally block closes it on every exit, including the early return after a failed search.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, sessionId, "FrmBmChange");
        try {
            DataRow headIn = new DataRow();
            // Defaults cover the whole current month, from the first day to the last day. Status
            // "-2" maps to the "valid documents" option added below. Presets from loadConfig and
            // values from the request are applied on top of these defaults.
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            headIn.setValue("status_", "-2");

            // 搜索栏
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(getId());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // On a phone the optional search fields start hidden. Elsewhere they use selective
            // display and a separate "_pc" template id, so each layout keeps its own saved search
            // template.
            int display = ViewDisplay.默认隐藏.ordinal();

            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_"));
            form.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            // The date range must be filled and match four digits, two, two, as in 2024-01-31.
            // fixed keeps it visible regardless of the display mode.
            form.addBlock(style.getDateRange("日期范围", "dateFrom", "dateTo").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("制单人员", "created_user_",
                    new String[]{DialogConfig.showUserDialog()})).display(display);

            // Besides "" for all documents and "-2" for valid ones, each TBStatusEnum option uses
            // its ordinal as the value; the enum's first constant, for example, is sent as "0".
            // Reordering the enum therefore changes what a saved filter selects.
            FormStringField fdStatus = style.getString("单据状态", "status_")
                    .toMap("", "所有单据")
                    .toMap("-2", "有效单据");

            for (TBStatusEnum status : TBStatusEnum.values())
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());

            form.addBlock(fdStatus).display(display);

            // 加载预设查询值
            form.loadConfig(this);

            // Runs after loadConfig, so values submitted with "submit" are read into headIn after
            // the preset values are loaded.
            form.readAll(getRequest(), "submit");

            // 搜索结果展示
            ServiceSign svr = FinanceServices.SvrBmChange.search.callLocal(this, headIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    // The supplier builds the link when each block is drawn, reading tb_no_ from
                    // dataOut's current row. This gives every block a link to modify with that
                    // row's tbNo.
                    block.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("%s.modify", getId()));
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));
                }
                {
                    //第二块区域：变更日期
                    var block = new VuiBlock2101(chunk);
                    block.slot1(blockStyle.getRowString2("变更日期", "tb_date_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The status field lets the number column reflect each row's document status. The
                // URL callback links each row to modify with its tb_no_ as tbNo.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "tb_no_", "status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite(String.format("%s.modify", getId()));
                    url.putParam("tbNo", record.getString("tb_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_");
                new TBLinkField(grid, "来源单据", "src_no_");
                new UserField(grid, "更新人员", "update_user_", "update_name_");
                new UserField(grid, "建档人员", "create_user_", "create_name_");
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                // The link toggles the row's second grid line, whose id is built from the record
                // number: record 3 targets 'tr3_1'.
                opera2.createUrl((record, url)
                        -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The second line holds a blank cell and then the read-only remark. The remark
                // cell spans every master column but one, so the two cells fill the row.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for rows whose remark_ is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // The message is shown once and then cleared in the buffer, so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(getId(), getName());
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("生效后会对转账单进行变更");

        // saveData and deleteBody read tbNo from a buffer with this same key, so the key must stay
        // in step across the three methods.
        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            // The onclick handlers set below call script functions such as saveTran, updateStatus,
            // cancelAlter, deleteAlter and onGridEdit, so these files must define them.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptFile("js/FrmBankAdjust.js");

            // Every status button submits the field "status". The effect, void and revoke buttons
            // carry the target TBStatusEnum ordinal as their value. Save is a plain button that
            // posts through saveTran to saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", getId()));
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that was submitted, or null when none was. Its value is
            // parsed as the target status ordinal, for example the ordinal of 已生效 after "生效" is
            // pressed.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrBmChange.updateStatus
                        .callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // The message embeds the button caption, giving "单据生效成功！" on success. The update
                // runs before the download below, so the page shows the status after the change.
                if (!svr.isFail(msg -> jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg))))
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
            }

            //单据主体
            DataSet dataOut = FinanceServices.SvrBmChange.download
                    .callLocal(this, DataRow.of("tb_no_", tbNo))
                    .getDataOutElseThrow();
            // The head's status is passed to page_main as an ordinal. It also decides the page
            // title, which buttons remain, and whether detail lines can be edited.
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("showWorkFlowImg();");
            });

            //搜索条件
            search.current().copyValues(head);
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new StringField(search, "来源单号", "src_no_").setReadonly(true);
            // The source line number is shown only when the head's type_ flag is true.
            if (head.getBoolean("type_"))
                new StringField(search, "来源单序", "src_it_").setReadonly(true);
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "变更日期", "tb_date_").setReadonly(true);
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);

            search.current().setValue("Status_", status);
            // An unvalidated document keeps save, effect and void, and loses revoke. A validated
            // one keeps only revoke. A voided one keeps no status buttons.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废)
                    search.getButtons().remove(bt3);
            }

            //单据明细
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(getId() + ".deleteBody");

            // The very large page size keeps every detail line on one page, so the script-driven
            // edits and deletes can see all rows.
            DataGrid grid = new DataGrid(acForm).setPrimaryKey("It_");
            grid.setDataSet(dataOut).setId("grid");
            grid.getPages().setPageSize(10000);
            new StringField(grid, "序", "it_", 2).setAlign("center");
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Summary and new value can be edited only while the document is unvalidated;
            // otherwise they render read-only.
            col1.setReadonly(status != TBStatusEnum.未生效);
            new StringField(grid, "变更栏位", "change_field_name_", 5);
            new StringField(grid, "旧值", "old_value_", 5);
            StringField col2 = new StringField(grid, "新值", "new_value_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            OperaField fdDelete = null;
            // Delete links exist only for unvalidated documents. A line with it_ 5 gets
            // deleteAlter('<form id>.deleteBody',5,''), which posts to deleteBody.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    String site = "javascript:deleteAlter('" + getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, record.getInt("it_")));
                });
            }

            // Same one-shot message handling as in execute, using Utils.isEmpty for the check.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The request parameter "data" carries a JSON DataSet whose head holds edited header
        // values and whose rows hold the edited detail lines.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty number means no document is held in the buffer; the save stops before any
            // service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }
            ServiceSign svr1 = FinanceServices.SvrBmChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg)))
                return jsonPage;
            DataSet dataOut = svr1.dataOut();
            // Submitted head values overwrite the freshly downloaded head, so header edits such as
            // the remark reach the save call.
            dataOut.head().copyValues(dataSet.head());

            String[] defs = {"it_", "subject_", "new_value_", "old_value_"};
            // 循环更新变更记录的摘要和新值
            dataSet.first();
            while (dataSet.fetch()) {
                // Each submitted row must match a downloaded line by it_. The first unknown number
                // aborts the whole save, so nothing is saved and no "reload" hint is sent.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                // Only the listed fields are copied into the matched line; the other fields keep
                // their downloaded values.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrBmChange.save.callLocal(this, dataOut);
            if (!svr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            // "reload" is returned after a save attempt whether it succeeded or failed, but not on
            // the early returns above.
            rm.setData("reload");
            return jsonPage;
        }
    }

    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws when its condition is true, so an empty buffered number ends the
            // request with that message before the service is called.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            // The line number comes from the request as text and is passed unchanged to the
            // service together with the buffered document number.
            String it = getRequest().getParameter("it");
            ServiceSign svr1 = FinanceServices.SvrBmChange.deleteBody
                    .callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            // On failure the message is taken from the service's output dataset rather than from a
            // callback.
            if (svr1.isFail())
                rm.setMessage(svr1.dataOut().message());
            else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
            rm.setData("reload");
            return jsonPage;
        }
    }

}
