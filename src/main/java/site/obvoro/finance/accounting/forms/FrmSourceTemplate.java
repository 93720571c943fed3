/*
 * Serves the voucher category pages of the accounting module. They offer a searchable list of
 * voucher classes, an edit page for a class's group, title and transfer mode, and a per-class
 * template page where template lines are listed, added, edited, deleted and their drafts
 * regenerated in batch. Each page builds its UI and reads the form, then calls a finance service
 * and either renders the result or stores a status message in a per-user MemoryBuffer before
 * redirecting. The key source_class_ travels between pages in URLs and is also the Spring bean
 * name of a QueueAccSource, which supplies formula fields and template groups.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.QueueAccSource;
import site.obvoro.common.finance.accounting.entity.AcTemplateEntity;
import site.obvoro.common.finance.accounting.entity.AcTypeEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the container hand out a fresh form instance per lookup; the security
 * annotations place the page under the FrmTAccBase menu and tie it to the acc.data.report2
 * permission.
 */
@Webform(module = "TAcc", name = "凭证类别维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 13, subname = "凭证类别", parent = "FrmTAccBase")
@Description("凭证抛转功能的开启，凭证模板维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "张三",name = "王五",date = "2024-04-03")
public class FrmSourceTemplate extends CustomForm {

    // 查询所有凭证类
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询所有凭证类 点击凭证模板名称进入凭证模板维护");
        // The buffer is keyed by the user code and "FrmSourceTemplate" and is given to the search
        // form, so the search text is kept per user between requests; try-with-resources closes it
        // when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSourceTemplate")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("FrmSourceTemplate")
                    .dataRow(new DataRow())
                    .strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "submit");

            // The row filled by readAll from the request and buffer is the only input to the
            // search service; on failure the page returns with just the message and no list or
            // cards.
            ServiceSign svr = FinanceServices.SvrSourceTemplate.search.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card layout and other clients a grid, both over the same dataOut, and
            // both link the title to templateExecute and the operation to typeModify with the
            // row's source_class_.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The supplier reads source_class_ from dataOut's current record, so each card's
                // link depends on the chunk moving dataOut's cursor as it renders rows, unlike the
                // grid callbacks below that receive the row directly.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSourceTemplate.typeModify");
                    url.putParam("source_class_", dataOut.getString("source_class_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getString2("凭证分组", "group_"));
                block2.slot1(chunkStyle.getString2("凭证模板名称", "title_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSourceTemplate.templateExecute");
                    url.putParam("source_class_", dataOut.getString("source_class_"));
                    return url.getUrl();
                }));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("抛转模式", "transfer_mode_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "凭证分组", "group_", 3);
                StringField title = new StringField(grid, "凭证模板名称", "title_", 3);
                // The grid callback receives the row being drawn as ds, so each title links to the
                // template page of that row's class.
                title.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSourceTemplate.templateExecute");
                    url.putParam("source_class_", ds.getString("source_class_"));
                });

                new StringField(grid, "抛转模式", "transfer_mode_", 3);
                OperaField o1 = new OperaField(grid, "操作", 2);
                // The operation column links to typeModify for the row's class, the same target as
                // the phone card's operation slot.
                o1.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSourceTemplate.typeModify");
                    url.putParam("source_class_", ds.getString("source_class_"));
                });
            }
        }

        return jspPage;
    }

    // 修改凭证类
    public IPage typeModify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改凭证类，开启凭证类的抛转功能");
        // This buffer has its own key, separate from the list page, and only carries the one-shot
        // "msg" between the save request and the redirected view.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSourceTemplate.typeModify")) {
            UIFormVertical search = jspPage.createForm();
            search.setId("form");
            UIUrl url = new UIUrl();
            url.setSite("FrmSourceTemplate.typeModify");
            // The form action repeats source_class_ so the save request still knows which class it
            // edits.
            url.putParam("source_class_", getRequest().getParameter("source_class_"));
            search.setAction(url.getHref());

            // The class record is loaded by its single key from the request; records().get(0)
            // requires that the record exists, as an empty result would throw instead of
            // rendering.
            DataSet dataSet = EntityOne
                    .open(header, AcTypeEntity.class, new String[]{getRequest().getParameter("source_class_")}).dataSet();
            search.setRecord(dataSet.records().get(0));

            StringField group = new StringField(search, "凭证分组", "group_");
            // Only title and transfer mode are editable; the transfer mode options are copied from
            // AcTypeEntity.TransferModeEnum, five columns wide.
            group.setReadonly(true);
            new StringField(search, "凭证模板名称", "title_");
            new OptionField(search, "抛转模式", "transfer_mode_", 5)
                    .copyValues(AcTypeEntity.TransferModeEnum.values());

            // readAll lays the submitted request values over the loaded record, so on a save
            // search.current() holds the edited values.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", search.getId()));

            // A missing or empty opera parameter means a plain view; any message left by the last
            // save is shown once and then blanked so a refresh does not repeat it.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // The edited row goes to the typeModify service and the result text is parked in the
            // buffer, then the page redirects to itself so the message is displayed by the
            // following plain view.
            ServiceSign svr = FinanceServices.SvrSourceTemplate.typeModify.callLocal(header, search.current());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
            return new RedirectPage(this, "FrmSourceTemplate.typeModify")
                    .put("source_class_", getRequest().getParameter("source_class_"));
        }
    }

    // 凭证模板维护
    public IPage templateExecute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu links back to the class list, since this page is reached from a title link
        // there.
        header.addLeftMenu("FrmSourceTemplate", "凭证类别维护");
        header.setPageTitle("凭证模板维护");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("凭证模板维护");
        section.addLine("字段描述(用字段需要加{} 例{tbNo}):");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            // The class key comes through getValue with this page's buffer rather than straight
            // from the request; if it yields an empty value the page shows only a message asking
            // the user to re-enter.
            String clas = jspPage.getValue(buff, "source_class_");
            if (Utils.isEmpty(clas)) {
                jspPage.setMessage("请重新进入此页面！");
                return jspPage;
            }

            // The toolbar link sends the class key to refreshVoucher, which writes its result into
            // this page's buffer and redirects back here.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url1 = section1.addUrl();
            url1.setName("批次重新生成凭证草稿");
            url1.setSite("FrmSourceTemplate.refreshVoucher");
            url1.putParam("source_class_", clas);

            // 先调用获取凭证描述表头
            ServiceSign svr2 = FinanceServices.SvrSourceTemplate.downloadAcType
                    .callLocal(header, DataRow.of("source_class_", clas));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr2.dataOut();
            // Each row of downloadAcType's result contributes its field_ text as a help line
            // describing the placeholders usable in formulas; the head of the same result is used
            // just below for group and title.
            dataOut.forEach(t -> section.addLine(t.getString("field_")));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("form");
            search.setAction("FrmSourceTemplate.templateExecute");

            // The head values are copied into the buffer record that backs the search form, so the
            // read-only group and title fields show this class's values once readAll runs.
            buff.getRecord().copyValues(dataOut.head());
            new StringField(search, "凭证分组", "group_").setReadonly(true);
            new StringField(search, "凭证模板名称", "title_").setReadonly(true);
            // Template group options come from the class's QueueAccSource bean; an empty or
            // unknown class makes searchTempGroup throw DataValidateException instead of giving an
            // empty list.
            OptionField fdTempGroup = new OptionField(search, "模板分组", "tempGroup_");
            fdTempGroup.copyValues(searchTempGroup(clas));
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", new UIUrl().setSite("FrmSourceTemplate.appendModify")
                    .putParam("source_class_", clas).getHref());

            // The form has no class field, so the key is added to the search row before it is sent
            // to templateSearch.
            DataRow current = search.current();
            current.setValue("source_class_", clas);

            ServiceSign svr = FinanceServices.SvrSourceTemplate.templateSearch.callLocal(header, current);
            // A failed template search only sets the message and does not return; the grid is
            // still built from the service's dataOut.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            StringField it = new StringField(grid, "序", "it_", 2);
            StringField tempGroup = new StringField(grid, "模版分组", "temp_group_", 4);
            StringField accCode = new StringField(grid, "预设科目代码", "acc_code_", 6);
            StringField accName = new StringField(grid, "预设科目名称", "acc_name_", 4);
            StringField subject = new StringField(grid, "摘要", "subject_", 6);
            StringField drAmount = new StringField(grid, "借方", "dr_amount_", 6);
            StringField crAmount = new StringField(grid, "贷方", "cr_amount_", 6);
            StringField cashCode = new StringField(grid, "现金流量代码", "cash_code_", 6);
            StringField cashName = new StringField(grid, "现金流量名称", "cash_name_", 5);
            StringField objCode = new StringField(grid, "对象代码", "obj_code_", 6);
            StringField objName = new StringField(grid, "对象名称", "obj_name_", 4);
            StringField itemCode = new StringField(grid, "项目代码", "item_code_", 6);
            StringField itemName = new StringField(grid, "项目名称", "item_name_", 4);
            BooleanField fixedDetail = new BooleanField(grid, "固定明细", "fixed_detail_", 3);
            OperaField o1 = new OperaField(grid, "操作", 2);
            // Template lines are keyed by class and line number it_, so the edit link passes both
            // for templateModify to load the row.
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSourceTemplate.templateModify");
                url.putParam("source_class_", ds.getString("source_class_"));
                url.putParam("it_", ds.getString("it_"));
            });
            // On phones the columns are regrouped into lines that pair each code with its name,
            // with number and operation on the first line; other clients keep the column order in
            // which the fields were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, o1);
                grid.addLine().addItem(accCode, accName).setTable(true);
                grid.addLine().addItem(subject).setTable(true);
                grid.addLine().addItem(drAmount, crAmount).setTable(true);
                grid.addLine().addItem(cashCode, cashName).setTable(true);
                grid.addLine().addItem(objCode, objName).setTable(true);
                grid.addLine().addItem(itemCode, itemName).setTable(true);
                grid.addLine().addItem(tempGroup, fixedDetail).setTable(true);
            }
            // This shows and clears messages written into this buffer by appendModify, a delete in
            // templateModify, or refreshVoucher before they redirected here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 凭证模板维护-修改
    public IPage templateModify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UrlRecord urlRecord = new UrlRecord();
        urlRecord.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                getRequest().getParameter("source_class_"));
        header.addLeftMenu(urlRecord.getUrl(), "凭证模板维护");
        header.setPageTitle("修改");
        // Both keys come from the request; together they identify one template line, for example
        // class X with it_ 3.
        String sourceClass = getRequest().getParameter("source_class_");
        String it = getRequest().getParameter("it_");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("字段描述(用字段需要加{} 例{tbNo}):");
        // The class key is used as a Spring bean name and the bean must be a QueueAccSource, as it
        // is cast; each entry of its field map becomes a "key: description" help line.
        QueueAccSource source = (QueueAccSource) Application.getContext().getBean(sourceClass);
        Map<String, String> fields = source.getFields();
        for (String key : fields.keySet()) {
            section.addLine(key + ": " + fields.get(key));
        }
        // Two buffers are opened: this page's own for save messages, and the template page's for
        // delete messages, because a delete redirects there instead of back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSourceTemplate.templateModify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmSourceTemplate.templateExecute")) {
                jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
                UrlRecord url = new UrlRecord();
                url.setSite("FrmSourceTemplate.templateModify")
                        .putParam("source_class_", getRequest().getParameter("source_class_"))
                        .putParam("it_", getRequest().getParameter("it_"));
                UIFormVertical search = jspPage.createForm();
                search.setCSSClass("");
                search.setId("form");
                search.setCssClass("modify");
                search.setAction(url.getUrl());

                // The template line is loaded by the composite key of class and it_, and its
                // current record becomes the form's record.
                DataSet dataSet = EntityOne.open(header, AcTemplateEntity.class, new String[]{sourceClass, it})
                        .dataSet();
                search.setRecord(dataSet.current());

                // The code fields open named dialogs for picking preset accounts, cash flow codes,
                // accounting objects and items; the item dialog name comes from DialogConfig.
                StringField accCode = new StringField(search, "预设科目", "acc_code_");
                accCode.setDialog("showPresetDialog");
                new StringField(search, "摘要", "subject_");
                new TextAreaField(search, "借方公式", "dr_amount_")
                        .setMark(new UIText().setText("例：①={amout1}-{amout2} ②{amout}"));
                new TextAreaField(search, "贷方公式", "cr_amount_")
                        .setMark(new UIText().setText("例：①={amout1}-{amout2} ②{amout}"));
                StringField cashCode = new StringField(search, "现金流量代码", "cash_code_");
                cashCode.setDialog("showCashFlowDialog");
                StringField objCode = new StringField(search, "对象代码", "obj_code_");
                objCode.setDialog("accountingObjDialog");
                StringField itemCode = new StringField(search, "项目代码", "item_code_");
                itemCode.setDialog(DialogConfig.accountingItemDialog());
                // The transfer detail option stores the strings "false" and "true" with no and yes
                // as their captions.
                OptionField oFDisplay = new OptionField(search, "是否抛转明细", "transfer_detail_");
                oFDisplay.put("false", "否");
                oFDisplay.put("true", "是");

                OptionField fdTempGroup = new OptionField(search, "模板分组", "temp_group_");
                fdTempGroup.copyValues(searchTempGroup(sourceClass));
                new BooleanField(search, "固定明细", "fixed_detail_");
                // readAll overlays the submitted values on the loaded line, so save and delete
                // both send the edited row with its keys.
                search.readAll();

                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", search.getId()));
                footer.addButton("删除", String.format("javascript:submitForm('%s', 'delete')", search.getId()));

                // With no opera value the edit form is shown along with any pending save message,
                // which is then cleared.
                String submit = getRequest().getParameter("opera");
                if (submit == null || "".equals(submit)) {
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    return jspPage;
                }

                // A save keeps its result in this page's buffer and falls through to the redirect
                // back to this edit page, where the plain view shows it.
                if ("save".equals(submit)) {
                    ServiceSign svr1 = FinanceServices.SvrSourceTemplate.templateModify.callLocal(header,
                            search.current());
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.dataOut().message());
                    } else {
                        buff.setValue("msg", "修改成功！");
                    }
                } else if ("delete".equals(submit)) {
                    ServiceSign svr1 = FinanceServices.SvrSourceTemplate.templateDelete.callLocal(header,
                            search.current());
                    if (svr1.isFail()) {
                        buff1.setValue("msg", svr1.dataOut().message());
                    } else {
                        buff1.setValue("msg", "删除成功！");
                    }
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("FrmSourceTemplate.templateExecute")
                            .putParam("source_class_", getRequest().getParameter("source_class_"))
                            .putParam("it_", getRequest().getParameter("it_"));
                    return new RedirectPage(this, url2.getUrl());
                }
                // Reached after a save, and also for an opera value that is neither save nor
                // delete, which simply reloads the edit page without a message.
                return new RedirectPage(this, url.getUrl());
            }
        }
    }

    // 凭证模板维护-增加
    public IPage appendModify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UrlRecord urlRecord = new UrlRecord();
        urlRecord.setSite("FrmSourceTemplate.templateExecute").putParam("source_class_",
                getRequest().getParameter("source_class_"));
        header.addLeftMenu(urlRecord.getUrl(), "凭证模板维护");
        header.setPageTitle("增加");
        String sourceClass = getRequest().getParameter("source_class_");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("字段描述(用字段需要加{} 例{tbNo}):");
        QueueAccSource source = (QueueAccSource) Application.getContext().getBean(sourceClass);
        Map<String, String> fields = source.getFields();
        for (String key : fields.keySet()) {
            section.addLine(key + ": " + fields.get(key));
        }
        // Messages are written to the template page's buffer so that, on success, "added" appears
        // on templateExecute after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmSourceTemplate.appendModify").putParam("source_class_",
                    getRequest().getParameter("source_class_"));
            // No record is attached, so the form starts blank; only submitted values reach
            // search.current().
            UIFormVertical search = jspPage.createForm();
            search.setId("form");
            search.setAction(url.getUrl());

            StringField accCode = new StringField(search, "预设科目", "acc_code_");
            accCode.setDialog("showPresetDialog");
            new StringField(search, "摘要", "subject_");
            new TextAreaField(search, "借方公式", "dr_amount_")
                    .setMark(new UIText().setText("例：①={amout1}-{amout2} ②{amout}"));
            new TextAreaField(search, "贷方公式", "cr_amount_")
                    .setMark(new UIText().setText("例：①={amout1}-{amout2} ②{amout}"));
            StringField cashCode = new StringField(search, "现金流量代码", "cash_code_");
            cashCode.setDialog("showCashFlowDialog");
            StringField objCode = new StringField(search, "对象代码", "obj_code_");
            objCode.setDialog("accountingObjDialog");
            StringField itemCode = new StringField(search, "项目代码", "item_code_");
            itemCode.setDialog(DialogConfig.accountingItemDialog());
            OptionField fdTempGroup = new OptionField(search, "模板分组", "temp_group_");
            fdTempGroup.copyValues(searchTempGroup(sourceClass));
            new BooleanField(search, "固定明细", "fixed_detail_");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'save')", search.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // The form has no class field, so the class key from the request is added before the
            // row is sent to templateAppend.
            DataRow current = search.current();
            current.setValue("source_class_", getRequest().getParameter("source_class_"));
            ServiceSign svr1 = FinanceServices.SvrSourceTemplate.templateAppend.callLocal(header, current);

            // On success the user goes back to the template page with the class and the chosen
            // template group in the URL.
            if (!svr1.isFail()) {
                UrlRecord url1 = new UrlRecord();
                url1.setSite("FrmSourceTemplate.templateExecute")
                        .putParam("source_class_", getRequest().getParameter("source_class_"))
                        .putParam("temp_group_", current.getString("temp_group_"));
                buff.setValue("msg", "添加成功！");
                return new RedirectPage(this, url1.getUrl());
            }
            // On failure the message is written and then read back and cleared at once, so it is
            // shown on this re-rendered form and not left for templateExecute.
            buff.setValue("msg", svr1.dataOut().message());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 批次重新生成凭证草稿
    public IPage refreshVoucher() {
        // The class comes only from the request; no form is involved, because this action runs the
        // batch and redirects.
        String clas = getRequest().getParameter("source_class_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSourceTemplate.templateExecute")) {
            // The batch service is called with just the class key; the outcome text goes into the
            // template page's buffer in both the success and failure cases.
            ServiceSign svr4 = FinanceServices.SvrSourceRecords.refreshBatchVoucher.callLocal(this,
                    DataRow.of("source_class_", clas));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
        }
        // The redirect always happens after the buffer is closed, returning to the template page
        // of the same class where the message is shown once.
        return new RedirectPage(this, new UrlRecord().setSite("FrmSourceTemplate.templateExecute")
                .putParam("source_class_", clas).getUrl());
    }

    /**
     * Turns a class key into its QueueAccSource bean and returns the bean's template groups, which
     * are used as option values; an empty key or a null from getBean raises DataValidateException
     * with a message rather than returning an empty map.
     */
    private Map<String, String> searchTempGroup(String sourceClass) throws DataValidateException {
        if (Utils.isEmpty(sourceClass)) {
            throw new DataValidateException("获取QueueAccSource 异常： 凭证类不允许为空！");
        }
        QueueAccSource bean = Application.getBean(sourceClass, QueueAccSource.class);
        if (bean == null) {
            throw new DataValidateException(String.format("获取QueueAccSource 异常：找不到名称为 %s 的bean", sourceClass));
        }
        return bean.getTempGroup(this);
    }

    /**
     * Passes the requested function id straight to CustomForm's default dispatch, with no
     * page-specific routing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
