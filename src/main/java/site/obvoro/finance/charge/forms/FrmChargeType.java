/*
 * Maintains expense categories through four pages: a searchable list, an add form, an edit form,
 * and a page that grants individual users access to a category. Each page builds a UICustomPage,
 * calls a FinanceServices.SvrChargeType service locally, and on failure shows the service message
 * on the page and returns early. Results are handed from one request to the next through the
 * per-user MemoryBuffer key "msg". The page that writes it redirects, and the next page rendered
 * with that buffer shows the message once and then blanks it. The list and edit pages share a
 * buffer named after the form, while the permission page and its save handler share a second
 * buffer named after the permission page.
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.ChargeTypeEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope means the Spring container hands out a new instance on each lookup; the
 * Permission annotation puts every page of the form behind one permission code.
 */
@Webform(module = "FrmChargeManage", name = "费用类别维护", group = MenuGroupEnum.基本设置)
@Description("对费用类别进行新增、修改、切换使用状态以及相应的权限管控")
@Permission("base.account.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-26")
public class FrmChargeType extends CustomForm {

    /**
     * Renders the list page in this order: bind the search form to the buffer, set defaults, read
     * the request, run the search, then draw either a phone card layout or a desktop grid over the
     * same result set.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("费用类别维护");

        // 左下角按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmChargeType.append");

        // The buffer is keyed by user code and form name, the same key modify uses, so a "msg"
        // left by modify and not yet shown there appears on this page instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeType")) {
            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmChargeType");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(searchStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // The status filter is hidden by default. Desktop clients instead get a selectable
            // display and a separate "_pc" search template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 使用状态枚举
            LinkedHashMap<String, String> usedMap = new LinkedHashMap<>();
            // The empty key lets the filter be cleared. Enum entries are keyed by their ordinal as
            // a string, so the entry with ordinal 1 gets key "1". LinkedHashMap keeps the clear
            // option first, followed by the enum's declaration order.
            usedMap.put("", "所有状态");
            for (Enum<?> item : ChargeTypeEntity.ChargeTypeUsedEnum.values())
                usedMap.put(String.valueOf(item.ordinal()), item.name());
            search.addBlock(searchStyle.getString("使用状态", "Used_").toMap(usedMap)).display(display);

            // Used_ starts as "1", the key of the enum entry with ordinal 1. It is set before
            // loadConfig and readAll run.
            search.dataRow().setValue("Used_", "1"); // 默认使用状态
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // 查询
            ServiceSign svr = FinanceServices.SvrChargeType.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(blockStyle.getIt());
                headBlock.slot1(blockStyle.getString2("", "Code_"));
                // The lambda reads Code_ from dataOut's current record when it is called, not when
                // it is built, so the link follows whichever record is current at render time.
                headBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeType.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock3201 infoBlock = new VuiBlock3201(chunk);
                infoBlock.slot0(blockStyle.getString2("类别名称", "Name_"));
                infoBlock.slot1(blockStyle.getNumber("使用状态", "Used_").toList(ChargeTypeEntity.ChargeTypeUsedEnum.values()));
                // The boolean column shows a check mark when the flag is true and nothing
                // otherwise; the visibility column below works the same way.
                infoBlock.slot2(chunkStyle.getCustomString("专有类别", "IsSpecialType_", () -> dataOut.getBoolean("IsSpecialType_") ? "√" : ""));

                VuiBlock1201 visibleBlock = new VuiBlock1201(chunk);
                visibleBlock.slot0(chunkStyle.getCustomString("是否所有人可见", "IsVisible_", () -> dataOut.getBoolean("IsVisible_") ? "√" : ""));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.addBlock(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("类别代码", "Code_", 4));
                grid.addBlock(gridStyle.getString("类别名称", "Name_", 4)).display(0);
                grid.addBlock(gridStyle.getOption("使用状态", "Used_", 4, ChargeTypeEntity.ChargeTypeUsedEnum.values()));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 8));
                grid.addBlock(gridCommonStyle.getCustomString("专有类别", "IsSpecialType_", () -> dataOut.getBoolean("IsSpecialType_") ? "√" : "", 4, "center"));
                grid.addBlock(gridCommonStyle.getCustomString("是否所有人可见", "IsVisible_", () -> dataOut.getBoolean("IsVisible_") ? "√" : "", 4, "center"));
                // Same per-record edit link as the phone layout, built from Code_ of the record
                // current at render time.
                grid.addBlock(gridStyle.getOpera(4)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeType.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }).display(0);
                // Every template of the grid receives the template-config icon under the key
                // templateConfigImg before the grid configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Shows a pending message once, then blanks it so a later visit does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Without an opera parameter this only renders an empty add form. With opera present, the
     * values read into the form row are sent to the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeType", "费用类别维护");
        header.setPageTitle("增加");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增费用报销类别");

        // 页面布局
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmChargeType.append");
        DataRow record = form.current();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, "类别名称", "Name_").setRequired(true).setPlaceholder("不允许为空！").setShowStar(true);
        new StringField(form, "备注", "Remark_");
        BooleanField isVisible = new BooleanField(form, "此费用类别是否所有人可见", "IsVisible_");
        // 默认为所有人可见
        form.current().setValue(isVisible.getField(), true);
        form.readAll();

        String submit = getRequest().getParameter("opera");
        // Only null is checked here, so any opera value, even an empty one, triggers the save.
        if (submit != null) {
            ServiceSign svr = FinanceServices.SvrChargeType.append.callLocal(this, record);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("添加成功！");
            // 新增完后清空表单内容
            record.clear();
        }
        return jspPage;
    }

    /**
     * Loads one category by its code and shows it for editing with field-level locks. On a submit
     * with a non-empty opera it calls modify and, on success, redirects back to itself with the
     * same code.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeType", "费用类别维护");
        header.setPageTitle("修改分类");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        section.addLine("如果属于专有类别，专有类不允许为空");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeType")) {
            String code = this.getRequest().getParameter("code");
            // Only an empty string is rejected at this point; the code is then used both in the
            // permission link and in the download call.
            if ("".equals(code)) {
                jspPage.setMessage("类别代码不允许为空！");
                return jspPage;
            }

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // Links to the permission page, passing this category's code as expenseCode.
            urlSection.addUrl().setName("费用类别权限管控登记").setSite("FrmChargeType.chargePermission").putParam("expenseCode", code);

            ServiceSign svr = FinanceServices.SvrChargeType.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // 如果不可用则不可编辑
            boolean ifDisable = dataOut.getInt("Used_") == 2;
            boolean isDefault = "(默认)".equals(dataOut.getString("Name_"));

            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.setCaption("基本信息");
            infoSection.addLine("更新人员：%s %s", dataOut.getString("UpdateName_"), dataOut.getDatetime("UpdateDate_"));
            infoSection.addLine("建档人员：%s %s", dataOut.getString("AppName_"), dataOut.getDatetime("AppDate_"));

            // The hidden "code" field carries the category code inside form.current(), which is
            // the row handed to the modify service.
            new StringField(form, "code", "code").setHidden(true);
            form.current().setValue("code", code);
            new StringField(form, "类别代码", "Code_").setRequired(true).setReadonly(true);
            new StringField(form, "类别名称", "Name_").setRequired(true).setPlaceholder("不能为空").setReadonly(ifDisable || isDefault);
            new OptionField(form, "使用状态", "Used_").copyValues(ChargeTypeEntity.ChargeTypeUsedEnum.values()).setReadonly(isDefault);
            new BooleanField(form, "是否属于专有类别", "IsSpecialType_").setReadonly(true);
            new BooleanField(form, "此费用类别是否所有人可见", "IsVisible_").setReadonly(isDefault);
            new StringField(form, "备注", "Remark_").setReadonly(ifDisable || isDefault);

            // readAll runs after setRecord, so values submitted in the request are laid over the
            // record loaded from the service.
            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign modifySvr = FinanceServices.SvrChargeType.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                    return jspPage;
                } else {
                    // The success message is kept in the buffer rather than on this page because
                    // the redirect below renders a fresh request, where the msg block at the end
                    // displays it.
                    buff.setValue("msg", "费用类别修改成功！");
                }
                // Redirecting after a successful save means reloading the result page does not
                // post the change again. On failure the page is returned directly, still holding
                // the submitted values.
                return new RedirectPage(this, "FrmChargeType.modify").put("code", code);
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
     * Lists users with a checkbox each for the current category. Checked boxes post the user codes
     * to savePermission, which redirects back here.
     */
    public IPage chargePermission() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar();
        header.setPageTitle("费用类别权限管控登记");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("费用类别权限管控登记");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeType.chargePermission")) {
            // savePermission redirects back here with no expenseCode parameter, which is why the
            // code is read through getValue with this page's buffer rather than directly from the
            // request.
            String expenseCode = jspPage.getValue(buff, "expenseCode");
            header.addLeftMenu("FrmChargeType.modify?code=" + expenseCode, "费用类别维护");

            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // Two lookups are needed: the permission rows, one per user with a Status_ flag, and
            // the category row whose name and code fill the read-only header fields.
            ServiceSign permissionSvr = FinanceServices.SvrChargeType.downloadPermission.callLocal(this, DataRow.of("ExpenseCode_", expenseCode));
            if (permissionSvr.isFail()) {
                jspPage.setMessage(permissionSvr.dataOut().message());
                return jspPage;
            }

