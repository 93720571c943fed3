/*
 * Reads the expense photo links stored in oss_link under Key1_ "charge_camera". It filters them by
 * code, owner, processed state and text, newest first, up to 500. Each row is mapped to an output
 * row with the owner's name, the object URL, the state as an ordinal and the expense type name
 * from a cached type list. A photo counts as processed once Data2_ is not empty.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.finance.entity.ChargeTypeEntity;
import site.obvoro.finance.charge.services.SvrChargeCamera.ResultEnum;

/**
 * 费用图片处理: the expense photos filed by SvrChargeCamera, one by its code or a list by state, user and text; info_ lists
 * what is known of a photo (expense type, remark, who uploaded it and when), one item a line, separated by ';'.
 */
@Component
public class SvrChargeImageManage implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataQueryException {
        BuildQuery query = new BuildQuery(handle).add("select * from oss_link");
        query.byField("CorpNo_", handle.getCorpNo()).byField("Key1_", "charge_camera");
        query.byField("Object_", headIn.getString("code")).byField("Owner_", headIn.getString("user_code_"));
        // result_ is optional; when it is absent, both processed and unprocessed photos are
        // listed.
        ResultEnum result = headIn.hasValue("result_") ? headIn.getEnum("result_", ResultEnum.class) : null;
        if (result != null)
            query.byParam(result == ResultEnum.已处理 ? "Data2_<>''" : "Data2_=''");
        if (headIn.hasValue("search_text_"))
            query.byLink(new String[] { "Remark_", "Data2_" }, headIn.getString("search_text_"));
        MysqlQuery ds = query.setOrder("order by AppDate_ desc").setMaximum(500).openReadonly();
        // Only a request for one specific code that finds nothing is an error; an empty list is
        // not.
        if (headIn.hasValue("code") && ds.eof())
            throw new DataQueryException("找不到该费用图片：" + headIn.getString("code"));
        // The charge types are loaded once as a batch, so each row's name lookup needs no further
        // query.
        BatchCache<ChargeTypeEntity> types = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append();
            dataOut.setValue("code", ds.getString("Object_")).setValue("user_code_", ds.getString("Owner_"));
            dataOut.setValue("user_name_", UserList.getName(ds.getString("Owner_")));
            // The full address is the storage host joined to the object key with "/".
            dataOut.setValue("origin_path_", ObvoroOss.host() + "/" + ds.getString("Object_"));
            // The state is sent as an ordinal: 0 for 未处理, 1 for 已处理.
            dataOut.setValue("result_", ds.getString("Data2_").isEmpty() ? ResultEnum.未处理.ordinal() : ResultEnum.已处理.ordinal());
            dataOut.setValue("ERNo_", ds.getString("Data2_")).setValue("remark_", ds.getString("Remark_"));
            dataOut.setValue("ExpenseCode_", ds.getString("Key2_"));
            dataOut.setValue("ExpenseName_", types.getOrDefault(ChargeTypeEntity::getName_, ds.getString("Key2_")));
            // info_ reads ExpenseName_ and user_name_ back from the current output row, so those
            // two must be set before this line.
            dataOut.setValue("info_", String.join(";", "费用类别：" + dataOut.getString("ExpenseName_"), "备注：" + ds.getString("Remark_"),
                    "上传人员：" + dataOut.getString("user_name_"), "上传时间：" + ds.getString("AppDate_")));
        }
        return dataOut.setState(1);
    }
}
