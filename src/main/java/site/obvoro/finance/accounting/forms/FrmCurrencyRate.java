/*
 * Maintains currencies and their dated exchange rates through the local
 * FinanceServices.SvrCurrencyRate service. execute lists currencies, as cards on phones and as a
 * grid elsewhere, and links each one to modify; append creates a currency and then redirects to
 * modify. modify, saveData, appendBody, deleteBody and updateDisable share a per-user MemoryBuffer
 * keyed "FrmCurrencyRate.modify": it holds the current currency code and a one-shot "msg" that the
 * next modify render shows and then clears. Every change to the rate rows downloads the whole
 * currency, edits its rows in memory and sends the full data set back to the modify service.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmCashManage", name = "币别汇率维护", group = MenuGroupEnum.基本设置)
@Permission(value = "base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2024-04-08")
public class FrmCurrencyRate extends CustomForm {

    /**
     * Builds the currency list page: a search form, then one service call whose result is rendered
     * differently for phone and desktop clients.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("币别汇率维护");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmCurrencyRate.append");

        // This buffer is keyed "FrmCurrencyRate", not "FrmCurrencyRate.modify", so the list keeps
        // its own search values and its own "msg" apart from the edit pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCurrencyRate")) {
            // 搜索区块：
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            DataRow row = new DataRow();
            search.dataRow(row);

            // On phones the search fields start hidden and a phone template is used; on other
            // clients they are shown by choice and the "_pc" template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("币别搜索", "SearchText_")).display(display);
            // An empty Disable_ value means no status filter; "0" selects currencies in use and
            // "1" selects stopped ones.
            search.addBlock(formStyle.getString("使用状态", "Disable_").toMap("", "所有状态").toMap("0", "使用中").toMap("1", "已停用")).display(display);

            // All blocks must be added before loadConfig and readAll, so that the request values
            // and the buffered values land in fields that already exist.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 读取数据：
            ServiceSign svr = FinanceServices.SvrCurrencyRate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get a chunk of card blocks; every other client gets the grid in the
            // else branch.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(style4.getIt());
                headBlock.slot1(style4.getString2("", "Name_"));
                // This lambda runs while each card is rendered, so dataOut's current row supplies
                // the Code_ used in that card's modify link.
                headBlock.slot2(style4.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCurrencyRate.modify").putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getString2("币别代码", "Code_"));
                block3.slot1(style4.getString2("小数位", "Point_"));
                // Maps the boolean Disable_ of the current row to text: true shows 已停用 and false
                // shows 使用中.
                block3.slot2(style5.getCustomString("使用状态", "Disable_", () -> dataOut.getBoolean("Disable_") ? "已停用" : "使用中"));
                VuiBlock1201 block31 = new VuiBlock1201(chunk);
                block31.slot0(style5.getCustomString("默认币别", "Default_", () -> dataOut.getBoolean("Default_") ? "是" : "否"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt()).display(0);
                grid.addBlock(style2.getString("币别代码", "Code_", 4));
                grid.addBlock(style2.getString("币别名称", "Name_", 4)).display(0);
                grid.addBlock(style2.getString("小数位", "Point_", 4));
                grid.addBlock(style2.getString("使用状态", "Disable_", 4));
                grid.addBlock(style3.getCustomString("使用状态", "Disable_", () -> dataOut.getBoolean("Disable_") ? "已停用" : "使用中", 4));
                grid.addBlock(style3.getCustomString("默认币别", "Default_", () -> dataOut.getBoolean("Default_") ? "是" : "否", 4));

                // 功能区块：
                grid.addBlock(style2.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCurrencyRate.modify").putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }).display(0);

                grid.loadConfig(this);
            }

            // 提示信息，跳转后需要用到
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增币别：
     *
     * @return 打开的页面
     */
    public IPage append() {
        // Renders the form for a new currency and, when the request is a submission, also saves
        // it.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.<UIHeader>getHeader().setPageTitle("新增币别");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("新增币别，带*栏位不允许为空，请按实际情况填写！");
        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmCurrencyRate.append");
        UIFooter footer = jspPage.getFooter();
        // The save button submits the form through client script with the 'append' argument; the
        // opera check further down separates a submission from a first visit.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        new StringField(form1, "币别代码", "Code_").setShowStar(true);
        new StringField(form1, "币别名称", "Name_").setShowStar(true);
        new StringField(form1, "小数位", "Point_");
        // Point_ is set to "0" before readAll, so the form starts with zero decimal places unless
        // the request supplies another value.
        form1.current().setValue("Point_", "0");
        new StringField(form1, "备注", "Remark_");

        form1.readAll();
        // With no opera parameter the blank form is only displayed and no service is called.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = FinanceServices.SvrCurrencyRate.append.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The service returns the stored code in its head, and the redirect opens that
            // currency in modify.
            String code = svr.dataOut().head().getString("Code_");
            return new RedirectPage(this, "FrmCurrencyRate.modify?code=" + code);
        }
        return jspPage;
    }

    /**
     * Shows one currency with its rate rows; which actions and edits it allows depends on the
     * Disable_ and Default_ values read from the service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.<UIHeader>getHeader().setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("修改币别汇率");
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCurrencyRate.modify")) {
            // The code comes through jspPage.getValue with the modify buffer; saveData, appendBody
            // and deleteBody later read the same buffer key to learn which currency they act on.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("币别代码为空，请重新进入该页面！");
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 检测
            ServiceSign svr = FinanceServices.SvrCurrencyRate.download.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            boolean disable = dataOut.head().getBoolean("Disable_");
            boolean def = dataOut.head().getBoolean("Default_");

            UISheetUrl section = new UISheetUrl(toolbar);
            // A stopped currency only gets an 启用 link; an active non-default currency gets a 停用
            // link and the add-rate button; an active default currency gets neither link nor
            // button.
            if (disable) {
                UrlRecord url = section.addUrl();
                url.setSite("FrmCurrencyRate.updateDisable");
                url.setName("启用").putParam("code", code).putParam("disable", "false");

            } else
                // 默认币别不允许停用
                if (!def) {
                    UrlRecord url = section.addUrl();
                    url.setSite("FrmCurrencyRate.updateDisable");
                    url.setName("停用").putParam("code", code).putParam("disable", "true");

                    // 已停用不允许编辑
                    footer.addButton("增加", "javascript:appendRate();");
                }

            new StringField(search, "币别代码", "Code_").setReadonly(true);
            new StringField(search, "币别名称", "Name_");
            new StringField(search, "小数位", "Point_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            new BooleanField(search, "默认币别", "Default_").setReadonly(true);
            new StringField(search, "备注", "Remark_");

            // Saving is sent by script to saveData instead of a normal form post; saveData answers
            // with a ResultMessage.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmCurrencyRate.saveData', this)");
            search.setRecord(dataOut.head());

            // 自动保存当前表单：
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmCurrencyRate.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", disable);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 弹出窗口：
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmCurrencyRate.appendBody'>");
                html.println("<div>生效日期：");
                html.println("<input id='effectDate' required='required' name='effectDate' placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('effectDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>币别汇率：");
                html.println("<input name='rate' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // The rate grid sits inside a form whose action is deleteBody, and the delete links
            // below call that action by script.
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmCurrencyRate.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // A page size of 10000 keeps the rate rows on one page, so every row the page shows
            // can be edited and saved together.
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");

            // 币别代码：
            AbstractField col1 = new StringField(grid, "币别代码", "Code_", 4);
            col1.setReadonly(true);

            // 生效日期：
            AbstractField col2 = new StringField(grid, "生效日期", "EffectDate_", 4);
            // Rates of a stopped or default currency are read-only, which matches the missing add
            // and delete actions for those cases.
            col2.setReadonly(disable || def);
            col2.setOnclick("selectDate(this)");
            // Shows only the date part of EffectDate_ in the cell.
            col2.createText((dataSet, html) -> html.println(dataSet.getFastDate("EffectDate_").getDate()));

            // 汇率：
            AbstractField col3 = new DoubleField(grid, "汇率", "Rate_", 6);
            col3.setReadonly(disable || def);

            // 删除：
            OperaField fdDelete = null;
            // The delete column exists only for an active non-default currency; otherwise fdDelete
            // stays null and is still passed to addItem in the phone layout.
            if (!disable && !def) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((dataSet, url) -> url
                        .setSite(String.format("javascript:deleteBody('FrmCurrencyRate.deleteBody',%s)", dataSet.getInt("It_"))));
            }

            // On phones each rate row takes two lines: sequence, date and delete first, then code
            // and rate as a table.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, fdDelete);
                grid.addLine().addItem(col1, col3).setTable(true);
            }

            // 提示信息，跳转后需要用到
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Takes the edited page as JSON in the "data" parameter, merges it into a fresh download and
     * saves everything; it writes a ResultMessage straight to the response and returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCurrencyRate.modify")) {
            // The code is taken from the modify buffer, not from the request, so the save always
            // applies to the currency last opened in modify.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage("币别代码不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = FinanceServices.SvrCurrencyRate.download.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr.dataOut();
            // Header values from the page replace the downloaded head values, so edits to fields
            // such as Name_, Point_ and Remark_ reach the service.
            dataOut.head().copyValues(dataSet.head());

            // Only EffectDate_ and Rate_ are copied from each submitted row, so columns such as
            // Code_ and It_ keep the values stored on the server.
            FieldDefs defs = new FieldDefs();
            List<String> fields = Arrays.asList("EffectDate_", "Rate_");
            for (var field : fields)
                defs.add(field);

            dataSet.first();
            while (dataSet.fetch()) {
                // 检测明细是否存在：
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // locate has already moved dataOut to the matching row, so copyRecord overwrites
                // that row's date and rate.
                dataOut.copyRecord(dataSet.current(), defs);
            }

            svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }

            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Adds one rate row from the dialog fields and always redirects back to modify, leaving the
     * result in the buffer's "msg".
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCurrencyRate.modify")) {
            String code = jspPage.getValue(buff, "code");
            // stopRun throws a DataValidateException with this text when the buffered code is
            // empty.
            DataValidateException.stopRun("缓存出错，找不到币别代码！", "".equals(code));

            // 检测币别代码是否存在：
            ServiceSign svr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
            }

            DataSet ds = svr.dataOut();
            // The new row is appended after the downloaded rows, so its It_ becomes its record
            // number: with three existing rates the new row gets It_ 4.
            ds.append();
            ds.setValue("EffectDate_", this.getRequest().getParameter("effectDate"));
            ds.setValue("Rate_", this.getRequest().getParameter("rate"));
            ds.setValue("It_", ds.recNo());

            DataSet dataSet = new DataSet();

            // Copies every row of ds, the new one included, into a fresh data set and then copies
            // the head values.
            ds.first();
            while (ds.fetch()) {
                dataSet.append();
                dataSet.copyRecord(ds.current());
            }

            dataSet.head().copyValues(ds.head());

            // 保存
            svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
            return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
        }
    }

    /**
     * Removes the rate rows whose It_ values arrive as repeated "it" parameters, saves the
     * remaining rows and writes a ResultMessage to the response.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCurrencyRate.modify")) {
            String code = jspPage.getValue(buff, "code");
            ServiceSign svr = FinanceServices.SvrCurrencyRate.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmCurrencyRate.modify?code=%s", code));
            }
            DataSet ds = svr.dataOut();
            // 获取所选的it
            String[] its = this.getRequest().getParameterValues("it");

            //删除
            if (its != null) {
                for (var it : its) {
                    // A value that matches no row's It_ is skipped without any message.
                    if (ds.locate("It_", it))
                        ds.delete();
                }
            }
            ResultMessage rm = new ResultMessage();
            svr = FinanceServices.SvrCurrencyRate.modify.callLocal(this, ds);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Stops or starts the currency named by the "code" query parameter, using the links modify
     * builds, and reports the outcome through the buffer's "msg".
     */
    public IPage updateDisable() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCurrencyRate.modify")) {
            String code = this.getRequest().getParameter("code");
            String disable = this.getRequest().getParameter("disable");

            ServiceSign svr = FinanceServices.SvrCurrencyRate.updateDisable.callLocal(this, DataRow.of("Code_", code, "Disable_", disable));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // Only the text "true" counts as stopping; any other value of the disable
                // parameter gives the 启用成功 message.
                buff.setValue("msg", "true".equals(disable) ? "停用成功！" : "启用成功！");
            }
            // The redirect carries no code, so modify has to find the currency code through the
            // modify buffer.
            return new RedirectPage(this, "FrmCurrencyRate.modify");
        }
    }

    /**
     * Passes every function id to callDefault of the CustomForm parent class, with no handling of
     * its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
