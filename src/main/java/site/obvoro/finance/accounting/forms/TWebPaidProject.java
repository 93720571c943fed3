/*
 * Web form that lists, adds, edits and deletes payment summary records by calling the
 * paidDownload, paidAppend, paidModify and paidDelete operations of FinanceServices.TAppTranAP.
 * Each action opens a per-user MemoryBuffer keyed TWebPaidProject, so type, code, selectTarget and
 * a one-shot msg value pass between requests through it. append, modify and delete write msg and
 * then redirect, and select and modify show it once and reset it to an empty string. The type
 * value is compared against the TBType.AP and TBType.AR names, and it chooses titles, labels and
 * the EnableAP_/EnableAR_ or AP_/AR_ flags sent to the service.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring build a new instance of this form on each lookup of the bean.
 */
@Permission("users")
@Component
@Scope("prototype")
@Webform(module = "my", name = "收付摘要管理", group = MenuGroupEnum.基本设置)
@LastModified(main = "李明", name = "李明", date = "2024-03-29")
public class TWebPaidProject extends CustomForm {

    /**
     * Default entry that returns only a JSP dialog page titled 收付摘要 and loads no data; the listing
     * itself is built by select.
     */
    public IPage execute() {
        JspPageDialog jspPage = new JspPageDialog(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("收付摘要");

        return jspPage;
    }

    /**
     * Builds the summary list. It reads selectTarget, type and selectTitle through the buffer,
     * sends the search text and a type flag to paidDownload, and renders the rows in a grid with
     * modify links. When selectTarget is set it adds a choose link that hands Code_ to that
     * target. A service failure returns the page with only the message and no grid.
     */
    public IPage select() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPaidProject")) {
            var selectTarget = jspPage.getValue(buff, "selectTarget");
            var type = jspPage.getValue(buff, "type");
            // The stored selectTitle is only a fallback, because an AP or AR type overwrites the
            // title just below.
            header.setPageTitle(jspPage.getValue(buff, "selectTitle"));
            UISheetHelp section = new UISheetHelp(toolbar);
            // type.equals is called on the value from getValue, so that value must not be null.
            // Any type other than AP or AR leaves the left menu and help line unset.
            if (type.equals(TBType.AP.name())) {
                header.addLeftMenu("TFrmPaidAP", "付款单");
                header.setPageTitle("应付摘要");
                section.addLine("新增应付摘要");
            } else if (type.equals(TBType.AR.name())) {
                header.addLeftMenu("TFrmPaidAR", "收款单");
                header.setPageTitle("应收摘要");
                section.addLine("新增应收摘要");
            }

            UIFooter footer = jspPage.getFooter();
            // With an unknown type the caption stays empty, yet the button is still added and
            // passes the type on to append.
            var caption = "";
            if (type.equals(TBType.AP.name())) {
                caption = "+新增应付摘要";
            } else if (type.equals(TBType.AR.name())) {
                caption = "+新增应收摘要";
            }
            footer.addButton(caption, "TWebPaidProject.append?type=" + type);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebPaidProject.select");
            var fdSearchText = new StringField(search, "搜索条件", "searchText");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Only non-empty filters go into headIn. An empty search leaves searchText_ out, and
            // EnableAR_ or EnableAP_ is set true only for the matching type, so with neither type
            // headIn can be empty.
            var headIn = new DataRow();
            if (!"".equals(fdSearchText.getString())) {
                headIn.setValue("searchText_",  fdSearchText.getString());
            }
            if (type.equals(TBType.AR.name())) {
                headIn.setValue("EnableAR_", true);
            }
            if (type.equals(TBType.AP.name())) {
                headIn.setValue("EnableAP_", true);
            }
            var svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(grid);
            // With an empty selectTarget no choose column is added. Otherwise each row links to
            // selectTarget with its Code_ as the code parameter.
            if (!"".equals(selectTarget)) {
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record1, url1) -> {
                    url1.setSite(selectTarget);
                    url1.putParam("code", record1.getString("Code_"));
                });
            }
            var col1 = new StringField(grid, "", "Name_", 6);
            if (type.equals(TBType.AP.name())) {
                col1.setName("应付摘要");
            } else if (type.equals(TBType.AR.name())) {
                col1.setName("应收摘要");
            }
            var col10 = new BooleanField(grid, "默认摘要", "IsDefault_", 2);
            var col11 = new BooleanField(grid, "冲抵账款", "Offset_", 2);
            var col2 = new StringField(grid, "组别", "Group_", 6);
            var col3 = new StringField(grid, "备注", "Remark_", 6);
             // The fields built on grid.getExpender() below are attached to the grid's expender
             // rather than to the grid itself.
             var expend = new ExpendField(grid);
             expend.setAlign("center");
             expend.setShortName("");
             expend.setName("展开").setWidth(3);
             var col4 = new BooleanField(grid.getExpender(), "系统内置", "System_", 5);
             var col5 = new UserField(grid.getExpender(), "建档人员 ", "AppUser_", "AppUser_");
             var col6 = new DateTimeField(grid.getExpender(), "建档时间", "AppDate_");
             col6.setShortName("");
             var col7 = new UserField(grid.getExpender(), "更新人员 ", "UpdateUser_", "UpdateUser_");
             var col8 = new DateTimeField(grid.getExpender(), "更新时间", "UpdateDate_");
             col8.setShortName("");

             var opera1 = new OperaField(grid);
             opera1.setShortName("");
             opera1.setValue("修改");
             // The modify link carries type as well as code, so modify can pick its titles and the
             // EnableAR_/EnableAP_ flag it sends.
             opera1.createUrl((record1, url1) -> {
                url1.setSite("TWebPaidProject.modify");
                url1.putParam("code", record1.getString("Code_"));
                url1.putParam("type", type);
            });

            // On phones the grid is laid out line by line with addLine. The choose link is built
            // again here so it can share the first line with col1 and the modify link, and the
            // remark, default and audit fields go on lines tied to the expend column.
            if (this.getClient().isPhone()) {
                if (!"".equals(selectTarget)) {
                    OperaField opera = new OperaField(grid);
                    opera.setShortName("");
                    opera.setValue("选择");
                    opera.createUrl((record1, url1) -> {
                        url1.setSite(selectTarget);
                        url1.putParam("code", record1.getString("Code_"));
                    });
                    grid.addLine().addItem(col1, opera1, opera);
                } else {
                    grid.addLine().addItem(col1, opera1);
                }

                grid.addLine().addItem(col4, col2, expend);
                grid.addLine().addItem(col11);
                grid.addLine().addItem(col3, col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col5, col6).setTable(true).setExpender(expend);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
            }

            // msg is a one-shot notice left by append, modify or delete before they redirect. It
            // is shown once and then cleared, so a reload does not repeat it.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows the new-summary form and, when the request carries a non-empty opera parameter, saves
     * it. A name already in the list is not inserted twice: a non-system match is reused by
     * turning on its AR or AP flag through paidModify, a system match is refused, and only an
     * unknown name goes to paidAppend. On success it stores 新增成功！ in msg and redirects to select
     * when selectTarget is set, otherwise to modify for the saved code.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增摘要");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPaidProject")) {
            var type = jspPage.getValue(buff, "type");
            // An empty type gives a generic title. It still reaches the equals checks below, where
            // no subject label is set.
            if (!"".equals(type)) {
                if (type.equals(TBType.AP.name())) {
                    header.addLeftMenu("TWebPaidProject.select", "选择应付摘要");
                    header.setPageTitle("新增应付摘要");
                }
                if (type.equals(TBType.AR.name())) {
                    header.addLeftMenu("TWebPaidProject.select", "选择应收摘要");
                    header.setPageTitle("新增应收摘要");
                }

            } else {
                header.setPageTitle("新增摘要");
            }

            // selectTarget is used here only to choose the redirect after a successful save.
            var selectTarget = this.commJunp();

            UIFormVertical form = jspPage.createForm();
            form.setAction("TWebPaidProject.append");
            form.setId("append");
            var fdSubject = new StringField(form, "", "subject");
            fdSubject.setShowStar(true);
            if (type.equals(TBType.AP.name())) {
                fdSubject.setName("应付摘要");
            }
            if (type.equals(TBType.AR.name())) {
                fdSubject.setName("应收摘要");
            }
            var fdIt = new StringField(form, "显示排序", "it");
            var fdDef = new BooleanField(form, "默认摘要", "IsDefault_");
            var fdOffset = new BooleanField(form, "冲抵账款", "Offset_");
            var fdGroup = new StringField(form, "组别", "group");
            var fdRemark = new StringField(form, "备注", "remark");
            form.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // Without opera the request is only a page load, so the form is returned unsaved.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            var subject = fdSubject.getString();
            if ("".equals(subject)) {
                jspPage.setMessage("摘要不能为空！");
                return jspPage;
            }

            // Unlike in select, no filter row is passed here, so ds holds whatever paidDownload
            // returns without search or side flags, and the name is then matched in it with
            // locate.
            var svr1 = FinanceServices.TAppTranAP.paidDownload.callLocal(this);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            var ds = svr1.dataOut();
            // locate moves the current record to the matching row, so the getBoolean and getString
            // calls below read that row.
            if (ds.locate("Name_", subject)) {
                if (!ds.getBoolean("System_")) {
                    var Head = new DataRow();
                    // Copying the whole current row keeps Code_ and the stored values, so
                    // paidModify receives them unchanged plus a side flag. Any type other than AR
                    // sets EnableAP_.
                    Head.copyValues(ds.current());
                    if (type.equals(TBType.AR.name())) {
                        Head.setValue("EnableAR_", true);
                    } else {
                        Head.setValue("EnableAP_", true);
                    }
                    var svr2 = FinanceServices.TAppTranAP.paidModify.callLocal(this, Head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    if (selectTarget != null && !"".equals(selectTarget)) {
                        buff.setValue("msg", "新增成功！");
                        return new RedirectPage(this, "TWebPaidProject.select");
                    }
                    buff.setValue("msg", "新增成功！");
                    // The redirect opens modify on the existing record's Code_, not on a new one.
                    return new RedirectPage(this, "TWebPaidProject.modify")
                            .put("code", ds.getString("Code_"));
                } else {
                    // A system row is refused with a message naming the side it is enabled for,
                    // with AR checked first. A system row with neither flag falls through to the
                    // generic duplicate message below.
                    if (ds.getBoolean("EnableAR_")) {
                        jspPage.setMessage(String.format("摘要 【%s】 为应收登记的系统内置摘要，不允许建立！", subject));
                        return jspPage;
                    }
                    if (ds.getBoolean("EnableAP_")) {
                        jspPage.setMessage(String.format("摘要 【%s】 为应付登记的系统内置摘要，不允许建立！", subject));
                        return jspPage;
                    }
                }
                jspPage.setMessage(String.format("摘要 【%s】 已存在，不允许重复建立！", subject));
                return jspPage;
            }

            // An empty sort order is stored as "0". For example, leaving 显示排序 blank sends It_ =
            // "0", while typing 5 sends the string "5".
            var It = fdIt.getString();
            var Head = new DataRow();
            Head.setValue("Name_", subject);
            if ("".equals(It)) {
                It = "0";
            }
            Head.setValue("It_", It);
            Head.setValue("Group_", fdGroup.getString());
            Head.setValue("Remark_", fdRemark.getString());
            Head.setValue("IsDefault_", fdDef.getBoolean());
            Head.setValue("Offset_", fdOffset.getBoolean());
            // AR_ and AP_ are both false when type is neither AR nor AP.
            Head.setValue("AR_", type.equals(TBType.AR.name()));
            Head.setValue("AP_", type.equals(TBType.AP.name()));
            var svr = FinanceServices.TAppTranAP.paidAppend.callLocal(this, Head);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            if (selectTarget != null && !"".equals(selectTarget)) {
                buff.setValue("msg", "新增成功！");
                return new RedirectPage(this, "TWebPaidProject.select");
            }
            buff.setValue("msg", "新增成功！");
            // The new Code_ is read from the head of paidAppend's output, so the redirect lands on
            // the record just created.
            return new RedirectPage(this, "TWebPaidProject.modify")
                    .put("code", svr.dataOut().head().getString("Code_"));
        }
    }

    /**
     * Loads the record for code with paidDownload and fills the form with its stored values. On
     * submit it re-reads System_ and sends the edited row to paidModify. System rows get a
     * read-only name, sort order and group, and no delete button. On success it stores 保存成功！ in
     * msg and redirects to select or back to modify, depending on selectTarget.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改摘要");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPaidProject")) {
            var type = jspPage.getValue(buff, "type");
            var code = jspPage.getValue(buff, "code");
            if (TBType.AP.name().equals(type)) {
                header.addLeftMenu("TWebPaidProject.select", "选择应付摘要");
                header.setPageTitle("修改应付摘要");
            } else if (TBType.AR.name().equals(type)) {
                header.addLeftMenu("TWebPaidProject.select", "选择应收摘要");
                header.setPageTitle("修改应收摘要");
            } else {
                header.setPageTitle("修改摘要");
            }
            var selectTarget = this.commJunp();

            var svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setAction("TWebPaidProject.modify");
            form.setId("append");
            var fdSubject = new StringField(form, "", "subject");
            fdSubject.setShowStar(true);
            if (type.equals(TBType.AP.name())) {
                fdSubject.setName("应付摘要");
            }
            if (type.equals(TBType.AR.name())) {
                fdSubject.setName("应收摘要");
            }
            // Stored values are placed in form.current() field by field, before readAll runs on
            // the form.
            form.current().setValue(fdSubject.getField(), ds.getString("Name_"));
            var fdIt = new StringField(form, "显示排序", "it");
            form.current().setValue(fdIt.getField(), ds.getInt("It_"));
            var fdDef = new BooleanField(form, "默认摘要", "IsDefault_");
            form.current().setValue(fdDef.getField(), ds.getBoolean("IsDefault_"));
            var fdOffset = new BooleanField(form, "冲抵账款", "Offset_");
            form.current().setValue(fdOffset.getField(), ds.getBoolean("Offset_"));
            var fdGroup = new StringField(form, "组别", "group");
            form.current().setValue(fdGroup.getField(), ds.getString("Group_"));
            var fdRemark = new StringField(form, "备注", "remark");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            if (ds.getBoolean("System_")) {
                fdSubject.setReadonly(true);
                fdIt.setReadonly(true);
                fdGroup.setReadonly(true);
            }
            form.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            if (!ds.getBoolean("System_")) {
                // The delete link uses the type itself as a parameter name set to true, so for
                // type AR the link ends in &AR=true. delete checks for that name with
                // getParameter.
                footer.addButton("删除", String.format("TWebPaidProject.delete?code=%s&%s=true", code, type));
            }

            // A page load without opera also shows and clears any msg left by an earlier redirect.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                if (!"".equals(buff.getString("msg"))) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            if ("".equals(fdSubject.getString())) {
                jspPage.setMessage("摘要不能为空！");
                return jspPage;
            }
            boolean system = false;
            // The record is fetched again at submit time, so system comes from the stored row
            // rather than from the form.
            svr = FinanceServices.TAppTranAP.paidDownload.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            system = svr.dataOut().getBoolean("System_");

            DataRow Head = new DataRow();
            Head.setValue("Code_", code);
            Head.setValue("Name_", fdSubject.getString());
            Head.setValue("It_", fdIt.getInt());
            Head.setValue("IsDefault_", fdDef.getBoolean());
            Head.setValue("Group_", fdGroup.getString());
            Head.setValue("Remark_", fdRemark.getString());
            Head.setValue("Offset_", fdOffset.getBoolean());
            if (type.equals(TBType.AR.name())) {
                Head.setValue("EnableAR_", true);
            } else {
                // Any type other than AR sets EnableAP_, the same rule append uses.
                Head.setValue("EnableAP_", true);
            }

            // For a non-system row System_ is sent as false. For a system row it is left out of
            // Head.
            if (!system) {
                Head.setValue("System_", system);
            }

            var svr1 = FinanceServices.TAppTranAP.paidModify.callLocal(this, Head);

            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            if (selectTarget != null && !"".equals(selectTarget)) {
                buff.setValue("msg", "保存成功！");

                return new RedirectPage(this, "TWebPaidProject.select");
            }
            buff.setValue("msg", "保存成功！");
            // This redirect back to modify is built without a code parameter, unlike the one in
            // append.
            return new RedirectPage(this, "TWebPaidProject.modify");
        }
    }

    /**
     * Deletes the summary whose code is in the request, after reading it with paidDownload. The
     * branch taken depends on the stored EnableAR_/EnableAP_ flags and on which type parameter the
     * link carried. Every outcome, failures included, is reported through msg and a redirect
     * rather than a page of its own.
     */
    public IPage delete() {
        var code = this.getRequest().getParameter("code");
        var selectTarget = this.commJunp();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPaidProject")) {
            var svr1 = FinanceServices.TAppTranAP.paidDownload.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TWebPaidProject.select");
            }

            DataSet ds = svr1.dataOut();

            // the delete link carries the summary type as a parameter name, e.g. AR=true
            boolean isAR = this.getRequest().getParameter(TBType.AR.name()) == null;
            boolean isAP = this.getRequest().getParameter(TBType.AP.name()) == null;

            ServiceSign svr = null;
            if (!ds.getBoolean("EnableAR_") && !isAP) {
                svr = FinanceServices.TAppTranAP.paidDelete.callLocal(this, DataRow.of("Code_", code));
            } else if (!ds.getBoolean("EnableAP_") && !isAR) {
                svr = FinanceServices.TAppTranAP.paidDelete.callLocal(this, DataRow.of("Code_", code));
            }

            // svr stays null when neither branch matched, and the summary is then reported as not
            // deletable without calling paidDelete.
            if (svr == null) {
                buff.setValue("msg", "该摘要不允许删除！");
                return new RedirectPage(this, "TWebPaidProject.select");
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TWebPaidProject.select");
            }

            // A null selectTarget sends the user to the form's default entry, and any other value,
            // empty included, goes back to select.
            if (selectTarget != null) {
                buff.setValue("msg", "删除成功！");
                return new RedirectPage(this, "TWebPaidProject.select");
            }

            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TWebPaidProject");
        }
    }

    /**
     * Reads selectTarget only from the per-user buffer, not from the request. It opens and closes
     * its own buffer on the same key, apart from any buffer the caller holds.
     */
    public String commJunp() {
        String selectTarget = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPaidProject")) {
            selectTarget = buff.getString("selectTarget");
        }
        return selectTarget;
    }

    /**
     * Passes every function id on to callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
