/*
 * Rebuilds one corporation's customer receivable statements for one month, taking both from the
 * queued message. Inside a single transaction it deletes the month's unsent statement rows, then
 * appends a row for each customer in the monthly receivable totals that has no statement left, and
 * commits. Only after the commit, and only when a user asked for the run, is that user sent a
 * message.
 */
package site.obvoro.task.vine.finance.services.ar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.message.sender.MVDefaultSender;

/**
 * Builds t_cus_ar_bill for a month from the monthly receivable balances (arapamount, TB_ 'AR'): one row a
 * customer with opening balance, shipped (added less returned, adjusted) and received (ActualAmount_) amounts, as
 * SvrCusARBill.getCusARAmount reads them. Rows already sent are kept.
 */
@Component
public class QueueCreateCusARBill extends AbstractObjectQueue<CusARBillData> {
    private static final Logger log = LoggerFactory.getLogger(QueueCreateCusARBill.class);

    @Override
    public Class<CusARBillData> getClazz() {
        return CusARBillData.class;
    }

    @Override
    public boolean execute(IHandle handle, CusARBillData data) {
        String corpNo = data.getCorpNo(), ym = data.getYm();
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery bill = new MysqlQuery(handle);
            bill.add("select * from t_cus_ar_bill");
            // Filters on both corp_no_ and ym_, so other months and other corporations are never
            // touched.
            bill.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
            bill.open();
            // next is called only on rows that are kept, so after the loop bill holds just the
            // sent rows, which the locate below is checked against.
            while (!bill.eof()) {
                if (bill.getString("send_date_").isEmpty())
                    bill.delete();
                else
                    bill.next();
            }
            MysqlQuery amount = new MysqlQuery(handle);
            // Sums every row of a customer in the month; out_ is added less returned plus
            // adjusted, e.g. AddAmount_ 1000, BackAmount_ 200, AdjAmount_ -50 give 750.
            amount.add("select ObjCode_,sum(InitAmount_) as init_,sum(AddAmount_-BackAmount_+AdjAmount_) as out_,");
            amount.add("sum(ActualAmount_) as in_");
            amount.add("from arapamount");
            amount.addWhere().eq("CorpNo_", corpNo).eq("TB_", "AR").eq("YM_", ym).build();
            amount.add("group by ObjCode_");
            amount.openReadonly();
            while (amount.fetch()) {
                // A customer whose statement was already sent keeps that row and gets no second
                // one for the month.
                if (bill.locate("cus_code_", amount.getString("ObjCode_")))
                    continue;
                bill.append();
                bill.setValue("corp_no_", corpNo);
                bill.setValue("ym_", ym);
                bill.setValue("cus_code_", amount.getString("ObjCode_"));
                bill.setValue("init_amount_", amount.getDouble("init_"));
                bill.setValue("out_amount_", amount.getDouble("out_"));
                bill.setValue("in_amount_", amount.getDouble("in_"));
                bill.setValue("create_time_", new Datetime());
                // The creator is whichever user the handle carries, which is the requesting user
                // when a user started the run.
                bill.setValue("create_user_", handle.getUserCode());
                bill.post();
            }
            // The deletes and the inserts take effect together here; an exception before this line
            // leaves none of them committed.
            tx.commit();
        }
        // Automatic runs notify nobody; the message is sent after the commit, so the user is told
        // only once the rows are saved.
        if (!data.isAutoTask()) {
            try {
                new MVDefaultSender(handle.getUserCode(), "客户应收账款对账单",
                        String.format("对账年月 %s 的客户应收账款对账单已计算完成", ym)).send(handle);
            } catch (RuntimeException e) {
                // The statements are already committed, so a message that cannot be sent is only
                // logged and does not fail the job.
                log.warn(e.getMessage(), e);
            }
        }
        return true;
    }
}
