/*
 * Drives a web form for exchange-difference adjustment records: listing with search, adding,
 * editing, deleting and batch approval, with all data work done by the SvrBankExchangeAdjust
 * service calls. execute shows the search form and a results grid. The grid sits inside form2,
 * whose row checkboxes post UIDs to updateStatus. modify, delete and updateStatus store their
 * outcome as a "msg" entry in a per-user MemoryBuffer and then redirect. The page that renders
 * next shows that message once and clears it. append shows its result on the same page instead.
 */
package site.obvoro.finance.bank.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 汇差金额调整
 */
@Webform(module = "FrmCashManage", name = "汇差金额调整", group = MenuGroupEnum.定制菜单)
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class FrmBankExchangeAdjust extends CustomForm {

    /**
     * Builds the list page: search fields, one service search, a grid of the returned rows, and
     * footer actions that depend on the chosen approval filter.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchAccBook1300", "银行存款余额");
        header.setPageTitle("汇差金额调整");

        // The buffer is keyed by user code and the name "FrmBankExchangeAdjust". delete and
        // updateStatus open the same key, so messages they leave are picked up further down in
        // this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBankExchangeAdjust")) {
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("汇差金额调整");

            // 查询
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("FrmBankExchangeAdjust");
            StringField fdDate = new StringField(form, "调整年月", "YM_");
            fdDate.setPlaceholder("yyyyMM");
            fdDate.setPattern("\\d{6}");
            fdDate.setDialog(DialogConfig.showYMDialog());
            // The current year-month is written into the search row before form.readAll(), so it
            // is the starting value of YM_.
            form.current().setValue(fdDate.getField(), new Datetime().getYearMonth());
            // 银行名称
            StringField fBankCode = new StringField(form, "银行名称", "BankCode_");
            fBankCode.setReadonly(true);
            fBankCode.setPlaceholder("请点击选择银行");
            fBankCode.setDialog("showsaBankNameDialog");

            OptionField fdApproval = new OptionField(form, "审核状态", "Final_");
            // The empty key lets the search run without narrowing by approval status.
            fdApproval.put("", "所有");
            fdApproval.put("false", "未审核");
            fdApproval.put("true", "已审核");
            new ButtonField(form.getButtons(), "查询", "submit", "search");
            form.readAll();

            // The whole current search row is passed to the search service, carrying YM_,
            // BankCode_ and Final_ as read by readAll.
            ServiceSign callLocal = FinanceServices.SvrBankExchangeAdjust.search
                    .callLocal(this, form.current());
            DataSet dataOut = callLocal.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // form2 posts to updateStatus, and the row checkboxes rendered below are inside it.
            aform.setAction("FrmBankExchangeAdjust.updateStatus");

            // 内容
            DataGrid grid = jspPage.createGrid(aform, dataOut);

            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center")
                    .setShortName("");
            // Each checkbox has the name checkBoxName and the row's UID_ as its value. Checked
            // rows therefore arrive at updateStatus as multiple values of one parameter.
            select.createText((rs, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        rs.getString("UID_"));
            });
            ItField i1 = new ItField(grid);
            StringField s1 = new StringField(grid, "调整年月", "YM_", 4);
            s1.setShortName("");
            StringField s2 = new StringField(grid, "银行名称", "BankCode_", 4);
            StringField s3 = new StringField(grid, "科目名称", "Name_", 4);
            StringField s4 = new StringField(grid, "管理编号", "ManageNo_", 4);
            StringField s5 = new StringField(grid, "摘要", "Subject_", 4);
            BooleanField b1 = new BooleanField(grid, "审核状态", "Final_", 3).setBooleanText("已审核",
                    "未审核");
            DoubleField d1 = new DoubleField(grid, "调整金额", "AdjustAmount_", 4);
            OperaField o1 = new OperaField(grid, "操作", 2);
            // The per-row operation link opens modify for that row's UID_.
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmBankExchangeAdjust.modify");
                url.putParam("UID_", ds.getString("UID_"));
            });
            // 页脚
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmBankExchangeAdjust.append");
            // Only the opposite status transition is offered. With the filter on "true", the
            // button sets rows to unapproved. With "false" or "所有", it sets them to approved.
            // updateStatus reads the status from the opera request parameter.
            if (fdApproval.getBoolean()) {
                footer.addButton("设为未审核", "javascript:submitForm('form2','false')");
            } else {
                footer.addButton("设为已审核", "javascript:submitForm('form2','true')");
            }

            // Lets the footer's check-all control toggle every checkbox named checkBoxName.
            footer.setCheckAllTargetId("checkBoxName");
            // 手机版
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(i1, s1, o1);
                grid.addLine().addItem(s2, s3).setTable(true);
                grid.addLine().addItem(s4, s5).setTable(true);
                grid.addLine().addItem(b1, d1).setTable(true);
            }

            // The message is cleared right after it is shown, so it appears only once after a
            // redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    // 新增
    public IPage append() {
        // Serves both the empty entry form and its submission. The opera request parameter tells
        // the two apart.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBankExchangeAdjust", "汇差金额调整");
        header.setPageTitle("增加");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("汇差金额调整增加");

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("FrmBankExchangeAdjust.append");
        form.setId("append");
        // 会计科目
        CodeNameField fdAccCode = new CodeNameField(form, "会计科目", "AccCode_");
        fdAccCode.setPlaceholder("请选择会计科目");
        fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
        // 银行名称
        StringField fBankCode = new StringField(form, "银行名称", "BankCode_");
        fBankCode.setReadonly(true);
        fBankCode.setPlaceholder("请选择银行");
        fBankCode.setDialog("showsaBankNameDialog");
        // 管理编号
        new StringField(form, "管理编号", "ManageNo_");
        // 摘要
        new StringField(form, "摘要", "Subject_");
        // 调整金额
        new DoubleField(form, "调整金额", "AdjustAmount_");
        // 备注
        new StringField(form, "备注", "Remark_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", form.getId()));
        // With no opera value the page is only displayed and no record is created.
        String submit = this.getRequest().getParameter("opera");
        if (submit == null || "".equals(submit)) {
            return jspPage;
        }

        // form.current() holds the field values read from the request by form.readAll() above. A
        // failed call shows the service's own message, and success shows a fixed text.
        ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.append.callLocal(this, form.current());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage("添加成功");

        return jspPage;
    }

    // 修改
    public IPage modify() throws WorkingException {
        // Serves both display and save for one record, identified by the UID_ request parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBankExchangeAdjust", "汇差金额调整");
        header.setPageTitle("内容");

        // Uses its own buffer key, separate from the list page, so save results are shown only on
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBankExchangeAdjust.modify")) {
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("汇差金额调整内容");

            String uid = this.getRequest().getParameter("UID_");
            // The record is loaded through the search service by UID_ alone, and its current row
            // fills the form.
            ServiceSign callLocal = FinanceServices.SvrBankExchangeAdjust.search
                    .callLocal(this, DataRow.of("UID_", uid));
            DataRow dataOut = callLocal.dataOut().current();
            // UID_ is written back into the loaded row, so the hidden field below submits the
            // requested UID.
            dataOut.setValue("UID_", uid);

            // 内容
            UIFormVertical form = jspPage.createForm();
            form.setId("modify");
            form.setAction("FrmBankExchangeAdjust.modify");
            form.setRecord(dataOut);

            StringField fUID = new StringField(form, "uid", "UID_");
            fUID.setHidden(true);
            StringField fYM = new StringField(form, "年月", "YM_", 4);
            fYM.setReadonly(true);
            // 会计科目
            CodeNameField fdAccCode = new CodeNameField(form, "会计科目", "AccCode_");
            // The code-name field is given the account name from the loaded row as its value.
            fdAccCode.setValue(dataOut.getString("Name_"));
            fdAccCode.setPlaceholder("请选择会计科目");
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
            // 银行名称
            StringField fBankCode = new StringField(form, "银行名称", "BankCode_");
            fBankCode.setReadonly(true);
            fBankCode.setPlaceholder("请选择银行");
            fBankCode.setDialog("showsaBankNameDialog");
            StringField s1 = new StringField(form, "管理编号", "ManageNo_");
            StringField s2 = new StringField(form, "摘要", "Subject_");
            DoubleField d1 = new DoubleField(form, "调整金额", "AdjustAmount_");
            StringField s3 = new StringField(form, "备注", "Remark_");

            form.readAll();
            // Approved records (Final_ true) have their editable text and amount fields locked.
            // Account and bank are read-only in every case.
            if (dataOut.getBoolean("Final_")) {
                s1.setReadonly(true);
                s2.setReadonly(true);
                d1.setReadonly(true);
                s3.setReadonly(true);
            }

            String submit = this.getRequest().getParameter("opera");
            // Without opera this is a plain display. Save and delete are offered only while the
            // record is unapproved.
            if (submit == null || "".equals(submit)) {
                if (!dataOut.getBoolean("Final_")) {
                    UIFooter footer = jspPage.getFooter();
                    footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form.getId()));
                    // 删除
                    UrlRecord urlRecord = new UrlRecord();
                    // The delete link carries the same UID_, so delete acts on the record being
                    // shown.
                    urlRecord.setSite("FrmBankExchangeAdjust.delete").putParam("UID_", uid);
                    footer.addButton("删除", urlRecord.getUrl());
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                return jspPage;
            }

            // The update row is built straight from request parameters rather than from the form.
            // YM_ and Final_ are not sent, so neither can be changed here.
            DataRow dataRow = new DataRow();
            dataRow.setValue("UID_", this.getRequest().getParameter("UID_"));
            dataRow.setValue("Subject_", this.getRequest().getParameter("Subject_"));
            dataRow.setValue("AdjustAmount_", this.getRequest().getParameter("AdjustAmount_"));
            dataRow.setValue("Remark_", this.getRequest().getParameter("Remark_"));
            dataRow.setValue("ManageNo_", this.getRequest().getParameter("ManageNo_"));
            dataRow.setValue("AccCode_", this.getRequest().getParameter("AccCode_"));
            dataRow.setValue("BankCode_", this.getRequest().getParameter("BankCode_"));
            ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.modify.callLocal(this, dataRow);

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }

            // Redirecting back to modify with the same UID_ reloads the record, and the buffered
            // message is shown once on that reload.
            return new RedirectPage(this, "FrmBankExchangeAdjust.modify").put("UID_", uid);
        }
    }

    // 删除
    public IPage delete() {
        // Opens the list page's buffer key, so the message written here appears on the list after
        // the redirect at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmBankExchangeAdjust")) {
            String uid = this.getRequest().getParameter("UID_");
            // A null or whitespace-only UID is rejected before any service call is made.
            if (uid == null || uid.trim().isEmpty()) {
                buff.setValue("msg", "ID不允许为空！");
                return new RedirectPage(this, "FrmBankExchangeAdjust.modify");
            }

            // Only UID_ is sent. Any rule about whether the record may be deleted is left to the
            // service, whose failure message is passed on.
            ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.delete
                    .callLocal(this, DataRow.of("UID_", this.getRequest().getParameter("UID_")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
        }

        return new RedirectPage(this, "FrmBankExchangeAdjust");
    }

    // 批量审核
    public IPage updateStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankExchangeAdjust")) {
            // One value arrives for each checked row, and each value is that row's UID_.
            String[] checkboxName = this.getRequest().getParameterValues("checkBoxName");
            String status = this.getRequest().getParameter("opera");
            // With nothing selected, no service call is made and only a prompt is stored.
            if (checkboxName == null || checkboxName.length == 0) {
                buff.setValue("msg", "您未选中需要审核的内容，请选中后再执行审核！");
                return new RedirectPage(this, "FrmBankExchangeAdjust");
            }
            DataSet dataSet = new DataSet();
            // Every selected UID gets its own row with the same status string. For example,
            // checked UIDs A and B with opera "true" produce rows (A, true) and (B, true).
            for (String uid : checkboxName) {
                dataSet.append();
                dataSet.setValue("UID_", uid);
                dataSet.setValue("Final_", status);
            }

            // The whole batch goes in a single call, and the stored message only says whether the
            // call as a whole succeeded.
            ServiceSign svr = FinanceServices.SvrBankExchangeAdjust.ApprovalDA
                    .callLocal(this, dataSet);
            if (svr.isOk()) {
                buff.setValue("msg", "审核成功");
            } else {
                buff.setValue("msg", "审核失败");
            }
        }
        return new RedirectPage(this, "FrmBankExchangeAdjust");
    }

    /**
     * 调用默认业务处理的方法
     */
    public String _call(String funcCode) throws Exception {
        // Hands any other function code to the base class's default dispatch.
        return super.callDefault(funcCode);
    }

}
