/*
 * Renders the project account general ledger report: a search form for a year-month, a project and
 * a start and end account, then a grid of per-account rows from the SvrItemGeneralIedger search
 * service. The form is bound to a per-user memory buffer under the key "FrmItemGeneralIedger",
 * which FrmItemSubsidiaryLedger reads by default. Each account code in the grid links to the
 * subsidiary ledger page for that account. The export link carries the service id and export key,
 * and export() turns them into a queued Excel job.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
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
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TAcc", name = "项目科目总分类帐", group = MenuGroupEnum.管理报表)
@Submenu(order = 11, parent = "FrmItemBookAll", subname = "总分类帐")
@Description("通过项目按总分类账户(会计科目)进行分类登记的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-22")
public class FrmItemGeneralIedger extends CustomForm {

    /**
     * Builds the whole page in one pass: help text, search form, service call, then grid and
     * export link. It returns early on a phone client or when the service fails.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("项目科目总分类帐");
        // On a phone the page holds only this notice, so no search form or service call is ever
        // made there.
        if (getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmItemGeneralIedger")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmItemGeneralIedger");
            StringField fdYM = new StringField(search, "查询年月", "YM_");
            fdYM.setDialog(DialogConfig.showYMDialog()).setRequired(true);
            CodeNameField fdAccCodeEnter = new CodeNameField(search, "项目名称", "ItemCode_");
            fdAccCodeEnter.setNameField("ItemName_");
            fdAccCodeEnter.setDialog(DialogConfig.accountingItemDialog(), "true");
            fdAccCodeEnter.setReadonly(true);

            CodeNameField startAccCode = new CodeNameField(search, "起始科目", "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            startAccCode.setReadonly(true);
            CodeNameField endAccCode = new CodeNameField(search, "结束科目", "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            endAccCode.setReadonly(true);
            // The current year-month is set before readAll, so the first visit has a period to
            // query; submitted or buffered values read afterwards can replace it.
            search.current().setValue(fdYM.getField(), new FastDate().getYearMonth());
            new ButtonField(search.getButtons(), "查询", "submit", "submit");
            search.readAll();
            // 查询按钮
            ServiceSign svr = FinanceServices.SvrItemGeneralIedger.search.callLocal(this, search.current());
            if (svr.isFail()) {
                // On failure the message is shown on the page. No grid or export
                // link is built.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // The page size of 99 lets a typical period's accounts fit on one page.
            grid.getPages().setPageSize(99);
            StringField sfIt = new StringField(grid, "序", "It_", 2);
            sfIt.setAlign("center");

            StringField sfCode = new StringField(grid, "科目代码", "Code_", 3);
            sfCode.setAlign("center");
            // Each row links to FrmItemSubsidiaryLedger with its account code and name, opening in
            // a named target. No buffKey is passed, so the subsidiary page falls back to this
            // form's buffer for the project and period.
            sfCode.createUrl(((record, url) -> {
                url.setSite("FrmItemSubsidiaryLedger");
                url.putParam("Code_", record.getString("Code_"));
                url.putParam("Name_", record.getString("Name_"));
                url.setTarget("FrmItemSubsidiaryLedger");
            }));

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
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The link is added only after a successful search, because it needs svr.id() and
            // svr.getExportKey() from that call.
            section2.addUrl().setSite("FrmItemGeneralIedger.export").setName("导出到Excel").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Handles the export link by passing this form's name and export route to ExportExcelQueue,
     * which produces the Excel result.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmItemGeneralIedger", "FrmItemGeneralIedger.export");
    }

    /**
     * Routes function ids such as "export" through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
