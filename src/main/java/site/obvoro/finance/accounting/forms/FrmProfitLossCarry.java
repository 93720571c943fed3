/*
 * Shows the profit-and-loss account balances for the latest locked accounting month and carries
 * them forward when the user submits. execute first fills a read-only month field from the locking
 * service and loads the account rows for that month. It then adds toolbar links to the
 * carry-forward settings, the period-lock form and, if one exists, the posted voucher. A request
 * carrying a non-empty opera parameter runs the carry-forward instead of rendering and redirects
 * back. The success message travels through the per-user MemoryBuffer across that redirect.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "损益结转", group = MenuGroupEnum.日常操作)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-27")
public class FrmProfitLossCarry extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("损益结转");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            // The help line tells the user that all profit-and-loss accounts for the month are
            // carried together and must be carried in order.
            section.addLine("结转当月所有的损益类科目，需按照顺序结转");
        }
        // The buffer is keyed by user and form name, so its values, including msg, survive between
        // requests of the same user on this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmProfitLossCarry")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmProfitLossCarry").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleExtends extedns = new SsrFormStyleExtends();
            // The month is read-only, so the user cannot choose it. The page always works on the
            // month the locking service returns.
            search.addBlock(extedns.getCustomSearchButton(
                    style.getString("结转年月", "YM_").readonly(true)));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 取出最新锁定的年月
            ServiceSign svrYm = FinanceServices.TAppACLockedSet.getAcLockedYM.callLocal(this);
            // The dataRow and the buffer both get the latest locked month before loadConfig and
            // readAll run, so the form starts from that month on every request.
            var ym = svrYm.dataOut().getString("YM_");
            search.dataRow().setValue("YM_", ym);
            search.buffer().setValue("YM_", ym);


            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "submit");

            // 读取
            ServiceSign svr = FinanceServices.SvrProfitLossCarry.search.callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);

            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmVineOptions.modify");
            // The fixed code _CarryForward_ opens the option editor directly on the carry-forward
            // setting.
            urlRecord.putParam("code", "_CarryForward_");
            sheetUrl.addUrl().setSite(urlRecord.getUrl()).setName("损益结转参数设置")
                    .setTarget("TFrmVineOptions.modify");

            UrlRecord urlLocked = new UrlRecord();
            urlLocked.setSite("TFrmACLockedSet");
            // YMFrom passes the current month so the lock form opens at the period being carried.
            urlLocked.putParam("YMFrom", search.dataRow().getString("YM_"));
            sheetUrl.addUrl().setSite(urlLocked.getUrl()).setName("财务关帐设置").setTarget("TFrmACLockedSet");

            UIFormVertical formVertical = new UIFormVertical(jspPage.getContent());
            {
                formVertical.setAction("FrmProfitLossCarry");
                // The id set here is the one the footer button's submitForm call targets.
                formVertical.setId("FrmProfitLossCarry");
            }

            ServiceSign svrVoucher = FinanceServices.SvrProfitLossCarry.profitLossVoucher.callLocal(header, search.dataRow());
            DataSet voucherData = svrVoucher.dataOut();
            // The eof check guards against an empty result before fields are read. Only Status_
            // equal to 1 counts as carried, and only then is the voucher link added.
            if (!voucherData.eof() && voucherData.getInt("Status_") == 1) { // 已结转
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmAccBook.modify");
                // The voucher number joins TBNo_ and It_ with a dash; for example, TBNo_ "X1" and
                // It_ 3 give tbNo "X1-3".
                url.putParam("tbNo", voucherData.getString("TBNo_") + "-" + voucherData.getString("It_"));
                sheetUrl.addUrl().setSite(url.getUrl()).setName("本期损益凭证").setTarget("TFrmAccBook.modify");
            }

            UIFooter footer = jspPage.getFooter();
            // The button submits the vertical form with the argument 'add'. Any non-empty opera
            // value triggers the branch below.
            footer.addButton("损益结转", String.format("javascript:submitForm('%s', 'add')", formVertical.getId()));

            String submit = getRequest().getParameter("opera");
            // This branch runs after the search, the links and the voucher lookup, so a carry
            // request still performs those calls before posting.
            if (submit != null && !"".equals(submit)) {
                // Only YM_ is sent, so the carry always uses the month shown in the form. A
                // failure shows the service message and leaves the page without the balance list.
                ServiceSign svrCarry = FinanceServices.TAppAccBook.carryForward.callLocal(header,
                        DataRow.of("YM_", search.dataRow().getString("YM_")));
                if (svrCarry.isFail()) {
                    jspPage.setMessage(svrCarry.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "结转成功！");
                // Redirecting after success keeps a browser refresh from resubmitting the carry.
                // The next load shows the stored message and rebuilds the list with the new
                // balances.
                return new RedirectPage(this, "FrmProfitLossCarry");
            }

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // strict(false) lets the blocks bind columns of dataOut without declaring them to
                // the chunk first.
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getIt());
                }
                {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString2("科目代码", "Code_"));
                    block2.slot1(chunkStyle.getRowString2("科目名称", "Name_"));
                }
                {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowNumber("期初余额", "InitAmount_"));
                    block3.slot1(chunkStyle.getRowNumber("期末余额", "Amount_"));
                }
                {
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowNumber("借方余额", "DrAmount_"));
                    block4.slot1(chunkStyle.getRowNumber("贷方余额", "CrAmount_"));
                }
            } else {
                // The grid shows the same six account columns as the phone blocks, ordered
                // opening, debit, credit and closing amounts.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "科目代码", "Code_", 4);
                new StringField(grid, "科目名称", "Name_", 4);
                new DoubleField(grid, "期初余额", "InitAmount_");
                new DoubleField(grid, "借方余额", "DrAmount_");
                new DoubleField(grid, "贷方余额", "CrAmount_");
                new DoubleField(grid, "期末余额", "Amount_");
            }

            // 提示信息，用以显示成功或失败
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Forwards the function id to the default dispatcher of CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
