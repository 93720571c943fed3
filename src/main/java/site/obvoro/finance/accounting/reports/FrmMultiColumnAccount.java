/*
 * Builds a multi-column ledger report for one account over a year-month range. A search form takes
 * the account, start and end months and whether unposted vouchers count. Its row is sent to the
 * local SvrMultiColumnAccount.search service. The page then lays out the returned rows: stacked
 * blocks on a phone, a grid elsewhere. Each entry in the result head becomes one extra amount
 * column, so the column set depends on the service's answer.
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
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "科目多栏帐", group = MenuGroupEnum.管理报表)
@Description(value = "多栏式明细帐是根据经济业务的特点和经营管理的需要,在一张帐页上集中反映各有关明细科目或明细项目的核算资料")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "陈国强", date = "2023-11-22")
public class FrmMultiColumnAccount extends CustomForm {

    /**
     * Runs on each request, whether it is a first visit or a submit, and returns the page that was
     * built.
     */
    @Override
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目多栏帐");
        // The search form is bound to a per-user buffer named after this form, and
        // try-with-resources closes that buffer once the page has been laid out.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMultiColumnAccount")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Start and end both default to the current year-month, so a fresh visit covers a
            // single month.
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.action("FrmMultiColumnAccount").buffer(buff).dataRow(dataIn).strict(false);

            // Optional fields are hidden by default, which is the phone case. Elsewhere they
            // become user-selectable and a separate template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("会计科目", "AccCode_", "showAccountWindowDialog")));
            search.addBlock(formStyle.getDatetime("起始年月", "StartYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime("结束年月", "EndYM_")
                    .setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
            // Config loading and request reading come after all blocks are added, so they apply to
            // the fields defined above.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            // The service is called even without a submit, so a first visit with the default
            // months still shows data.
            ServiceSign svr = FinanceServices.SvrMultiColumnAccount.search.callLocal(this, search.dataRow());
            // A failure message is shown only when the request carries a submit parameter, so a
            // first visit with unusable defaults stays quiet. The page is still built from
            // whatever dataOut holds.
            if (svr.isFail() && !Utils.isEmpty(getRequest().getParameter("submit"))) {
                jspPage.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            // The head maps a field code to a column title. Each value is cast to String below, so
            // a non-string title would throw ClassCastException.
            Map<String, Object> head = dataOut.head().items();

            List<DoubleField> doubleFields = new ArrayList<>();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("方向", "DrCr_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("日期", "TBDate_"));
                block2.slot1(blockStyle.getRowString2("凭证单号", "TBNo_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                            url.setTarget("TFrmAccBook.modify");
                            return url.getUrl();
                        }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString2("摘要", "Desc_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowString2("借方", "DrAmount_"));
                block4.slot1(blockStyle.getRowString2("贷方", "CrAmount_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // The balance is shown with String.valueOf rather than number formatting, so 1500
                // renders as "1500.0".
                block5.slot0(chunkStyle.getCustomRowString("余额", "Amount_", () -> {
                    return String.valueOf(dataOut.getDouble("Amount_"));
                }));

                // Adds one block per head key, in the map's iteration order. Each block reads that
                // key as a double from the current record.
                for (String key : head.keySet()) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(chunkStyle.getCustomRowString((String) head.get(key), key, () -> {
                        return String.valueOf(dataOut.getDouble(key));
                    }));
                }
            } else {
                // The desktop grid gets fixed columns first and the dynamic head columns after
                // them.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "日期", "TBDate_", 6);
                StringField tbNoField = new StringField(grid, "凭证单号", "TBNo_", 8);
                tbNoField.setAlign("center");
                // Gives the same voucher link as the phone block, but reads the grid's record
                // passed into the callback.
                tbNoField.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });
                new StringField(grid, "摘要", "Desc_", 8);
                new DoubleField(grid, "借方", "DrAmount_", 8);
                new DoubleField(grid, "贷方", "CrAmount_", 8);
                new StringField(grid, "方向", "DrCr_", 4);
                new DoubleField(grid, "余额", "Amount_", 8);

                for (String key : head.keySet()) {
                    doubleFields.add(new DoubleField(grid, (String) head.get(key), key, 6));
                }
            }
        }
        return jspPage;
    }

    /**
     * Function ids are dispatched through the base class default, so export-style sub-actions
     * aren't handled here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
