/*
 * Serves the bank income/expense change document pages. execute shows a search form and lists
 * matching documents. modify shows one document with status buttons and an editable detail grid.
 * saveData, appendBody and deleteBody each change details through the SvrBankAdjust service.
 * modify stores the document number in a per-user buffer keyed by the form id plus ".modify", and
 * the three editing handlers read tbNo from that same buffer, so they only find a document after
 * modify has been opened for it. Every handler opens its buffer in try-with-resources so it is
 * closed when the request ends.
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
import site.obvoro.common.finance.accounting.change.bank.BankChangeExecute;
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
 * Prototype scope gives each request its own form instance, and the acc.teller permission gates
 * every page method of this form.
 */
@Webform(module = "FrmCashManage", name = "银行收支变更单", group = MenuGroupEnum.日常操作)
@Description("银行收支变更单")
@Permission("acc.teller")
@Component
@Scope("prototype")
public class FrmBankAdjust extends CustomForm {

    /**
     * All function routing is left to the base class's callDefault; nothing is added here.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return this.callDefault(funcCode);
    }

    /*
    查询
     */
    @Override
    public IPage execute() throws Exception {
        // Builds the search form, runs the search service with the submitted criteria, then
        // renders the results as cards on phones or as a grid elsewhere.
        UICustomPage form = new UICustomPage(this);
        UIToolbar toolBar = form.getToolBar();
        UISheetHelp help = toolBar.getSheetHelp();
        help.addLine("对收款单付款单进行的收入或者支出的变更");

        // This buffer is keyed by the literal class name, so it is separate from the ".modify"
        // buffer the detail handlers share; it keeps search values between visits and carries a
        // one-time message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust")) {
            DataRow headIn = new DataRow();
            //参数表头初始化设定
            headIn.setValue("dateFrom", new FastDate().toMonthBof());
            // The default range covers the current month, from its first day to its last day.
            headIn.setValue("dateTo", new FastDate().toMonthEof().toFastDate());
            // "-2" matches the "有效单据" option added to the status list below, so the default search
            // returns valid documents; "" would mean all documents.
            headIn.setValue("status_", "-2");
            headIn.setValue("bank_change_", BankChangeExecute.BankChangeEnum.收入);
            //查询页面
            VuiForm form1 = new VuiForm(form.getContent());
            form1.action(this.getId());
            form1.buffer(buff);
            form1.dataRow(headIn);
            form1.strict(false);
            // On phones the optional fields start hidden. On PC they switch to selectable display,
            // and a separate template id keeps phone and PC layouts apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            form1.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form1.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            //风格
            SsrFormStyleDefault style = form1.defaultStyle();
            form1.addBlock(style.getSearchTextButton().field("searchText_"));
            form1.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            // The date range must be filled and each date must match the yyyy-mm-dd pattern, e.g.
            // 2024-03-01.
            form1.addBlock(style.getDateRange("日期范围", "dateFrom", "dateTo").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form1);
            form1.addBlock(style.getString("账户名称", "bank_name_").dialog(DialogConfig.showsaBankNameDialog())).display(display);
            form1.addBlock(style.getCodeName("制单人员", "created_user_", DialogConfig.showUserDialog())).display(display);
            form1.addBlock(style.getNumber("变更类别", "bank_change_").toList(BankChangeExecute.BankChangeEnum.values())).display(display);
            // Status options are "" for all, "-2" for valid, then one entry per TBStatusEnum keyed
            // by its ordinal as text, so the first constant becomes "0".
            FormStringField fdStatus = style.getString("单据状态", "status_").toMap("", "所有单据").toMap("-2", "有效单据");
            for (TBStatusEnum status : TBStatusEnum.values()) {
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            }
            form1.addBlock(fdStatus).display(display);
            // readAll runs only after every block is added, so each field's submitted value lands
            // in headIn before headIn is sent as the search criteria.
            form1.loadConfig(this);
            form1.readAll(this.getRequest(), "submit");

            //查询数据
            ServiceSign svr = FinanceServices.SvrBankAdjust.search.callLocal(this, headIn);
            // On a failed search only the message and the search form are returned; no result list
            // is built.
            if (svr.isFail(msg -> form.setMessage(msg))) {
                return form;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                //样式
                VuiChunk chunk = new VuiChunk(form.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                //单据编号，状态标签
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The URL lambda reads tb_no_ from dataOut's current record when each card is
                // rendered, so each card links to its own document's modify page.
                block2.slot1(blockStyle2.getNewTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                //银行名称，变更日期
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("银行名称", "bank_name_"));
                block11.slot1(blockStyle.getRowString2("变更日期", "tb_date_"));

            } else {
                //列表
                DataGrid grid = form.createGrid(form.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 单据编号
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "tb_no_", "status_");
                col1.setShortName("");
                // Each grid row links to modify with its own tb_no_ as the tbNo parameter, which
                // modify then keeps in its buffer.
                col1.createUrl((row, url) -> {
                    url.setSite(String.format("%s.modify", this.getId()));
                    url.putParam("tbNo", row.getString("tb_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_");
                new TBLinkField(grid, "来源单据", "src_no_");
                new StringField(grid, "银行名称", "bank_name_", 4);
                new UserField(grid, "更新人员", "update_user_", "update_name_");
                new UserField(grid, "建档人员", "create_user_", "create_name_");
                // 备注
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                // The remark link toggles an element id built from the record number, e.g. record
                // 3 gives 'tr3_1'.
                opera2.createUrl((row, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo())));
                // The second grid line holds a blank cell and the remark.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "remark_", 2).setReadonly(true);
                // The remark cell spans all master columns but one. The master line has 8 fields
                // (sequence, number, date, source, bank, two users, remark link), so it spans 7
                // and the blank cell takes the first column.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for rows whose remark_ is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // A message left in the buffer by an earlier action is shown once and then cleared.
            String msg = form.getValue(buff, "msg");
            if (!"".equals(msg)) {
                form.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return form;
    }

    /*
    单据主页面
     */
    public IPage modify() throws ServiceExecuteException {
        // Shows one document: it applies any clicked status button, downloads the document, then
        // lays out header fields, buttons and the detail grid according to its status.
        UICustomPage formAc = new UICustomPage(this);

        UIHeader header = formAc.getHeader();
        header.addLeftMenu(this.getId(), this.getName());

        UIToolbar toolbar = formAc.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("生效后会对收入和支出进行变更");

        // The same key is used by saveData, appendBody and deleteBody, which read tbNo from this
        // buffer rather than from the request.
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = formAc.getValue(buff, "tbNo");

            //主页面
            UIFormHorizontal search = formAc.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            formAc.addScriptFile("js/modifyDocument-7.js");
            formAc.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");                     // 调入
            formAc.addScriptFile("js/FrmBankAdjust.js");

            //添加明细的弹窗
            formAc.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println(String.format("<form method='post' action='%s.appendBody'>", this.getId()));
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                // button name 用于区分 submit 按钮
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            //点击出现按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Save is a plain button that posts through the saveTran script to saveData rather
            // than submitting the form.
            bt0.setType("button").setOnclick(String.format("saveTran('%s.saveData',this)", this.getId()));
            //生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            //作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            //撤销
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke"); //手机端红色被撤销按钮

            /**按鈕更新 保存，生效，撤销，作廢*/
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrBankAdjust.updateStatus.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                // Messages use the button's caption, e.g. clicking 生效 yields "单据生效成功！" or
                // "单据生效失败，原因：..." with the service message.
                if (!svr.isFail(msg -> formAc.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), msg)))) {
                    formAc.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }

            //银行变更单下载到前台
            ServiceSign svr = FinanceServices.SvrBankAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            DataSet dataOut = svr.getDataOutElseThrow();
            //拷贝数据头
            DataRow head = dataOut.head();
            // This status drives the script call, the visible buttons, editability of the grid and
            // the delete column.
            TBStatusEnum status = head.getEnum("status_", TBStatusEnum.class);

            //执行js代码,图片
            formAc.addScriptCode(html -> {
                // The page script receives the status ordinal so client behaviour can match the
                // document state.
                html.println("page_main(%s);", status.ordinal());
                //页面位置的处理
                html.println("trPosition();");
                //自动保存方法
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                //流程图
                html.println("showWorkFlowImg();");
            });

            //拷贝数据头
            search.current().copyValues(head);
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new StringField(search, "来源单号", "src_no_").setReadonly(true);
            // The source sequence field is shown only when the head's type_ flag is true.
            if (head.getBoolean("type_")) {
                new StringField(search, "来源单序", "src_it_").setReadonly(true);
            }
            new StringField(search, "单据状态", "status_").setHidden(true);
            new StringField(search, "变更日期", "tb_date_").setReadonly(true);
            new StringField(search, "银行名称", "bank_name_").setReadonly(true);
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);
            search.current().setValue("Status_", status);

            //0 未生效时
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                //移除撤销按钮
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    //被作废的不能撤销
                    search.getButtons().remove(bt3);
                }
            }

