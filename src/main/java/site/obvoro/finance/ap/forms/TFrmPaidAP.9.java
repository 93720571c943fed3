package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * Read-only list of the lines in one payment bill. The bill number and line number come from
     * the request, not from a buffer.
     */
    public IPage apDetail() throws UserNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "付款单");
        header.setPageTitle("付款明细");

        // toolbar
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("付款明细");

        // 显示主信息
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        ServiceSign svr = FinanceServices.TAppTranAP.apDetail.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        // On phones, blocks replace the grid, and the injected script tightens the page spacing to
        // fit a flex column. Other clients get a grid capped at 500 rows per page.
        if (getClient().isPhone()) {
            page.addScriptCode(html -> {
                html.print("$('content').css({'display': 'flex', 'flex-direction': 'column'});");
                html.print("$('header.page-header').css({'border-bottom': 'none'});");
                html.print("$('ul[role=\"chunkBoxItem\"]:first-of-type').css({'margin-top': '0.625rem'});");
                html.print("$('form[role=\"search\"]').css({'margin-bottom': '0'});");
                html.print("$('div[role=\"chunkBox\"]').css({'padding': '0 0.625rem'})");
            });

            form.setCssStyle("overflow: auto; flex: 1;");
            VuiChunk chunk = new VuiChunk(form);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 block2101 = new VuiBlock2101(chunk);
            block2101.slot0(style.getIt());

            VuiBlock3201 block3201 = new VuiBlock3201(chunk);
            block3201.slot0(style.getRowString2("车队长", "payee_name_"));
            block3201.slot1(style.getRowString2("车辆", "car_num_"));
            block3201.slot2(style.getRowString2("司机", "driver_name_"));
        } else {
            DataGrid grid = page.createGrid(form, dataOut);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车队长", "payee_name_", 4);
            new StringField(grid, "车辆", "car_num_", 4);
            new StringField(grid, "司机", "driver_name_", 4);
        }
        return page;
    }

    /**
     * JSON endpoint. A service failure comes back as a JSON result. A success redirects to the
     * modify page with a message left in that page's buffer.
     */
    public IPage syncThreeBalance() {
        JsonPage page = new JsonPage(this);
        ServiceSign svr = FplCommonServices.SvrXiaoxiangAPI.syncThreeBalance.callLocal(this, new DataRow());
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        // The buffer is closed when the try block exits, after the message is set, so the redirect
        // target can read the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            buff.setValue("msg", "第三方余额同步成功！");
            return new RedirectPage(this, "TFrmPaidAP.modify");
        }
    }

    /**
     * Handles the line-change form from changeAPDetail. It checks the cached keys and the posted
     * fields, loads the current line, and submits a body-level change through the bank adjustment
     * service.
     */
    public IPage changeData() throws IOException {

        // Two buffers are opened. Validation and service errors are written to this page's own
        // buffer and shown after the redirect back to changeAPDetail. The success message goes to
        // the FrmBankAdjust.modify buffer, because on success the user lands on that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {

            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            // The bill number and line number come from the user form buffer of changeAPDetail,
            // not from the request. A submit that arrives without a prior visit to that page stops
            // at the checks below with a cache error.
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到付款单单号！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", "缓存出错，找不到付款单单序！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", "原因不允许为空！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "金额不允许为空！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            // An amount must be present and numeric. It is then stored as the submitted string,
            // not converted, so the adjustment service receives it in text form. The subject gets
            // no check and may be null or empty.
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额必须是数字！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            DataSet newSet = new DataSet();
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);

            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut = svr3.dataOut();
            DataRow oldSet = new DataRow();
            // Takes the first detail row whose It_ equals the cached line number. If no row
            // matches, oldSet stays empty, so the change request goes out with an empty oldData
            // payload instead of failing here.
            while (dataOut.fetch()) {
                // It_ is compared as text, so the cached value must be formatted exactly like the
                // stored one. For example, "1" does not match "01".
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            // newData and oldData are single-row JSON snapshots. The adjustment service can
            // compare the requested subject and amount against the values stored for the same
            // line.
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", "变更成功!");
            // On success the user is sent to the newly created adjustment bill, identified by the
            // tbNo in the service's returned head. The message "变更成功!" was placed in that page's
            // buffer above.
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Edit page for a single payment line. It relies on the TFrmPaidAP.changeAPDetail buffer
     * already holding TBNo_ and It_, and it renders only the bill head and that one line.
     */
    public IPage changeAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "修改付款单");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            // 取出提供的参数
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到付款单单号！");
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage("缓存出错，找不到付款单单序！");
                return jspPage;
            }

            // 显示主信息
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                // Here the failure text is read from the service's data output. apDetail reads it
                // from the sign itself.
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            new StringField(form, "账户名称", "BankName_").setReadonly(true);
            new StringField(form, "付款摘要", "Subject_").setReadonly(true);
            new StringField(form, "付款日期", "TBDate_").setReadonly(true);
            new StringField(form, "应付日期", "DueDate_").setReadonly(true);
            new DoubleField(form, "付款金额", "OriAmount_").setReadonly(true);

            // 只保留当前单序的明细
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("It_").equals(it)) {
                    // Deleting the current row is assumed to leave the cursor so the next fetch
                    // does not skip a row. If the cached line is not found, the grid is left
                    // empty.
                    dataOut.delete();
                }
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // These hidden inputs are filled on the client before posting to changeData.
            // changeData reads them as newSubject and newAmount, and reads the reason as the opera
            // parameter.
            form2.addHidden("newSubject", "");
            form2.addHidden("newAmount", "");

            // 显示表格信息
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            StringField it1 = new StringField(grid, "序", "It_", 2);
            it1.setAlign("center");
            it1.setShortName("");
            StringField col1 = new StringField(grid, "付款摘要", "Subject_", 8);
            col1.setReadonly(false);
            DoubleField col2 = new DoubleField(grid, "付款金额", "Amount_", 5);
            col2.setReadonly(false);
            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 9);
            RadioField col10 = new RadioField(grid, "交易状态", "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
            StringField col11 = new StringField(grid, "交易结果", "TradeInfo_", 6);

            // Phone layout only: the columns are regrouped into paired lines. On other clients the
            // grid keeps its default one-column-per-field layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton("变更", String.format("javascript:changeAP('TFrmPaidAP.changeData','%s')", form2.getId()));
            // 处理信息提示
            String msg = jspPage.getValue(buff, "msg");
            // A message is shown once and then cleared from the buffer, so a plain page refresh
            // does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for the bill head. It only needs TBNo_ from its own buffer, and posting goes to
     * TFrmPaidAP.changeDataHead through the client script changeHead.
     */
    public IPage changeAPHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "修改付款单");
        header.setPageTitle("变更单头");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPHead")) {

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            // 取出提供的参数
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到付款单单号！");
                return jspPage;
            }

            // 显示主信息
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            new StringField(form, "账户名称", "BankName_").setReadonly(true);
            new StringField(form, "付款摘要", "Subject_").setReadonly(true);
            new StringField(form, "付款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "应付日期", "DueDate_").setReadonly(true);
            new DoubleField(form, "付款金额", "OriAmount_").setReadonly(true);

            // button
            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton("变更", String.format("javascript:changeHead('%s', 'TFrmPaidAP.changeDataHead')", form.getId()));

            // 处理信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }
}
