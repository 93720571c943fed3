package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.finance.FinanceDb;

/** 返点优惠券 (coupon_detail): the rebates a customer earns (AddAmount_) and spends (UseAmount_), per document. */
@Component
@Scope("prototype")
public class SvrCoupon extends CustomService {

    /**
     * Per customer (CusCode_, SalesCode_ filters): CouponAmount_ = rebate left, EndAmount_ = its latest receivable
     * balance, with ShortName_, SalesCode_, SalesName_.
     */
    public boolean searchCusCoupon() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // CouponAmount_ is earned minus spent over all of the customer's lines, and may be
        // negative.
        query.add("select d.CusCode_,c.ShortName_,c.SalesCode_,sum(d.AddAmount_-d.UseAmount_) as CouponAmount_");
        // A left join, so lines whose customer has no cusinfo row still show, with empty
        // ShortName_ and SalesCode_.
        query.add("from coupon_detail d left join cusinfo c on c.CorpNo_=d.CorpNo_ and c.Code_=d.CusCode_");
        SqlWhere where = query.addWhere().eq("d.CorpNo_", getCorpNo());
        if (headIn.hasValue("CusCode_"))
            where.eq("d.CusCode_", headIn.getString("CusCode_"));
        // This condition is on c, so with it, customers missing from cusinfo drop out.
        if (headIn.hasValue("SalesCode_"))
            where.eq("c.SalesCode_", headIn.getString("SalesCode_"));
        where.build();
        query.add("group by d.CusCode_,c.ShortName_,c.SalesCode_ order by d.CusCode_");
        // Each customer costs one extra query. EndAmount_ is the AR balance of its latest YM_ row.
        for (DataRow row : query.openReadonly())
            dataOut().append().copyRecord(row).setValue("SalesName_", UserList.getName(row.getString("SalesCode_")))
                    .setValue("EndAmount_", FinanceDb.number(this, "select EndAmount_ from arapamount where CorpNo_=? and TB_='AR'"
                            + " and ObjCode_=? order by YM_ desc limit 1", getCorpNo(), row.getString("CusCode_")));
        return true;
    }

    /** The rebate lines of the customer CusCode_ (TBNo_, TBDate_, Subject_, AddAmount_, UseAmount_, Remark_), by date. */
    public boolean couponUseDetail() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from coupon_detail");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", dataIn().head().getString("CusCode_")).build();
        // UID_ fixes the order of lines within the same date.
        query.add("order by TBDate_,UID_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
