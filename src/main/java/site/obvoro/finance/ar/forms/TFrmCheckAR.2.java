package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "FrmARManage", group = MenuGroupEnum.日常操作, name = "应收账款汇总表")
@Permission("acc.ar.manage")
@Scope("prototype")
@Component
@LastModified(name = "王明", date = "2024-04-17", main = "赵强")
public class TFrmCheckAR extends CustomForm {

    public static interface TFrmCheckAR_executeImpl extends PluginsImpl {

        // 1.根据当前总公司,获取所有子公司清单
        Map<String, String> getChildCorpNos(IHandle sender);

        // 2.获取所有子公司客户编号
        DataSet getChildCusCode(IHandle sender, String netCorpNo, String netCusCode);
    }

    /**
     * Fetches one subsidiary's receivables and maps its customer codes back to head-office codes.
     * cusData comes from the first plugin only; with an empty plugin list it stays null.
     */
    private DataSet searchSingleChild(List<TFrmCheckAR_executeImpl> plugins, DataRow head, String netCorpNo)
            throws ServiceExecuteException {
        DataSet cusData = null;
        for (var plugin : plugins) {
            // 仅取第一个插件提供的子公司客户代码对照
            cusData = plugin.getChildCusCode(this, netCorpNo, "");
            break;
        }
        // 先备份SalesCode_，避免手动输入员工代码的情况
        var salesCode = head.getString("SalesCode_");
        // 查询所有客户汇总的时候，把职员代码置空
        if (!Utils.isEmpty(salesCode)) {
            // The remote query must return all salesmen, because the subsidiary's salesman codes
            // differ; the saved salesCode filters rows afterwards.
            head.setValue("SalesCode_", "");
        }

        {// 将选定的传递过来的客户代码转换成下级公司客户代码
            if (head.hasValue("CusCode_")) {
                // Falls back to the entered code when no mapping row matches, so an unmapped
                // customer is queried under the head-office code.
                var netCusCode = cusData.records().stream()
                        .filter(item -> item.getString("cus_code_").equals(head.getString("CusCode_")))
                        .map(item -> item.getString("net_cus_code_")).findFirst()
                        .orElse(head.getString("CusCode_"));
                head.setValue("CusCodes_", netCusCode);
                head.setValue("CusCode_", netCusCode);
            } else {
                // No customer chosen: pass every mapped subsidiary code as a comma list, e.g.
                // "C01,C02".
                head.setValue("CusCodes_",
                        cusData.records().stream()
                                .map(item -> item.getString("net_cus_code_")).collect(Collectors.joining(",")));
            }
        }
        // 调取分公司的数据
        var dataOut = FinanceServices.TAppTranAR.getARInfo2
                .callRemote(new RemoteToken(this, netCorpNo), head).getDataOutElseThrow();
        var findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 数据转换，处理客户代码将其转换为当前总公司的客户代码，并查询客户名称
        while (dataOut.fetch()) {
            // Only mapped rows get the head-office code, name and salesman; unmapped rows keep the
            // subsidiary values.
            if (cusData.locate("net_cus_code_", dataOut.getString("Code_"))) {
                dataOut.setValue("Code_", cusData.getString("cus_code_"));
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", UserList.getName(dataOut.getString("SalesCode_")));
            }
            // 如果当前行的业务员不等于传递进来的业务员，则将该行删除
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                // The row is removed while iterating; unmapped rows keep the subsidiary SalesCode_
                // and are usually dropped when a salesman filter is set.
                dataOut.delete();
            }
        }
        return dataOut;
    }

    /**
     * Merges receivables from every subsidiary in the map into one row per head-office customer
     * code. Keys equal to the current corp or "Total" are skipped, so only other companies are
     * queried remotely.
     */
    private DataSet searchTotalChild(List<TFrmCheckAR_executeImpl> plugins, Map<String, String> list, DataRow head)
            throws ServiceExecuteException {
        var allData = new DataSet();
        var cusCode = head.getString("CusCode_");
        DataSet cusData = null;
        for (var plugin : plugins) {
            // 仅取第一个插件提供的子公司客户代码对照
            cusData = plugin.getChildCusCode(this, "", "");
            break;
        }
        // 先备份SalesCode_，避免手动输入员工代码的情况
        var salesCode = head.getString("SalesCode_");
        // 查询所有客户汇总的时候，把职员代码置空
        if (!Utils.isEmpty(salesCode)) {
            head.setValue("SalesCode_", "");
        }
        // 循环每一家分子公司的代码，取得分子公司的数据
        for (var netCorpNo : list.keySet()) {
            // The map can hold the current company and a "Total" entry; neither is a subsidiary to
            // call remotely.
            if (netCorpNo.equals(this.getCorpNo()) || "Total".equals(netCorpNo)) {
                continue;
            }
            if (!Utils.isEmpty(cusCode)) {// 如果传递进来的客户不为空，查询该客户在所有分子公司的客户代码
                // When a customer is given, a subsidiary with no mapping for that customer is
                // skipped entirely rather than queried with the head-office code.
                if (!cusData.locate("cus_code_;net_corp_no_", cusCode, netCorpNo)) {
                    continue;
                } else {
                    var netCusCode = cusData.getString("net_cus_code_");
                    // head is reused across loop iterations, so CusCode_ and CusCodes_ are
                    // overwritten for each subsidiary; CusCode_ after the loop holds the last
                    // subsidiary's code.
                    head.setValue("CusCodes_", netCusCode);
                    head.setValue("CusCode_", netCusCode);
                }
            } else {
                // With no customer given, each subsidiary gets only its own mapped codes,
                // deduplicated, joined by commas.
                head.setValue("CusCodes_",
                        cusData.records().stream().filter(item -> item.getString("net_corp_no_").equals(netCorpNo))
                                .map(item -> item.getString("net_cus_code_")).distinct()
                                .collect(Collectors.joining(",")));
            }

            // 向分公司取得数据
            var data = FinanceServices.TAppTranAR.getARInfo2
                    .callRemote(new RemoteToken(this, netCorpNo), head).getDataOutElseThrow();

            // 数据转换，处理客户代码将其转换为当前总公司的客户代码
            while (data.fetch()) {
                // Rows whose code has no mapping keep the subsidiary code, so they stay separate
                // from mapped head-office customers when merged below.
                if (cusData.locate("net_cus_code_;net_corp_no_", data.getString("Code_"), netCorpNo)) {
                    data.setValue("Code_", cusData.getString("cus_code_"));
                }
            }

            allData.appendDataSet(data);
        }
        var dataOut = new DataSet();
        var findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (allData.fetch()) {
            // The first row for a code is copied and given names; later rows with the same code
            // add their amounts into it.
            if (!dataOut.locate("Code_", allData.getString("Code_"))) {
                dataOut.append();
                dataOut.copyRecord(allData.current());
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("Name_", findBatch.getOrDefault(CusInfoEntity::getName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", UserList.getName(dataOut.getString("SalesCode_")));
            } else {
                dataOut.setValue("JanuaryAmount_",
                        dataOut.getDouble("JanuaryAmount_") + allData.getDouble("JanuaryAmount_"));
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitAmount_") + allData.getDouble("InitAmount_"));
                dataOut.setValue("AddAmount_", dataOut.getDouble("AddAmount_") + allData.getDouble("AddAmount_"));
                dataOut.setValue("BackAmount_", dataOut.getDouble("BackAmount_") + allData.getDouble("BackAmount_"));
                dataOut.setValue("AdjAmount_", dataOut.getDouble("AdjAmount_") + allData.getDouble("AdjAmount_"));
                dataOut.setValue("ActualAmount_",
                        dataOut.getDouble("ActualAmount_") + allData.getDouble("ActualAmount_"));
                dataOut.setValue("TaxAmount_", dataOut.getDouble("TaxAmount_") + allData.getDouble("TaxAmount_"));
                dataOut.setValue("BillAmount_", dataOut.getDouble("BillAmount_") + allData.getDouble("BillAmount_"));
                dataOut.setValue("NotIVAmount_", dataOut.getDouble("NotIVAmount_") + allData.getDouble("NotIVAmount_"));
                dataOut.setValue("EndAmount_", dataOut.getDouble("EndAmount_") + allData.getDouble("EndAmount_"));
                // The receivable/prepaid split is only recomputed on merge, so a customer seen
                // once keeps whatever ReceAmount/PrePaidAmount the remote row carried. Example:
                // EndAmount_ 100 + -150 = -50 gives PrePaidAmount 50, and ReceAmount is left
                // untouched.
                if (dataOut.getDouble("EndAmount_") > 0) {
                    dataOut.setValue("ReceAmount", dataOut.getDouble("EndAmount_"));
                } else {
                    dataOut.setValue("PrePaidAmount", -dataOut.getDouble("EndAmount_"));
                }
                if (dataOut.getDouble("InitAmount_") > 0) {
                    dataOut.setValue("ReceInitAmount", dataOut.getDouble("InitAmount_"));
                } else {
                    dataOut.setValue("PrePaidInitAmount", -dataOut.getDouble("InitAmount_"));
                }
            }
            // 如果当前行的业务员不等于传递进来的业务员，则将该行删除
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                dataOut.delete();
            }
        }
        return dataOut;
    }

    /**
     * 使用自定义表格的页面
     */
    @Override
    public IPage setExecuteCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmARManage", "应收管理");
        page.addMenuPath("TFrmCheckAR", "应收账款汇总表");
        page.setOwnerPage("TFrmCheckAR.execute");
        page.setAction("TFrmCheckAR.setExecuteCustomGrid");
        page.call();
        return page;
    }
}
