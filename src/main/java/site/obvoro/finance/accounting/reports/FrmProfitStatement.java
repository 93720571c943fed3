/*
 * Builds the profit statement report page. execute reads a required year-month from a search form,
 * whose value is kept in a per-user memory buffer, and passes that form row to the
 * SvrProfitStatement search service. It then shows the returned rows as a phone card layout or as
 * a PC grid. The toolbar export and print links carry the service call's id and export key.
 * sendPrint copies those two parameters into a separate buffer and redirects to FrmSendPrint, so
 * it relies on the link that execute produced.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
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
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "本期利润表", group = MenuGroupEnum.管理报表)
@Description("反映企业在一定会计期间经营成果")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-22")
public class FrmProfitStatement extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 模板提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("本期本年利润");

        // 创建缓存，存储需要自动保存的数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProfitStatement")) {

            // 查询区域
            VuiForm search = new VuiForm(jspPage.getContent());
            // YM_ starts as the current year-month, so the search has a period to use before the
            // user picks one.
            DataRow dataIn = new DataRow();
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmProfitStatement").buffer(buff).dataRow(dataIn).strict(false);

            // 查询框
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            SsrFormStyleExtends formStyleExtends = new SsrFormStyleExtends();
            search.addBlock(formStyleExtends.getCustomSearchButton(
                    formStyle.getDatetime("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true)
            ));
            search.loadConfig(this);
            // Request values are read into search.dataRow() here, and that row is what the service
            // receives below, so this step must come before the service call.
            search.readAll(getRequest(), "submit");

            // 利润表维护按钮
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmProfitStatementMaintain");
            section1.addUrl()
                    .setSite(urlRecord.getUrl())
                    .setName(("利润表维护"))
                    .setTarget("FrmProfitStatementMaintain");

            // 数据展示区域
            ServiceSign sign = FinanceServices.SvrProfitStatement.search.callLocal(this, search.dataRow());
            // On failure the page shows only the service message, because the export and print
            // links are added after this point.
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = sign.dataOut();

            // 导出Excel按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Passing the sign id and export key lets the export action address the same search
            // call instead of building a new query.
            section2.addUrl().setSite("FrmProfitStatement.export")
                    .setName("导出到Excel")
                    .putParam("service", sign.id())
                    .putParam("exportKey", sign.getExportKey());

            // 打印报表
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            UrlRecord url3 = section3.addUrl();
            url3.setName("打印本期利润表");
            url3.setSite("FrmProfitStatement.sendPrint");
            url3.putParam("service", sign.id());
            // The key travels under the parameter name "key", and sendPrint stores it in its
            // buffer as "exportKey".
            url3.putParam("key", sign.getExportKey());

            // The year-month is captured once so both link builders below can use it inside their
            // lambdas.
            String fdYM = search.dataRow().getString("YM_");
            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style.getIt());
                    block.slot1(style.getString2("项目名称", "Name_").hideTitle(true));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style.getRowString2("本期", "PPAmount_"));
                    block.slot1(style.getRowString2("本年累计", "PPAmount2_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("FrmGeneralIedger");
                                url.putParam("YM_", fdYM);
                                url.putParam("RowNo_", dataOut.getString("RowNo_"));
                                // classState is always "1" for these drill-downs, in both the
                                // phone and PC layouts.
                                url.putParam("classState", "1");
                                url.setTarget("FrmGeneralIedger");
                                return url.getUrl();
                            }));
                }
            } else {
                // PC版
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField s1 = new StringField(grid, "项目名称", "Name_", 8);
                // An empty short name leaves this column without a short caption.
                s1.setShortName("");
                // Each name is prefixed with FinanceTools.copyBlankSpace(Level_), so rows with a
                // higher Level_ appear further indented under their parents.
                s1.createText(((record, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record.getInt("Level_")) + record.getString("Name_"));
                }));
                StringField s2 = new StringField(grid, "本期", "PPAmount_", 8);
                s2.setAlign("right");
                StringField s3 = new StringField(grid, "本年累计", "PPAmount2_", 8);
                s3.setAlign("right");
                // Each row's year-to-date cell links to FrmGeneralIedger with the searched YM_ and
                // that row's RowNo_, opening in its own named target.
                s3.createUrl((record, url) -> {
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", fdYM);
                    url.putParam("RowNo_", record.getString("RowNo_"));
                    url.putParam("classState", "1");
                    url.setTarget("FrmGeneralIedger");
                });
            }
            return jspPage;
        }
    }

    public IPage export() throws WorkingException {
        // Export is handed to the Excel export queue, keyed by this form's name and the export
        // action path.
        return new ExportExcelQueue(this).export("FrmProfitStatement", "FrmProfitStatement.export");
    }

    public IPage sendPrint() {
        // This buffer uses the FrmSendPrint key rather than this form's own key, so the print page
        // can read the values under its own name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptProfitStatement");
            // lastUrl lets the print flow return to this report.
            buff.setValue("lastUrl", "FrmProfitStatement");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        // All values are written inside the try block, so the buffer is closed before the redirect
        // page is returned.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 按方法名执行默认调用
     *
     * @param funcId 要执行的方法名
     * @return 默认调用的执行结果
     */
    @Override
    public String _call(String funcId) throws Exception {
        // funcId is resolved through the parent class's default dispatch.
        return super.callDefault(funcId);
    }
}
