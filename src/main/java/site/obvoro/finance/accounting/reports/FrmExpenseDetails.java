/*
 * Renders the expense detail report. A search form with start and end year-month and an account
 * range is sent to SvrExpenseDetails.search. The result's head defines the period columns: each
 * head item key is the column label and its value is the row field that holds that period's
 * amount. Phones get one block per column in a chunk, and other clients get a grid. In both, each
 * period amount links to FrmGeneralIedger with the month parsed from the label and the row's
 * account.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "费用明细表", group = MenuGroupEnum.管理报表)
@Description("反映企业在报告期内的营业费用及其构成情况的报表")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-22")
public class FrmExpenseDetails extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 切换页头
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("费用明细表");
        section.addLine("本年累计统计的是结束年每期的余额累加");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpenseDetails")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            // A fresh row plus the per-user buffer lets the form restore the last search;
            // strict(false) relaxes template field checks.
            search.action("FrmExpenseDetails").buffer(buff).dataRow(new DataRow()).strict(false);
            // The forced-display ordinal is computed once and reused by every field after the
            // first.
            int showStart = ViewDisplay.强制显示.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDatetime("起始年月", "StartYM_").setKind(DatetimeKindEnum.YearMonth).required(true)));
            search.addBlock(formStyle.getDatetime("结束年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(showStart);
            // Both year-month defaults are the current month, set before readAll so submitted or
            // buffered values can replace them.
            search.dataRow().setValue("StartYM_", new FastDate().getYearMonth());
            search.dataRow().setValue("EndYM_", new FastDate().getYearMonth());
            // The field list binds both the code and its display name, so the dialog choice fills
            // two row fields.
            search.addBlock(formStyle.getCodeName("起始科目", "StartCode_", DialogConfig.showAccountWindowDialog()).field("StartCode_,accountName")).display(showStart);
            search.addBlock(formStyle.getCodeName("结束科目", "EndCode_", DialogConfig.showAccountWindowDialog()).field("EndCode_,endAccountName")).display(showStart);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            ServiceSign svr = FinanceServices.SvrExpenseDetails.search.callLocal(this, search.dataRow());
            // Failure messages are shown only when the request carries a submit parameter. On a
            // plain first load the page still renders with whatever the service returned.
            if (svr.isFail() && !Utils.isEmpty(getRequest().getParameter("submit"))) {
                jspPage.setMessage(svr.dataOut().message());
            }
            dataOut = svr.dataOut();
            // 动态绑定列
            Map<String, Object> items = dataOut.head().items();
            // 拿取挂有点击事件的控件
            List<DoubleField> doubleFields = new ArrayList<>();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(style1.getIt());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("科目代码", "Code_"));
                block2.slot1(style1.getRowString2("科目名称", "Name_"));
                // ds is a final alias so the lambda can read the chunk's current row at render
                // time.
                DataSet ds = dataOut;
                for (String key : items.keySet()) {
                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(style2.getCustomRowString(key, (String) items.get(key), () -> {
                        // Removing 年 shortens the label by one, and cutting at the original length
                        // minus 2 drops one more trailing character. A label of four year digits,
                        // 年, two month digits and 月 (8 chars) becomes 7 chars, then substring(0,
                        // 6) leaves the six digits yyyyMM. A label without 年 would simply lose its
                        // last two characters.
                        String replace = key.replace("年", "");
                        String format = replace.substring(0, key.length() - 2);
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", format);
                        url.putParam("Code_", ds.getString("Code_"));
                        url.putParam("Name_", ds.getString("Name_"));
                        url.setTarget("FrmGeneralIedger");
                        // The link text is the raw double from that period's field, with no number
                        // format applied.
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), ds.getDouble((String) items.get(key)));
                    }));
                }
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // The year total has no link; per the help text, it is the sum of each period's
                // balance in the end year.
                block4.slot0(style1.getRowString2("本年累计", "Amount_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "科目代码", "Code_", 8);
                new StringField(grid, "科目名称", "Name_", 8);
                for (String key : items.keySet()) {
                    // Each period column shows the field named by the head item, under the item's
                    // key as its title.
                    DoubleField field = new DoubleField(grid, key, (String) items.get(key), 8);
                    field.createUrl((record, url) -> {
                        // Same label parsing as the phone branch, so both views link to the same
                        // month.
                        String replace = key.replace("年", "");
                        String format = replace.substring(0, key.length() - 2);
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", format);
                        url.putParam("Code_", record.getString("Code_"));
                        url.putParam("Name_", record.getString("Name_"));
                        url.setTarget("FrmGeneralIedger");
                    });
                    doubleFields.add(field);
                }
                // The year total closes the grid and has no link, unlike the period columns.
                new DoubleField(grid, "本年累计", "Amount_", 8);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every funcId goes to the default dispatcher, which calls execute by default.
        return super.callDefault(funcId);
    }
}
