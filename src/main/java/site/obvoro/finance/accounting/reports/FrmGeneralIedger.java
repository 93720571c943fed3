/*
 * Builds the general ledger report page: a search form for one year-month and an account code
 * range, a grid of the rows returned by the SvrGeneralIedger search service, and toolbar links to
 * export or print that result. Search values live in a per-user memory buffer named after this
 * form, and a request carrying Code_ and Name_ seeds them. The service id and export key of a
 * successful search travel in the export and print URLs, and sendPrint reads them back from the
 * request.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TAcc", name = "科目总分类账", group = MenuGroupEnum.管理报表)
@Description("按总分类账户(会计科目)进行分类登记的账簿")
@Submenu(order = 10, parent = "FrmAccBookAll", subname = "总分类账")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-22")
public class FrmGeneralIedger extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("科目总分类账");
        // Phone clients stop here with only the notice, before any buffer is opened or service
        // called.
        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        // The buffer is keyed by user code and this form name, so each user keeps a separate
        // search; try-with-resources closes it on every exit from the block, including the early
        // failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            // A Code_ parameter narrows the range to one account: StartCode_ and EndCode_ both
            // become that code, and both display names become code, space, name, e.g. 1001 and
            // Cash give "1001 Cash".
            if (!Utils.isEmpty(getRequest().getParameter("Code_"))) {
                String code = getRequest().getParameter("Code_");
                String name = getRequest().getParameter("Name_");
                buff.setValue("StartCode_", code);
                buff.setValue("accountName", code + " " + name);
                buff.setValue("EndCode_", code);
                buff.setValue("endAccountName", code + " " + name);
                // Points the form at the buffer record so the seeded values are what the code
                // fields show.
                search.setRecord(buff.getRecord());
            }
            search.setAction("FrmGeneralIedger");
            StringField fdYM = new StringField(search,  "查询年月", "YM_");
            fdYM.setDialog(DialogConfig.showYMDialog()).setRequired(true);
            CodeNameField startAccCode = new CodeNameField(search, "起始科目", "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            // Both code fields are read-only, so the range changes only through the account
            // dialog.
            startAccCode.setReadonly(true);
            CodeNameField endAccCode = new CodeNameField(search, "结束科目", "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            endAccCode.setReadonly(true);
            // 初始化
            search.current().setValue(fdYM.getField(), new FastDate().getYearMonth());
            new BooleanField(search, "包含未过账凭证", "IsPosting");
            new ButtonField(search.getButtons(), "查询", "submit", "submit");
            // readAll runs after the fields and the current year-month default are in place; the
            // row it leaves in current() is the service input.
            search.readAll();
            DataRow current = search.current();
            // RowNo_ and classState go from the request into the search row only when non-empty,
            // so an absent parameter leaves what readAll put there.
            String rowNo = getRequest().getParameter("RowNo_");
            if (!Utils.isEmpty(rowNo)) {
                current.setValue("RowNo_", rowNo);
            }
            String classState = getRequest().getParameter("classState");
            if (!Utils.isEmpty(classState)) {
                current.setValue("classState", classState);
            }

            // The ServiceSign carries the result dataset, the failure flag and message, and the id
            // and export key reused by the toolbar links.
            ServiceSign svr = FinanceServices.SvrGeneralIedger.search.callLocal(this, current);
            if (svr.isFail()) {
                // On failure the message goes into the buffer and onto the page, and the
                // grid and export links are not built.
                buff.setValue("msg", svr.dataOut().message());
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(99);
            StringField sfIt = new StringField(grid, "序", "It_", 2);
            sfIt.setAlign("center");
            StringField sfCode = new StringField(grid, "科目代码", "Code_", 3);
            sfCode.setAlign("center");
            // Each account code links to the subsidiary ledger for the same year-month, passing
            // that row's code and name.
            sfCode.createUrl((record, url) -> {
                url.setSite("FrmSubsidiaryLedger");
                url.putParam("YM_", fdYM.getString());
                url.putParam("Code_", record.getString("Code_"));
                url.putParam("Name_", record.getString("Name_"));
                url.setTarget("FrmSubsidiaryLedger");
            });
            StringField sfName = new StringField(grid, "科目名称", "Name_", 5);
            sfName.setAlign("center");
            StringField sfYm = new StringField(grid, "期间", "YM_", 2);
            sfYm.setAlign("center");
            StringField sfDesc = new StringField(grid, "摘要", "Desc_", 5);
            sfDesc.setAlign("center");
            new DoubleField(grid, "借方", "DrAmount_", 4);
            new DoubleField(grid, "贷方", "CrAmount_", 4);
            StringField dfDrCr = new StringField(grid, "属性", "DrCr_", 2);
            dfDrCr.setAlign("center");
            new DoubleField(grid, "余额", "Amount_", 4);

            // Export and print links are added only after a successful search, since both need
            // svr.id() and the export key.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmGeneralIedger.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            UISheetUrl printSection = new UISheetUrl(toolbar);
            printSection.setCaption("打印报表");
            UrlRecord printUrl = printSection.addUrl();
            printUrl.setName("打印总分类账");
            printUrl.setSite("FrmGeneralIedger.sendPrint");
            printUrl.putParam("service", svr.id());
            // The export key goes out under the parameter name key, which sendPrint stores as
            // exportKey.
            printUrl.putParam("key", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmGeneralIedger", "FrmGeneralIedger.export");
    }

    /**
     * Hands printing to FrmSendPrint through that page's own per-user buffer: the print class, the
     * page to return to, and the service id and export key from the request. The buffer is closed
     * before the redirect is returned.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptGeneralIedger");
            buff.setValue("lastUrl", "FrmGeneralIedger");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
