/*
 * Lets the user pick a bank account as a payment recipient, with each choice linking to a page
 * named in the user's buffer. The page title, the target URL and an optional notice are read from
 * a per-user memory buffer. A search form filters the active accounts fetched from the bank-info
 * service. Phones get a card layout and other clients a grid. In both layouts, each row's select
 * link points to the buffered target, with the account's Code_ as the code parameter.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("users")
@Component
@Scope("prototype")
public class SelectBankInfo extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp uiSheetHelp = new UISheetHelp(toolbar);
        uiSheetHelp.addLine("请选择收款对象");

        UISheetUrl uiSheetUrl = new UISheetUrl(toolbar);
        UrlRecord urlBankInfo = uiSheetUrl.addUrl();
        urlBankInfo.setName("银行基本资料");
        urlBankInfo.setSite("TFrmBankInfo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            UIHeader uiHeader = jspPage.getHeader();
            // selectTitle, selectTarget and selectMessage are only read on this page, so they must
            // already be in this form's buffer before the user arrives.
            uiHeader.setPageTitle(buff.getString("selectTitle"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectBankInfo").dataRow(new DataRow());
            //  不使用限制，可以从数据中读取
            search.strict(false);
            //  默认风格
            SsrFormStyleDefault ssvrFormStyle = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(ssvrFormStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // Fills the search row from the request, so the typed SearchText_ reaches the service
            // query below.
            search.readAll(getRequest(), "submit");
            //  有提示信息时显示
            if (!"".equals(buff.getString("selectMessage"))) {
                String style = "style='color: red; text-align: center;display: block; padding: 0.2em;'";
                // On phones the closing quote is cut and a background is appended, giving
                // "…padding: 0.2em;background-color: #ececec;'".
                if (getClient().isPhone()) style = style.substring(0, style.length()-1) + "background-color: #ececec;'";
                UIText message = new UIText(jspPage.getContent());
                message.setText(String.format("<span %s>%s</span>", style, buff.getString("selectMessage")));
                buff.setValue("selectMessage", "");
            }

            // Only accounts flagged Used_=1 are requested, with FastBank on; the search fields are
            // then copied into the same request.
            DataRow headIn = new DataRow();
            headIn.setValue("FastBank", true);
            headIn.setValue("Used_", 1);
            headIn.copyValues(search.dataRow());
            ServiceSign ssvr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
            if (ssvr.isFail()) {
                jspPage.setMessage(ssvr.message());
                return jspPage;
            }

            DataSet dataOut = ssvr.dataOut();
            // selectTarget serves as the link base, e.g. Target plus account B01 gives
            // Target?code=B01.
            String selectTarget = buff.getString("selectTarget");
            // vui主体
            if (getClient().isPhone()) {
                VuiChunk vuiChunk = new VuiChunk(jspPage.getContent());
                vuiChunk.dataSet(dataOut);
                vuiChunk.strict(false);
                SsrBlockStyleDefault vuiStyleDefault = vuiChunk.defaultStyle();
                VuiBlock310101 mainBlock = new VuiBlock310101(vuiChunk);
                mainBlock.slot0(vuiStyleDefault.getIt());
                mainBlock.slot1(vuiStyleDefault.getString2("账户简称", "Name_").hideTitle(true));
                // The lambda reads Code_ from whatever row dataOut is on when it runs, so each
                // card's link depends on the chunk moving dataOut to that row while rendering.
                mainBlock.slot2(vuiStyleDefault.getOpera(() -> {
                    UrlRecord link = new UrlRecord();
                    link.setSite(String.format("%s?code=%s", selectTarget, dataOut.getString("Code_")));
                    return link.getUrl();
                }).text("选择"));

                VuiBlock1101 bankBlock = new VuiBlock1101(vuiChunk);
                bankBlock.slot0(vuiStyleDefault.getRowString2("开户银行", "AccountBank_"));
                VuiBlock1101 accountNameBlock = new VuiBlock1101(vuiChunk);
                accountNameBlock.slot0(vuiStyleDefault.getRowString2("开户姓名", "AccountName_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(vuiChunk);
                remarkBlock.slot0(vuiStyleDefault.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                //  序号
                new ItField(grid);
                //  选择
                AbstractField opera = new OperaField(grid).setShortName("");
                // Desktop equivalent of the phone select link, built per grid record from its
                // Code_.
                opera.createText((record, html) -> {
                    String bankCode = record.getString("Code_");
                    html.print("<a href=\"%s?code=%s\">选择</a>", selectTarget, bankCode);
                });
                new StringField(grid, "账户简称", "Name_", 6);
                new StringField(grid, "开户银行", "AccountBank_", 8);
                new StringField(grid, "开户姓名", "AccountName_", 8);
                new DoubleField(grid,"期初余额","InitAmount_",4);
                new BooleanField(grid,"默认账户","IsDefault_",4);

                // The currency column appears only when the FrmCurrencyRate menu is enabled for
                // this user's account.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                    new StringField(grid,"币别","Currency_",4);
                new StringField(grid,"备注","Remark_",12);
            }

            // A buffered msg is likewise shown once, then blanked.
            String msg = jspPage.getValue(buff,"msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String callString) throws Exception {
        return super.callDefault(callString);
    }
}
