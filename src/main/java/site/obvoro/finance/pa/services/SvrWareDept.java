/*
 * Serves the department view of assets in ware_info for the caller's corporation. search lists one
 * department's assets with their shared amount for the current month, fills in department, user
 * and class names, and puts salvage-value totals in the head. scrap marks one asset that is not a
 * fixed asset as scrapped under a given department and writes a log entry through SvrWareInfoLogs.
 * getWareDept reads one asset with its names, and getWareDeptReport adds a code returned by the
 * remote QR code service for that asset's detail page.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.finance.entity.WareClassRecordEntity;

/**
 * Prototype scope gives each use its own instance, since the methods read this.dataIn() and write
 * this.dataOut() on the instance.
 */
@Scope("prototype")
@Component
@LastModified(name = "张伟", date = "2023-12-04")

public class SvrWareDept extends CustomService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareDept.class);
    }

    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // stopRun throws when its condition is true, so a missing DeptCode_ ends the call before
        // any query runs.
        DataValidateException.stopRun("部门代码不允许为空", !headIn.hasValue("DeptCode_"));
        String deptCode = headIn.getString("DeptCode_");
        BuildQuery build = new BuildQuery(this);
        build.add("select io.*,tl.Amount_ from %s io", "ware_info");
        // The subquery sums ware_share_detail.Amount_ per asset for the current year-month only;
        // through the left join, assets with no share rows this month still appear, with a null
        // Amount_.
        build.add("left join (select AssetNo_,YearMonth_,CorpNo_,sum(Amount_) as Amount_");
        build.add("from %s where CorpNo_='%s' and YearMonth_='%s'", "ware_share_detail", this.getCorpNo(),
                new FastDate().getYearMonth());
        build.add("group by AssetNo_,YearMonth_,CorpNo_) tl on tl.CorpNo_=io.CorpNo_ and tl.AssetNo_=io.AssetNo_");
        build.byField("io.CorpNo_", this.getCorpNo());
        build.byField("io.DeptCode_", deptCode);
        if (headIn.hasValue("AssetType_"))
            build.byField("io.AssetType_", headIn.getBoolean("AssetType_"));
        if (headIn.hasValue("UseStatus_")) {
            // UseStatus_ 1 selects every status whose ordinal is below 已报废; any other supplied
            // value selects exactly 已报废.
            if (headIn.getInt("UseStatus_") == 1)
                build.byParam(String.format("io.UseStatus_<%d", AssetStatus.已报废.ordinal()));
            else
                build.byField("io.UseStatus_", AssetStatus.已报废.ordinal());
        }
        // byLink matches the search text against any of the four listed columns.
        if (headIn.hasValue("SearchText_"))
            build.byLink(new String[]{"io.AssetNo_", "io.WareCode_", "io.ClassCode_", "io.UserCode_"},
                    headIn.getString("SearchText_"));
        build.open();

        DataSet dataOut = this.dataOut().appendDataSet(build.dataSet());
        // The batch caches serve the lookups in the loop below, keyed by department code and class
        // code.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WareClassEntity> wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            String userCode = dataOut.getString("UserCode_");
            dataOut.setValue("UserName_", UserList.getName(userCode));
            // WareName_ is filled from the ware class's ClassName_, found through the row's
            // ClassCode_.
            dataOut.setValue("WareName_", wareBatch.getOrDefault(WareClassEntity::getClassName_, dataOut.getString("ClassCode_")));
        }
        // 部门资产残值汇总
        BuildQuery totalBuild = new BuildQuery(this);
        // The totals cover every asset of the department and ignore the AssetType_, UseStatus_ and
        // SearchText_ filters applied to the list; statuses 0 and 1 count as usable and 2 as
        // scrapped.
        totalBuild.add("select sum(SalvageValue_) as TotalAmount,");
        totalBuild.add("sum(if(UseStatus_=0 or UseStatus_=1,SalvageValue_,0)) as usableTotalAssets,");
        totalBuild.add("sum(if(UseStatus_=2,SalvageValue_,0)) as scrapTotalAssets");
        totalBuild.add("from %s", "ware_info");
        totalBuild.byField("CorpNo_", this.getCorpNo());
        totalBuild.byField("DeptCode_", deptCode);
        MysqlQuery total = totalBuild.open();
        // Each total passes through Utils.roundTo with a scale of -2 before it is placed in the
        // output head.
        dataOut.head().setValue("totalAssets", Utils.roundTo(total.getDouble("TotalAmount"), -2));
        dataOut.head().setValue("usableTotalAssets", Utils.roundTo(total.getDouble("usableTotalAssets"), -2));
        dataOut.head().setValue("scrapTotalAssets", Utils.roundTo(total.getDouble("scrapTotalAssets"), -2));
        return true;
    }

    //报废
    public boolean scrap() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        DataValidateException.stopRun("AssetNo_ 不允许为空", !headIn.hasValue("AssetNo_"));
        String assetNo = headIn.getString("AssetNo_");

        DataValidateException.stopRun("DeptCode_ 不允许为空", !headIn.hasValue("DeptCode_"));
        String deptCode = headIn.getString("DeptCode_");

        BuildQuery query = new BuildQuery(this);
        query.add("select * from %s", "ware_info");
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("AssetNo_", assetNo);
        MysqlQuery cdsTmp = query.open();
        // eof means no row matched the corporation and asset number.
        DataValidateException.stopRun("资产编号不存在", cdsTmp.eof());

        int assetType = cdsTmp.getInt("AssetType_");
        //固定资产不允许直接设置已消耗
        DataValidateException.stopRun("固定资产不允许直接设置已消耗", assetType == 1);
        int status = cdsTmp.getInt("UseStatus_");
        DataValidateException.stopRun("已报废的资产不允许重复设置", status == AssetStatus.已报废.ordinal());

        // The ware_info row is edited in place and posted back, moving it to the given department
        // and the current user with today's scrap time.
        cdsTmp.edit();
        cdsTmp.setValue("DeptCode_", deptCode);
        cdsTmp.setValue("UserCode_", this.getUserCode());
        cdsTmp.setValue("ScrapDate_", new Datetime());
        cdsTmp.setValue("UseStatus_", AssetStatus.已报废.ordinal());
        cdsTmp.post();

        // The log entry records the scrap with action 生效 and document type BF, noting that no
        // scrap order is linked to it.
        new SvrWareInfoLogs(this)
                .setCorpNo(this.getCorpNo())
                .setDeptCode(deptCode)
                .setUserCode(this.getUserCode())
                .setAssetNo(assetNo)
                .setAction(SvrWareInfoLogs.ActionType.生效.ordinal())
                .setActionTime(new Datetime())
                .setTb(TBType.BF.name())
                .setRemark("部门费用资产报废，无关联的报废单")
                .save();
        return true;
    }
    @DataValidate(value = "AssetNo_",message = "资产编号不允许为空")
    public DataSet getWareDept(IHandle handle,DataRow headIn) throws DataValidateException, ServiceExecuteException{

        String assetNo=headIn.getString("AssetNo_");

        BuildQuery build=new BuildQuery(handle);
        // Only the columns needed for the asset's department detail view are selected.
        build.add("select ClassCode_,WareCode_,WareSpec_,AssetNo_,Unit_,DeptCode_,InDate_,TotalDeprecationMonth_,DeprecationMonth_,OutDate_ from %s ","ware_info");
        build.byField("CorpNo_" , this.getCorpNo());
        build.byField("AssetNo_", assetNo);
        build.open();
        DataSet dataOut = this.dataOut().appendDataSet(build.dataSet());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WareClassEntity> wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);
        BatchCache<WareClassRecordEntity> wareClassBatch = EntityQuery.findBatch(handle, WareClassRecordEntity.class);

            // Names are filled for the current row of the output.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_",deptName);
            // ClassName_ needs two lookups: ClassCode_ yields the ware class's Code_, and that
            // code keys the class record whose ClassName_ is used.
            dataOut.setValue("ClassName_", wareClassBatch.getOrDefault(WareClassRecordEntity::getClassName_,
                    wareBatch.getOrDefault(WareClassEntity::getCode_, dataOut.getString("ClassCode_"))));
            dataOut.setValue("WareName_", wareBatch.getOrDefault(WareClassEntity ::getWareName_, dataOut.getString("ClassCode_")));

        return dataOut.setState(1);
    }
    public DataSet getWareDeptReport(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        // Reuses getWareDept for the asset data, so the same AssetNo_ validation applies.
        DataSet dataOut = this.getWareDept(handle,headIn);
        // The URL points at the FrmWareDeptInfo detail page for this asset and is stored inside
        // the QR payload.
        String actualUrl = UrlRecord.builder("FrmWareDeptInfo.detail")
                .put("AssetNo_", headIn.getString("AssetNo_"))
                .build().getUrl();
        DataRow data = DataRow.of("actual_url_", actualUrl, "AssetNo_", headIn.getString("AssetNo_"));

        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setCode_(headIn.getString("AssetNo_"));
        qrEntity.setName_("固定资产二维码");
        // The QR entity is built locally and sent as a DataRow to the central QR code service,
        // using the corporation and the asset number as its code.
        qrEntity.setIsLong_(true);
        qrEntity.setClass_("FrmWareDeptInfo");
        DataRow qrHeadIn = new DataRow();
        qrHeadIn.loadFromEntity(qrEntity);

        // getDataOutElseThrow throws when the remote call fails, so code_ is only copied after the
        // call succeeds.
        DataSet dataSet = AdminServices.SvrQRCode.create.callRemote(new CenterToken(handle), qrHeadIn).getDataOutElseThrow();
        dataOut.setValue("code_", dataSet.getString("code_"));
        return dataOut.setState(1);
    }

}
