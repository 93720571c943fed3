package site.obvoro.finance.accounting.config.bank;

import java.io.IOException;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import site.obvoro.common.finance.entity.BankInfoEntity;

/**
 * 银企直连配置: the settings a bank account needs to pay through the bank's API. The screen TFrmBankInfo
 * builds one input per field (labelled by @Column) and stores the values as JSON: a box as "true", the bank as its
 * option value (the ordinal).
 */
@Component("BankConfigImpl")
@Description("银企直连配置")
public class BankConfigImpl implements BankConfig {
    @Column(name = "自动扣款")
    private boolean automatic;

    /**
     * Written as the ordinal text. DealTypeAdapter also reads the name, so either form in
     * ConfigContent_ loads.
     */
    @Column(name = "对接银行")
    @JsonAdapter(DealTypeAdapter.class)
    private BankInfoEntity.DealType dealType;

    @Column(name = "接口地址")
    private String prefixHost;

    @Column(name = "终端号")
    private String terminateId;

    @Column(name = "客户号")
    private String customerId;

    @Column(name = "操作员")
    private String operatorId;

    @Column(name = "验证手机")
    private String phoneNum;

    @Override
    public boolean isAutomatic() {
        return automatic;
    }

    @Override
    public BankInfoEntity.DealType getDealType() {
        // A missing or unrecognised bank reads as 未配置, so callers never get null here.
        return dealType == null ? BankInfoEntity.DealType.未配置 : dealType;
    }

    @Override
    public String getPrefixHost() {
        return prefixHost;
    }

    @Override
    public String getTerminateId() {
        return terminateId;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public String getOperatorId() {
        return operatorId;
    }

    @Override
    public String getPhoneNum() {
        return phoneNum;
    }

    /** Reads the bank as the screen's option value (its ordinal) or as its name; writes the ordinal. */
    static class DealTypeAdapter extends TypeAdapter<BankInfoEntity.DealType> {
        @Override
        public void write(JsonWriter out, BankInfoEntity.DealType value) throws IOException {
            out.value(value == null ? null : String.valueOf(value.ordinal()));
        }

        @Override
        public BankInfoEntity.DealType read(JsonReader in) throws IOException {
            // nextString also accepts a JSON number, so 2 and "2" read the same.
            String text = in.nextString();
            // Stored ordinals follow the enum's declaration order. Inserting or reordering
            // constants would change which bank an existing config loads as.
            for (BankInfoEntity.DealType item : BankInfoEntity.DealType.values())
                if (text.equals(item.name()) || text.equals(String.valueOf(item.ordinal())))
                    return item;
            // Unknown text leaves the field null, and getDealType reports that as 未配置.
            return null;
        }
    }
}
