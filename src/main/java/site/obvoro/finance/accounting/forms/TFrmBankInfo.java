/*
 * Manages bank account records: it lists them with search filters, adds and edits accounts with a
 * per-bank configuration form, enables or disables them, deletes them and sets the default retail
 * card account, each step delegating to the bank info services. Actions pass results between
 * requests through per-user memory buffers rather than query strings. append writes the new name
 * and a message into the "TFrmBankInfo.modify" buffer and redirects to modify, which reads the
 * name back; updateUsed also reports there. delete and setBankAccount report into the
 * "TFrmBankInfo" buffer, which execute shows once and then clears. Configuration forms are built
 * by reflection from every BankConfigImpl bean, and client script packs the chosen form into JSON
 * in ConfigContent_ before submitting.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.BEDefaultBankAccount;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.accounting.config.bank.BankConfigImpl;

/**
 * Registers the bank information web form under the cash management module, requires the
 * "acc.base.manage" permission, and is a prototype-scoped bean, so each lookup from the Spring
 * context yields a new instance.
 */
@Webform(module = "FrmCashManage", name = "银行资料设置", group = MenuGroupEnum.基本设置)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-02")
public class TFrmBankInfo extends CustomForm {

    /**
     * Fills the currency option list in append and modify; it is used only when the
     * "FrmCurrencyRate" menu has been ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() {
        // Builds the list page: a search form, a Download call with the search values, a card
        // layout on phones or a grid elsewhere, then any pending message left by another action.
        UICustomPage jspPage = new UICustomPage(this);

        // 网页标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("银行基本资料");
        // Loaded so that the appendAll call behind the "generate object code" link below has a
        // function to run.
        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");

        // 底部的工具栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmBankInfo.append?srcPage=TFrmBankInfo");

        // 顶部的工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBankInfo");
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TSchAccBook1300").setName("银行存款余额");
        section.addUrl().setSite("TFrmVineOptions.modify").setName("查看零售默认刷卡银行账户").putParam("code", "BEDefaultBankAccount");
        section.addUrl().setName("生成对象代码").setSite("javascript:appendAll('FrmAccountingObj.appendAll', '1')");
        // Shares this buffer key with delete and setBankAccount, whose messages are shown and
        // cleared at the end of this method; the search form also keeps its values in it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo")) {
            DataRow dataRow = new DataRow();
            // Defaults the status filter to "1", so a first visit lists only active accounts until
            // the user picks another option.
            dataRow.setValue("Used_", "1");

            // 前端界面模板及搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmBankInfo");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);

            // Phones get the filters hidden by default and their own template; other clients get
            // filters shown on selection and the "_pc" template.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // 添加状态为搜索条件
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("1", "仅有效账户");
            // The empty key sends an empty Used_ to the service, which is the "all accounts"
            // choice.
            map.put("", "全部账户");
            search.addBlock(style.getString("状态", "Used_").toMap(map)).display(display);
            search.addBlock(style.getBoolean("零售禁用 ", "Disable_")).display(display);
            // The bank type filter stays hidden by default on every client, and its list is the
            // BankType constants.
            search.addBlock(style.getNumber("银行类型", "Type_").toList(BankInfoEntity.BankType.values())).option("_addAll", "1")
                    .display(ViewDisplay.默认隐藏.ordinal());
            
            search.loadConfig(this);
            // Merges the submitted request values into search.dataRow(), which then becomes the
            // input of the Download call.
            search.readAll(getRequest(), "submit");
            // 服务
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, search.dataRow());
            // On failure only the service message is shown; the list is not built and a pending
            // buffer message is neither shown nor cleared.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                //自定义 style
                var chunkStyleCommon = new SsrChunkStyleCommon();

                // 第一行
                var headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(chunkStyle.getIt());
                headBlock.slot1(chunkStyle.getString2("", "Name_"));
                // The lambda reads Name_ from dataOut's current record when it is invoked, giving
                // each card a link to modify for that account.
                headBlock.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBankInfo.modify");
                    url.putParam("name", dataOut.getString("Name_"));

                    return url.getUrl();
                }));
                // 第二行
                var detailBlock1 = new VuiBlock3201(chunk);
                detailBlock1.slot0(chunkStyle.getString2("开户银行", "AccountBank_"));
                detailBlock1.slot1(chunkStyle.getString2("户名", "AccountName_"));
                detailBlock1.slot2(chunkStyle.getNumber("期初余额", "InitAmount_"));
                // 第三行
                var detailBlock2 = new VuiBlock3201(chunk);
                detailBlock2.slot0(chunkStyleCommon.getCustomString("默认账户", "IsDefault_", () -> dataOut.getBoolean("IsDefault_") ? "是" : "否"));
                detailBlock2.slot1(chunkStyleCommon.getCustomString("零售禁用", "Disable_", () -> dataOut.getBoolean("Disable_") ? "是" : "否"));
                // Used_ values "0" and "1" both read as in use and only "2" as disabled, the same
                // test modify applies with used == 2.
                var usedSup = chunkStyle.getString2("使用状态", "Used_");
                usedSup.toMap("0", "使用中");
                usedSup.toMap("1", "使用中");
                usedSup.toMap("2", "已停用");
                detailBlock2.slot2(usedSup);
                // 第四行
                var detailBlock3 = new VuiBlock3201(chunk);
                detailBlock3.slot0(chunkStyleCommon.getCustomString("是否为对接行", "Automatic_", () -> dataOut.getBoolean("Automatic_") ? "是" : "否"));
                var dealSup = chunkStyle.getString2("对接行", "DealType_");
                // Options are keyed by ordinal text, so the first DealType constant maps "0" to
                // its name, the second "1", and so on.
                for (var deal : BankInfoEntity.DealType.values()) {
                    dealSup.toMap("" + deal.ordinal(), deal.name());
                }
                detailBlock3.slot1(dealSup);
                detailBlock3.slot2(chunkStyle.getNumber("银行类型", "Type_").toList(BankInfoEntity.BankType.values()));
                // 第五行
                var remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();

                //自定义 style
                var gridStyleCommon = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt()).display(0);

                grid.addBlock(gridStyle.getString("账户简称", "Name_", 4)).display(0);
                grid.addBlock(gridStyle.getString("开户银行", "AccountBank_", 4));
                grid.addBlock(gridStyle.getString("户名", "AccountName_", 4));
                grid.addBlock(gridStyle.getNumber("期初余额", "InitAmount_", 4));
                grid.addBlock(gridStyleCommon.getCustomString("是否为对接行", "Automatic_",
                        () -> dataOut.getBoolean("Automatic_") ? "是" : "否", 4));
                grid.addBlock(gridStyle.getOption("对接行", "DealType_", 4, BankInfoEntity.DealType.values()));
                // The currency column appears only when the currency rate menu is ordered, the
                // same test append and modify use for their currency field.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                    grid.addBlock(gridStyle.getString("币别", "Currency_", 4));
                grid.addBlock(gridStyleCommon.getCustomString("默认账户", "IsDefault_",
                        () -> dataOut.getBoolean("IsDefault_") ? "是" : "否", 4));
                grid.addBlock(gridStyleCommon.getCustomString("零售禁用", "Disable_",
                        () -> dataOut.getBoolean("Disable_") ? "是" : "否", 4));
                var usedField = gridStyle.getString("使用状态", "Used_", 4);
                // The desktop grid uses the same status mapping as the phone layout: "0" and "1"
                // in use, "2" disabled.
                usedField.toMap(Map.of("0", "使用中", "1", "使用中", "2", "已停用"));
                grid.addBlock(usedField);
                grid.addBlock(gridStyle.getNumber("银行类型", "Type_", 4).toList(BankInfoEntity.BankType.values()));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 4));
                // Like the phone layout, the operation column builds its edit link from the
                // current record's Name_.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBankInfo.modify");
                    url.putParam("name", dataOut.getString("Name_"));

                    return url.getUrl();
                }).display(0);
                // Applied after every block has been added, so the saved layout can cover all
                // columns.
                grid.loadConfig(this);
            }

            // Shows a message left by delete, setBankAccount or an earlier visit once, then blanks
            // it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves both the blank form and its submission: without an "opera" parameter it only renders,
     * otherwise it checks the name, calls Append and redirects to the edit page.
     */
    public IPage append() throws WorkingException, ServiceExecuteException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBankInfo", "银行基本资料");
        header.setPageTitle("添加银行账户");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        var helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("银行资料请依实际的管理需求进行建立，银行资料在使用后不允许删除，请认真操作！");
        var urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setName("银行存款余额").setSite("TSchAccBook1300");
        // Uses the edit page's buffer so the name and message written after a successful save are
        // what modify reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("javascript:clearNearHidden();");
            });

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBankInfo.append");
            search.setId("append");
            StringField fdName = new StringField(search, "账户简称 ", "Name_");
            fdName.setPlaceholder("请输入正确的账户名称");
            OptionField fdType = new OptionField(search, "银行类型 ", "Type_");
            fdType.copyValues(BankInfoEntity.BankType.values());
            StringField fdInitAmount = new StringField(search, "初期余额", "InitAmount_");
            // Starts the opening balance at 0 so a new account shows a number rather than an empty
            // field.
            search.current().setValue(fdInitAmount.getField(), 0d);
            new StringField(search, "开户银行", "AccountBank_");
            StringField fdAccountNo = new StringField(search, "银行帐号 ", "AccountNo_");
            fdAccountNo.setPlaceholder("请输入正确的银行帐号");
            fdAccountNo.setPattern("\\^[1-9]\\d*|0$\\");
            new StringField(search, "户名", "AccountName_");
            new StringField(search, "备注", "Remark_");
            new BooleanField(search, "默认账户", "IsDefault_");
            new BooleanField(search, "开放查询", "ShareInfo_");
            new BooleanField(search, "零售禁用", "Disable_");
            // ConfigClass_ picks one configuration bean, and the hidden ConfigContent_ receives
            // that bean's form values as JSON from submitConfig.
            OptionField fdConfig = new OptionField(search, "配置类", "ConfigClass_");
            StringField fdConfigContent = new StringField(search, "配置内容", "ConfigContent_");
            fdConfigContent.setHidden(true);
            // Bean names become both the option keys of ConfigClass_ and the ids of the per-bean
            // forms, which is how the client script finds the form to show and serialize.
            Map<String, BankConfigImpl> map = Application.getContext().getBeansOfType(BankConfigImpl.class);
            //将未配置设置为默认
            fdConfig.put("", "未配置");
            var dv = new UIDiv(jspPage.getContent());
            dv.setCssStyle("margin-top: 16px;");
            map.forEach((configName, config) -> {
                //配置类选择框添加选项
                fdConfig.put(configName, config.getClass().getAnnotation(Description.class).value());
            });

            // Builds one hidden form per configuration bean, id equal to its bean name and class
            // "configForm", so the change handler can hide all of them and show the selected one.
            map.forEach((configName, config) -> {
                UIFormVertical configForm = new UIFormVertical(jspPage.getContent());
                //默认不显示
                configForm.setCssStyle("display:none;");
                configForm.setId(configName);
                configForm.setCssClass("configForm");

                // Only fields declared on the bean's own class are used, each labelled by its
                // @Column name: String becomes a text field, boolean or Boolean a checkbox, an
                // enum a select of its constants, and any other type gets no field.
                Field[] fields = config.getClass().getDeclaredFields();
                for (var field : fields) {
                    String desc = field.getAnnotation(Column.class).name();
                    String fieldName = field.getName();
                    Class<?> type = field.getType();
                    Object formField = null;
                    if (type == String.class) {
                        formField = new StringField(configForm, desc, fieldName);
                    } else if (type == boolean.class || type == Boolean.class) {
                        formField = new BooleanField(configForm, desc, fieldName);
                    } else if (type.isEnum()) {
                        formField = new OptionField(configForm, desc, fieldName).copyValues((Enum[]) type.getEnumConstants());
                    }
                    if (formField != null) {
                        ((AbstractField) formField).setRole(configName);
                    }
                }
            });
            //绑定配置类切换事件
            jspPage.addScriptCode(js -> js.print("""
                    $("#ConfigClass_").change(function(){
                        $("form[class=configForm]").hide();
                        var form =$("#ConfigClass_").val();
                        $("#"+form).show();
                    })
                    """));
            // Reads the name and value pairs of the form whose id matches the chosen class, builds
            // an object such as {"a":"x"} from them, stores its JSON in ConfigContent_ and submits
            // the main form by its id "append"; jQuery's serializeArray leaves out unchecked
            // checkboxes.
            jspPage.addScriptFunction(html -> html.print("""
                    function submitConfig(){
                        var form = $("#ConfigClass_").val();
                        var configData = $("#"+form).serializeArray();
                        var obj = {};
                        $.each(configData,function(i,v){
                            obj[v.name] = v.value;
                        })
                        $("#ConfigContent_").val(JSON.stringify(obj));
                        submitForm('%s')
                    }
                    """, search.getId()));
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                var fdCurrency = new OptionField(search, "币别", "Currency_");
                // loadTo fills the currency options, and its return value becomes the field's
                // starting value.
                search.current().setValue(fdCurrency.getField(), currencyRate.loadTo(this, fdCurrency));
            }

            // Reads the submitted values into search.current(), from which headIn is copied before
            // the Append call.
            search.readAll();

            // Saving goes through submitConfig so that ConfigContent_ is filled before the form is
            // posted.
            footer.addButton("保存", String.format("javascript:submitConfig()"));

            String name = fdName.getString();
            // A missing or empty "opera" parameter means the form is only being displayed, so
            // nothing is validated or saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            if (name == null || "".equals(name)) {
                jspPage.setMessage("账户简称不允许为空！");
                return jspPage;
            }
            // It_ is set first to the next free index; the add form has no It_ field, so copying
            // the form values afterwards leaves it in place, e.g. a highest stored index of 5
            // gives the new account 6.
            DataRow headIn = DataRow.of("It_", this.getMaxIt());
            headIn.copyValues(search.current());
            // 保存数据
            ServiceSign svr = PdmServices.TAppBankInfo.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String msg = String.format("银行账户【%s】添加成功!", name);
            // The name is buffered as well as the message so the redirected modify call can load
            // the account just added.
            buff.setValue("msg", msg);
            buff.setValue("name", name);
            return new RedirectPage(this, "TFrmBankInfo.modify");
        }
    }

    /**
     * Loads the account whose name is held under the buffer key, builds the edit form and its
     * configuration fields, sets the buttons by status, and on submission calls Modify and
     * redirects back to itself.
     */
    public IPage modify() throws DataValidateException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBankInfo", "银行基本资料");
        header.setPageTitle("银行资料修改");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // Same buffer key as append and updateUsed, so messages and the account name they leave
        // are read here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("javascript:clearNearHidden();");
            });

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBankInfo.modify");
            search.setId("modify");

            String name = jspPage.getValue(buff, "name");
            // Stops the request with this message when no account name is available.
            DataValidateException.stopRun("银行名称不允许为空！", "".equals(name));

            ServiceSign svrFind = PdmServices.TAppBankInfo.Download.callLocal(this, DataRow.of("Name_", name));
            if (svrFind.isFail()) {
                jspPage.setMessage(svrFind.message());
                return jspPage;
            }
            // The current record of the Download result feeds the form, the status, the audit
            // lines and the stored configuration below.
            DataRow record = svrFind.dataOut().current();
            search.setRecord(record);
            // Status 2 means disabled; it decides the toolbar link, the buttons and whether the
            // page is locked.
            int used = record.getInt("Used_");

            var helpSection = new UISheetHelp(toolbar);
            helpSection.setCaption("基本信息");
            helpSection.addLine(
                    String.format("更新人员：<a href='UserInfo?code=%s'>%s</a>%s", record.getString("UpdateUser_"), record.getString("UpdateName"),
                            record.getString("UpdateDate_")));
            helpSection.addLine(String.format("建档人员：<a href='UserInfo?code=%s'>%s</a>%s", record.getString("AppUser_"),
                    record.getString("AppName"), record.getString("AppDate_")));

            // 根据使用状态来显示URL
            var urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("银行存款余额").setSite("TSchAccBook1300");
            // A disabled account cannot be offered as the default retail card account; the link
            // passes the account name to setBankAccount.
            if (used != 2) {
                urlSection.addUrl().setName("设置此银行账户为默认零售刷卡账户")
                        .setSite(String.format("TFrmBankInfo.setBankAccount?name=%s", record.getString("Name_")));
            }

            // The display index is editable here and is read back when saving, with a fallback if
            // it is not a number.
            StringField it = new StringField(search, "显示序号", "It_");
            StringField fdName = new StringField(search, "账户简称", "Name_");
            // Name, bank type and configuration class are read-only, so an edit can change only
            // the stored configuration content.
            fdName.setReadonly(true);
            OptionField fdType = new OptionField(search, "银行类型 ", "Type_");
            fdType.copyValues(BankInfoEntity.BankType.values());
            fdType.setReadonly(true);
            new DoubleField(search, "期初余额", "InitAmount_");
            new StringField(search, "开户银行", "AccountBank_");
            StringField fdAccountNo = new StringField(search, "银行帐号", "AccountNo_");
            fdAccountNo.setPlaceholder("请输入正确的银行帐号");
            fdAccountNo.setPattern("\\^[1-9]\\d*|0$\\");
            new StringField(search, "户名", "AccountName_");
            new StringField(search, "备注", "Remark_");
            new BooleanField(search, "默认账户", "IsDefault_");
            new BooleanField(search, "开放查询", "ShareInfo_");
            new BooleanField(search, "零售禁用", "Disable_");
            OptionField fdConfig = new OptionField(search, "配置类", "ConfigClass_");
            fdConfig.setReadonly(true);
            //将未配置设置为默认
            fdConfig.put("", "未配置");
            StringField fdConfigContent = new StringField(search, "配置内容", "ConfigContent_");
            fdConfigContent.setHidden(true);
            Map<String, BankConfigImpl> map = Application.getContext().getBeansOfType(BankConfigImpl.class);
            //显示配置表单的容器
            var dv = new UIDiv(jspPage.getContent());
            dv.setCssStyle("margin-top: 16px;");
            // Holds the fields of the account's stored configuration class only; its id "config"
            // is what this page's submitConfig serializes.
            UIFormVertical configForm = new UIFormVertical(jspPage.getContent());
            configForm.setId("config");

            map.forEach((configName, config) -> {
                //配置类选择框添加选项
                fdConfig.put(configName, config.getClass().getAnnotation(Description.class).value());
            });
            map.forEach((configName, config) -> {
                // Returning inside forEach skips every bean except the one named by the record's
                // ConfigClass_.
                if (!configName.equals(record.getString("ConfigClass_"))) {
                    return;
                }
                var fields = config.getClass().getDeclaredFields();
                for (var field : fields) {
                    // Labels here come from each field's @Description, left empty when the field
                    // has none.
                    var annotation = field.getAnnotation(Description.class);
                    String desc = "";
                    if (annotation != null) {
                        desc = annotation.value();
                    }
                    String fname = field.getName();
                    Class<?> type = field.getType();
                    Object formField = null;
                    if (type == String.class) {
                        formField = new StringField(configForm, desc, fname);
                    } else if (type == boolean.class || type == Boolean.class) {
                        formField = new BooleanField(configForm, desc, fname);
                    } else if (type.isEnum()) {
                        formField = new OptionField(configForm, desc, fname).copyValues((Enum[]) type.getEnumConstants());
                    }
                    if (formField != null) {
                        ((AbstractField) formField).setRole(configName);
                    }
                }
            });
            // Unlike append, serializes the single "config" form and submits the form with id
            // "modify".
            jspPage.addScriptFunction(html -> html.print("""
                    function submitConfig(){
                        var configData = $("#config").serializeArray();
                        var obj = {};
                        $.each(configData,function(i,v){
                            obj[v.name] = v.value;
                        })
                        $("#ConfigContent_").val(JSON.stringify(obj));
                        submitForm('%s')
                    }
                    """, search.getId()));
            // Stored configuration JSON is parsed back into a row to prefill the configuration
            // fields; empty content leaves them blank.
            var configContent = record.getString("ConfigContent_");
            if (!Utils.isEmpty(configContent)) {
                DataRow configRecord = new DataRow().setJson(configContent);
                configForm.setRecord(configRecord);
            }
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                var fdCurrency = new OptionField(search, "币别", "Currency_");
                // Only the option list is loaded here; the return value is not applied as it is in
                // append.
                currencyRate.loadTo(this, fdCurrency);
            }
            search.readAll();
            // The status link toggles the account: a disabled account gets used=1 and an "enable"
            // button, any other gets used=2 and a "disable" button.
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmBankInfo.updateUsed");
            url.putParam("name", record.getString("Name_"));
            // 根据状态显示按钮并进行控制
            if (used == 2) { // 已停用的银行账户不允许更新其资料
                // Makes every input read-only and every checkbox and select disabled on load, and
                // no Save button is added for a disabled account.
                jspPage.addScriptCode(html -> {
                    html.println("function page_main() {");
                    html.println("    $(\"input\").attr(\"readonly\", true);");
                    html.println("    $(\"input[type=checkbox]\").attr(\"disabled\", true);");
                    html.println("    $(\"select\").attr(\"disabled\", true);");
                    html.println("}");
                    html.println("page_main();");
                });
                url.putParam("used", "1");
                footer.addButton("启用", url.getUrl());
            } else {
                url.putParam("used", "2");
                footer.addButton("保存", "javascript:submitConfig()");
                footer.addButton("停用", url.getUrl());
            }

            // Shows a message left by append, updateUsed or a previous save once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Without "opera" this is a plain view of the account, so nothing is saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            // getMaxIt runs before strToIntDef, so its service call happens, and may throw, even
            // when the entered index is valid; a non-numeric entry with a highest index of 7 saves
            // 8.
            int itValue = Utils.strToIntDef(it.getString(), this.getMaxIt());
            DataRow headIn = DataRow.of("It_", itValue);
            headIn.copyValues(search.current());
            // 更新数据
            ServiceSign svrModify = PdmServices.TAppBankInfo.Modify.callLocal(this, headIn);
            if (svrModify.isFail()) {
                jspPage.setMessage(svrModify.message());
                return jspPage;
            }
            // The name stays in the buffer, so the redirect reloads the same account and shows
            // this message.
            msg = String.format("银行账户【%s】修改成功！", name);
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmBankInfo.modify");
        }
    }

    /*
     * 更新账户使用状态（启用/停用）
     */
    public IPage updateUsed() {
        // Writes to the edit page's buffer, so the result message appears on modify after either
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo.modify")) {
            String name = getRequest().getParameter("name");
            String used = getRequest().getParameter("used");
            // 更新使用状态
            ServiceSign svr = PdmServices.TAppBankInfo.updateUsed
                    .callLocal(this, DataRow.of("Name_", name, "Used_", used));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBankInfo.modify");
            }
            // Only "2" is reported as disabled; any other value is reported as enabled.
            buff.setValue("msg", "2".equals(used) ? String.format("银行 %s 已停用", name) : String.format("银行 %s 已启用", name));
        }
        return new RedirectPage(this, "TFrmBankInfo.modify");
    }

    /*
     * 删除银行账户
     */
    public IPage delete() {
        // The dialog page object serves only to read "pageno" from the buffer.
        JspPageDialog jspPage = new JspPageDialog(this);

        // 字符串缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo")) {
            String name = getRequest().getParameter("name");
            if (name == null || "".equals(name)) {
                buff.setValue("msg", "要删除的银行名称不存在，请联系客服核查！");
                return new RedirectPage(this, "TFrmBankInfo");
            }
            ServiceSign svr = PdmServices.TAppBankInfo.Delete.callLocal(this, DataRow.of("Name_", name));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBankInfo");
            }
            buff.setValue("msg", String.format("银行【%s】资料删除成功！", name));
            String srcPage = getRequest().getParameter("srcPage");
            // The redirect prefers a buffered page number, then the srcPage parameter, then the
            // plain list page.
            String pageno = jspPage.getValue(buff, "pageno");
            if (pageno != null && !"".equals(pageno)) {
                return new RedirectPage(this, String.format("TFrmBankInfo?pageno=%s", pageno));
            } else {
                if (srcPage != null && !"".equals(srcPage)) {
                    return new RedirectPage(this, srcPage);
                } else {
                    return new RedirectPage(this, "TFrmBankInfo");
                }
            }
        }
    }

    /**
     * Saves the given account name as the company's default retail card account through the
     * central admin option service, using the key of the BEDefaultBankAccount option, and reports
     * the result on the list page.
     */
    public IPage setBankAccount() {
        String value = getRequest().getParameter("name");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBankInfo")) {
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("Code_", Application.getBean(BEDefaultBankAccount.class).getKey());
            headIn.setValue("Name_", "登记零售单时，默认银行刷卡账户");
            headIn.setValue("Value_", value);
            ServiceSign svr = AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this), headIn);
            if (svr.isFail()) {
                // On failure the message is taken from the service's output data set rather than
                // from the sign itself.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", String.format("您已将 %s 设置为零售时默认银行刷卡账户！", value));
            }
        }
        return new RedirectPage(this, "TFrmBankInfo");
    }

    /**
     * Returns the next display index, one past the It_ that maxIndex returns, or 0 when it returns
     * no row; e.g. 12 gives 13. A failed call throws WorkingException, which stops append and
     * modify.
     */
    private int getMaxIt() throws WorkingException {
        int it = 0;
        ServiceSign svr = PdmServices.TAppBankInfo.maxIndex.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        if (!ds.eof())
            it = ds.getInt("It_") + 1;
        return it;
    }

    /**
     * Dispatches a function id to its handler method through the base form's default call.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
