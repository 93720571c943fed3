package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "陈大林", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    /**
     * Lists one customer's receivables split by child corporation. It queries each child
     * corporation remotely, using that corporation's own code for the customer, and merges the
     * results into one data set for display as cards on phones or as a grid otherwise.
     */
    public IPage showChildCorpDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("个体户客户汇总明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询客户在每个个体户的应收账款");

        // Page parameters are kept per user in this buffer, so reopening the page restores the
        // last customer and period.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showChildCorpDetail");) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this,CusInfoEntity.class);
            // The short name is looked up from the customer code. getOrDefault is used so a
            // missing code still yields a value for the read-only name field.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_,cusCode);
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty start or end month falls back to the current year-month, so the remote
            // query always receives a bounded period.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form posts to showDetailByYear, not back to this page, so a new search
            // leaves this child-corporation view.
            search.setAction("TFrmCheckAR.showDetailByYear");
            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), ymFrom);
            StringField fdYMTo = new StringField(search, "截止年月", "YMTo_");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), ymTo);
            StringField fdCusCode = new StringField(search,"客户简称", "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            // The short name is written back to the buffer, so the read-only customer field keeps
            // its value on the next visit.
            buff.setValue(fdCusCode.getField(), cusName);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll loads the submitted form values into search.current(). The defaults set
            // above apply only when nothing was submitted, and headIn is then used as the remote
            // request header.
            search.readAll();

            List<TFrmCheckAR_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCheckAR_executeImpl.class);
            Map<String, String> childCorpNos = null;
            DataSet cusData = null;
            // only the first registered plugin supplies the child corporations
            Iterator<TFrmCheckAR_executeImpl> iterator = pluginsList.iterator();
            if (iterator.hasNext()) {
                TFrmCheckAR_executeImpl plugin = iterator.next();
                childCorpNos = plugin.getChildCorpNos(this);
                // Empty strings are passed for customer and corporation, so the plugin returns the
                // full mapping table. The loop below picks rows out of it with locate.
                cusData = plugin.getChildCusCode(this, "", "");
            }

            DataRow headIn = search.current();
            DataSet dataOut = new DataSet();
            // If no plugin is registered, childCorpNos and cusData stay null and this loop throws
            // a NullPointerException, so at least one TFrmCheckAR_executeImpl must be present for
            // this page to render.
            for (String remoteCorp : childCorpNos.keySet()) {
                // The current corporation and the "Total" key are skipped, so only other child
                // corporations are queried remotely. The "Total" entry in the plugin's map is not
                // a real corporation number.
                if (!remoteCorp.equals(getCorpNo()) && !"Total".equals(remoteCorp)) {
                    // A child corporation is queried only when it holds a mapping for this
                    // customer. Without a mapping row the corporation is left out of the result
                    // entirely, with no empty row in its place.
                    if(cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)){
                        String netCusCode = cusData.getString("net_cus_code_");
                        // The customer code known inside the child corporation differs from the
                        // local one, so both CusCodes_ and CusCode_ on the shared search row are
                        // overwritten before every remote call. The last child's code stays on
                        // headIn after the loop.
                        headIn.setValue("CusCodes_",netCusCode);
                        headIn.setValue("CusCode_",netCusCode);
                        // Each child corporation is called with its own RemoteToken.
                        // getDataOutElseThrow means a single failing corporation aborts the whole
                        // page with a ServiceExecuteException instead of skipping that
                        // corporation.
                        DataSet data = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorp), headIn).getDataOutElseThrow();
                        // Every returned row is stamped with the local customer code, the child's
                        // display name and its corporation number. The link builders below read
                        // ChildCorpNo_ back from each row, so this must happen before
                        // appendDataSet.
                        while(data.fetch()) {
                            data.setValue("Code_",cusCode);
                            data.setValue("ChildName", childCorpNos.get(remoteCorp));
                            data.setValue("ChildCorpNo_", remoteCorp);
                        }
                        dataOut.appendDataSet(data);
                    }
                }
            }

            // The empty-data notice is added only on phones. On desktop an empty grid is shown
            // instead.
            if(dataOut.eof() && isPhone()) {
                new UINoData(jspPage.getContent());
            }

            // A single DecimalFormat with default locale grouping is shared by every amount
            // column. A null amount from getDouble would make new BigDecimal fail, so each row is
            // expected to carry every amount field.
            DecimalFormat df = new DecimalFormat();
            if (getClient().isPhone()) {
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("form2");

                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("所属企业","ChildName").hideTitle(true));
                // 年初余额
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomRowString("年初余额","JanuaryAmount_", () -> {
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot1(style2.getCustomRowString("期初余额","InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot2(style2.getCustomRowString("期末余额","EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // 本期增加
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomRowString("本期增加", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    // Links to the bill detail pages are produced only for rows whose IsType_ is
                    // false. Rows flagged IsType_ show the plain number.
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        // The period is read from headIn when the cell is rendered, not from the
                        // ymFrom and ymTo locals. This reflects whatever search.readAll left in
                        // the form.
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        // childCorpNo tells the detail page which child corporation the row came
                        // from. Without it the drill-down would open against the current
                        // corporation.
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block3.slot1(style2.getCustomRowString("本期减少", "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block3.slot2(style2.getCustomRowString("本期收款", "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style2.getCustomRowString("本期调整", "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block4.slot1(style2.getCustomRowString("销项税", "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block4.slot2(style2.getCustomRowString("本期应收", "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        // Only the receivable column passes the row currency, so its detail page
                        // can filter by currency as well.
                        url.putParam("currency", dataOut.getString("Currency_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                // 总未开票金额
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style2.getCustomRowString("总未开票金额", "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "所属企业", "ChildName", 6);
                col1.setShortName("");
                DoubleField col11 = new DoubleField(grid, "年初余额", "JanuaryAmount_", 4);
                col11.createText((record, html) -> {
                    Double amount = record.getDouble("JanuaryAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col2 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
                col2.createText((record, html) -> {
                    Double amount = record.getDouble("InitAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col13 = new DoubleField(grid, "本期增加", "AddAmount_", 4);
                col13.createText((record, html) -> {
                    Double amount = record.getDouble("AddAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col7 = new DoubleField(grid, "本期减少", "BackAmount_", 4);
                col7.createText((record, html) -> {
                    Double amount = record.getDouble("BackAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col4 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col4.createText((record, html) -> {
                    Double amount = record.getDouble("AdjAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col5 = new DoubleField(grid, "本期收款", "ActualAmount_", 4);
                col5.createText((record, html) -> {
                    Double amount = record.getDouble("ActualAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col21 = new DoubleField(grid, "销项税", "TaxAmount_", 4);
                col21.createText((record, html) -> {
                    Double amount = record.getDouble("TaxAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col10 = new DoubleField(grid, "本期应收", "BillAmount_", 4);
                col10.createText((record, html) -> {
                    Double amount = record.getDouble("BillAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("currency", record.getString("Currency_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // The closing balance is shown with the default DoubleField rendering, without the
                // shared DecimalFormat.
                new DoubleField(grid, "期末余额", "EndAmount_", 4);
            }
            // 数据合计
            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption("数据合计");
            // The totals are summed over all child corporations together. PrePaidInitAmount,
            // ReceInitAmount, ReceAmount and PrePaidAmount are summed even though no column shows
            // them, so they must come back from getARInfo2 for these totals to be filled.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("PrePaidInitAmount", "ReceInitAmount", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "ReceAmount", "PrePaidAmount", "TaxAmount_").run();
            new StrongItem(section3).setName("期初预收合计").setValue(sum.getDouble("PrePaidInitAmount"));

            new StrongItem(section3).setName("期初应收合计").setValue(sum.getDouble("ReceInitAmount"));

            new StrongItem(section3).setName("销售合计").setValue(sum.getDouble("AddAmount_"));

            new StrongItem(section3).setName("退货合计").setValue(sum.getDouble("BackAmount_"));

            new StrongItem(section3).setName("收款合计").setValue(sum.getDouble("ActualAmount_"));

            new StrongItem(section3).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));

            new StrongItem(section3).setName("销项税合计").setValue(sum.getDouble("TaxAmount_"));

            new StrongItem(section3).setName("期末预收合计").setValue(sum.getDouble("PrePaidAmount"));

            new StrongItem(section3).setName("期末应收合计").setValue(sum.getDouble("ReceAmount"));
        }
        return jspPage;
    }

    /**
     * Plugin that supplies the child corporations and the customer-code mapping used by
     * showChildCorpDetail. getChildCorpNos maps corporation number to display name and may include
     * a "Total" key. getChildCusCode returns rows with cus_code_, net_corp_no_ and net_cus_code_.
     */
    public interface TFrmCheckAR_executeImpl extends PluginsImpl {
        Map<String, String> getChildCorpNos(IHandle handle);

        DataSet getChildCusCode(IHandle handle, String cusCode, String corpNo);
    }

}
