/*
 * Keeps one actual-cost record per cost month, with part, work, charge and other cost and their
 * total, and derives the next month's projected cost from it. search lists the records, optionally
 * for a single month. append and modify first check the month against the configured opening cost
 * month and call the lock check. They then round every input to the configured precision and write
 * the actual record. appendProjectCost runs inside the same transaction, so the actual row and the
 * next month's projection are committed together.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.StockCostYearMonth;
import site.obvoro.common.finance.cost.ActualCostEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.trade.entity.ProjectCostEntity;

@Component
public class SvrActualCost implements IService {

    /**
     * An empty or missing ym_ adds no condition, so every month's record is returned, sorted by
     * ym_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("ym_");
        EntityMany<ActualCostEntity> entityMany = EntityMany.open(handle, ActualCostEntity.class, where -> {
            if (Utils.isNotEmpty(ym)) {
                where.eq("ym_", ym);
            }
        });
        return entityMany.dataSet().setSort(new String[]{"ym_"}).setOk();
    }

    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
        String initYm = StockCostYearMonth.getYearMonth(handle);
        DataValidateException.stopRun("成本期初年月为空，请在系统参数设置中设置成本年月", Utils.isEmpty(initYm));
        // Months are compared as integers, so ym must be strictly later than the opening month:
        // with opening month 202401, 202401 is rejected and 202402 passes. A non-numeric ym makes
        // parseInt throw before anything is written.
        DataValidateException.stopRun("只能增加成本期初年月之后的明细！", Integer.parseInt(initYm) >= Integer.parseInt(ym));
        // This is called before the transaction opens, so anything it raises leaves no partial
        // write.
        TAppACLockedSet.checkBusinessColse(handle, ym);
        int pointUP = CostCalMethod.getPoint(handle);
        // Each component is rounded first and the total is summed from the rounded parts, so the
        // stored total matches the stored parts at the same precision.
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP);
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);

        // commit is reached only after both the actual row and the projection have been written;
        // an exception from either skips it.
        try (Transaction tx = new Transaction(handle)) {
            // An existing record for the month aborts the call, so the orElseInsert below only
            // runs when no row exists.
            EntityOne<ActualCostEntity> entity = EntityOne.open(handle, ActualCostEntity.class, ym)
                    .isPresentThrow(() -> new DataQueryException("成本年月 %s 已存在实际成本明细！", ym));
            entity.orElseInsert(item -> {
                item.setYm_(ym);
                item.setPart_cost_(partCost);
                item.setWork_cost_(workCost);
                item.setCharge_cost_(chargeCost);
                item.setOther_cost_(otherCost);
                item.setCost_amount_(amount);
            });
            // The next month's projection is built from the rounded actuals just stored.
            this.appendProjectCost(handle, ym, partCost, workCost, chargeCost, otherCost, pointUP);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String ym = headIn.getString("ym_");
        DataValidateException.stopRun("成本年月不允许为空！", Utils.isEmpty(ym));
        String initYm = StockCostYearMonth.getYearMonth(handle);
        DataValidateException.stopRun("成本期初年月为空，请在系统参数设置中设置成本年月", Utils.isEmpty(initYm));
        // modify applies the same month rules as append, including the
        // strictly-after-opening-month check and its message.
        DataValidateException.stopRun("只能增加成本期初年月之后的明细！", Integer.parseInt(initYm) >= Integer.parseInt(ym));
        TAppACLockedSet.checkBusinessColse(handle, ym);
        int pointUP = CostCalMethod.getPoint(handle);
        double partCost = Utils.roundTo(headIn.getDouble("part_cost_"), pointUP);
        double workCost = Utils.roundTo(headIn.getDouble("work_cost_"), pointUP);
        double chargeCost = Utils.roundTo(headIn.getDouble("charge_cost_"), pointUP);
        double otherCost = Utils.roundTo(headIn.getDouble("other_cost_"), pointUP);
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);

        try (Transaction tx = new Transaction(handle)) {
            EntityOne<ActualCostEntity> entity = EntityOne.open(handle,
                    ActualCostEntity.class, ym)
                    .isEmptyThrow(() -> new DataQueryException("成本年月 %s 的实际成本明细不存在！", ym));
            entity.update(item -> {
                item.setPart_cost_(partCost);
                item.setWork_cost_(workCost);
                item.setCharge_cost_(chargeCost);
                item.setOther_cost_(otherCost);
                item.setCost_amount_(amount);
            });
            // The projection is recomputed from this month's stored projection, which modify
            // leaves unchanged, so repeated edits overwrite next month's figures instead of
            // accumulating.
            this.appendProjectCost(handle, ym, partCost, workCost, chargeCost, otherCost, pointUP);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /*
     * 下月预计成本 = 本月实际成本 × 2 − 本月预计成本，使两月预计成本的平均值等于本月实际成本；占比重新计算，确保总占比为1
     */
    private void appendProjectCost(IHandle handle, String ym, double actualPartCost, double actualWorkCost,
            double actualChargeCost, double actualOtherCost, int pointUP) {
        // This reads the projection of the same month as the actuals. If none exists, every
        // projected value stays 0, so next month's projection becomes twice the actual.
        EntityOne<ProjectCostEntity> entityP = EntityOne.open(handle,
                ProjectCostEntity.class, ym);
        double projectPartCost = 0;
        double projectWorkCost = 0;
        double projectChargeCost = 0;
        double projectOtherCost = 0;
        if (entityP.isPresent()) {
            ProjectCostEntity pCostEntity = entityP.get();
            projectPartCost = pCostEntity.getPart_cost_();
            projectWorkCost = pCostEntity.getWork_cost_();
            projectChargeCost = pCostEntity.getCharge_cost_();
            projectOtherCost = pCostEntity.getOther_cost_();
        }
        // Example: actual part cost 100 and projected 80 give 200 - 80 = 120, and (80 + 120) / 2 =
        // 100. If the projection exceeds twice the actual, the result is negative.
        double partCost = Utils.roundTo(actualPartCost * 2 - projectPartCost, pointUP);
        double workCost = Utils.roundTo(actualWorkCost * 2 - projectWorkCost, pointUP);
        double chargeCost = Utils.roundTo(actualChargeCost * 2 - projectChargeCost, pointUP);
        double otherCost = Utils.roundTo(actualOtherCost * 2 - projectOtherCost, pointUP);
        double amount = Utils.roundTo(partCost + otherCost + chargeCost + workCost, pointUP);
        // Ratios are rounded to four places. A zero total sets all four ratios to 0, so they then
        // sum to 0, not 1.
        double partRatio = amount == 0 ? 0 : Utils.roundTo(partCost / amount, -4);
        double workRatio = amount == 0 ? 0 : Utils.roundTo(workCost / amount, -4);
        double chargeRatio = amount == 0 ? 0 : Utils.roundTo(chargeCost / amount, -4);
        // The other ratio is the remainder, so rounding error lands there. Example: part, work and
        // charge 1 each with other 0 give 0.3333 three times and 0.0001 for other.
        double otherRatio = amount == 0 ? 0 : Utils.roundTo(1 - partRatio - workRatio - chargeRatio, -4);
        // Adds one calendar month to ym to get the target month of the projection.
        String nextYm = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth();
        EntityOne<ProjectCostEntity> entityNextP = EntityOne.open(handle, ProjectCostEntity.class, nextYm);
        // An existing next-month row is overwritten. Otherwise a new row is inserted, and only the
        // insert path sets ym_.
        entityNextP.update(item -> {
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);
            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        }).orElseInsert(item -> {
            item.setYm_(nextYm);
            item.setPart_cost_(partCost);
            item.setWork_cost_(workCost);
            item.setCharge_cost_(chargeCost);
            item.setOther_cost_(otherCost);
            item.setCost_amount_(amount);
            item.setPart_ratio_(partRatio);
            item.setWork_ratio_(workRatio);
            item.setCharge_ratio_(chargeRatio);
            item.setOther_ratio_(otherRatio);
        });
    }

}
