/*
 * Reads member cards together with their customer's short name. Download and Search both go
 * through open, which builds one select over vipcard left-joined to cusinfo and adds a filter for
 * each condition that has a value in the given row. Download passes a row holding only the card
 * code and requires a match. Search passes the request head and returns every matching row.
 */
package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 会员卡 (vipcard): the member cards of the customers; Status_ 2 = stopped, Level_ 0-3 普通卡 … 钻石卡. */
@Component
@Scope("prototype")
public class TAppVipCard extends CustomService {

    /** The card Code_ in the head, with CusName_ (its customer's short name); an unknown card fails. */
    public boolean Download() throws DataValidateException {
        // Only Code_ goes into the filter row, so Level_, Status_ and the other head fields cannot
        // narrow a download.
        MysqlQuery query = open(DataRow.of("Code_", dataIn().head().getString("Code_")));
        // Stops with this message when no card matched; the unique key on CorpNo_ and Code_ leaves
        // at most one row.
        DataValidateException.stopRun(String.format("会员卡 %s 不存在！", dataIn().head().getString("Code_")), query.eof());
        // The output head receives every selected column, CusName_ included.
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** The cards filtered by Code_, CusCode_, Level_, Status_ (-2 = all), SearchText_ (code, name or phone), MaxRecord_. */
    public boolean Search() {
        dataOut().appendDataSet(open(dataIn().head()));
        dataOut().first();
        return true;
    }

    /**
     * The corporation is the only required condition, so a row with no filter values returns all
     * cards of the corporation.
     */
    private MysqlQuery open(DataRow headIn) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select v.*,c.ShortName_ as CusName_ from vipcard v");
        // The left join keeps cards whose customer code matches no cusinfo row; for those cards
        // CusName_ is null.
        query.add("left join cusinfo c on c.CorpNo_=v.CorpNo_ and c.Code_=v.CusCode_");
        SqlWhere where = query.addWhere().eq("v.CorpNo_", getCorpNo());
        for (String field : new String[] { "Code_", "CusCode_" })
            if (headIn.hasValue(field))
                where.eq("v." + field, headIn.getString(field));
        if (headIn.hasValue("Level_"))
            where.eq("v.Level_", headIn.getInt("Level_"));
        // The value -2 adds no filter, so every status is returned, while 2 keeps only stopped
        // cards.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") != -2)
            where.eq("v.Status_", headIn.getInt("Status_"));
        // The three like conditions follow AND() and are joined with or(), so the text may match
        // the code, the name or the phone.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("v.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("v.Phone_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Ordering comes before setMaximum, so a limited result holds the cards with the lowest
        // codes.
        query.add("order by v.Code_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        return query.openReadonly();
    }
}
