package site.obvoro.finance.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import com.google.gson.Gson;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.entity.BankConfigInfoEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyVerifyCode;
import site.obvoro.finance.accounting.config.bank.BankConfig;
import site.obvoro.finance.bank.boc.api.QuickShip;
import site.obvoro.finance.bank.boc.api.SignIn;
import site.obvoro.finance.bank.boc.base.BocReturnCode;
import site.obvoro.finance.bank.haixia.BankTransfer1;
import site.obvoro.finance.bank.haixia.BankTransfer2;
import site.obvoro.finance.bank.haixia.ResponseData;
import site.obvoro.finance.bank.haixia.ReturnCodeEnum;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);

    @Description("发送验证码（用于付款单付款）")
    @DataValidate(value = "phone", message = "手机号码不允许为空")
    public DataSet sendVerifyCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Null becomes an empty string, so the Redis key is always built from a string.
        String phone = Utils.safeString(headIn.getString("phone"));
        
        // 发送短信并缓存验证码
        String verifyCode;
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, phone);
            String value = redis.get(key);
            // Sending again is refused while a code is still cached, so one phone gets at most one
            // code per 5 minutes.
            if (!Utils.isEmpty(value)) {
                log.info("{} buff verifyCode exists", phone);
                throw new DataValidateException("验证码5分钟内有效，请检查您的手机短信。");
            }

            verifyCode = Utils.getNumRandom(6);
            log.info("{} new verifyCode created", phone);
            // The code expires after 5 minutes (300 seconds), the same window the error message
            // above tells the user.
            redis.setex(key, 60 * 5, verifyCode);
        }
        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode);
        // The code is cached before the SMS is sent, so if sending fails the user still has to
        // wait out the 5 minutes before asking again.
        if (!obj.send(Application.getSystemTable().getManageBook(), phone))
            throw new DataValidateException(String.format("验证码发送失败：%s", obj.getMessage()));
        NotifyHistory.append(handle, handle.getUserCode(), phone, obj.getTemplateText());

        // 安全输出，测试环境加输出验证码
        phone = Utils.confused(phone, 3, 4);
        String message = String.format("已将验证码发送至手机 %s", phone);
        // The code is shown in the reply only on a development server, so testers can work without
        // receiving the SMS.
        if (ServerConfig.isServerDevelop())
            message = String.format("%s（测试版本，验证码：%s）", message, verifyCode);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Message_", message);
        return dataOut.setState(1);
    }

    // 校验验证码
    private void checkVerifyCode(String secretMobile, String verifyCode) throws DataValidateException {
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, secretMobile);
            var buffVerify = redis.get(key);
            // An expired code and a wrong code give different messages; a wrong code does not
            // delete the cached one, so the user can try again within the window.
            DataValidateException.stopRun("您的验证码已过期，请重新获取！", Utils.isEmpty(buffVerify));
            DataValidateException.stopRun("您的验证码输入错误，请重新输入！", !verifyCode.equals(buffVerify));
            // Deleted only after a match, so each code can be used once.
            redis.del(key);
        }
    }

    // 银行付款：海峡银行转账、中国银行快捷支付
    private boolean bankPay(String tbNo, String prePassword, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws DataValidateException, WorkingException, TBNoNotFindException, ServiceExecuteException,
            CorpNotFindException {
        // 判断付款银行信息是否存在
        String paymentBank = cdsTranH.getString("BankName_");
        BankInfoEntity entity = EntityOne
                .open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format("%s 付款银行信息不存在", paymentBank)));
        BankConfigInfoEntity config = EntityOne
                .open(this, BankConfigInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format("%s 付款银行信息配置不存在", paymentBank)));
        // The config class name is resolved to a bean only to get its runtime class, which Gson
        // then uses to parse the JSON config.
        Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class)
                .getClass();

        BankConfig bankConfig = null;
        // Any parse failure is reported as a bad config message, and the underlying exception is
        // dropped.
        try {
            bankConfig = (BankConfig) new Gson().fromJson(config.getConfigContent_(), configClass);
        } catch (Exception e) {
            throw new DataValidateException(String.format("%s 付款银行信息配置不正确", paymentBank));
        }
        // 只有开启了自动，配置了才会扣款
        if (!bankConfig.isAutomatic() || bankConfig.getDealType() == BankInfoEntity.DealType.未配置)
            throw new DataValidateException(String.format("%s 不是对接银行或未配置对接信息，请手工处理转账", paymentBank));

        // 检查是否已有受理中或成功的交易记录，如有则不允许再次扣款
        cdsTranB.first();
        // Refuses a repeat payment when any line is already accepted or succeeded; rows marked
        // pending or failed may be paid again.
        while (cdsTranB.fetch()) {
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            int it = cdsTranB.getInt("It_");
            if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus)
                throw new DataValidateException(
                        String.format("单序 %s 银行交易受理中，不允许再次发起付款申请", it));
            if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus)
                throw new DataValidateException(
                        String.format("单序 %s 银行交易已成功，不允许再次发起付款申请", it));
        }
        // 判断是否为指定帐套的付款，如是则校验支付条件
        boolean isZy = "222003".equals(cdsTranH.getString("CorpNo_")) && cdsTranH.getString("CorpNo_").equals(this.getCorpNo());

        if (!isZy)
            return true;

        // 检查单头的金额和单身是否一致
        double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
        double totalBillAmount = cdsTranB.records().stream()
                .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_"))
                .sum();
        totalBillAmount = Utils.roundTo(totalBillAmount, -2);
        if (totalBillAmount != totalAmount)
            throw new DataValidateException(
                    String.format("单身冲账金额汇总 %s 与单头付款金额不一致 %s", totalBillAmount, totalAmount));
        // Checked after the total match, so a bill whose lines sum to zero or less is still
        // rejected.
        if (totalAmount <= 0)
            throw new DataValidateException(String.format("%s 付款单转账金额必须为正数", tbNo));
        // 检查单身是否有多个不同的供应商银行卡
        Set<String> bodyBanks = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String bankCard = cdsTranB.getString("BankNo_");
            if (!Utils.isEmpty(bankCard))
                bodyBanks.add(bankCard);
        }
        if (bodyBanks.size() > 1)
            throw new DataValidateException("付款单身出现多张银行卡，不允许多卡同时发起转账");
        // 判断单头的供应商信息是否与单身一致
        String bankCard = cdsTranH.getString("SupAccountNo_");
        if (Utils.isEmpty(bankCard))
            throw new DataValidateException("供应商银行卡号 不允许为空");
        if (!bodyBanks.stream().anyMatch(item -> item.equals(bankCard)))
            throw new DataValidateException("单身、单头银行卡号不一致，不满足转账支付条件");
        String bankName = cdsTranH.getString("SupAccountBank_");
        if (Utils.isEmpty(bankName))
            throw new DataValidateException("供应商开户银行 不允许为空");
        String bankUser = cdsTranH.getString("SupPayeeName_");
        if (Utils.isEmpty(bankUser))
            throw new DataValidateException("供应商银行户名 不允许为空");

        // 非正式环境不允许调用银行接口
        if (!ServerConfig.isServerMaster()) {
            log.warn("非正式环境不允许调用银行接口");
            dataOut().setMessage("非正式环境不允许调用银行接口");
            return false;
        }

        BankInfoEntity.DealType dealtype = bankConfig.getDealType();
        // DealType values other than 海峡银行 and 中国银行 fall through to the default case and return
        // true without any transfer.
        switch (dealtype) {
            case 海峡银行:
                ResponseData transfer = null;
                // When the payee bank name is exactly 海峡银行 a same-bank transfer is used; any other
                // name uses the interbank transfer, which also resets lines to pending before the
                // return code is applied.
                if ("海峡银行".equals(bankName)) {
                    // 海峡银行转账
                    transfer = new BankTransfer1(entity.getAccountNo_(), entity.getAccountName_(),
                            bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo,
                                    prePassword);
                    final String bizNo = transfer.getBizNo();
                    final Datetime time = new Datetime();
                    final String msg = (String) transfer.getItems().get("ReturnMsg");
                    // All lines of this bill paid to this card get the same bank trade number,
                    // time and message, because one transfer covers them all.
                    EntityMany.open(this, Apcashb.class, where -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll(item -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                    });
                } else {
                    // 转账至其他银行
                    transfer = new BankTransfer2(entity.getAccountNo_(), entity.getAccountName_(),
                            bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo,
                                    prePassword);
                    final String bizNo = transfer.getBizNo();
                    final Datetime time = new Datetime();
                    final String msg = (String) transfer.getItems().get("ReturnMsg");
                    EntityMany.open(this, Apcashb.class, where -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll(item -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                        item.setTradeStatus_(Apcashb.TradeStatus.待处理.ordinal());
                    });
                }

                // 根据银行返回码更新交易状态
                ReturnCodeEnum returnCode = ReturnCodeEnum.getEnum((String) transfer.getItems().get("ReturnCode"));
                switch (returnCode) {
                    case 交易成功1:
                    case 交易成功:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易成功.ordinal());
                        });
                        break;
                    case 银行已受理:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
                        });
                        break;
                    default:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                        });
                        break;
                }
                log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount,
                        returnCode.name());
                break;
            case 中国银行:
                // 先登录,从缓存中读取密钥,如果过期就重新登录
                String key = String.join(":", "boc",
                        bankConfig.getTerminateId(),
                        bankConfig.getCustomerId(),
                        bankConfig.getOperatorId());
                String token = null;
                try (Jedis redis = JedisFactory.getJedis()) {
                    token = redis.get(key);
                }
                // If sign-in does not return B001 the token stays empty and the payment request
                // below is still sent with it; the bank then rejects it and the lines are marked
                // failed.
                if (Utils.isEmpty(token)) {
                    SignIn.SignInRequest signInRequest = new SignIn.SignInRequest(
                            bankConfig.getPrefixHost(),
                            bankConfig.getTerminateId(),
                            Utils.getNumRandom(10),
                            bankConfig.getCustomerId(),
                            bankConfig.getOperatorId());
                    signInRequest.setPassword(prePassword);
                    SignIn.SignInResponse response = signInRequest.request();
                    if (response.status()
                            .rspcod()
                            .equals(BocReturnCode.B001.name())) {
                        token = response.token();
                        // 密钥缓存13分钟
                        try (Jedis redis = JedisFactory.getJedis()) {
                            redis.setex(key, 60 * 13, token);
                        }
                    }
                }

                // 快捷支付代发
                String insid = String.join("", this.getCorpNo(), tbNo);
                // Truncated to 32 characters, so two bills whose corp-plus-bill prefix matches in
                // the first 32 characters would send the same insid.
                if (insid.length() > 32) {
                    insid = insid.substring(0, 32);
                }
                QuickShip.QuickShipRequest ship = new QuickShip.QuickShipRequest(
                        bankConfig.getPrefixHost(),
                        bankConfig.getTerminateId(),
                        Utils.getNumRandom(10),
                        bankConfig.getCustomerId(),
                        bankConfig.getOperatorId(),
                        insid,
                        token);
                ship.setFrActnam(entity.getAccountName_())
                        .setFrActacn(entity.getAccountNo_());

                // 获取本单位信息，仅 FPL 来源的单位支持代发
                String idNum = "";
                OurInfoEntity ourinfo = OurInfoList.get(this.getCorpNo())
                        .orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
                // Only corps whose source is FPL can use the agency payment, because it needs the
                // payee's ID card number from p_payee_register.
                if (ourinfo.getOriginal_().ordinal() == Original.FPL.ordinal()) {
                    // 查询收款人身份证号
                    MysqlQuery query = new MysqlQuery(this);
                    query.add("select * from %s", "p_payee_register");
                    query.addWhere().eq("payee_name_", bankUser).eq("bank_card_", bankCard).build();
                    query.open();
                    // A missing register row and an empty ID number both fail with the same
                    // message, so the payee must be registered with a card number that matches
                    // exactly.
                    if (query.eof()) {
                        throw new DataValidateException(String.format("未查找到 %s 的身份证号", bankUser));
                    }
                    idNum = query.getString("identity_card_");
                    if (Utils.isEmpty(idNum)) {
                        throw new DataValidateException(String.format("未查找到 %s 的身份证号", bankUser));
                    }
                    // 收款人信息
                    ship.setToactn(bankCard) // 收款人账号
                            .setToname(bankUser) // 收款人户名
                            .setPydcur("CNY") // 收款币种
                            .setPydamt(String.valueOf(totalAmount)) // 收款金额
                            .setToidtp("01") // 收款人证件类型，01为身份证
                            .setTobank(bankName) // 收款人银行
                            .setToidet(idNum);// 身份证号
                    ship.setPybcur("CNY") // 汇款人币种
                            .setPybnum("1") // 汇款笔数
                            .setPybamt(String.valueOf(totalAmount));// 业务总金额
                    // 判断是否为同行，同行为7，他行为6
                    if (bankName.contains("中国银行"))
                        ship.setCrdtyp("7");
                    else
                        ship.setCrdtyp("6");
                    // 汇款用途：EH 运费
                    ship.setFurinfo("EH");// 汇款附言
                    ship.setUseinf(String.join(" ", "运费", tbNo));// 用途信息
                    ship.setTrfdate(new FastDate().format("yyyyMMdd"));// 预约转账日期

                    QuickShip.QuickShipResponse response = ship.request();
                    QuickShip.QuickShipRs rs = (QuickShip.QuickShipRs) response.bizResponse();
                    // Success needs both a parsed business response and a B001 status; success
                    // moves the lines to accepted, not to succeeded, because the final result
                    // comes later.
                    if (rs != null && response.status().rspcod().equals(BocReturnCode.B001.name())) {
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
                            item.setBankTradeNo_(rs.insid());
                            item.setTradeTime_(new Datetime());
                            item.setTradeInfo_(rs.status().rspmsg());
                        });
                    } else {
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                            item.setTradeTime_(new Datetime());
                            item.setTradeInfo_(response.status().rspmsg());
                        });
                    }
                    log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount,
                            response.status().rspmsg());
                } else {
                    throw new DataValidateException("目前仅支持呈链");
                }
                break;
            default:
                break;
        }
        return true;
    }

}
