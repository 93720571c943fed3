/*
 * Serves a simple bookkeeping page for recording what a customer owes for purchased goods, plus a
 * JSON endpoint that looks up member points by mobile number. execute runs in two modes chosen by
 * the opera request parameter. Without it, the page loads an existing book or fetches a draft
 * number, then renders the entry form. With it, the posted fields go to the modify service and the
 * user is redirected back to this form. A per-user memory buffer carries a status message across
 * that redirect, and getVipInfo answers the page script's member lookups.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UITextarea;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TAcc", name = "简易记账" ,group = MenuGroupEnum.选购菜单)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSimpleBookKeeping extends CustomForm { 

	@Override
	public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("简易记账");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于登记顾客购买商品应收金额");
        UISheetUrl section2 = new UISheetUrl(toolbar);

        UrlRecord url7 = section2.addUrl();
        url7.setSite("FrmSimpleShopManage.dailyCount").setName("每日营业统计");
        
        
        UrlRecord url8 = section2.addUrl();
        url8.setSite("FrmSimpleShopManage.lastSevenDayCount").setName("最近7日营业汇总");

		// The buffer is keyed by user code and form name, so a message written before a redirect
		// is still there when the redirected request renders the page, which then clears it.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSimpleBookKeeping")) {
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("bookkeeping");
            form.setAction("FrmSimpleBookKeeping");
            // Amount_ starts as an empty hidden input; whatever value it holds at submit time is
            // forwarded to the modify service unchanged.
            form.addHidden("Amount_", "");

            UIFooter footer = jspPage.getFooter();
            // Both buttons submit the same form through the page script, passing 'modify' or
            // 'createNew'. The save branch below only compares opera with "modify", so any other
            // non-null value takes the createNew route.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));
            footer.addButton("新的账本", String.format("javascript:submitForm('%s', 'createNew')", form.getId()));

            jspPage.addCssFile("css/FrmSimpleBookKeeping.css");
            jspPage.addScriptFile("js/finance/FrmSimpleBookKeeping.js");
            // This script is registered before the initValue script, which is added only on a
            // first load that returns a data row.
            jspPage.addScriptCode(html -> {
            	html.println("page_main();");
            });
            String submit = getRequest().getParameter("opera");

            String bookNo = getRequest().getParameter("bookNo");
            String createNew = getRequest().getParameter("createNew");
            // 第一次调用时
	        if (Utils.isEmpty(submit)) {
	            ServiceSign svr;
	            if (!Utils.isEmpty(bookNo)) {
	                svr = FinanceServices.SvrSimpleBookKeeping.download.callLocal(this, DataRow.of("BookNo_", bookNo));
	            } else {
	                DataRow headIn = new DataRow();
	                if (!Utils.isEmpty(createNew)) {
	                    headIn.setValue("CreateNew", true);
	                }
	                svr = FinanceServices.SvrSimpleBookKeeping.getDraftNo.callLocal(this, headIn);
	            }

	            // On service failure the page is returned with just the message and without the
	            // entry form.
	            if (svr.isFail()) {
	                jspPage.setMessage(svr.message());
	                return jspPage;
	            }

	            DataSet dataOut = svr.dataOut();
	            // When a row comes back, its JSON is escaped and passed to the script's initValue
	            // so the form can be refilled, and bookNo keeps the request's value. With no rows,
	            // the number comes from the dataset head, as with a fresh draft.
	            if (!dataOut.eof()) {
                    jspPage.addScriptCode(html -> {
                        html.println("initValue('%s');", escapeJsString(dataOut.current().toString()));
                    });
	            } else {
	                bookNo = dataOut.head().getString("BookNo_");
	            }
	        }

	        // 录入
            UIGroupBox boxInput = new UIGroupBox(form);
            boxInput.setCssClass("input-item");

            // Each keystroke in Content_ runs the page's compute() script; the total span below
            // starts at 0.
            UITextarea fdContent = new UITextarea(boxInput);
            fdContent.setRows(3);
            fdContent.setName("Content_");
            fdContent.setId("Content_");
            fdContent.setAutofocus(true);
            fdContent.setOnInput("compute();");

            // 合计
            UIGroupBox boxTotal = new UIGroupBox(form);
            boxTotal.setCssClass("total-item");

            UIGroupBox boxTotal1 = new UIGroupBox(boxTotal);
            boxTotal1.setCssClass("total1");
            UILabel uiLabel01 = new UILabel(boxTotal1);
            uiLabel01.setText("合　　计：");
            UISpan span = new UISpan(boxTotal1);
            span.setText("0");
            span.setId("total");

            UIGroupBox boxTotal2 = new UIGroupBox(boxTotal);
            boxTotal2.setCssClass("total2");
            UILabel uiLabel02 = new UILabel(boxTotal2);
            uiLabel02.setText("编　　号：");
            UISpan spanNo = new UISpan(boxTotal2);
            // Only the last three characters of the book number are shown, e.g. a number ending in
            // 042 displays 042. The full value travels in the hidden bookNo field, so a save
            // targets the same book.
            spanNo.setText(bookNo.substring(bookNo.length()-3));
            spanNo.setUrl("FrmSimpleShopManage.dailyCount?status=0");
            form.addHidden("bookNo",bookNo);

            // 付款
            UIGroupBox boxPay = new UIGroupBox(form);
            boxPay.setCssClass("pay-item");
            UILabel uiLabel0 = new UILabel(boxPay);
            uiLabel0.setText("付款方式：");

            // The three radios share the name PayType_ and the first is preselected, so one of 0,
            // 1 or 2 is always posted.
            UICheckBox payType1 = new UICheckBox(boxPay);
            payType1.setType("radio");
            payType1.setName("PayType_");
            payType1.setValue("0");
            payType1.setId("payType1");
            payType1.setChecked(true);

            UILabel uiLabel1 = new UILabel(boxPay);
            uiLabel1.setText("微信");
            uiLabel1.setFor(payType1.getId());

            UICheckBox payType2 = new UICheckBox(boxPay);
            payType2.setType("radio");
            payType2.setName("PayType_");
            payType2.setValue("1");
            payType2.setId("payType2");

            UILabel uiLabel2 = new UILabel(boxPay);
            uiLabel2.setText("支付宝");
            uiLabel2.setFor(payType2.getId());

            UICheckBox payType3 = new UICheckBox(boxPay);
            payType3.setType("radio");
            payType3.setName("PayType_");
            payType3.setValue("2");
            payType3.setId("payType3");

            UILabel uiLabel3 = new UILabel(boxPay);
            uiLabel3.setText("现金");
            uiLabel3.setFor(payType3.getId());

            //备注
            UIGroupBox boxRemark = new UIGroupBox(form);
            boxRemark.setCssClass("remark-item");

            // Change amount and the member fields below are read-only inputs: users cannot type
            // into them, but they are still posted and forwarded to the modify service.
            StringField fdGiveAmount = new StringField(boxRemark, "找零金额", "GiveAmount_");
            fdGiveAmount.setReadonly(true);
            new StringField(boxRemark, "备　　注", "Remark_");

            //手机号码
            UIGroupBox boxMobile = new UIGroupBox(form);
            UILabel uiLabel5 = new UILabel(boxMobile);
            uiLabel5.setText("手机号码：");
            UIGroupBox boxMobile2 = new UIGroupBox(boxMobile);
            boxMobile2.setCssClass("mobile-item");
            UIImage img = new UIImage(boxMobile2);
            img.setSrc(ImageConfig.QRCode());
            img.setOnclick("scanQrCode(this)");
            UITextBox fdMobile = new UITextBox(boxMobile2);
            // Typing in the mobile box triggers the page script's getVipInfo(); the server method
            // of the same name expects the number in the mobile parameter.
            fdMobile.setOninput("getVipInfo();").setName("Mobile_").setType("text").setPlaceholder("请输入手机号").setId("Mobile_");

            UIGroupBox refresh = new UIGroupBox(boxMobile2);
            refresh.setCssClass("refresh");
            UIImage refreshImg = new UIImage(refresh);
            refreshImg.setSrc(ImageConfig.REFRESH());

            //会员信息
            UIGroupBox boxVip = new UIGroupBox(form);
            boxVip.setCssClass("vip-item");
            //会员基本信息
            UIGroupBox boxVip1 = new UIGroupBox(boxVip);
            boxVip1.setCssClass("vip-item1");
            new StringField(boxVip1,"会员姓名","Name_").setReadonly(true);
            DoubleField fdTotalIntegral = new DoubleField(boxVip1,"可用积分","TotalIntegral");
            fdTotalIntegral.setReadonly(true);
            //积分基本信息
            UIGroupBox boxVip2 = new UIGroupBox(boxVip);
            boxVip2.setCssClass("vip-item2");
            DoubleField fdIntegralAmount = new DoubleField(boxVip2, "可用金额", "IntegralAmount_");
            fdIntegralAmount.setReadonly(true);
            new DoubleField(boxVip2, "抵扣金额", "Integral_");
            //会员提示语句
            UIGroupBox boxVip3 = new UIGroupBox(form);
            boxVip3.setCssClass("vip-msg");
            UISpan msgSpan = new UISpan(boxVip3);
            msgSpan.setText(String.format("该手机号还未注册钓友汇，无法获取会员信息，请扫描店铺二维码完成注册！", getCorpNo()));

            // Save path: every posted field is copied into the service request, and Confirm is set
            // only for "modify".
            if (submit != null) {
                DataRow headIn = new DataRow();
                headIn.setValue("BookNo_", bookNo);
                headIn.setValue("Mobile_", getRequest().getParameter("Mobile_"));
                headIn.setValue("Content_", getRequest().getParameter("Content_"));
                headIn.setValue("Name_", getRequest().getParameter("Name_"));
                headIn.setValue("Amount_", getRequest().getParameter("Amount_"));
                headIn.setValue("PayType_", getRequest().getParameter("PayType_"));
                headIn.setValue("GiveAmount_", getRequest().getParameter("GiveAmount_"));
                headIn.setValue("Integral_", getRequest().getParameter("Integral_"));
                headIn.setValue("Remark_", getRequest().getParameter("Remark_"));
                headIn.setValue("IntegralAmount_", getRequest().getParameter("IntegralAmount_"));
                if ("modify".equals(submit)) {
                    headIn.setValue("Confirm", true);
                }

                // The redirect always targets this form, so the outcome is shown by a fresh
                // first-load request rather than by this POST.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmSimpleBookKeeping");
                ServiceSign svrModify = FinanceServices.SvrSimpleBookKeeping.modify.callLocal(this, headIn);
                // On failure the user returns to the same book via bookNo, and the error is stored
                // in the buffer so it can be shown after the redirect.
                if (svrModify.isFail()) {
                    url.putParam("bookNo", bookNo);
                    buff.setValue("msg", svrModify.message());
                    return new RedirectPage(this, url.getUrl());
                }
                // After a confirmed save the redirect carries no bookNo, so the next load asks for
                // a draft number. The createNew path instead asks for one with CreateNew set.
                if ("modify".equals(submit)) {
                    buff.setValue("msg", "保存成功，已创建新的账本");
                } else {
                    url.putParam("createNew", "true");
                }
                return new RedirectPage(this, url.getUrl());
            }
            
            // Show-once message: it is read from the buffer, displayed, then blanked so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
	}
	
	/**
	 * Replies to the page script in JSON. error=true with a message means the mobile number is
	 * missing, the service URL cannot be resolved, or the remote result is false. error=false with
	 * result=false means no member data came back. Otherwise error=false and result=true, together
	 * with name, points and their money value.
	 */
	public IPage getVipInfo() throws Exception {
        JsonPage jspPage = new JsonPage(this);

        String mobile = getRequest().getParameter("mobile");
        if (Utils.isEmpty(mobile)) {
            jspPage.put("error", true);
            jspPage.setResultMessage(false, "手机号码不允许为空");
        } else {
            String hostUrl;
            try {
                hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.DiaoyouUserInfo);
            } catch (WorkingException e) {
                jspPage.put("error", true);
                return jspPage.setResultMessage(false, e.getMessage());
            }
            Curl curl = new Curl();
            curl.put("corpNo", getCorpNo());
            curl.put("mobile", mobile);
            // The remote reply is parsed as JSON with a boolean result, a message, and a data
            // field that carries a JSON string.
            String content = curl.doPost(hostUrl);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(content);
            boolean result = rootNode.get("result").asBoolean();
            // 调用服务失败时
            if (!result) {
                jspPage.put("error", true);
                jspPage.setResultMessage(false, rootNode.get("message").asText());
                return jspPage;
            }
            
            // 未取到会员信息时
            if (!rootNode.has("data")) {
                jspPage.put("error", false);
                jspPage.put("result", false);
                return jspPage;
            }
            // data is itself JSON text; it is parsed into a DataSet whose head holds name and
            // balance.
            String data = rootNode.get("data").asText();
            if (Utils.isEmpty(data)) {
                jspPage.put("error", false);
                jspPage.put("result", false);
                return jspPage;
            }
            
            // 取到会员信息时
            DataSet dataOut = new DataSet();
            dataOut.setJson(data);
            DataRow headOut = dataOut.head();
            jspPage.put("error", false);
            jspPage.put("result", true);
            jspPage.put("name", headOut.getString("name"));
            double totalIntegral = headOut.getDouble("balance");
            jspPage.put("totalIntegral", totalIntegral);
            // 100 points equal 1 unit of money, so a balance of 1234 gives 12.34 before
            // Utils.roundTo(…, -2) is applied.
            double integralAmount = Utils.roundTo(totalIntegral / 100, -2);
            jspPage.put("integralAmount", integralAmount);
        }
        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
