/*
 * Registers and applies fixed-asset change documents of type PZ. Each document has a header
 * (WarePzhEntity) and numbered body rows (WarePzbEntity), and each body row carries an asset
 * number with a before value and an after value. Callers create a draft with appendHead, save it
 * through modify, read it with search, download and changeRecord, and move it between states with
 * updateStatus. Confirming (1) or revoking (0) dispatches on the header's change method to a
 * helper. The helper rewrites the asset record, its depreciation total and its remaining monthly
 * depreciation rows, writes a log per row, and syncs an optional cost plugin. Status changes run
 * in one transaction, and afterwards three change methods are queued to accounting.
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
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WarePzbEntity;
import site.obvoro.common.core.entity.WarePzhEntity;
import site.obvoro.common.core.entity.WareShareDetailEntity;
import site.obvoro.common.core.entity.WareShareTotalEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.SvrWareShareDetailCost;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * The class has no fields, so no state is shared between calls; every method works only through
 * the handle and the entity helpers it opens.
 */
@Description("资产变动单登记")
@Component
@LastModified(main = "王明", name = "陈华", date = "2024-04-11")
public class SvrWareTranPZ implements IService {

	/**
	 * Lists PZ headers of the caller's corporation ordered by number and date. A filter is added
	 * only for a key that has a value in headIn, and tb_date_to is used as the upper bound
	 * whenever tb_date_from is set.
	 */
	public DataSet search(IHandle handle, DataRow headIn) {
		BuildQuery query = new BuildQuery(handle);
		query.byField("corp_no_", handle.getCorpNo());
		query.byField("tb_", TBType.PZ.name());
		if (headIn.hasValue("tb_date_from")) {
			query.byBetween("tb_date_", headIn.getFastDate("tb_date_from"), headIn.getFastDate("tb_date_to"));
		}
		if (headIn.hasValue("tb_no_")) {
			query.byField("tb_no_", headIn.getString("tb_no_"));
		}
		if (headIn.hasValue("status_")) {
			// A status above -2 is matched exactly. A status of -2 or lower becomes status_>-1,
			// which returns drafts (0) and confirmed documents (1) together but leaves voided ones
			// (-1) out.
			if (headIn.getInt("status_") > -2) {
				query.byField("status_", headIn.getInt("status_"));
			} else {
				query.byParam("status_>-1");
			}
		}
		if (headIn.hasValue("dept_code_")) {
			query.byField("dept_code_", headIn.getString("dept_code_"));
		}
		if (headIn.hasValue("search_text_")) {
			// Free text is matched through byLink against remark, document number and user code at
			// once.
			query.byLink(new String[] { "remark_", "tb_no_", "user_code_" }, headIn.getString("search_text_"));
		}
		if (headIn.hasValue("change_method_")) {
			query.byField("change_method_", headIn.getString("change_method_"));
		}
		// The h_code_ key filters the user_code_ column, which holds the person code written by
		// appendHead.
		if (headIn.hasValue("h_code_")) {
			query.byField("user_code_", headIn.getString("h_code_"));
		}
		query.add("select * from %s", "ware_pzh");
		query.setOrderText("order by tb_no_,tb_date_");

		MysqlQuery ds = query.open();
		// Department and person names are resolved through batch caches and written into each
		// fetched row as extra display fields dept_name_ and user_name_.
		BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, site.obvoro.common.admin.entity.DeptEntity.class);
		BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
		while (ds.fetch()) {
			var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("dept_code_"));
			ds.setValue("dept_name_", deptName);
			ds.setValue("user_name_", phrBatch.getOrDefault(PhrEntity::getName_, ds.getString("user_code_")));
		}
		return ds.setState(1);
	}

	/**
	 * Creates an empty draft header under a newly generated PZ number. Its person and department
	 * default to those of the logged-in user, and an empty string is used when either is missing.
	 */
	public DataSet appendHead(IHandle handle, DataRow headIn)
			throws UserNotFindException, ServiceExecuteException, DataValidateException {
		String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PZ);
		// A login user code that UserList cannot find stops creation with UserNotFindException
		// before any row is written.
		UserInfoEntity userInfo = UserList.build().get(handle.getUserCode())
				.orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
		String personCode = Utils.isEmpty(userInfo.getPersonCode_()) ? "" : userInfo.getPersonCode_();
		String deptCode = Utils.isEmpty(userInfo.getDeptCode_()) ? "" : userInfo.getDeptCode_();

		// isPresentThrow refuses a number that already has a header, so orElseInsert below only
		// ever inserts and never reuses an existing document.
		EntityOne<WarePzhEntity> entityOne = EntityOne.open(handle, WarePzhEntity.class, tbNo)
				.isPresentThrow(() -> new DataValidateException("单号已存在"));
		// A new header starts as an unconfirmed draft with change method 原值增加, a zero total and
		// to_acc_ 0. updateStatus3 later reads to_acc_ before allowing a void.
		entityOne.orElseInsert(item -> {
			item.setTb_(TBType.PZ.name());
			item.setTb_date_(new FastDate());
			item.setTb_no_(tbNo);
			item.setChange_method_(WarePzhEntity.ChangeMethodEnum.原值增加);
			item.setChange_period_final_(false);
			item.setStatus_(0);
			item.setUser_code_(personCode);
			item.setDept_code_(deptCode);
			item.setFinal_(false);
			item.setT_ori_amount_(0d);
			item.setTo_acc_no_("");
			item.setTo_acc_(0);
		});
		return entityOne.dataSet().setOk();
	}

	/**
	 * Returns the body rows sorted by it_ with the stored header copied into the dataset head.
	 * Display names are added for ware class, departments, the person and the update and approval
	 * users.
	 */
	@DataValidate(value = "tb_no_", message = "单号不允许为空！")
	public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
		// 加载表头
		String tbNo = headIn.getString("tb_no_");
		DataValidateException.stopRun("单号为空，请重新进入单据！", Utils.isEmpty(tbNo));
		// A number with no header raises DataValidateException naming that number, before any body
		// rows are read.
		DataRow head = EntityOne.open(handle, WarePzhEntity.class, tbNo)
				.isEmptyThrow(() -> new DataValidateException(String.format("找不到单据 %s", tbNo)))
				.dataSet().current();

		BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(handle, WareClassEntity.class);
		// 加载表体明细
		DataSet dataOut = EntityMany.open(handle, WarePzbEntity.class, tbNo).dataSet().disableStorage()
				.setSort(new String[] { "it_" });
		String classCode;
		// The change method is read once from the header and decides whether before_value_ and
		// after_value_ are treated as department codes in the loop.
		WarePzhEntity.ChangeMethodEnum changeMethodEnum = head.getEnum("change_method_",
				WarePzhEntity.ChangeMethodEnum.class);
		BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, site.obvoro.common.admin.entity.DeptEntity.class);

		dataOut.first();
		while (dataOut.fetch()) {
			classCode = dataOut.getString("class_code_");
			dataOut.setValue("ware_name_", wareClass.getOrDefault(WareClassEntity::getWareName_, classCode));
			dataOut.setValue("class_name_", wareClass.getOrDefault(WareClassEntity::getClassName_, classCode));
			// For 部门调整 the before and after values are department codes. The raw codes are kept in
			// beforeDeptCode and afterDeptCode, which modify reads back on save, while
			// before_value_ and after_value_ are replaced by department names for display.
			if (changeMethodEnum == WarePzhEntity.ChangeMethodEnum.部门调整) {
				// BigDecimal.toPlainString turns numeric text such as "1E+3" into "1000" before
				// the lookup. Text that is not a number makes the BigDecimal constructor throw
				// NumberFormatException.
				var beforeDeptCode = new BigDecimal(dataOut.getString("before_value_")).toPlainString();
				var afterDeptCode = new BigDecimal(dataOut.getString("after_value_")).toPlainString();
				dataOut.setValue("beforeDeptCode", beforeDeptCode);
				dataOut.setValue("afterDeptCode", afterDeptCode);
				dataOut.setValue("before_value_", findDeptBatch.getOrDefault(DeptEntity::getName_, beforeDeptCode));
				dataOut.setValue("after_value_", findDeptBatch.getOrDefault(DeptEntity::getName_, afterDeptCode));
			}
		}

		// 补充其它数据
		dataOut.head().copyValues(head);

		BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
		String updateUser = head.getString("update_user_");
		// update_user_ and app_user_ hold login user codes and are resolved through UserList.
		// user_code_ holds a person code and is resolved through the PhrEntity cache instead.
		dataOut.head().setValue("update_name_", UserList.getName(updateUser));
		String appUser = head.getString("app_user_");
		dataOut.head().setValue("app_name_", UserList.getName(appUser));
		String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, head.getString("dept_code_"));
		dataOut.head().setValue("dept_name_", deptName);
		dataOut.head().setValue("user_name_", phrBatch.getOrDefault(PhrEntity::getName_, head.getString("user_code_")));
		return dataOut.setState(1);
	}

	/**
	 * Saves a draft's header and body in one transaction. Stored rows missing from dataIn are
	 * deleted, rows whose it_ already exists are updated, and new it_ values are inserted. The
	 * header total is then recomputed and the rows renumbered, and all of this requires the update
	 * right on ware.tran.bf.
	 */
	public DataSet modify(IHandle handle, DataSet dataIn) throws DataValidateException {
		if (!SecurityPolice.check(handle, "ware.tran.bf", "update")) {
			throw new DataValidateException("权限不足，您没有资产变动单修改权限");
		}
		try (Transaction tx = new Transaction(handle);) {
			DataRow headIn = dataIn.head();
			String tbNo = headIn.getString("tb_no_");
			DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));

			// 修改表头主表单据数据
			DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("final_"));
			EntityOne<WarePzhEntity> cdsTranH = EntityOne.open(handle, WarePzhEntity.class, tbNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("%s 找不到单据编号", tbNo)));
			DataValidateException.stopRun("已确认的单据不可以进行修改保存！",
					cdsTranH.get().getStatus_() == 1);
			// 调整方式不得手动修改
			var changeMethodEnum = headIn.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
			// When dataIn carries any body row, the change method must equal the stored one,
			// because before and after values mean different things per method. A header-only save
			// may switch the method.
			if (dataIn.size() > 0 && changeMethodEnum != cdsTranH.get().getChange_method_()) {
				throw new DataValidateException("存在单身明细，不允许修改变动方式！");
			}
			cdsTranH.update(item -> {
				// Date, department and user change only when supplied. The remark is always
				// written from the input, so whatever arrives, even empty, replaces the stored
				// remark.
				if (headIn.hasValue("tb_date_"))
					item.setTb_date_(headIn.getDatetime("tb_date_"));
				if (headIn.hasValue("dept_code_"))
					item.setDept_code_(headIn.getString("dept_code_"));
				if (headIn.hasValue("user_code_"))
					item.setUser_code_(headIn.getString("user_code_"));
				item.setChange_method_(changeMethodEnum);
				// 使用状况调整 is always forced to take effect in the current period. Other methods take
				// change_period_final_ from the input, and the helpers use that flag to decide
				// whether the document's own month is recalculated.
				if (item.getChange_method_() != WarePzhEntity.ChangeMethodEnum.使用状况调整) {
					item.setChange_period_final_(headIn.getBoolean("change_period_final_"));
				} else item.setChange_period_final_(true);
				item.setRemark_(headIn.getString("remark_"));
			});

			// 保存表體資料
			EntityMany<WarePzbEntity> cdsTranB = EntityMany.open(handle, WarePzbEntity.class, tbNo);
			DataSet dsB = cdsTranB.dataSet();

			// 上面删除了的，下面要去掉
			cdsTranB.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));

			// 单身记录不得超过 500 笔
			if (dataIn.size() > 500) {
				throw new DataValidateException("单身记录超过500笔，不允许保存，请您分多张单据保存！");
			}
			double totalAmount = 0;
			String afterValue;
			String beforeValue;
			for (dataIn.first(); dataIn.fetch(); ) {
				afterValue = dataIn.getString("after_value_");
				beforeValue = dataIn.getString("before_value_");
				// 部门调整 stores the raw department codes that download kept, instead of the display
				// names that arrive in before_value_ and after_value_.
				if (WarePzhEntity.ChangeMethodEnum.部门调整 == changeMethodEnum) {
					afterValue = dataIn.getString("afterDeptCode");
					beforeValue = dataIn.getString("beforeDeptCode");
				} else if (WarePzhEntity.ChangeMethodEnum.原值增加 == changeMethodEnum) {
					if (dataIn.getDouble("after_value_") - dataIn.getDouble("before_value_") < 0)
						throw new DataValidateException("变动金额不允许为小于0！");
				} else if (WarePzhEntity.ChangeMethodEnum.原值减少 == changeMethodEnum) {
					if (dataIn.getDouble("after_value_") - dataIn.getDouble("before_value_") > 0)
						throw new DataValidateException("变动金额不允许大于0！");
				}
				// pzbList is rebuilt for every row and holds at most the one new row. insert
				// receives an empty list when the row was an update.
				List<WarePzbEntity> pzbList = new ArrayList<>();
				int it = dataIn.getInt("it_");
				if (dsB.locate("it_", it)) { // 修改已存在的
					// recNo is 1-based, so the entity matching the located row sits at recNo - 1
					// in cdsTranB.
					var entity = cdsTranB.get(dsB.recNo() - 1);
					entity.setClass_code_(dataIn.getString("class_code_"));
					entity.setWare_code_(dataIn.getString("ware_code_"));
					entity.setWare_spec_(dataIn.getString("ware_spec_"));
					entity.setUnit_(dataIn.getString("unit_"));
					entity.setAsset_no_(dataIn.getString("asset_no_"));
					entity.setBefore_value_(beforeValue);
					entity.setAfter_value_(afterValue);
					entity.setRemark_(dataIn.getString("remark_"));
					entity.post();
				} else { // 新增的
					WarePzbEntity item = new WarePzbEntity();
					item.setCorp_no_(handle.getCorpNo());
					item.setTb_no_(tbNo);
					item.setIt_(it);
					item.setClass_code_(dataIn.getString("class_code_"));
					item.setWare_code_(dataIn.getString("ware_code_"));
					item.setWare_spec_(dataIn.getString("ware_spec_"));
					item.setUnit_(dataIn.getString("unit_"));
					item.setAsset_no_(dataIn.getString("asset_no_"));
					item.setBefore_value_(beforeValue);
					item.setAfter_value_(afterValue);
					item.setRemark_(dataIn.getString("remark_"));
					item.setFinal_(false);
					pzbList.add(item);
				}
				cdsTranB.insert(pzbList);

				// The running total reads the difference from dsB's current record. Department
				// codes are not amounts, so 部门调整 adds nothing to it.
				if (WarePzhEntity.ChangeMethodEnum.部门调整 != changeMethodEnum)
					totalAmount += dsB.getDouble("after_value_") - dsB.getDouble("before_value_");
			}
			final var total = totalAmount;
			// 更新单头原值变动合计
			cdsTranH.update(item -> {
				if (item.getChange_method_() == WarePzhEntity.ChangeMethodEnum.使用状况调整) {
					item.setT_ori_amount_(0d);
				} else if (item.getChange_method_() == WarePzhEntity.ChangeMethodEnum.原值减少) {
					item.setT_ori_amount_(-total);
				} else item.setT_ori_amount_(total);
			});
			// Rows are renumbered by record position so that it_ stays contiguous after deletions;
			// for example, 1, 3 and 4 become 1, 2 and 3.
			cdsTranB.updateAll(item -> item.setIt_(item.findRecNo()));

			tx.commit();
		}
		return new DataSet().setState(1);
	}

	/**
	 * Moves a document to -1 (void), 0 (revoke) or 1 (confirm) and commits only when the chosen
	 * step returns true. Header and body are loaded before the transaction opens and handed to
	 * that step.
	 */
	@DataValidate(value = "tb_no_", message = "单号不允许为空！")
	public DataSet updateStatus(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException,
			DataValidateException, WorkingException, DataQueryException {
		// 单据处理
		String tbNo = headIn.getString("tb_no_");
		int status = headIn.getInt("status_");

		DataSet dataOut = new DataSet();
		EntityOne<WarePzhEntity> entityH = EntityOne.open(handle, WarePzhEntity.class, tbNo)
				.isEmptyThrow(() -> new TBNoNotFindException(tbNo));
		EntityMany<WarePzbEntity> entityB = EntityMany.open(handle, WarePzbEntity.class, tbNo);

		try (Transaction tx = new Transaction(handle)) {
			// verifyPassport runs before the switch and refuses any status other than -1, 0 or 1,
			// as well as any status the user has no right for.
			verifyPassport(handle, status);
			boolean result;
			switch (status) {
				case -1:
					result = updateStatus3(handle, entityH, entityB, tbNo);
					break;
				case 0:
					result = updateStatus0(handle, entityH, entityB, tbNo);
					break;
				case 1:
					result = updateStatus1(handle, entityH, entityB, tbNo);
					break;
				default:
					throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(headIn.getInt("Status_")));
			}
			if (result) {
				tx.commit();
			}
		}

		// 确认或作废单据后进行过总
		// 资产变动：原值增加、原值减少、部门调整
		var changeMethod = EntityQuery
				.findOne(handle, WarePzhEntity.class, tbNo)
				.orElseThrow(() -> new DataQueryException("找不到资产变动单 %s ！", tbNo))
				.getChange_method_();

		// After the transaction, the change method is read again from the database. Only 原值增加,
		// 原值减少 and 部门调整 are queued, with -1, 0 and 1 mapped to 作废, 草稿 and 生效 and the header date
		// passed as a FastDate. Queueing is skipped when no ITransferAcc bean exists for PZ.
		if (changeMethod == WarePzhEntity.ChangeMethodEnum.原值增加
				|| changeMethod == WarePzhEntity.ChangeMethodEnum.原值减少
				|| changeMethod == WarePzhEntity.ChangeMethodEnum.部门调整) {
			var pzh = entityH.get();
			AcSourceDataEntity.TbStateEnum state;
			switch (status) {
				case -1:
					state = AcSourceDataEntity.TbStateEnum.作废;
					break;
				case 0:
					state = AcSourceDataEntity.TbStateEnum.草稿;
					break;
				case 1:
					state = AcSourceDataEntity.TbStateEnum.生效;
					break;
				default:
					throw new DataValidateException("Unexpected value: " + status);
			}

			ITransferAcc bean = ITransferAcc.getBean(TBType.PZ);
			if (bean != null) {
				bean.sendToAccQueue(handle, tbNo, pzh.getTb_date_().toFastDate(), TBType.PZ, state);
			}
		}
		return dataOut.setState(1);
	}

	/**
	 * 确认单据
	 *
	 * @param handle  Handle
	 * @param entityH WarePzhEntity
	 * @param entityB EntityMany<WarePzbEntity>
	 * @param tbNo    String
	 * @return boolean
	 * @throws DataValidateException
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	private boolean updateStatus1(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB,
								  String tbNo) throws DataValidateException, DataValidateException, WorkingException {
		// 不可重复确认已生效的单据
		WarePzhEntity pzH = entityH.get();
		// A header that is already status 1 or already final cannot be confirmed again. A document
		// without body rows cannot be confirmed at all.
		if (pzH.getStatus_() == 1 || pzH.getFinal_()) {
			throw new DataValidateException("不可以重复确认单据！");
		}
		DataValidateException.stopRun("单身数据为空，不允许生效！", entityB.isEmpty());

		// 检查该月份财务是否已关账
		TAppACLockedSet.checkFinancialColse(handle, pzH.getTb_date_().getYearMonth());

		// The helpers run while the header still holds status 0, which each of them reads as the
		// apply direction, using the after values. The header becomes status 1 and final only
		// after they finish without an exception.
		WarePzhEntity.ChangeMethodEnum changeMethod = pzH.getChange_method_();
		switch (changeMethod) {
			case 原值增加:
				OriginalValueIncOrDec(handle, pzH, entityB, true);
				break;
			case 原值减少:
				OriginalValueIncOrDec(handle, pzH, entityB, false);
				break;
			case 使用状况调整:
				usageAdjustment(handle, pzH, entityB);
				break;
			case 折旧月份调整:
				depreciationMonthAdjustment(handle, pzH, entityB);
				break;
			case 净残值调整:
				netResidualValueAdjustment(handle, pzH, entityB);
				break;
			case 部门调整:
				deptAdjustment(handle, pzH, entityB);
				break;
			default:
				throw new DataValidateException(String.format("不存在的变更方式： %s", changeMethod.name()));
		}
		// Body rows are flagged final as well; changeRecord lists only final rows whose header is
		// also final.
		entityB.updateAll(item -> item.setFinal_(true));
		entityH.update(item -> {
			item.setStatus_(1);
			item.setFinal_(true);
		});
		String tempStr = String.format("%s 确认了草稿状态的资产变动单 %s", handle.getSession().getUserName(), tbNo);
		HistoryLevel.Year1.append(handle, tempStr);
		return true;
	}

	/**
	 * 撤销单据
	 *
	 * @param handle  Handle
	 * @param entityH WarePzhEntity
	 * @param entityB EntityMany<WarePzbEntity>
	 * @param tbNo    String
	 * @return boolean
	 * @throws DataValidateException
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	private boolean updateStatus0(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB,
								  String tbNo) throws DataValidateException, DataValidateException, WorkingException {
		WarePzhEntity pzH = entityH.get();
		// Only a document whose status is not 0 and whose final flag is set can be revoked. A
		// voided document has final false and is therefore refused.
		if (pzH.getStatus_() == 0 || !pzH.getFinal_()) {
			throw new DataValidateException("不可以重复撤销单据！");
		}
		DataValidateException.stopRun("单身数据为空，不允许撤销！", entityB.isEmpty());

		// 是否已转总账
		ITransferAcc bean = ITransferAcc.getBean(TBType.PZ);
		// The revoke is refused once an ITransferAcc bean reports the document as transferred to
		// the ledger. Without a bean this check passes.
		DataValidateException.stopRun(String.format("资产变动单 %s 已抛转到会计总账，不允许撤销单据", tbNo),
				bean != null && bean.isToAcc(handle, tbNo));

		// 是否生成了分摊凭证
		Datetime tbDate = pzH.getTb_date_();
		// The checked month is the document's own month when change_period_final_ is true,
		// otherwise the following one. A document in month M checks M or M+1, which is the first
		// month the helpers recalculate.
		String ym = tbDate.inc(Datetime.DateType.Month, pzH.getChange_period_final_() == true ? 0 : 1).getYearMonth();
		MysqlQuery existToAcc = new MysqlQuery(handle);
		existToAcc.add("select AccNo_ from %s", "ware_share_detail");
		// The query filters only by corporation, month and Trans_ = 1, not by this document's
		// assets. Any transferred share row of the corporation in that month blocks the revoke,
		// and its AccNo_ is shown with a link to TFrmAccBook.modify using AccNo_ followed by -1.
		existToAcc.addWhere().eq("CorpNo_", handle.getCorpNo())
				.eq("YearMonth_", ym)
				.eq("Trans_", 1)
				.build();
		existToAcc.setMaximum(1);
		existToAcc.openReadonly();
		if (!existToAcc.eof()) {
			String accNo = existToAcc.getString("AccNo_");
			throw new DataValidateException(String.format(
					"已生成分摊凭证，不允许撤销！如需撤销请先作废凭证：" +
							" <a href='%s'>%s</a>", UrlRecord.builder("TFrmAccBook.modify").put("tbNo", String.format("%s-1", accNo)).build().getUrl(), accNo));
		}

		// 检查该月份财务是否已关账
		TAppACLockedSet.checkFinancialColse(handle, pzH.getTb_date_().getYearMonth());

		// Body and header are reset before the change-method dispatch below. Each helper chooses
		// its direction from pzH.getStatus_() as it stands when the helper runs.
		entityB.updateAll(item -> item.setFinal_(false));
		entityH.update(item -> {
			item.setStatus_(0);
			item.setFinal_(false);
		});

		WarePzhEntity.ChangeMethodEnum changeMethod = pzH.getChange_method_();
		switch (changeMethod) {
			case 原值增加:
				OriginalValueIncOrDec(handle, pzH, entityB, true);
				break;
			case 原值减少:
				OriginalValueIncOrDec(handle, pzH, entityB, false);
				break;
			case 使用状况调整:
				usageAdjustment(handle, pzH, entityB);
				break;
			case 折旧月份调整:
				depreciationMonthAdjustment(handle, pzH, entityB);
				break;
			case 净残值调整:
				netResidualValueAdjustment(handle, pzH, entityB);
				break;
			case 部门调整:
				deptAdjustment(handle, pzH, entityB);
				break;
			default:
				throw new DataValidateException(String.format("不存在的变更方式： %s", changeMethod.name()));
		}

		String tempStr = String.format("%s 撤销了草稿状态的资产变动单 %s", handle.getSession().getUserName(), tbNo);
		HistoryLevel.Year1.append(handle, tempStr);
		return true;
	}

	/**
	 * 净残值调整
	 *
	 * @param handle   Handle
	 * @param pzH      WarePzhEntity
	 * @param entityB  EntityMany<WarePzbEntity>
	 * @throws DataValidateException
	 * @throws DataValidateException
	 */
	private void netResidualValueAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB)
			throws DataValidateException, DataValidateException {
		// A status of 1 means the document is being applied and the after values are used. A
		// status of 0 means it is being undone and the before values are used. The choice depends
		// only on whether the header still reads as a draft.
		Integer status = pzH.getStatus_() == 0 ? 1 : 0;
		String deptCode = pzH.getDept_code_();
		Boolean changePeriodFinal = pzH.getChange_period_final_();
		// ym is the document's year-month as an integer and is compared with YearMonth_ to split
		// settled months from months still to be depreciated.
		int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
		for (WarePzbEntity entity : entityB) {
			String assetNo = entity.getAsset_no_();
			String afterValue = entity.getAfter_value_();
			String beforeValue = entity.getBefore_value_();

			EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("找不到资产！编号： %s ", assetNo)));
			wareInfo.update(item -> {
				if (status == 1) {
					// The stored after or before text is parsed as a double; text that is not
					// numeric makes Double.valueOf throw NumberFormatException.
					item.setNetSalvage_(Double.valueOf(afterValue));
				} else {
					item.setNetSalvage_(Double.valueOf(beforeValue));
				}
				// SalvageValue_ is rebuilt from the original value and the accumulated
				// depreciation, neither of which this method changes.
				item.setSalvageValue_(item.getOriginalValue_() - item.getDeprecationAmount_());
			});
			// 记录日志
			new SvrWareInfoLogs(handle)
					.setCorpNo(handle.getCorpNo())
					.setDeptCode(deptCode)
					.setUserCode(handle.getUserCode())
					.setAssetNo(assetNo)
					.setAction(status)
					.setActionTime(new Datetime())
					.setTb(TBType.PZ.name())
					.setTbNo(entity.getTb_no_())
					.setIt(entity.getIt_())
					.setRemark(String.format("资产变动单净残值率调整： %s ", status == 1 ? afterValue : beforeValue))
					.save();

			EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 找不到资产折旧总表！", assetNo)));
			// The depreciable total becomes the original value minus the new net salvage; for
			// example, 10000 - 500 gives 9500.
			total.update(item -> item.setAmount_(wareInfo.get().getOriginalValue_() - wareInfo.get().getNetSalvage_()));

			// countAmount sums the months already settled: before ym when change_period_final_ is
			// true, up to and including ym otherwise. The detail query below takes exactly the
			// complementary months.
			double countAmount = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
				where.eq("AssetNo_", assetNo);
				if (changePeriodFinal) {
					where.lt("YearMonth_", ym);
				} else {
					where.lte("YearMonth_", ym);
				}
			}).stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();

			Double amount = total.get().getAmount_();
			EntityMany<WareShareDetailEntity> detail = EntityMany
					.open(handle, WareShareDetailEntity.class, where -> {
						where.eq("AssetNo_", assetNo);
						if (changePeriodFinal) {
							where.gte("YearMonth_", ym);
						} else {
							where.gt("YearMonth_", ym);
						}
					})
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 年月： %s 已结案，不允许变动！", assetNo, ym)));

			// The remaining amount is spread evenly and the last month takes the remainder, so the
			// months add up exactly. For example, 1000 left over 3 months with an average of
			// 333.33 gives 333.33, 333.33 and 333.34.
			double avgAmount = Utils.roundTo((amount - countAmount) / detail.size(), -2);
			double lastAmount = Utils.roundTo(amount - countAmount - (avgAmount * (detail.size() - 1)), -2);
			detail.updateAll(item -> {
				if (item.findRecNo() == detail.size()) {
					item.setAmount_(lastAmount);
				} else {
					item.setAmount_(avgAmount);
				}
			});

			// 同步到分摊成本
			var pluginsOne = PluginsFactory.getPluginsOne(handle, SvrWareShareDetailCost.class);
			// Syncing the cost records happens only when a SvrWareShareDetailCost plugin is
			// installed, and it receives every recalculated month.
			if (pluginsOne.isPresent()) {
				pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
			}
		}

	}


	/**
	 * 折旧月份调整
	 *
	 * @param handle   Handle
	 * @param pzH      WarePzhEntity
	 * @param entityB  EntityMany<WarePzbEntity>
	 * @throws DataValidateException
	 * @throws DataValidateException
	 */
	private void depreciationMonthAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB)
			throws DataValidateException, DataValidateException {
		// As in the other helpers, status 1 applies the after values and status 0 restores the
		// before values.
		Integer status = pzH.getStatus_() == 0 ? 1 : 0;
		String deptCode = pzH.getDept_code_();
		Boolean changePeriodFinal = pzH.getChange_period_final_();
		int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
		for (WarePzbEntity entity : entityB) {
			String assetNo = entity.getAsset_no_();
			// Before and after values are month counts, so text that is not an integer makes
			// Integer.valueOf throw NumberFormatException.
			int beformValue = Integer.valueOf(entity.getBefore_value_());
			int afterValue = Integer.valueOf(entity.getAfter_value_());
			int value = 0;
			if (status == 1) {
				value = afterValue - beformValue;
			} else {
				value = beformValue - afterValue;
			}
			// The change is signed by direction. A confirm from 60 to 66 months gives +6 and its
			// revoke gives -6, while an unchanged count is refused.
			if (value == 0) {
				throw new DataValidateException(String.format("单序： %s ，资产编号： %s ，变动的值不允许等于0！", entity.getIt_(), assetNo));
			}
			EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("找不到资产！编号： %s ", assetNo)));
			Integer deprecationMonth = wareInfo.get().getDeprecationMonth_();
			Integer totalDeprecationMonth = wareInfo.get().getTotalDeprecationMonth_();
			Integer newValue = totalDeprecationMonth + value;
			// The new total must stay above the months already depreciated. With 20 months
			// depreciated and a total of 60, a change of -45 gives 15 and is refused.
			if (newValue <= deprecationMonth) {
				throw new DataValidateException("变动后的折旧月数不允许小于等于已折旧月数！");
			}
			int incOrDecMonth = value;
			wareInfo.update(item -> {
				item.setTotalDeprecationMonth_(newValue);
				// ValueIncMonth_ accumulates the signed change, so a revoke subtracts exactly what
				// the confirm added.
				item.setValueIncMonth_(item.getValueIncMonth_() + incOrDecMonth);
			});
			// 记录日志
			new SvrWareInfoLogs(handle)
					.setCorpNo(handle.getCorpNo())
					.setDeptCode(deptCode)
					.setUserCode(handle.getUserCode())
					.setAssetNo(assetNo)
					.setAction(status)
					.setActionTime(new Datetime())
					.setTb(TBType.PZ.name())
					.setTbNo(entity.getTb_no_())
					.setIt(entity.getIt_())
					.setRemark(String.format("资产变动单折旧月份调整： %s ", status == 1 ? value : -value))
					.save();

			EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 找不到资产折旧总表！", assetNo)));
			total.update(item -> item.setMonth_(newValue));

			EntityMany<WareShareDetailEntity> countDetail = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
				where.eq("AssetNo_", assetNo);
				if (changePeriodFinal) {
					where.lt("YearMonth_", ym);
				} else {
					where.lte("YearMonth_", ym);
				}
			});
			double countAmount = countDetail.stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();
			// detailSize is the number of months still to be depreciated under the new total. With
			// a new total of 66 and 20 settled rows, it is 46.
			int detailSize = newValue - countDetail.size();
			double salvageValue = total.get().getAmount_() - countAmount;
			// The unsettled amount is divided evenly over detailSize months. The last month later
			// receives salvageValue minus detailSize - 1 averages, so the schedule sums exactly.
			double avgAmount = Utils.roundTo(salvageValue / detailSize, -2);
			EntityMany<WareShareDetailEntity> detail = EntityMany
					.open(handle, WareShareDetailEntity.class, where -> {
						where.eq("AssetNo_", assetNo);

						// 本期生效则从当月开始调整，否则从次月开始调整
						if (changePeriodFinal) {
							where.gte("YearMonth_", ym);
						} else {
							where.gt("YearMonth_", ym);
						}
					})
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 年月： %s 已结案，不允许变动！", assetNo, ym)));
			// 平均摊提折旧额
			double amount = Utils.roundTo(salvageValue - (avgAmount * (detailSize - 1)), -2);
			// A longer schedule sets every existing remaining month to the average and then
			// appends incOrDecMonth new months. With 40 rows remaining and a change of +6, 6 rows
			// are appended, and the last appended row carries the remainder.
			if (value > 0) {
				detail.updateAll(item -> {
					item.setAmount_(avgAmount);
				});
				// 同步到分摊成本
				var pluginsOne = PluginsFactory.getPluginsOne(handle, SvrWareShareDetailCost.class);
				if (pluginsOne.isPresent()) {
					pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
				}
				// New months continue from the YearMonth_ of detail's last record, one month at a
				// time, and copy its STuid_, name and account codes. They start untransferred with
				// a blank AccNo_.
				WareShareDetailEntity wareShareDetailEntity = detail.get(detail.size() - 1);
				Datetime yearMonth = new Datetime(wareShareDetailEntity.getYearMonth_());
				List<WareShareDetailEntity> list = new ArrayList<>();
				for (int i = 1; i <= incOrDecMonth; i++) {
					yearMonth = yearMonth.inc(Datetime.DateType.Month, 1);
					WareShareDetailEntity shareDetailEntity = new WareShareDetailEntity();
					shareDetailEntity.setCorpNo_(handle.getCorpNo());
					shareDetailEntity.setYearMonth_(yearMonth.getYearMonth());
					shareDetailEntity.setSTuid_(wareShareDetailEntity.getSTuid_());
					shareDetailEntity.setAssetNo_(assetNo);
					shareDetailEntity.setName_(wareShareDetailEntity.getName_());
					shareDetailEntity.setDrAccCode_(wareShareDetailEntity.getDrAccCode_());
					shareDetailEntity.setCrAccCode_(wareShareDetailEntity.getCrAccCode_());
					shareDetailEntity.setTrans_(false);
					shareDetailEntity.setAccNo_("");
					if (i == incOrDecMonth) {
						shareDetailEntity.setAmount_(amount);
					} else {
						shareDetailEntity.setAmount_(avgAmount);
					}
					list.add(shareDetailEntity);
				}
				detail.insert(list);

				// 同步到分摊成本
				if (pluginsOne.isPresent()) {
					// The appended rows are sent to the plugin's append, while the existing rows
					// went to modify above.
					pluginsOne.get().append(handle, list);
				}
			} else {
				// 移除无用明细
				List<String> list = new ArrayList<>();
				// A shorter schedule deletes every record past position detailSize. For example, a
				// new total of 54 with 20 settled months keeps positions 1 to 34, and the UIDs of
				// the deleted rows are collected for the plugin's delete.
				detail.deleteIf(item -> {
					boolean isDelete = detail.findRecNo(item) > detailSize;
					if (isDelete) {
						list.add(String.valueOf(item.getUID_()));
					}
					return isDelete;
				});
				int size = detail.size();
				detail.updateAll(item -> {
					// After the deletions, the last remaining record takes the remainder and all
					// the others take the average.
					if (item.findRecNo() == size) {
						item.setAmount_(amount);
					} else {
						item.setAmount_(avgAmount);
					}
				});
				// 同步到分摊成本
				var pluginsOne = PluginsFactory.getPluginsOne(handle, SvrWareShareDetailCost.class);
				if (pluginsOne.isPresent()) {
					pluginsOne.get().delete(handle, list);
					pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
				}
			}
		}

	}

	/**
	 * 使用状况调整
	 *
	 * @param handle   Handle
	 * @param pzH      WarePzhEntity
	 * @param entityB  EntityMany<WarePzbEntity>
	 * @throws DataValidateException
	 * @throws DataValidateException
	 */
	private void usageAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {
		String deptCode = pzH.getDept_code_();
		// Status 1 applies the row's after value; status 0 restores its before value.
		Integer status = pzH.getStatus_() == 0 ? 1 : 0;
		for (WarePzbEntity entity : entityB) {
			String assetNo = entity.getAsset_no_();
			EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("找不到资产！编号： %s ", assetNo)));
			// The stored value is an AssetStatus ordinal kept as text and is compared with
			// 停用中.ordinal() below.
			int value = Integer.valueOf(status == 1 ? entity.getAfter_value_() : entity.getBefore_value_());
			// On confirm, any value other than "stopped" is replaced by a status derived from loan
			// state. On revoke, the before-value is restored, and a non-stopped value is derived the
			// same way. A returned loan (RePayTBNo_ set) counts as available.
			if (value != AssetStatus.停用中.ordinal()) {
				if (Utils.isEmpty(wareInfo.get().getOutTBNo_())) {
					value = AssetStatus.可领用.ordinal();
				} else {
					value = AssetStatus.被领用.ordinal();
					if (!Utils.isEmpty(wareInfo.get().getRePayTBNo_())) {
						value = AssetStatus.可领用.ordinal();
					}
				}
			}
			// The derived ordinal is copied into a final local so that the update lambda can
			// capture it.
			int useStatus = value;
			wareInfo.update(item -> item.setUseStatus_(useStatus));
			// 记录日志
			new SvrWareInfoLogs(handle)
					.setCorpNo(handle.getCorpNo())
					.setDeptCode(deptCode)
					.setUserCode(handle.getUserCode())
					.setAssetNo(assetNo)
					.setAction(status)
					.setActionTime(new Datetime())
					.setTb(TBType.PZ.name())
					.setTbNo(entity.getTb_no_())
					.setIt(entity.getIt_())
					.setRemark(String.format("资产变动单使用状况调整： %s ", AssetStatus.values()[useStatus]))
					.save();
		}
	}

	/**
	 * 部门调整
	 *
	 * @param handle   Handle
	 * @param pzH      WarePzhEntity
	 * @param entityB  EntityMany<WarePzbEntity>
	 * @throws DataValidateException
	 * @throws DataValidateException
	 */
	private void deptAdjustment(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB) throws DataValidateException, DataValidateException {
		String deptCode = pzH.getDept_code_();
		Integer status = pzH.getStatus_() == 0 ? 1 : 0;
		int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
		for (WarePzbEntity entity : entityB) {
			String assetNo = entity.getAsset_no_();
			// Both codes are normalised through BigDecimal so that numerically equal texts such as
			// "1000" and "1E+3" compare as the same department and stop the change.
			String afterValue = new BigDecimal(entity.getAfter_value_()).toPlainString();
			String beforeValue = new BigDecimal(entity.getBefore_value_()).toPlainString();
			DataValidateException.stopRun("变更前后部门一致，请重新选择变更后的部门！", afterValue.equals(beforeValue));

			EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("找不到资产！编号： %s ", assetNo)));
			// The asset's own department and its custody department always move together to the
			// same code.
			wareInfo.update(item -> {
				if (status == 1) {
					item.setDeptCode_(afterValue);
					item.setCustodyDeptCode_(afterValue);
				} else {
					item.setDeptCode_(beforeValue);
					item.setCustodyDeptCode_(beforeValue);
				}
			});
			// 记录日志
			new SvrWareInfoLogs(handle)
					.setCorpNo(handle.getCorpNo())
					.setDeptCode(deptCode)
					.setUserCode(handle.getUserCode())
					.setAssetNo(assetNo)
					.setAction(status)
					.setActionTime(new Datetime())
					.setTb(TBType.PZ.name())
					.setTbNo(entity.getTb_no_())
					.setIt(entity.getIt_())
					.setRemark(String.format("资产变动单部门调整:原部门:%s，新部门:%s", beforeValue, afterValue))
					.save();

			// Unlike the other helpers, this one ignores change_period_final_ and re-tags every
			// depreciation month from the document's own month onward. It fails when no such month
			// exists.
			EntityMany<WareShareDetailEntity> detail = EntityMany
					.open(handle, WareShareDetailEntity.class, where -> {
						where.eq("AssetNo_", assetNo);
						where.gte("YearMonth_", ym);
					})
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 年月： %s 已结案，不允许变动！", assetNo, ym)));

			detail.updateAll(item -> {
				if (status == 1) {
					item.setDeptCode_(afterValue);
				} else {
					item.setDeptCode_(beforeValue);
				}
			});
		}
	}


	/**
	 * 原值调整
	 *
	 * @param handle   Handle
	 * @param pzH      WarePzhEntity
	 * @param entityB  EntityMany<WarePzbEntity>
	 * @param isInc    true 为原值增加，false 为原值减少
	 * @throws DataValidateException
	 * @throws DataValidateException
	 */
	private void OriginalValueIncOrDec(IHandle handle, WarePzhEntity pzH, EntityMany<WarePzbEntity> entityB, boolean isInc) throws DataValidateException, DataValidateException {
		String deptCode = pzH.getDept_code_();
		Integer status = pzH.getStatus_() == 0 ? 1 : 0;
		Boolean changePeriodFinal = pzH.getChange_period_final_();
		int ym = Integer.valueOf(pzH.getTb_date_().getYearMonth());
		for (WarePzbEntity entity : entityB) {
			String assetNo = entity.getAsset_no_();
			String afterValue = entity.getAfter_value_();
			String beforeValue = entity.getBefore_value_();
			// The change is signed by direction. A confirmed increase from 10000 to 12000 gives
			// +2000, and its revoke gives -2000.
			double value = 0;
			if (status == 1) {
				value = Double.valueOf(afterValue) - Double.valueOf(beforeValue);
			} else {
				value = Double.valueOf(beforeValue) - Double.valueOf(afterValue);
			}
			// The == comparison binds before ?:. A confirmed increase or a revoked decrease must
			// give a positive value, while a revoked increase or a confirmed decrease must give a
			// negative one, so a zero change is always refused.
			if (isInc == (status == 1) ? value <= 0 : value >= 0) {
				throw new DataValidateException(String.format("单序： %s ，资产编号： %s ，变动的值不允许小于等于0！", entity.getIt_(), assetNo));
			}

			EntityOne<WareInfoEntity> wareInfo = EntityOne.open(handle, WareInfoEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("找不到资产！编号： %s ", assetNo)));
			double newValue = value;
			wareInfo.update(item -> {
				// The net-salvage ratio is taken from the values before the change. Original 10000
				// with net salvage 500 gives 0.05, so raising the original to 12000 makes the net
				// salvage 600.
				double net = Utils.roundTo(item.getNetSalvage_() / item.getOriginalValue_(), -2);
				item.setOriginalValue_(item.getOriginalValue_() + newValue);
				if (isInc) {
					item.setOriginalInc_(item.getOriginalInc_() + newValue);
				} else {
					// On a confirmed decrease the value is negative, so subtracting it makes
					// OriginalDec_ grow by the positive amount; a change of -2000 adds 2000.
					item.setOriginalDec_(item.getOriginalDec_() - newValue);
				}
				item.setNetSalvage_(item.getOriginalValue_() * net);
				item.setSalvageValue_(item.getOriginalValue_() - item.getDeprecationAmount_());
			});
			// 记录日志
			new SvrWareInfoLogs(handle)
					.setCorpNo(handle.getCorpNo())
					.setDeptCode(deptCode)
					.setUserCode(handle.getUserCode())
					.setAssetNo(assetNo)
					.setAction(status)
					.setActionTime(new Datetime())
					.setTb(TBType.PZ.name())
					.setTbNo(entity.getTb_no_())
					.setIt(entity.getIt_())
					.setRemark(String.format("资产变动单原值%s：变动原值： %s ", isInc ? "增加" : "减少", status == 1 ? value : -value))
					.save();

			EntityOne<WareShareTotalEntity> total = EntityOne.open(handle, WareShareTotalEntity.class, assetNo)
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 找不到资产折旧总表！", assetNo)));
			// The depreciable total is rebuilt from the updated asset record as original value
			// minus net salvage.
			total.update(item -> item.setAmount_(wareInfo.get().getOriginalValue_() - wareInfo.get().getNetSalvage_()));

			// 计算已提折旧额
			double deprecationAmount = EntityMany.open(handle, WareShareDetailEntity.class, where -> {
				where.eq("AssetNo_", assetNo);
				if (changePeriodFinal) {
					where.lt("YearMonth_", ym);
				} else {
					where.lte("YearMonth_", ym);
				}
			}).stream().mapToDouble(WareShareDetailEntity::getAmount_).sum();
			// amountTotal minus the already settled depreciation is the amount left to spread over
			// the months selected below.
			double amountTotal = total.get().getAmount_();


			// 残值 = 数据总账 - 已提
			double salvageValue = amountTotal - deprecationAmount;

			EntityMany<WareShareDetailEntity> detail = EntityMany
					.open(handle, WareShareDetailEntity.class, where -> {
						where.eq("AssetNo_", assetNo);

						// 本期生效则从当月开始调整，否则从次月开始调整
						if (changePeriodFinal) {
							where.gte("YearMonth_", ym);
						} else {
							where.gt("YearMonth_", ym);
						}
					})
					.isEmptyThrow(() -> new DataValidateException(String.format("资产编号： %s 年月： %s 已结案，不允许变动！", assetNo, ym)));

			// Each month before the last gets the rounded average, and amount accumulates those
			// averages. The last month therefore gets salvageValue - avgAmount * (size - 1); for
			// example, 1000 over 3 months with an average of 333.33 leaves 333.34.
			int size = detail.size();
			double avgAmount = Utils.roundTo(salvageValue / size, -2);
			double amount = 0;
			for (WareShareDetailEntity item : detail) {
				if (item.findRecNo() == size) {
					item.setAmount_(salvageValue - amount);
				} else {
					item.setAmount_(avgAmount);
				}
				// Each schedule row is posted individually inside the loop instead of through one
				// batch update.
				item.post();
				amount += avgAmount;
			}

			// 同步到分摊成本
			var pluginsOne = PluginsFactory.getPluginsOne(handle, SvrWareShareDetailCost.class);
			if (pluginsOne.isPresent()) {
				pluginsOne.get().modify(handle, detail.stream().collect(Collectors.toList()));
			}
		}
	}

	/**
	 * 作废单据
	 *
	 * @param handle  Handle
	 * @param entityH WarePzhEntity
	 * @param entityB EntityMany<WarePzbEntity>
	 * @param tbNo    String
	 * @return boolean
	 * @throws DataValidateException
	 */
	private boolean updateStatus3(IHandle handle, EntityOne<WarePzhEntity> entityH, EntityMany<WarePzbEntity> entityB,
								  String tbNo) throws DataValidateException {
		WarePzhEntity pzH = entityH.get();
		// Only a draft can be voided: a voided document is refused, and so is one whose final flag
		// is set.
		DataValidateException.stopRun("不可以重复作废单据！", pzH.getStatus_() == -1);
		DataValidateException.stopRun("您不可以直接作废已生效的单据！", pzH.getFinal_());

		// 是否已转总账
		DataValidateException.stopRun(String.format("资产变动单 %s 已抛转到会计总账，不允许作废单据", tbNo), pzH.getTo_acc_() == 1);

		// Voiding changes only the header; body rows, assets and depreciation schedules are left
		// as they are.
		entityH.update(item -> {
			item.setStatus_(-1);
			item.setFinal_(false);
		});
		String tempStr = String.format("%s 作废了草稿状态的资产变动单 %s", handle.getSession().getUserName(), tbNo);
		HistoryLevel.Year1.append(handle, tempStr);
		return true;
	}

	/**
	 * Maps the requested status to a right on ware.tran.bf: -1 to recycle, 0 to cancel and 1 to
	 * finish. Any other status leaves permission false and msg empty, so the call always stops.
	 */
	private void verifyPassport(IHandle handle, int status) throws DataValidateException {
		PassportRecord ps = new PassportRecord(handle, "ware.tran.bf");
		String msg = "";
		boolean permission = false;
		switch (status) {
			case -1:
				permission = ps.isRecycle();
				msg = "作废";
				break;
			case 0:
				permission = ps.isCancel();
				msg = "撤销";
				break;
			case 1:
				permission = ps.isFinish();
				msg = "生效";
				break;
			default:
				break;
		}
		DataValidateException.stopRun(String.format("您没有资产变动单的%s权限，不允许%s！", msg, msg), !permission);
	}

	/**
	 * Lists the confirmed change rows of one asset, each with its document's method, date and
	 * person name. The head of the result carries the asset's class, name, spec and unit.
	 */
	public DataSet changeRecord(IHandle handle, DataRow headIn) throws DataValidateException {
		String assetNo = headIn.getString("AssetNo_");
		DataValidateException.stopRun("资产编号不允许为空！", Utils.isEmpty(assetNo));

		EntityMany<WarePzbEntity> entityB = EntityMany.open(handle, WarePzbEntity.class, where -> {
			where.eq("asset_no_", assetNo);
			where.eq("final_", true);
		});
		DataSet dataOut = new DataSet();
		dataOut.head().setValue("asset_no_", assetNo);
		// An asset with no final rows returns only the head, which holds the asset number.
		if (entityB.isEmpty()) {
			return dataOut.setOk();
		}
		Set<String> set = entityB.stream().map(WarePzbEntity::getTb_no_).collect(Collectors.toSet());
		if (Utils.isEmpty(set)) {
			return dataOut.setOk();
		}
		// Only final headers are loaded. When none of the referenced documents is final, the call
		// fails instead of returning an empty list.
		EntityMany<WarePzhEntity> entityH = EntityMany.open(handle, WarePzhEntity.class, where -> where.in("tb_no_", set).eq("final_", true))
				.isEmptyThrow(() -> new DataValidateException("找不到资产变动单对应的单头记录！"));

		DataSet dsB = entityB.dataSet().disableStorage();
		DataSet dsH = entityH.dataSet().disableStorage();
		BatchCache<WareClassEntity> wareClass = EntityQuery.findBatch(handle, WareClassEntity.class);
		BatchCache<PhrEntity> phr = EntityQuery.findBatch(handle, PhrEntity.class);
		// Class, name, spec and unit in the head come from whichever body record dsB is positioned
		// on when opened, taken as representative of the asset.
		var current = dsB.current();
		var head=dataOut.head();
		head.setValue("class_name_",
				wareClass.getOrDefault(WareClassEntity::getClassName_,
						current.getString("class_code_")));
		head
				.setValue("ware_name_",
						wareClass.getOrDefault(WareClassEntity::getWareName_,
								current.getString("class_code_")));
		head.setValue("ware_spec_", current.getString("ware_spec_"));
		head.setValue("unit_", current.getString("unit_"));
		for (dsB.first(); dsB.fetch(); ) {
			dataOut.append().copyRecord(dsB.current(), "tb_no_", "it_", "before_value_", "after_value_", "remark_");
			String tbNo = dataOut.getString("tb_no_");
			// A row whose header is not among the final headers keeps only the copied body fields,
			// without change_method_, tb_date_ or a person name.
			if (dsH.locate("tb_no_", tbNo)) {
				WarePzhEntity.ChangeMethodEnum changeMethod = dsH.getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
				dataOut.setValue("change_method_", changeMethod);
				dataOut.setValue("tb_date_", dsH.getString("tb_date_"));
				// user_code_ in the output holds the person's name, not the code.
				dataOut.setValue("user_code_", phr.getOrDefault(site.obvoro.common.hr.entity.PhrEntity::getName_, dsH.getString("user_code_")));
				/* 使用状况调整 */
				if (changeMethod == WarePzhEntity.ChangeMethodEnum.使用状况调整) {
					// For 使用状况调整 the stored ordinals are replaced by AssetStatus names so that the
					// history reads as status labels.
					dataOut.setValue("before_value_", dsB.getEnum("before_value_", AssetStatus.class).name());
					dataOut.setValue("after_value_", dsB.getEnum("after_value_", AssetStatus.class).name());
				}
			}
		}
		return dataOut.setOk();
	}
}
