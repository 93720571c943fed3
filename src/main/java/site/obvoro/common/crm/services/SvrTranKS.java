package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 客诉单 (customer_complaint_h): a customer's complaint about a product (part_code_) of a sale (src_no_). */
@Component
@Scope("prototype")
public class SvrTranKS extends CustomService {

    /** The complaint tb_no_ in the head; an unknown one fails. */
    public boolean download() throws DataValidateException {
        // Copies every column of the complaint into the output head.
        dataOut().head().copyValues(open(dataIn().head().getString("tb_no_")).current());
        return true;
    }

    /** Sets handle_status_ (已处理 / 未处理) and the handling document do_no_ of the complaint tb_no_. */
    public boolean modifyHandleStatus() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // handle_status_ may come as the enum or its ordinal; 已处理 and 1 store the same value.
        MysqlQuery query = open(headIn.getString("tb_no_"));
        query.edit().setValue("handle_status_", headIn.getValue("handle_status_") instanceof Enum<?> e ? e.ordinal()
                : headIn.getInt("handle_status_")).setValue("do_no_", headIn.getString("do_no_")).post();
        return true;
    }

    /**
     * Scoped to the caller's corporation, where tb_no_ is unique, so at most one row; none raises
     * the 不存在 error.
     */
    private MysqlQuery open(String tbNo) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from customer_complaint_h");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("tb_no_", tbNo).build();
        query.open();
        DataValidateException.stopRun(String.format("客诉单 %s 不存在！", tbNo), query.eof());
        return query;
    }
}
