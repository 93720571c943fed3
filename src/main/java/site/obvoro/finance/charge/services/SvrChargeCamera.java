package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 费用相机: an uploaded expense photo is filed as a link of the stored object to the user under the keys
 * "charge_camera" and the expense code (oss_link), with a remark; Data2_ later holds the reimbursement made of it.
 */
@Component
public class SvrChargeCamera implements IService {

    /** Whether a photo has been turned into a reimbursement. */
    public enum ResultEnum {
        /**
         * SvrChargeImageManage sends the ordinal as result_, so the order of these constants
         * matters.
         */
        未处理, 已处理
    }

    /** Files the photo of the user, or changes the expense code and remark of one already filed. */
    @DataValidates({ @DataValidate(value = "code", name = "文件标识"), @DataValidate(value = "expenseCode", name = "费用类别") })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // The owner is part of the key, so the same object filed by another user is a separate
        // row.
        MysqlQuery ds = new BuildQuery(handle).add("select * from oss_link")
                .byField("CorpNo_", handle.getCorpNo()).byField("Object_", headIn.getString("code"))
                .byField("Owner_", handle.getUserCode()).byField("Key1_", "charge_camera").open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo()).setValue("Object_", headIn.getString("code"));
            // An empty Data2_ marks a new photo as 未处理.
            ds.setValue("Owner_", handle.getUserCode()).setValue("Key1_", "charge_camera").setValue("Data2_", "");
            ds.setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
        } else if (!ds.getString("Data2_").isEmpty())
            throw new DataValidateException(String.format("该图片已生成报销单 %s，不允许修改", ds.getString("Data2_")));
        else
            ds.edit();
        // Applies to new and existing rows alike.
        ds.setValue("Key2_", headIn.getString("expenseCode")).setValue("Remark_", headIn.getString("remark"));
        ds.post();
        return new DataSet().setState(1);
    }
}
