package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.ar.forms.TFrmCheckAR;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "赵明", name = "陈华", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    public IPage showBCDetail() {
        // 创建页面
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("销售明细");

        // 工具栏说明
        var toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的销售明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showBCDetail")) {
            // 设置条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The customer code comes from the request or the user buffer. Without it there is
            // nothing to query, so the page returns before building the form.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            var row = new DataRow();
            search.action("FrmTranCRBill.showBCDetail").buffer(buff).dataRow(row).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            //- SSR
            search.templateId(getClass().getSimpleName() + "_showBCDetail_search");
            // On a PC the "check difference" switch can be chosen, and a separate template id
            // keeps the PC layout apart from the phone one.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                //- SSR
                search.templateId(getClass().getSimpleName() + "_showBCDetail_search_pc");
            }
            var formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            // Whole months are turned into a date range. For example, ymFrom 202403 and ymTo
            // 202405 become 2024-03-01 through 2024-05-31. An empty month falls back to the
            // current month.
            row.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            search.addBlock(formStyle.getString("客户简称", "CusCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField("客户代码", "CusCode_"));

            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The short name is looked up by customer code. If none is found the code itself is
            // shown as the name.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            row.setValue("CusCode_", cusCode);
            // The code and name are written to both the row and the buffer, so they survive the
            // next submit after readAll reloads the row.
            search.buffer().setValue("CusCode_", cusCode);

            row.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);
            search.addBlock(formStyle.getBoolean("检查金额差异数据", "IsShowDiff")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // A child company other than the current one means the data comes through remote
            // calls. An empty childCorpNo, or one equal to the current company, queries locally.
            if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                try {
                    // svr is passed as null and only assigned inside searchChildData, so it stays
                    // null on this branch.
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getBCDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getBCDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    dataSet = svr.dataOut();
                }
            }
            var dataOut = dataSet;

            // 显示合计项
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetLine(toolbar);

            double totalAmount = 0;
            double totalTax = 0;
            double totalCRAmount = 0;
            // The totals are summed over all rows before rendering, so they cover every row and
            // not just the rows on a grid page.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCRAmount += dataOut.getDouble("CRAmount");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("金额").setValue(totalAmount);
            new StrongItem(section1).setName("税额").setValue(totalTax);
            new StrongItem(section1).setName("对账金额").setValue(totalCRAmount);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // The same child-company test as above decides the layout. Remote document numbers
                // are shown as plain text with the owning company, while local ones are rendered
                // as links.
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    // 根块
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("单据编号", "TBNo_").hideTitle(true));

                    // 第0行
                    var block0 = new VuiBlock1101(chunk);
                    block0.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    // 根块
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") // 单据编号
                    ));
                }

                // 第1行
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomRowString("单据日期", "TBDate_",
                        () -> {
                            if (dataOut.current().hasValue("TBDate_")) // 单据日期
                                return new FastDate(dataOut.getString("TBDate_")).getDate();
                            return dataOut.getString("TBDate_");
                        }));
                block3.slot1(chunkStyle2.getCustomString("业务人员", "SalesCode_",
                        () -> {
                            String userCode = dataOut.getString("SalesCode_");
                            // Codes ending in "0000" get no profile link and show only the name.
                            if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                                UrlRecord url = new UrlRecord();
                                url.setSite("UserInfo");
                                url.putParam("code", userCode);
                                return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                            } else {
                                return dataOut.getString("SalesName_");
                            }
                        }));
                block3.slot2(chunkStyle2.getCustomString("对账金额", "CRAmount",
                        () -> dataOut.getDouble("CRAmount", -2) + ""));

                // 第2行
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString("税额", "Tax_",
                        () -> dataOut.getDouble("Tax_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString("对账单号", "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));
                block4.ratio(1, 2);

                // 第3行
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps a month's detail on one page in most cases.
                grid.getPages().setPageSize(2000);

                // 项次
                new ItField(grid);

                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    // 单据编号
                    new StringField(grid, "单据编号", "TBNo_", 6);
                } else {
                    // 单据编号
                    new TBLinkField(grid, "单据编号", "TBNo_");
                }

                // 单据日期
                new DateField(grid, "单据日期", "TBDate_", 5);

                // 业务人员
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");

                // 金额、税额、对账单号
                new DoubleField(grid, "金额", "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, "税额", "Tax_", 4).setFormat("#,##0.00");
                // Remote bill numbers are plain text because the link would point into the current
                // company's data.
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    // 对账单号
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    // 对账单号
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                new DoubleField(grid, "对账金额", "CRAmount").setFormat("#,##0.00");

                // 子行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                // 自适应超过两行的宽度
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 备注为空时隐藏子行
                grid.setBeforeOutput(
                        line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }

        return jspPage;
    }

    /**
     * Fetches the rows from one child company, or from every child company when childCorpNo is
     * "Total", and tags each row with that company's name in ChildName. The customer code sent out
     * is the child company's own code for the customer, so headIn is changed in place. A failed
     * remote call throws WorkingException with the service message, and the caller shows that
     * message on the page. The svr and dataSet arguments are overwritten here, and a missing
     * customer returns the dataSet that was passed in.
     */
    private DataSet searchChildData(UICustomPage jspPage, String cusCode, String childCorpNo, DataRow headIn, DataSet dataSet, ServiceSign svr, ServiceSign sign, String field) throws WorkingException {
        // Only the first plugin is used, both for the company list and for the customer lookup.
        // With no plugin, childCorpNos stays null and cusData stays null.
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmCheckAR.TFrmCheckAR_executeImpl.class);
        Map<String, String> childCorpNos = null;
        for (var plugins : pluginsList) {
            childCorpNos = plugins.getChildCorpNos(this);
            break;
        }
        // 如果单选
        if (!"Total".equals(childCorpNo)) {
            DataSet cusData = null;
            for (var plugin : pluginsList) {
                cusData = plugin.getChildCusCode(this, childCorpNo, cusCode);
                break;
            }
            // If the child company has no matching customer, the passed-in dataSet is returned as
            // is, so the page shows empty totals instead of an error.
            if (cusData == null || cusData.eof()) return dataSet; // 如果获取到的数据为null或者为空，直接返回dataSet;
            headIn.setValue(field, cusData.getString("net_cus_code_"));
            svr = sign.callRemote(new RemoteToken(this, childCorpNo), headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            dataSet = svr.dataOut();

            // Rows are only visited from the cursor's current position, so ChildName is set on the
            // rows that fetch() reaches.
            while (dataSet.fetch()) {
                dataSet.setValue("ChildName", childCorpNos.get(childCorpNo));
            }
        } else {
            // The current company and the "Total" entry itself are skipped, so the merged result
            // holds only remote companies. Companies without this customer are skipped quietly.
            for (String remoteCorpNo : childCorpNos.keySet()) { //遍历企业
                if (remoteCorpNo.equals(this.getCorpNo()) || "Total".equals(remoteCorpNo)) continue;
                DataSet cusData = null;
                for (var plugin : pluginsList) { //根据企业编码和当前的客户编码查询是否存在该客户
                    cusData = plugin.getChildCusCode(this, remoteCorpNo, cusCode);
                    break;
                }
                if (cusData == null || cusData.eof()) continue; // 没有该客户则跳过 反之，则远程调用
                headIn.setValue(field, cusData.getString("net_cus_code_"));
                svr = sign.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
                if (svr.isFail()) {
                    throw new WorkingException(svr.dataOut().message());
                }
                var data = svr.dataOut();

                while (data.fetch()) {
                    data.setValue("ChildName", childCorpNos.get(remoteCorpNo));
                }
                // Each company's rows are appended to the same dataSet, so one failing company
                // aborts the whole "Total" query and partial results are dropped.
                dataSet.appendDataSet(data);
            }
        }
        return dataSet;
    }
}
