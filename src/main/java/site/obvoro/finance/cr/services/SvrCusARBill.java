/*
 * Serves customer receivable statements kept in t_cus_ar_bill, where one customer and month can
 * span several rows, each carrying a child_corp_no_. search lists statements summed per customer
 * with derived totals. sendBill notifies the customers' linked corps and stamps send dates.
 * download and downloadBCDetails build one statement and its receipt-level detail. replyMessage
 * records replies and signatures, and decisive clears them. replyMessage stores the reply text as
 * "message;timestamp", and search and download split it back on ';', so all three must agree on
 * that layout.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UrlRecord;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.TranARWorkFlowUser;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.cache.UserTool;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CusARBillEntity;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/**
 * Each public method takes the caller's handle, which supplies the corp number for every query,
 * plus a head row of named parameters.
 */
@Component
@LastModified(main = "张伟", name = "张伟", date = "2024-03-01")
public class SvrCusARBill implements IService {

    /**
     * Builds one summary row per customer, then filters those rows by sales person in memory
     * rather than in SQL, because the sales code comes from the customer cache and not from the
     * bill table.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ym_,cus_code_,send_date_,create_time_,reply_status_,reply_msg_,reply_type_,sign_,");
        query.add("sum(init_amount_) as init_amount_,sum(in_amount_) as in_amount_,sum(out_amount_) as out_amount_,");
        query.add("sum(expire_amount_) as expire_amount_,sum(not_expire_amount_) as not_expire_amount_,reply_amount_,");
        query.add("business_sign_,review_user_,acc_sign_,remark_,remark2_,remark3_,create_user_");
        query.add("from %s", "t_cus_ar_bill");
        // Rows are always limited to the caller's corp, and the optional filters below are added
        // only when their parameter has a value.
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("ym_")) {
            where.eq("ym_", headIn.getString("ym_"));
        }
        if (headIn.hasValue("cus_code_")) {
            where.eq("cus_code_", headIn.getString("cus_code_"));
        }
        if (headIn.hasValue("isReply_")) {
            where.eq("reply_status_", headIn.getInt("isReply_"));
        }
        // The negated flag goes to isNull, so the null-ness of send_date_ is the opposite of what
        // isSend_ holds.
        if (headIn.hasValue("isSend_")) {
            where.isNull("send_date_", !headIn.getBoolean("isSend_"));
        }
        if (headIn.hasValue("reply_type_")) {
            where.eq("reply_type_", headIn.getInt("reply_type_"));
        }
        where.build();
        // Amounts are summed over all rows of a customer, for example one row per child corp. The
        // non-summed columns come back from a single row of the group.
        query.add("group by cus_code_");
        // The threshold is checked on the absolute receivable. With 100, groups totalling 150 or
        // -150 are kept and one totalling 50 is dropped.
        if (headIn.hasValue("total_amount_")) {
            if (Utils.isNotNumeric(headIn.getString("total_amount_"))) {
                throw new DataValidateException("合计应收请输入数字");
            }
            query.add("having abs(sum(init_amount_)+sum(out_amount_)-sum(in_amount_))>=%s",
                    headIn.getDouble("total_amount_"));
        }
        DataSet data = query.openReadonly();

        // Duplicates collapse in the set, and it only serves to detect an empty result before the
        // remote and cache lookups are made.
        Set<String> cusCodes = data.records().stream().map(item -> item.getString("cus_code_")).collect(Collectors.toSet());
        if (Utils.isEmpty(cusCodes)) {
            return new DataSet().setOk();
        }

        BatchCache<CusInfoEntity> cusMap = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The full user list is fetched from the central service only to check that the requested
        // sales code exists.
        DataSet userData = AdminServices.TAppUserInfo.listUsers.callRemote(new CenterToken(handle)).dataOut();
        Set<String> code = null;
        // code ends up holding at most the single requested code, and only when the user list
        // contains it.
        if (headIn.hasValue("SalesCode_")) {
            code = userData.records().stream()
                    .filter(item -> item.getString("Code_").equals(headIn.getString("SalesCode_")))
                    .map(item -> item.getString("Code_"))
                    .collect(Collectors.toSet());
        }

        DataSet dataOut = new DataSet();
        // Defaults to 500 rows when MaxRecord_ is absent.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500;
        // The cap is checked after the sales filter, so skipped customers do not use up the row
        // limit.
        while (data.fetch()) {
            String cusCode = data.getString("cus_code_");
            String salesCode = cusMap.getOrDefault(CusInfoEntity::getSalesCode_, cusCode);
            // A row is dropped only when the filter set is non-empty and lacks this customer's
            // sales code.
            if (!Utils.isEmpty(code) && !code.contains(salesCode)) {
                continue;
            }

            // 最多只返回 maxRecord 笔记录
            if (dataOut.size() >= maxRecord) {
                break;
            }
            dataOut.append();
            dataOut.copyRecord(data.current());
            // The stored enum value is replaced by its constant name, so callers receive text.
            if (dataOut.current().hasValue("reply_type_")) {
                dataOut.setValue("reply_type_", dataOut.getEnum("reply_type_", CusARBillEntity.ReplyTypeEnum.class).name());
            }
            dataOut.setValue("SalesCode_", salesCode);
            dataOut.setValue("ShortName_", cusMap.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.setValue("SalesName_", UserList.getName(salesCode));
            dataOut.setValue("review_name_", UserList.getName(dataOut.getString("review_user_")));
            // Receivable equals opening plus outgoing minus incoming: 1000 + 200 - 300 gives 900.
            // The difference below is the reply amount minus that total, so a reply of 850 gives
            // -50.
            dataOut.setValue("total_amount_", Utils.roundTo(dataOut.getDouble("init_amount_") + dataOut.getDouble("out_amount_") - dataOut.getDouble("in_amount_"), -2));
            dataOut.setValue("diff_amount_", Utils.roundTo(dataOut.getDouble("reply_amount_") - dataOut.getDouble("total_amount_"), -2));
            // A zero reply amount is sent as blank so that unanswered statements show nothing.
            dataOut.setValue("reply_amount_", dataOut.getDouble("reply_amount_") == 0D ? "" : dataOut.getString("reply_amount_"));
            String msg = dataOut.getString("reply_msg_");
            // The message is stored as "message;timestamp". When the message part is empty, only
            // the timestamp part is shown.
            if (!Utils.isEmpty(msg)) {
                String[] arr = msg.split(";");
                if (Utils.isEmpty(arr[0])) {
                    dataOut.setValue("reply_msg_", arr.length > 1 ? arr[1] : "");
                } else {
                    // With text present, every segment, including trailing empty ones because of
                    // the -1 limit, is HTML-escaped and joined with line breaks. For example,
                    // "short;T" becomes "short<br/>T".
                    dataOut.setValue("reply_msg_", Arrays.stream(msg.split(";", -1))
                            .map(SvrCusARBill::escapeHtml)
                            .collect(Collectors.joining("<br/>")));
                }
            }
        }

        return dataOut.setOk();
    }

    /**
     * Returns true whether or not anything was sent. Only customers found among the linked
     * customers below get a message and a send date. Bills of other customers stay unsent and are
     * selected again by the next run.
     */
    public boolean sendBill(IHandle handle, DataRow headIn) throws UserNotFindException {
        String ym = headIn.getString("YM_");
        boolean isTask = false;
        // Without YM_, the call counts as the scheduled run for the previous month.
        if (Utils.isEmpty(ym)) {
            ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
            isTask = true;
        }
        String yearMonth = ym;
        EntityMany<CusARBillEntity> entityMany;
        // 定时任务只发送未被回复的对账单
        if (isTask) {
            entityMany = EntityMany.open(handle, CusARBillEntity.class, where -> {
                where.eq("ym_", yearMonth)
                        .eq("reply_type_", null);
            });
        } else {
            // Manual sending picks bills of the month that have no send date. It can be narrowed
            // to a comma-separated list of customer codes.
            entityMany = EntityMany.open(handle, CusARBillEntity.class, where -> {
                where.eq("ym_", yearMonth)
                        .AND()
                        .eq("send_date_", "").or()
                        .eq("send_date_", null);
                if (headIn.hasValue("cus_code_")) {
                    where.in("cus_code_", Arrays.asList(headIn.getString("cus_code_").split(",")));
                }
            });
        }
        if (entityMany.isEmpty()) {
            return true;
        }
        // Linked customers are those of this corp that are enabled, have SalesMode_ 0 and name a
        // non-empty VineCorp_, which is the corp that receives the notice.
        MysqlQuery dsCus = new MysqlQuery(handle);
        dsCus.add("select Code_,VineCorp_ from %s", "cusinfo");
        dsCus.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", 0)
                .eq("SalesMode_", 0)
                .neq("VineCorp_", null)
                .neq("VineCorp_", "")
                .build();
        dsCus.openReadonly();

        String corpName = OurInfoList.getName(handle.getCorpNo());
        // Tracks customers already notified in this call, so several rows of one customer yield a
        // single message.
        Set<String> cusSet = new HashSet<>();
        for (CusARBillEntity entity : entityMany) {
            // Later rows of an already notified customer are only stamped and saved.
            if (cusSet.contains(entity.getCus_code_())) {
                entity.setSend_date_(new Datetime());
                entityMany.post(entity);
                continue;
            }
            // locate moves the cursor, so the VineCorp_ read next belongs to this customer.
            if (dsCus.locate("Code_", entity.getCus_code_())) {
                cusSet.add(entity.getCus_code_());
                // The message goes to the managing user of the customer's own corp, not to a user
                // of this corp.
                String code = UserTool.getManageUserCode(handle, dsCus.getString("VineCorp_"));
                // The link opens the reply page for this corp, month and customer.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmARCashApplyDetail");
                url.putParam("corpNo", handle.getCorpNo());
                url.putParam("ym", String.valueOf(entity.getYm_()));
                url.putParam("cusCode", entity.getCus_code_());

                String site1 = String.format("<a href='%s'>点此查看并回复</a>", url.getUrl());
                String msg = String.format("您的上游 %s 给您发来了 %s 的对账单，请及时确认并进行回复！<br/>%s", corpName, entity.getYm_(), site1);
                new MVDefaultSender(code, "应收账款对账单", msg).send(handle);
                entity.setSend_date_(new Datetime());
                entityMany.post(entity);
            }
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "ym_", name = "对账年月"),
            @DataValidate(value = "cus_code_", name = "客户代码"),
    })
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        // Throws when the month and customer have no rows. The rows are detached with
        // disableStorage before values are added to them.
        DataSet cdsTmp = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException("找不到该数据！"))
                .dataSet().disableStorage();
        // The head starts as a copy of the first row, so fields that rows share, such as
        // signatures and reply data, can be read from it.
        cdsTmp.head().copyValues(cdsTmp.current());
        Optional<CusInfoEntity> cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
        String cusName = cusCode;
        String salesName = "";
        if (!cusInfo.isEmpty()) {
            CusInfoEntity cusInfoEntity = cusInfo.get();
            cusName = cusInfoEntity.getShortName_();
            salesName = UserList.getName(cusInfoEntity.getSalesCode_());
            String entrustCode = cusInfoEntity.getEntrustCode_();
            // When no reviewer is stored and the customer has an entrust code, the reviewer shown
            // is the sales person of that entrust record.
            if (Utils.isEmpty(cdsTmp.getString("review_user_")) && !Utils.isEmpty(entrustCode)) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select sales_code_ from %s", "entrust_cus_info");
                ds.addWhere().eq("corp_no_", handle.getCorpNo())
                        .eq("code_", entrustCode)
                        .build();
                ds.open();
                if (!ds.eof()) {
                    cdsTmp.head().setValue("review_user_", ds.getString("sales_code_"));
                }
            }
            if (!Utils.isEmpty(cdsTmp.head().getString("review_user_"))) {
                cdsTmp.head().setValue("review_name_", UserList.getName(cdsTmp.head().getString("review_user_")));
            }
        }
        // If the customer is unknown, the short name falls back to the customer code and the sales
        // name is blank.
        cdsTmp.head().setValue("ShortName_", cusName).setValue("SalesName_", salesName);

        double totalAmount = 0D;
        // Rewinds the cursor before the loop that adds the corp name and row total to each row.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("CorpName_", OurInfoList.getName(cdsTmp.getString("child_corp_no_")));
            cdsTmp.setValue("total_amount_", Utils.roundTo(cdsTmp.getDouble("init_amount_") + cdsTmp.getDouble("out_amount_") - cdsTmp.getDouble("in_amount_"), -2));
            totalAmount += cdsTmp.getDouble("total_amount_");
        }
        totalAmount = Utils.roundTo(totalAmount, -2);
        // Moves back to the first row so that the sign_ and reply_msg_ checks below read it.
        cdsTmp.first();
        // 若未有签名则默认为合计应收账款
        if (Utils.isEmpty(cdsTmp.getString("sign_"))) {
            // An unsigned statement offers the computed total as the reply amount. For example,
            // rows of 900 and 100 give 1000.
            cdsTmp.head().setValue("reply_amount_", totalAmount);
        }
        cdsTmp.head().setValue("TotalAmount", totalAmount);
        // Splits the stored "message;timestamp" back into the message and the reply date.
        if (!Utils.isEmpty(cdsTmp.getString("reply_msg_"))) {
            String[] arr = cdsTmp.getString("reply_msg_").split(";");
            cdsTmp.head().setValue("reply_msg_", arr[0]);
            cdsTmp.head().setValue("reply_date_", arr.length > 1 ? arr[1] : "");
        }
        return cdsTmp.setOk();
    }

    @DataValidates({
            @DataValidate(value = "ym_", name = "对账年月"),
            @DataValidate(value = "cus_code_", name = "客户代码")
    })
    public DataSet downloadBCDetails(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");

        // The month in ym_ is expanded to its first and last day, which bound the detail query.
        String beginDate = new Datetime(ym).toMonthBof().getDate();
        String endDate = new Datetime(ym).toMonthEof().getDate();
        EntityMany<CusARBillEntity> entityMany = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException("找不到该数据！"));

        DataSet dataOut = new DataSet();
        double initAmount = entityMany.stream()
                .mapToDouble(CusARBillEntity::getInit_amount_)
                .sum();
        dataOut.append();
        dataOut.setValue("TBDate_", "");
        dataOut.setValue("SrcNo_", String.format("历史统一应收，%s前：", ym));
        dataOut.setValue("Amount_", initAmount);
        for (CusARBillEntity entity : entityMany) {
            DataSet ds;
            // Rows of this corp are read locally with the customer code as given.
            if (handle.getCorpNo().equals(entity.getChild_corp_no_())) {
                ds = FinanceServices.SvrCusARBill.getCusARDetail.callLocal(handle, DataRow.of("CusCode_", cusCode, "Date_From", beginDate, "Date_To", endDate)).dataOut();
                while (ds.fetch()) {
                    ds.setValue("CorpName_", OurInfoList.getName(handle.getCorpNo()));
                }
            } else {
                // 若为网链内其他公司需要用其他公司的客户代码
                MysqlQuery dsCon = new MysqlQuery(handle);
                dsCon.add("select net_cus_code_ from %s", "contrast_cus");
                dsCon.addWhere().eq("corp_no_", handle.getCorpNo())
                        .eq("net_corp_no_", entity.getChild_corp_no_())
                        .eq("cus_code_", cusCode)
                        .build();
                dsCon.openReadonly();
                ds = FinanceServices.SvrCusARBill.getCusARDetail.callRemote(new RemoteToken(handle, entity.getChild_corp_no_()), DataRow.of("CusCode_", dsCon.getString("net_cus_code_"), "Date_From", beginDate, "Date_To", endDate)).dataOut();
                while (ds.fetch()) {
                    ds.setValue("CorpName_", OurInfoList.getName(entity.getChild_corp_no_()));
                }
            }
            dataOut.appendDataSet(ds);
            // The subtotal covers only this corp's lines: amounts 100 and 250 give 350. The
            // opening row is not included.
            double total = ds.records().stream().mapToDouble(item -> item.getDouble("Amount_")).sum();
            // Moves to the end so the subtotal row follows the lines just appended.
            dataOut.last();
            dataOut.append();
            dataOut.setValue("TBDate_", "");
            dataOut.setValue("SrcNo_", "合计：");
            dataOut.setValue("Amount_", total);
        }
        return dataOut.setOk();
    }

    @DataValidate(value = "reply_type_", name = "回复")
    public boolean replyMessage(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException, DataValidateException {
        DataValidateException.stopRun("回复类别不能为空！", !headIn.hasValue("reply_type_"));
        DataValidateException.stopRun("回签金额不能为空！", !headIn.hasValue("reply_amount_"));
        DataValidateException.stopRun("回签金额必须是数字！", !Utils.isNumeric(headIn.getString("reply_amount_")));
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        boolean isCus = headIn.getBoolean("IsCus");
        CusARBillEntity.ReplyTypeEnum type = headIn.getEnum("reply_type_", CusARBillEntity.ReplyTypeEnum.class);
        double amount = headIn.getDouble("reply_amount_");
        String msg = headIn.getString("reply_msg_");
        String sign = headIn.getString("Signature_");
        String businessSign = headIn.getString("Business_sign_");
        String accSign = headIn.getString("Acc_sign_");

        // A reply of type 本期账款核对有误 must explain the difference.
        DataValidateException.stopRun("账款核对有误，对账出入说明不能为空！", type == CusARBillEntity.ReplyTypeEnum.本期账款核对有误 && Utils.isEmpty(msg));
        EntityMany<CusARBillEntity> entityMany = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("找不到该数据！")));

        // The statement total is init plus out minus in, summed over all rows and rounded with
        // Utils.roundTo at scale -2.
        double totalAmount = Utils.roundTo(entityMany.stream()
                .mapToDouble(e -> e.getInit_amount_() + e.getOut_amount_() - e.getIn_amount_())
                .sum(), -2);
        // A reply of type 本期账款核对正确 must quote exactly that total. For example, with a total of
        // 900, a reply of 899 is rejected.
        DataValidateException.stopRun("账款核对正确，回签金额应与合计应收金额需一致！", type == CusARBillEntity.ReplyTypeEnum.本期账款核对正确 && totalAmount != amount);
        // The customer cannot hand-sign once the first row already carries a business sign.
        DataValidateException.stopRun("手写签名失败 原因：已被业务代签！", !Utils.isEmpty(sign) && !Utils.isEmpty(entityMany.get(0).getBusiness_sign_()));
        DataValidateException.stopRun("业务代签说明不允许为空！", !Utils.isEmpty(businessSign) && Utils.isEmpty(headIn.getString("remark_")));
        DataValidateException.stopRun("主管审核说明不允许为空！", !Utils.isEmpty(headIn.getString("review_user_")) && Utils.isEmpty(headIn.getString("remark2_")));
        // 财务复核要指定人员
        if (!Utils.isEmpty(accSign)) {
            String value = TranARWorkFlowUser.value(handle);
            if (!Utils.isEmpty(value)) {
                String proxyUser = WorkflowConfig.getProxyUser(handle, value);
                if (!value.equals(handle.getUserCode()) && !proxyUser.contains(handle.getUserCode())) {
                    throw new DataValidateException("财务复核签名需要财务人员进行，不允许其它人员进行签名");
                }
            }
            if (Utils.isEmpty(headIn.getString("remark3_"))) {
                throw new DataValidateException("财务复核说明不允许为空！");
            }
        }
        // Builds the "message;timestamp" layout that search and download split on ';'.
        String msg_date = String.format("%s;%s", msg, new Datetime());
        // When several signatures come in one call, the status ends at the last one applied, in
        // the order 已回复, 业务代签, 主管审核, 财务复核. For example, a signature plus a finance signature
        // leaves 财务复核.
        entityMany.updateAll(item -> {
            item.setReply_msg_(msg_date);
            item.setReply_type_(type);
            item.setReply_amount_(amount);
            if (!Utils.isEmpty(sign)) {
                item.setSign_(sign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.已回复);
            }
            if (!Utils.isEmpty(businessSign)) {
                item.setBusiness_sign_(businessSign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.业务代签);
            }
            if (!Utils.isEmpty(headIn.getString("review_user_"))) {
                item.setReview_user_(headIn.getString("review_user_"));
                item.setRemark2_(headIn.getString("remark2_"));
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.主管审核);
            }
            if (!Utils.isEmpty(accSign)) {
                item.setRemark3_(headIn.getString("remark3_"));
                item.setAcc_sign_(accSign);
                item.setReply_status_(CusARBillEntity.ReplyStatusEnum.财务复核);
            }
            // 业务代签以及审核也需要备注，但不允许该对象设置任何权限数据
            if (!isCus) {
                item.setRemark_(headIn.getString("remark_"));
            }
        });
        // 发消息给业务员
        if (isCus) {
            String amount1 = String.format("金额：%s", headIn.getString("reply_amount_"));
            String msg1 = String.format("对账出入说明：%s", escapeHtml(msg_date));
            MysqlQuery mq = new MysqlQuery(handle);
            // Every sales person linked to the customer in CusSales gets the reply type, amount
            // and escaped message.
            mq.add("select SalesCode_ from %s", "CusSales");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", cusCode).build();
            mq.openReadonly();
            while (mq.fetch()) {
                String salesCode = mq.getString("SalesCode_");
                new MVDefaultSender(salesCode, "客户对账单回复：", String.join(";<br/>", type.name(), amount1, msg1)).send(handle);
            }
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "ym_", name = "对账年月"),
            @DataValidate(value = "cus_code_", name = "客户代码")
    })
    public boolean decisive(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("ym_");
        String cusCode = headIn.getString("cus_code_");
        EntityMany<CusARBillEntity> entityH = EntityMany.open(handle, CusARBillEntity.class, ym, cusCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("找不到该数据！")));
        entityH.updateAll(item -> {
            item.setSign_("");
            item.setReply_type_(null);
            item.setReply_amount_(0D);
            item.setBusiness_sign_("");
            item.setReply_status_(CusARBillEntity.ReplyStatusEnum.未回复);
            item.setReply_msg_("");
        });
        return true;
    }

    /**
     * Returns the month's receivable summary row for one object. The not-yet-due open amount is
     * placed in the head field Amount.
     */
    public DataSet getCusARAmount(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("YM_");
        String objCode = headIn.getString("ObjCode_");
        MysqlQuery dsAR = new MysqlQuery(handle);
        // Outgoing equals added minus returned plus adjusted, so 500 - 50 + 10 gives 460. Incoming
        // is the actual amount received.
        dsAR.add("select ObjCode_,AddAmount_-BackAmount_+AdjAmount_ as OutAmount,ActualAmount_ as InAmount,EndAmount_");
        dsAR.add("from %s", "ARAPamount");
        dsAR.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("YM_", ym)
                .eq("ObjCode_", objCode)
                .eq("TB_", TBType.AR.name())
                .build();
        dsAR.openReadonly();

        MysqlQuery ds = new MysqlQuery(handle);
        // Sums the unbilled part (Amount_ - BillAmount_) of effective receipt lines that await
        // offset and fall due on or after the month's last day.
        ds.add("select sum(b.Amount_-b.BillAmount_) as Amount from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .eq("h.CusCode_", objCode)
                .gte("h.DueDate_", new Datetime(ym).toMonthEof().getDate())
                .eq("h.Status_", TBStatusEnum.已生效)
                .eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账)
                .build();
        ds.open();
        dsAR.head().setValue("Amount", ds.getDouble("Amount"));
        return dsAR.setOk();
    }

    /**
     * Lists effective receipt lines of one customer dated within Date_From to Date_To, ordered by
     * date. downloadBCDetails calls it both locally and on other corps.
     */
    public DataSet getCusARDetail(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBDate_,b.Amount_,b.SrcNo_ from %s h", "crbillh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"))
                .eq("h.CusCode_", headIn.getString("CusCode_"))
                .eq("h.Status_", TBStatusEnum.已生效)
                .build();
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * The & is replaced first so that the entities produced by later replacements are not escaped
     * again. For example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * A standalone entry point that passes this class to ServiceSign.buildSourceCode. None of the
     * service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCusARBill.class);
    }
}
