/*
 * Answers queries about the change records of a receivable statement (应收对账单). `search` lists every
 * recorded version of one statement number, newest first. `download` returns one version's header
 * as the DataSet head and that version's body lines as rows. `downloadDetail` returns that
 * version's detail rows. Each method checks its required input fields through the validate
 * annotations, loads entities into a DataSet with storage disabled, and fills display columns for
 * names from the customer batch cache and the user list.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.entity.QFConversionBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.common.finance.entity.QFConversionHEntity;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(main = "王五", name = "赵六", date = "2024-04-18")
public class SvrQFConversion implements IService {
    /**
     * Returns one header row per change version of the statement in tb_no_. Customer,
     * target-customer, creator and updater names are filled in on each row.
     */
    @DataValidate(value = "tb_no_", message = "应收对账单号不允许为空！")
    public DataSet search(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");

        DataSet dataSet = EntityQuery.findDataSet(handle, QFConversionHEntity.class, where -> where.eq("tb_no_", tbNo))
                .disableStorage();

        // 加载 客户简称
        BatchCache<CusInfoEntity> batch = EntityQuery.findBatch(handle, CusInfoEntity.class);

        while (dataSet.fetch()) {
            // The customer code and the target customer code both resolve through the single batch
            // cache opened before the loop. No separate query is written per row.
            dataSet.setValue("cus_name_", batch.getOrDefault(CusInfoEntity::getName_, dataSet.getString("cus_code_")));
            dataSet.setValue("target_cus_name_", batch.getOrDefault(CusInfoEntity::getName_, dataSet.getString("target_cus_code_")));
            dataSet.setValue("create_name_", UserList.getName(dataSet.getString("create_user_")));
            dataSet.setValue("update_name_", UserList.getName(dataSet.getString("update_user_")));
        }

        // Sorting by change_version_ descending puts the latest change first. setOk marks the
        // result as successful for the caller.
        return dataSet.setSort("change_version_ desc").setOk();
    }

    /**
     * Both tb_no_ and change_version_ are required because a single version is identified by the
     * pair.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "应收对账单号不允许为空！"),
            @DataValidate(value = "change_version_", message = "应收对账单变更版本号不允许为空！")
    })
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        String changeVersion = headIn.getString("change_version_");
        // The key values are passed in entity key order, statement number then version. If no
        // header matches, a DataQueryException naming both values is thrown, so no body is
        // returned without its header.
        QFConversionHEntity entityH = EntityQuery.findOne(handle, QFConversionHEntity.class,
                new String[]{tbNo, changeVersion}).orElseThrow(() -> {
            return new DataQueryException("找不到应收对账单的变更记录 %s-%s", tbNo, changeVersion);
        });

        // 下载表体数据
        DataSet dataSet = EntityQuery.findDataSet(handle, QFConversionBEntity.class,
                where -> where.eq("tb_no_", tbNo).eq("change_version_", changeVersion)).disableStorage();

        // The header fields are copied onto the body DataSet's head. The name columns added next
        // therefore travel in the same result as the lines.
        DataRow head = dataSet.head();
        head.loadFromEntity(entityH);

        // 加载 客户简称
        BatchCache<CusInfoEntity> batch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        head.setValue("cus_name_", batch.getOrDefault(CusInfoEntity::getName_, head.getString("cus_code_")));
        head.setValue("target_cus_name_", batch.getOrDefault(CusInfoEntity::getName_, head.getString("target_cus_code_")));
        head.setValue("update_name_", UserList.getName(head.getString("update_user_")));
        head.setValue("create_name_", UserList.getName(head.getString("create_user_")));

        while (dataSet.fetch()) {
            // Each body row gets a readable title for its source document type code, taken from
            // TBType.
            dataSet.setValue("src_tb_name_", TBType.of(dataSet.getString("src_tb_")).title());
        }

        return dataSet.setOk();
    }

    /**
     * Takes the same two required keys as download.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "应收对账单号不允许为空！"),
            @DataValidate(value = "change_version_", message = "应收对账单变更版本号不允许为空！")
    })
    public DataSet downloadDetail(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        String changeVersion = headIn.getString("change_version_");

        // 下载明细数据
        DataSet dataSet = EntityQuery.findDataSet(handle, QFConversionDetailEntity.class,
                where -> where.eq("tb_no_", tbNo).eq("change_version_", changeVersion)).disableStorage();

        return dataSet.setOk();
    }

}
