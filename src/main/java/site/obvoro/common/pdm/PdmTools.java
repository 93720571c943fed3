package site.obvoro.common.pdm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Table;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;

/**
 * Product-data look-ups for other modules.
 */
public final class PdmTools {
    /**
     * Holds static look-ups only, so it is never instantiated.
     */
    private PdmTools() {
    }

    /**
     * Whether the corporation limits its users to the customers and suppliers granted to them
     * (table UserAccredit): corporation option EnableUserAccredit, off by default.
     */
    public static boolean enableUserAccredit(IHandle handle) {
        // When the corporation never set the option, "0" is read, which means off.
        return CorpOption.on(CorpOption.read(handle, "EnableUserAccredit", "0"));
    }

    /**
     * Appends to dataSet one row per object type directly under parentType (the types whose code
     * extends it, without an intermediate type): Code_, the name in nameField, and IsType_ true.
     */
    public static void getObjTypeList(IHandle handle, DataSet dataSet, String parentType, String nameField) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", ObjectTypeEntity.class.getAnnotation(Table.class).name());
        // The right-anchored like matches parentType itself and every type below it at any depth.
        // The loop below keeps only the direct children.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).like("Code_", parentType, SqlWhere.LinkOptionEnum.Right).build();
        // Sorting by code puts each type before its descendants, so the startsWith check drops
        // them. With parent "A", "A01" is kept and "A0101" is skipped.
        query.add("order by Code_");
        query.openReadonly();
        List<String> children = new ArrayList<>();
        while (query.fetch()) {
            String code = query.getString("Code_");
            if (code.equals(parentType) || children.stream().anyMatch(code::startsWith))
                continue;
            children.add(code);
            dataSet.append().setValue("Code_", code).setValue(nameField, query.getString("Name_"))
                    .setValue("IsType_", true);
        }
    }

    /** The ledger account (AccCode_) of the bank account of this Code_, "" when unknown. */
    public static String getAccCodeByCode(IHandle handle, String bankCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AccCode_ from %s", BankInfoEntity.class.getAnnotation(Table.class).name());
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", bankCode).build();
        query.openReadonly();
        // The result is never null: an unknown code gives "".
        return query.eof() ? "" : query.getString("AccCode_");
    }
}
