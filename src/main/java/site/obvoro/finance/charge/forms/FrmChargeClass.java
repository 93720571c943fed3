/*
 * Serves the web pages for maintaining charge item classes: a searchable list, an add form, an
 * edit form, a per-department permission sheet and a carry-over action. Each page builds its UI,
 * calls an SvrChargeClass service locally, and shows the service's message and returns early if
 * the call fails. Pages that redirect after an action (modify, savePermission, partMoveFix) first
 * write a "msg" value into a per-user MemoryBuffer whose key matches the page they redirect to.
 * That page shows the message once and then clears it. The edit page links to the permission sheet
 * with classCode, and the permission sheet posts the checked department codes plus a hidden
 * classCode to savePermission.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Spring prototype scope gives each bean lookup a new instance, so per-request state held by the
 * form is not shared between requests.
 */
@Webform(module = "FrmChargeManage", name = "物品名称维护", group = MenuGroupEnum.基本设置)
@Description("对物品类别进行新增、修改、报废操作,以及相应的权限管控")
@Permission("acc.data.type")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-09-13")
public class FrmChargeClass extends CustomForm {
    /**
     * Builds the list page: a search form whose values persist in the user's buffer, then either a
     * phone card layout or a PC grid over the same search result. It throws if the class-name
     * lookup fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("物品名称维护");

        UIFooter bottom = jspPage.getFooter();
        // The footer button opens the append page.
        bottom.addButton("增加", "FrmChargeClass.append");

        // 222002 特殊处理，将商品资料导入到物品资料中
        if (StringUtils.equals(getCorpNo(), "222002")) {
            // The carry-over link appears only when getCorpNo() equals this fixed code.
            // partMoveFix repeats the same check on the server side, because a request can reach
            // that URL without this link.
            UISheetUrl sectionUrl = new UISheetUrl(right);
            sectionUrl.addUrl().setName("将商品资料结转到物品资料").setSite("FrmChargeClass.partMoveFix");
        }

        // The buffer key "FrmChargeClass" is shared with partMoveFix, which leaves its result in
        // "msg" here; the end of this method shows and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeClass")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the search form to the buffer lets the entered filters survive between
            // visits for the same user.
            search.buffer(buff);
            search.action("FrmChargeClass");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 查询文本输入框
            search.addBlock(style.getSearchTextButton().field("search_text_"));

            // 默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机版本 模板ID
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 非手机版本 选择显示
            if (!isPhone()) {
                // Phone layouts keep the extra filter blocks hidden by default, while PC layouts
                // offer them as selectable. The search template id differs by client for the same
                // reason.
                display = ViewDisplay.选择显示.ordinal();
                // PC版本 模板ID
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 物品类别
            LinkedHashMap<String, String> nameMap = new LinkedHashMap<>();
            // The empty key stands for "all classes", so choosing it sends an empty ClassName_
            // filter to the search service.
            nameMap.put("", "所有类别");
            // getClassName throws WorkingException when the service fails, and this exception
            // leaves execute uncaught. Blank names are skipped below, and a repeated name maps to
            // a single LinkedHashMap key, so each name is listed once in service order.
            List<String> items = getClassName();
            for (var className : items) {
                if (Utils.isNotEmpty(className)) {
                    nameMap.put(className, className);
                }
            }
            // The category filter renders as a choice list built from nameMap rather than as free
            // text.
            search.addBlock(style.getString("物品类别", "ClassName_").toMap(nameMap)).display(display);
            // 物品名称
            search.addBlock(style.getString("物品名称", "WareName_")).display(display);
            // 物品状态
            search.addBlock(style.getString("物品状态", "Disable_").toMap("", "所有记录")
                            .toMap("false", "未作废").toMap("true", "已作废"))
                    .display(display);

            // 默认仓别 点击可查 仓别
            search.dataRow().setValue("Disable_", false);
            // The warehouse code cannot be typed; it is filled only from the stock dialog.
            search.addBlock(style.getString("默认仓别", "CWCode_").readonly(true)
                    .dialog(DialogConfig.showPartStockDialog())).display(display);

            // Disable_ is set to false before readAll, so by default the search returns only
            // records that are not voided. A submitted Disable_ value ("" for all, or "true")
            // takes its place.
            search.loadConfig(this);
            // 提交
            search.readAll(getRequest(), "submit", "search");
            // The search row holds the filters read from the request: search_text_, ClassName_,
            // WareName_, Disable_ and CWCode_.
            ServiceSign svr = FinanceServices.SvrChargeClass.search.callLocal(this, search.dataRow());
            // On failure only the message is shown, with no list below it.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 手机端 与 PC端 分支
            if (getClient().isPhone()) {
                // 手机端 form展示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                // The suppliers below take no row argument; they read dataOut directly. They
                // therefore depend on dataOut's cursor being on the record being drawn.
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                // 序号
                headBlock.slot0(blockStyle.getIt());
                // 物品类别
                headBlock.slot1(blockStyle.getString2("", "ClassName_"));
                // 操作
                headBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeClass.modify");
                    // Each card's edit link carries that row's ClassCode_ as classCode, which
                    // modify reads back to load the record.
                    url.putParam("classCode", dataOut.getString("ClassCode_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // 物品名称
                block3.slot0(blockStyle.getString2("物品名称", "WareName_"));
                // 单位
                block3.slot1(blockStyle.getString2("单位", "Unit_"));
                // 库存
                block3.slot2(chunkStyleCommon.getCustomString("库存", "Stock_",
                        () -> String.valueOf(dataOut.getDouble("Stock_"))));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // 默认仓别
                block4.slot0(blockStyle.getString2("默认仓别", "CWCode_"));
                // 需要归还
                block4.slot1(chunkStyleCommon.getCustomString("需要归还", "IsSerialNumber_",
                        () -> dataOut.getBoolean("IsSerialNumber_") ? "√" : ""));
                // 所有人可见
                block4.slot2(chunkStyleCommon.getCustomString("所有人可见", "IsVisible_",
                        () -> dataOut.getBoolean("IsVisible_") ? "√" : ""));
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                // 使用
                block5.slot0(chunkStyleCommon.getCustomString("使用", "UseNum_",
                        () -> String.valueOf(dataOut.getDouble("UseNum_"))));
                // 未用
                block5.slot1(chunkStyleCommon.getCustomString("未用", "UnUseNum",
                        () -> String.valueOf(dataOut.getDouble("UnUseNum"))));
                block5.ratio(1, 2);
            } else {
                // PC端 grid展示
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // The PC grid has its own template id, separate from the phone search templates.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                // 序号
                grid.addBlock(gridStyle.getIt()).display(0);
                // 物品类别
                grid.addBlock(gridStyle.getString("物品类别", "ClassName_", 4));
                // 物品名称
                grid.addBlock(gridStyle.getString("物品名称", "WareName_", 4)).display(0);
                // 单位
                grid.addBlock(gridStyle.getString("单位", "Unit_", 4));
                // 库存
                grid.addBlock(gridStyle.getDouble("库存", "Stock_"));
                // 使用
                grid.addBlock(gridStyle.getDouble("使用", "UseNum_"));
                // 未用
                grid.addBlock(gridStyle.getDouble("未用", "UnUseNum"));
                // 状态
                grid.addBlock(gridCommonStyle.getCustomString("状态", "Disable_",
                        () -> dataOut.getBoolean("Disable_") ? "已作废" : "未作废", 4));
                // 需要归还
                grid.addBlock(gridCommonStyle.getCustomString("需要归还", "IsSerialNumber_",
                        () -> dataOut.getBoolean("IsSerialNumber_") ? "√" : "", 4));
                // 所有人可见
                grid.addBlock(gridCommonStyle.getCustomString("所有人可见", "IsVisible_",
                        () -> dataOut.getBoolean("IsVisible_") ? "√" : "", 4));
                // 默认仓别
                grid.addBlock(gridStyle.getString("默认仓别", "CWCode_", 4));
                // 操作
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    // Builds the same modify link as the phone branch, from the current row's
                    // ClassCode_.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeClass.modify");
                    url.putParam("classCode", dataOut.getString("ClassCode_"));
                    return url.getUrl();
                }).display(0);
                // 模版配置
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // Shows a message left in this buffer by partMoveFix once, then blanks it so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the add form. When the request carries the opera parameter, it also submits the form
     * values to the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeClass", "物品名称维护");
        header.setPageTitle("新增物品类别");

        // 帮助
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("新增物品类别，类别及名称不允许为空");

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmChargeClass.append");

        // 表单提交按钮
        UIFooter bottom = jspPage.getFooter();
        // The save button submits this form with "append"; that submission is what makes opera
        // non-null below.
        bottom.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // 物品类别
        StringField classNameField = new StringField(form, "物品类别", "ClassName_");
        classNameField.setRequired(true).setPlaceholder("不允许为空！").setShowStar(true);
        // 物品名称
        StringField wareNameField = new StringField(form, "物品名称", "WareName_");
        wareNameField.setRequired(true).setPlaceholder("不允许为空！").setShowStar(true);
        // 单位
        new StringField(form, "单位", "Unit_").setRequired(true)
                .setPlaceholder("不允许为空").setShowStar(true);
        // 默认仓别
        AbstractField fdCWCode = new StringField(form, "默认仓别", "CWCode_")
                .setReadonly(true)
                .setDialog(DialogConfig.showPartStockDialog());
        // The default warehouse is marked required, but it can only be set through the stock
        // dialog because the field is read-only.
        fdCWCode.setShowStar(true).setRequired(true).setPlaceholder("不允许为空！");
        // 显示次序
        new StringField(form, "显示次序", "It_");
        // 需要归还
        BooleanField isSerialNumber = new BooleanField(form, "此物品需要管控归还",
                "IsSerialNumber_");
        // Both flags are set to true before readAll reads the request, so they start out checked
        // on a fresh form.
        form.current().setValue(isSerialNumber.getField(), true);
        BooleanField isVisible = new BooleanField(form, "此物品是否所有人可见",
                "IsVisible_");
        form.current().setValue(isVisible.getField(), true);
        // 备注
        new StringField(form, "备注", "Remark_");

        form.readAll();
        // A plain page open has no opera parameter and only renders the empty form.
        String submit = getRequest().getParameter("opera");
        if (submit != null) {
            ServiceSign svr = FinanceServices.SvrChargeClass.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // After a successful save, only WareName_, Unit_ and Remark_ are cleared. The class,
            // warehouse, order and flags are kept, so several items of one class can be entered in
            // a row.
            jspPage.setMessage("转入成功！");
            form.current().setValue("WareName_", "");
            form.current().setValue("Unit_", "");
            form.current().setValue("Remark_", "");
        }
        return jspPage;
    }

    /**
     * Edits one class identified by classCode. It loads the record through download, shows it in a
     * form, and on submit sends classCode plus the edited fields to modify.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeClass", "物品名称维护");
        header.setPageTitle("修改");
        // 帮助
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("修改物品类别！");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeClass.modify")) {
            // An empty classCode stops the page before any service call, with a prompt to re-enter
            // the page.
            String classCode = jspPage.getValue(buff, "classCode");
            if ("".equals(classCode)) {
                jspPage.setMessage("类别代码为空，请重新进入该页面！");
                return jspPage;
            }
            // 物品类别权限管控
            UISheetUrl sectionUrl = new UISheetUrl(right);
            // Links to the permission sheet and passes the same classCode along.
            sectionUrl.addUrl().setName("物品类别权限管控登记")
                    .setSite("FrmChargeClass.chargePermission").putParam("classCode", classCode);

            ServiceSign svr = FinanceServices.SvrChargeClass.download.callLocal(this, DataRow.of("ClassCode_", classCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The form is filled from the head of the download result.
            DataRow record = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmChargeClass.modify");
            form.setRecord(record);

            UIFooter bottom = jspPage.getFooter();
            bottom.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // 物品类别 ClassName_
            new StringField(form, "物品类别", "ClassName_").setReadonly(true);
            // 物品名称 WareName_
            new StringField(form, "物品名称", "WareName_");
            // 单位 Unit_
            new StringField(form, "单位", "Unit_");
            // 显示次序
            new StringField(form, "显示次序", "It_");
            // 状态 Disable_
            new BooleanField(form, "属性", "Disable_").setName("标识为作废");
            // 需要归还
            new BooleanField(form, "此物品需要管控归还", "IsSerialNumber_").setReadonly(true);
            // 所有人可见 IsVisible_
            new BooleanField(form, "此物品所有人可见", "IsVisible_");
            // 默认仓别 CWCode_
            new StringField(form, "默认仓别", "CWCode_")
                    .setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
            // 备注
            new StringField(form, "备注", "Remark_");
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // ClassCode_ is set first, then copyValues adds the form fields, so the service
                // receives the key together with every edited value.
                DataRow headIn = new DataRow();
                headIn.setValue("ClassCode_", classCode);
                headIn.copyValues(form.current());

                ServiceSign svrModify = FinanceServices.SvrChargeClass.modify.callLocal(this, headIn);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                // The success message goes into this page's own buffer before the redirect; after
                // the redirect, the non-submit path below shows it once and clears it.
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmChargeClass.modify?code=" + classCode);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Collects ClassName_ from every row returned by getClassName, in service order. Blank values
     * are kept here; execute filters them out.
     */
    private List<String> getClassName() throws WorkingException {
        List<String> items = new ArrayList<>();
        ServiceSign svr = FinanceServices.SvrChargeClass.getClassName.callLocal(this, new DataRow());
        if (svr.isFail()) {
            // Turns a service failure into a WorkingException carrying the service message.
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("ClassName_"));
        }
        return items;
    }

    /**
     * 物品类别权限管控
     */
    public IPage chargePermission() {
        // Lists departments with a checkbox each for granting access to one class. A read-only
        // header shows the class code and item name.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();
        header.setPageTitle("物品类别权限管控登记");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("物品类别权限管控登记");

        // 表单提交按钮
        UIFooter footer = jspPage.getFooter();
        // Ties the footer's select-all control to the checkboxes named checkBoxName.
        footer.setCheckAllTargetId("checkBoxName");
        // checkBoxName 选择框提交
        footer.addButton("保存", "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeClass.chargePermission")) {
            // The classCode read here also feeds the back link, the two service calls and the
            // hidden form field.
            String classCode = jspPage.getValue(buff, "classCode");
            // 修改 URL 跳转，将classCode 传入
            header.addLeftMenu("FrmChargeClass.modify?code=" + classCode, "物品名称维护");
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // The permission result gives one grid row per department: DeptCode_, DeptName_,
            // Remark_ and Status_.
            ServiceSign svrPermission = FinanceServices.SvrChargeClass.downloadPermission.callLocal(this, DataRow.of("ClassCode_", classCode));
            if (svrPermission.isFail()) {
                jspPage.setMessage(svrPermission.dataOut().message());
                return jspPage;
            }
            // download is called only to fill the read-only header fields from its head row.
            ServiceSign svrDownload = FinanceServices.SvrChargeClass.download.callLocal(this, DataRow.of("ClassCode_", classCode));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svrPermission.dataOut();
            DataSet ds = svrDownload.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmChargeClass.savePermission");
            // The hidden field carries the class code to savePermission, which reads it as the
            // classCode parameter.
            form.addHidden("classCode", classCode);

            DataGrid grid = jspPage.createGrid(form, dataOut);
            UIFormSearch search = jspPage.createSearch();
            // 物品代码 ClassCode_
            new StringField(search, "物品代码", "ClassCode_", 4).setReadonly(true);
            // 物品名称 WareName_
            new StringField(search, "物品名称", "WareName_", 4).setReadonly(true);

            search.setRecord(ds.head());

            // 序号
            ItField it = new ItField(grid);
            // 所有 全选框 与 被全选框
            AbstractField select = new CustomField(grid, "授权", 2)
                    .setAlign("center").setShortName("");
            // 选择框
            select.createText((e, html) -> {
                // Each checkbox posts its row's DeptCode_. Browsers submit only checked boxes, so
                // savePermission receives just the granted departments.
                html.print(
                        "<input type=\"checkBox\"name=\"checkBoxName\"value=\"%s\"",
                        e.getString("DeptCode_"));
                // A box starts checked only when Status_ is the exact string "true".
                if ("true".equals(e.getString("Status_"))) {
                    html.println("checked='checked'");
                }
                html.print("/>");
            });
            // 部门名称
            StringField deptNameField = new StringField(grid, "部门名称", "DeptName_", 7);
            deptNameField.setShortName("");
            // 部门备注
            StringField remarkField = new StringField(grid, "部门备注", "Remark_", 7);
            // On phones each record is split into two lines: checkbox, row number and department
            // name on the first, and the remark on the second.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, deptNameField);
                grid.addLine().addItem(remarkField);
            }
            // Shows a message left by savePermission once and clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Saves the checked department list for a class, then redirects back to the permission sheet.
     * The result message is left in the buffer that the sheet reads.
     */
    public IPage savePermission() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeClass.chargePermission")) {
            String[] empty = {""};
            // With no box checked the parameter array is null. The one-blank-element fallback is
            // skipped by the loop below, so the dataset ends up with no rows.
            String[] items = getRequest().getParameterValues("checkBoxName") == null ? empty :
                    getRequest().getParameterValues("checkBoxName");
            // 获取一个dataSet，循环添加数值进来
            DataSet dataSet = new DataSet();
            for (String userCode : items) {
                if (!Utils.isEmpty(userCode)) {
                    // Adds one row per non-empty code. For example, two checked departments
                    // produce two rows, each with DeptCode_ set.
                    dataSet.append();
                    dataSet.setValue("DeptCode_", userCode);
                }
            }
            // 处理classCode的传回与反传
            dataSet.head().setValue("ClassCode_", getRequest().getParameter("classCode"));
            ServiceSign svr = FinanceServices.SvrChargeClass.savePermission.callLocal(this, dataSet);
            if (svr.isFail()) {
                // On failure the service message is stored for the sheet and the user is sent back
                // to it.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmChargeClass.chargePermission");
            }
            buff.setValue("msg", "保存成功");
        }
        return new RedirectPage(this, "FrmChargeClass.chargePermission");
    }

    /**
     * Runs the carry-over service, with an empty row as input, only for the one corporation code
     * also checked in execute. Any other corporation is redirected to the list without a call or a
     * message.
     */
    public IPage partMoveFix() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeClass")) {
            // 仅限特定账套执行结转
            if (!StringUtils.equals(getCorpNo(), "222002")) {
                return new RedirectPage(this, "FrmChargeClass");
            }
            ServiceSign svr = FinanceServices.SvrChargeClass.partMoveFix.callLocal(this, DataRow.of());
            if (svr.isFail()) {
                // The result message goes into the "FrmChargeClass" buffer, which execute shows
                // once and clears after the redirect.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmChargeClass");
            }
            buff.setValue("msg", "结转成功");
        }
        return new RedirectPage(this, "FrmChargeClass");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
