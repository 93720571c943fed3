/*
 * Builds the object general-ledger report page: after turning away phone clients, it shows a
 * search form for year-month, object and a start and end account, backed by a per-user memory
 * buffer. It passes the form's current row to the local finance service
 * `SvrObjGeneralIedger.search` and lists the returned rows in a grid. A successful search also
 * adds an Excel export link that carries the service id and export key. The buffer is kept under
 * the key "FrmObjGeneralIedger", which is the key FrmObjSubsidiaryLedger reads by default when it
 * opens from an account-code link in this grid.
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

@Webform(module = "TAcc", name = "对象科目总分类帐", group = MenuGroupEnum.管理报表)
@Submenu(order = 11, parent = "FrmObjBookAll", subname = "对象总分类帐")
@Description("通过对象按总分类账户(会计科目)进行分类登记的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-22")
public class FrmObjGeneralIedger extends CustomForm {

    /**
     * Order matters here: the toolbar help is built first, so a phone client still gets a page
     * with the toolbar and a message, and returns before any buffer is opened or any service is
     * called.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对象科目总分类帐");

        // 手机端提示使用pc
        if (getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        // The buffer is keyed by user code and form name, and try-with-resources closes it when
        // the method returns on either path; the detail-ledger page reopens the same key to read
        // ObjCode_, ObjName_ and YM_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmObjGeneralIedger")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmObjGeneralIedger");
            // 查询年月
            StringField fdYM = new StringField(search, "查询年月", "YM_");
            fdYM.setDialog(DialogConfig.showYMDialog()).setRequired(true);
            // 对象
            CodeNameField fdAccCodeEnter = new CodeNameField(search, "对象名称", "ObjCode_");
            fdAccCodeEnter.setNameField("ObjName_");
            fdAccCodeEnter.setDialog("accountingObjDialog","true");
            fdAccCodeEnter.setReadonly(true);
            // 起始科目
            CodeNameField startAccCode = new CodeNameField(search, "起始科目", "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            startAccCode.setReadonly(true);
            // 结束科目
            CodeNameField endAccCode = new CodeNameField(search, "结束科目", "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            endAccCode.setReadonly(true);
            // 添加默认的当前年月
            search.current().setValue(fdYM.getField(), new FastDate().getYearMonth());

            new ButtonField(search.getButtons(), "查询", "submit", "submit");

            // Fills search.current(), which is the row handed to the service on the next line; the
            // defaults and dialog fields above must be set up before this call.
            search.readAll();
            // 调用后台服务方法，获取报表信息
            ServiceSign svr = FinanceServices.SvrObjGeneralIedger.search.callLocal(this, search.current());
            // On failure the message is stored in the user buffer and set on the page. The
            // page is returned without a grid or an export link.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建Grid表格，用于填充报表信息
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // With a page size of 99, at most 99 result rows go on one grid page.
            grid.getPages().setPageSize(99);

            StringField sfIt = new StringField(grid,"序","It_",2);
            sfIt.setAlign("center");

            StringField sfCode = new StringField(grid,"科目代码","Code_",3);
            sfCode.setAlign("center");
            // Each account code becomes a link to the detail ledger that carries that row's Code_
            // and Name_. A non-empty Code_ is what makes the detail page copy the object and
            // period from this form's buffer.
            sfCode.createUrl((record, url) -> {
                url.setSite("FrmObjSubsidiaryLedger");
                url.putParam("Code_",record.getString("Code_"));
                url.putParam("Name_",record.getString("Name_"));
                url.setTarget("FrmObjSubsidiaryLedger");
            });
            StringField sfName = new StringField(grid,"科目名称","Name_",5);
            sfName.setAlign("center");
            StringField sfYm = new StringField(grid,"期间","YM_",2);
            sfYm.setAlign("center");
            StringField sfDesc = new StringField(grid,"摘要","Desc_",5);
            sfDesc.setAlign("center");

            new DoubleField(grid,"借方","DrAmount_",4);
            new DoubleField(grid,"贷方","CrAmount_",4);
            StringField dfDrCr = new StringField(grid,"属性","DrCr_",2);
            dfDrCr.setAlign("center");

            new DoubleField(grid,"余额","Amount_",4);

            // The export link is added only after a successful search, so a failed query shows no
            // export; export() below receives these parameters.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmObjGeneralIedger.export").setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

        }
        return jspPage;
    }

    // 导出的功能
    public IPage export() throws WorkingException {
        // 调用通用导出excel服务
        return new ExportExcelQueue(this).export("FrmObjGeneralIedger", "FrmObjGeneralIedger.export");
    }

    /**
     * Function dispatch is left to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