            // 查询当前选中的费用类别名称
            ServiceSign downloadSvr = FinanceServices.SvrChargeType.download.callLocal(this, DataRow.of("Code_", expenseCode));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = permissionSvr.dataOut();
            DataSet typeData = downloadSvr.dataOut();

            // 页面布局
            // form
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmChargeType.savePermission");
            // The hidden expenseCode is how savePermission learns which category the submitted
            // checkboxes belong to.
            form.addHidden("expenseCode", expenseCode);
            // grid
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // search
            UIFormSearch search = jspPage.createSearch();
            new StringField(search, "类别名称", "Name_", 4).setReadonly(true);
            new StringField(search, "类别代码", "Code_", 4).setReadonly(true);
            search.setRecord(typeData.current());
            // 单据序号
            ItField itField = new ItField(grid);
            // 授权
            AbstractField authField = new CustomField(grid, "授权", 2).setAlign("center").setShortName("");
            // Each checkbox is named checkBoxName, matching both the footer's check-all target and
            // the parameter savePermission reads. It is checked only when Status_ is exactly the
            // string "true".
            authField.createText((e, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"", e.getString("UserCode_"));
                if ("true".equals(e.getString("Status_")))
                    html.println("checked='checked'");
                html.print("/>");
            });
            // 用户账号
            StringField accountCol = new StringField(grid, "用户账号", "Code_", 5);
            // 用户名称
            UserField userCol = new UserField(grid, "用户名称", "UserCode_", "UserName");
            userCol.setShortName("");
            // 当前部门
            StringField deptCol = new StringField(grid, "当前部门", "DeptName_", 5);

            // On phones the columns are grouped into two display lines: the checkbox, row number
            // and user name first, then the department and account.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(authField, itField, userCol);
                grid.addLine().addItem(deptCol, accountCol);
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
     * Builds a DataSet with one row per checked user code and the category code in its head, sends
     * it to the savePermission service, stores the outcome in the buffer, and redirects to the
     * permission page whether the save succeeded or failed.
     */
    public IPage savePermission() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeType.chargePermission")) {

            String[] empty = {""};
            // When no box is checked the request has no checkBoxName values, so getParameterValues
            // returns null. The one-element empty array stands in for it, and the loop skips that
            // element, leaving a DataSet with no rows.
            String[] items = this.getRequest().getParameterValues("checkBoxName") == null ? empty : this.getRequest().getParameterValues("checkBoxName");
            DataSet dataSet = new DataSet();
            for (String userCode : items) {
                // Blank codes are skipped, so a request with, for example, ["A01", ""] yields one
                // row, UserCode_ = A01.
                if (!Utils.isEmpty(userCode)) {
                    dataSet.append();
                    dataSet.setValue("UserCode_", userCode);
                }
            }

            dataSet.head().setValue("ExpenseCode_", this.getRequest().getParameter("expenseCode"));
            ServiceSign svr = FinanceServices.SvrChargeType.savePermission.callLocal(this, dataSet);
            if (svr.isFail()) {
                // This handler reads the failure text from svr.message(), while the other pages
                // use svr.dataOut().message().
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmChargeType.chargePermission");
            }

            buff.setValue("msg", "保存成功");
        }
        return new RedirectPage(this, "FrmChargeType.chargePermission");
    }

    /**
     * Passes every function id straight to the inherited callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
