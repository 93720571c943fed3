/*
 * Shows a balance table for an accounting object, with one row per account. Each row has opening,
 * current-period, year-to-date and closing debit and credit amounts. A search form gathers the
 * object, a month range, an optional account range and the unposted-voucher flag. The search row
 * is passed to the local SvrObjBookAll.search service. On success the toolbar gains an Excel
 * export link tied to that call. The rows are then shown as phone blocks or as a desktop grid, and
 * each account code links to the object's subsidiary ledger. The export is served by export() on
 * this form.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "对象科目余额表", group = MenuGroupEnum.管理报表)
@Description(value = "对象科目余额查询")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "陈国强", date = "2023-12-06")
public class FrmObjBookAll extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对象科目余额表");

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建帮助页面
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对象科目余额表");
        // The buffer name "FrmObjBookAll" is also sent as buffKey in the ledger links, so the
        // target page receives the name of the buffer holding these search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmObjBookAll")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both months default to the current year-month, so the first view covers one month.
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.buffer(buff).dataRow(dataIn).strict(false);
            // 设置自定义表单样式
            int display = ViewDisplay.默认隐藏.ordinal();
            search.action("FrmObjBookAll").templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 增加字段查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("对象名称", "ObjCode_", "accountingObjDialog", "true").field("ObjCode_,ObjName_")));
            search.addBlock(formStyle.getDatetime("起始年月", "StartYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime("结束年月", "EndYM_")
                    .setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());

            // Start and end accounts each carry a code plus a name field (accountName,
            // endAccountName) filled by the account dialog.
            search.addBlock(formStyle.getCodeName("起始科目", "StartCode_", "showAccountWindowDialog")
                    .field("StartCode_,accountName")).display(display);
            search.addBlock(formStyle.getCodeName("结束科目", "EndCode_", "showAccountWindowDialog")
                    .field("EndCode_,endAccountName")).display(display);
            search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
            // 自动应用在用户点击查询前，用户自定义的查询条件数据
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // The recalculation link is added before the search runs, so it stays on the toolbar
            // even when the search fails and the method returns early.
            UISheetUrl recalcSection = new UISheetUrl(toolbar);
            UrlRecord recalcUrl = recalcSection.addUrl();
            recalcUrl.setName("对象科目余额回算");
            recalcUrl.setSite("TWebSysDataCheck.calObjAcc");
            recalcUrl.setTarget("TWebSysDataCheck.calObjAcc");
            ServiceSign svr = FinanceServices.SvrObjBookAll.search.callLocal(this, search.dataRow());
            // Unlike a submit-gated check, any failure, including on a first visit, shows the
            // message and returns at once. The page then has no export link and no result rows.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The export link passes the service id and its export key, which export() uses later
            // through the ExportExcelQueue.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmObjBookAll.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("科目名称", "Name_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle.getRowString2("科目代码", "Code_")
                        .url(() -> {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmObjSubsidiaryLedger");
            url.putParam("Code_", dataOut.getString("Code_"));
            url.putParam("Name_", dataOut.getString("Name_"));
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
            url.putParam("buffKey", "FrmObjBookAll");
            url.setTarget("FrmObjSubsidiaryLedger");

            return url.getUrl();
        }));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                // The "#,##0.##" pattern groups thousands and keeps up to two decimals, so 12345.6
                // shows as "12,345.6" and 1000 shows as "1,000".
                block6.slot0(blockStyle.getRowNumber("期初借方余额", "InitDrAmount_").formatStyle("#,##0.##"));
                block6.slot1(blockStyle.getRowNumber("期初贷方余额", "InitCrAmount_").formatStyle("#,##0.##"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber("本期借方余额", "DrAmount_").formatStyle("#,##0.##"));
                block3.slot1(blockStyle.getRowNumber("本期贷方余额", "CrAmount_").formatStyle("#,##0.##"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("本年借方余额", "DrAmount2_").formatStyle("#,##0.##"));
                block4.slot1(blockStyle.getRowNumber("本年贷方余额", "CrAmount2_").formatStyle("#,##0.##"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber("期末借方余额", "EndDrAmount_").formatStyle("#,##0.##"));
                block5.slot1(blockStyle.getRowNumber("期末贷方余额", "EndCrAmount_").formatStyle("#,##0.##"));
            } else {
                // Same eight amount columns as the phone blocks. Here the link callback reads the
                // grid's record instead of dataOut's cursor.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField accCode = new StringField(grid, "科目代码", "Code_", 4);
                accCode.createUrl((record, url) -> {
                    url.setSite("FrmObjSubsidiaryLedger");
                    url.putParam("Code_", record.getString("Code_"));
                    url.putParam("Name_", record.getString("Name_"));
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
            url.putParam("buffKey", "FrmObjBookAll");
            url.setTarget("FrmObjSubsidiaryLedger");
                });
                new StringField(grid, "科目名称", "Name_", 8);
                new DoubleField(grid, "期初借方余额", "InitDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期初贷方余额", "InitCrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本期借方余额", "DrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本期贷方余额", "CrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本年借方余额", "DrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本年贷方余额", "CrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期末借方余额", "EndDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期末贷方余额", "EndCrAmount_", 6).setFormat("#,##0.##");
            }
        }
        return jspPage;
    }

    /**
     * Handles the FrmObjBookAll.export site named in the toolbar link. The work is handed to
     * ExportExcelQueue under this form's key and export site. A failure surfaces as
     * WorkingException.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmObjBookAll", "FrmObjBookAll.export");
    }

    /**
     * Sub-actions such as export are resolved by the base class default dispatch on the function
     * id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