            // The grid sits inside this form, whose action points at deleteBody.
            UIForm acForm = new UIForm(formAc.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");

            // 列表
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 keeps all detail rows on one page.
            grid.getPages().setPageSize(10000);
            // 序号
            new StringField(grid, "序", "it_", 2).setAlign("center");
            // 摘要
            StringField col1 = new StringField(grid, "摘要", "subject_", 10);
            // Subject and new value are editable only while the document is not yet effective.
            col1.setReadonly(status != TBStatusEnum.未生效);
            // 变更栏位
            new StringField(grid, "变更栏位", "change_field_name_", 5);
            // 旧值
            new StringField(grid, "旧值", "old_value_", 5);
            // 新值
            StringField col2 = new StringField(grid, "新值", "new_value_", 5);
            // Editing a new value calls the page's onGridEdit script.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            // 删除
            OperaField fdDelete = null;
            // The delete column exists only for ineffective documents. Its link passes the row's
            // it_, e.g. it_ 3 gives deleteAlter('<id>.deleteBody',3,'').
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((row, url) -> {
                    String site = "javascript:deleteAlter('" + this.getId() + ".deleteBody',%s,'')";
                    url.setSite(String.format(site, row.getInt("it_")));
                });
            }

            //执行完成了执行提示
            String msg = formAc.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                formAc.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return formAc;
    }


    /*
    保存数据
     */
    public IPage saveData() throws IOException {
        // Replies with JSON whose result stays false unless the save service succeeds.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The data parameter is a JSON data set holding the edited head and detail rows.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            //得到单号
            String tbNo = buff.getString("tbNo");
            //判断是否有单号
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }
            //下载单据
            ServiceSign svr1 = FinanceServices.SvrBankAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (!svr1.isFail(msg -> rm.setMessage(msg))) {
                DataSet dataOut = svr1.dataOut();
                //拷贝表头
                dataOut.head().copyValues(dataSet.head());
                String[] defs = {"it_", "subject_", "new_value_", "old_value_"};
                dataSet.first();
                while (dataSet.fetch()) {
                    // An unknown it_ aborts the whole save before the service is called. For
                    // example, posting rows 2 and 5 against stored rows 1 to 4 reports 5 and saves
                    // nothing.
                    if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                        rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                        return jsonPage;
                    }
                    dataOut.copyRecord(dataSet.current(), defs);
                }
                ServiceSign svr = FinanceServices.SvrBankAdjust.save.callLocal(this, dataOut);
                if (!svr.isFail(msg -> rm.setMessage(msg))) {
                    rm.setResult(true);
                    rm.setMessage("保存成功！");
                }
                // "reload" is set whether or not the save succeeded, as long as the download
                // worked.
                rm.setData("reload");
            }
        }
        return jsonPage;

    }

    /*
    添加数据
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Errors are shown on this dialog page; success redirects back to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        //从前台获取数据
        String subject = this.getRequest().getParameter("subject");
        String amount = this.getRequest().getParameter("amount");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            //读取首页面的调用buff的值
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a buffered document number the request stops with the cache error.
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));

            //调用服务层的下载方法
            ServiceSign svr1 = FinanceServices.SvrBankAdjust.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            //拷贝表头
            DataSet dataSet = new DataSet();
            dataSet.head().copyValues(svr1.dataOut().head());
            //新增一行明细
            dataSet.append();
            dataSet.setValue("subject_", subject);
            dataSet.setValue("amount_", amount);

            //调用服务层的保存方法
            ServiceSign svr2 = FinanceServices.SvrBankAdjust.save.callLocal(this, dataSet);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            // Redirects to modify with the same tbNo so the new row appears in the grid.
            return new RedirectPage(this, String.format(this.getId() + ".modify?tbNo=%s", tbNo));
        }
    }

    /***
     * 删除一条数据
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        // Replies with JSON, and result is set true only when the service deletion succeeds.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId() + ".modify")) {
            //得到缓存
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));

            //得到itNo
            String it = this.getRequest().getParameter("it");

            //直接访问服务層刪除
            ServiceSign svr1 = FinanceServices.SvrBankAdjust.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
            // "reload" is sent on both success and failure so the client refreshes the grid.
            rm.setData("reload");
        }
        return jsonPage;
    }

}
