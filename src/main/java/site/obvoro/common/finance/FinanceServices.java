/*
 * Holds the ServiceSign constants through which callers name finance service methods, one public
 * static nested class per service. Each sign is built from a "Service.method" string. Apart from
 * SvrCheckCRInvoice, each nested class is named after the part before the dot, and each field
 * after the part after it, keeping its case and underscores. The constants are static and final,
 * so a nested class creates its signs once, when it is first loaded, and nothing else is kept
 * here.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * The finance services that forms call, one sign per service method.
 */
public class FinanceServices {

    /**
     * Ten signs. Five of the names (deleteBody, download, save, search, updateStatus) recur in
     * SvrARCashApply; importCP, searchPFCanToAP, selectSourceToAP, sourcePFToAP and updateFlowH_B
     * appear only here.
     */
    public static class SvrAPCashApply {
        public static final ServiceSign deleteBody = new ServiceSign("SvrAPCashApply.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrAPCashApply.download");
        public static final ServiceSign importCP = new ServiceSign("SvrAPCashApply.importCP");
        public static final ServiceSign save = new ServiceSign("SvrAPCashApply.save");
        public static final ServiceSign search = new ServiceSign("SvrAPCashApply.search");
        public static final ServiceSign searchPFCanToAP = new ServiceSign("SvrAPCashApply.searchPFCanToAP");
        public static final ServiceSign selectSourceToAP = new ServiceSign("SvrAPCashApply.selectSourceToAP");
        public static final ServiceSign sourcePFToAP = new ServiceSign("SvrAPCashApply.sourcePFToAP");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrAPCashApply.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrAPCashApply.updateStatus");
    }

    /**
     * Ten signs. Besides the five names shared with SvrAPCashApply, it holds createARList,
     * createRF, importCR, sourceRFToAR and updateStatusAll, which has no AP-side form.
     */
    public static class SvrARCashApply {
        public static final ServiceSign createARList = new ServiceSign("SvrARCashApply.createARList");
        public static final ServiceSign createRF = new ServiceSign("SvrARCashApply.createRF");
        public static final ServiceSign deleteBody = new ServiceSign("SvrARCashApply.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrARCashApply.download");
        public static final ServiceSign importCR = new ServiceSign("SvrARCashApply.importCR");
        public static final ServiceSign save = new ServiceSign("SvrARCashApply.save");
        public static final ServiceSign search = new ServiceSign("SvrARCashApply.search");
        public static final ServiceSign sourceRFToAR = new ServiceSign("SvrARCashApply.sourceRFToAR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrARCashApply.updateStatus");
        public static final ServiceSign updateStatusAll = new ServiceSign("SvrARCashApply.updateStatusAll");
    }

    /**
     * Four signs: append, delete, search and takeEffect. The last three recur in SvrAcCpInit,
     * SvrAcCpPerInit and SvrAcCrInit.
     */
    public static class SvrAcBankInit {
        public static final ServiceSign append = new ServiceSign("SvrAcBankInit.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcBankInit.delete");
        public static final ServiceSign search = new ServiceSign("SvrAcBankInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcBankInit.takeEffect");
    }

    /**
     * Only modify and search, with no append or delete sign.
     */
    public static class SvrAcBusiness {
        public static final ServiceSign modify = new ServiceSign("SvrAcBusiness.modify");
        public static final ServiceSign search = new ServiceSign("SvrAcBusiness.search");
    }

    /**
     * Four signs. The add method here is appendAcSupInit rather than append, so the name used for
     * SvrAcBankInit does not carry over.
     */
    public static class SvrAcCpInit {
        public static final ServiceSign appendAcSupInit = new ServiceSign("SvrAcCpInit.appendAcSupInit");
        public static final ServiceSign delete = new ServiceSign("SvrAcCpInit.delete");
        public static final ServiceSign search = new ServiceSign("SvrAcCpInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcCpInit.takeEffect");
    }

    /**
     * Five signs: the four names of SvrAcBankInit plus importInit.
     */
    public static class SvrAcCpPerInit {
        public static final ServiceSign append = new ServiceSign("SvrAcCpPerInit.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcCpPerInit.delete");
        public static final ServiceSign importInit = new ServiceSign("SvrAcCpPerInit.importInit");
        public static final ServiceSign search = new ServiceSign("SvrAcCpPerInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcCpPerInit.takeEffect");
    }

    /**
     * Mirrors SvrAcCpInit, with appendAcCusInit where that class has appendAcSupInit.
     */
    public static class SvrAcCrInit {
        public static final ServiceSign appendAcCusInit = new ServiceSign("SvrAcCrInit.appendAcCusInit");
        public static final ServiceSign delete = new ServiceSign("SvrAcCrInit.delete");
        public static final ServiceSign search = new ServiceSign("SvrAcCrInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcCrInit.takeEffect");
    }

    /**
     * Nine signs. Four of them carry AcGeneralInit in the method part (appendAcGeneralInit,
     * deleteAcGeneralInit, deleteAllAcGeneralInit, downloadAcGeneralInit); exportAppend,
     * exportData, exportDownload, generalSave and stockImport do not.
     */
    public static class SvrAcGeneralInit {
        public static final ServiceSign appendAcGeneralInit = new ServiceSign("SvrAcGeneralInit.appendAcGeneralInit");
        public static final ServiceSign deleteAcGeneralInit = new ServiceSign("SvrAcGeneralInit.deleteAcGeneralInit");
        public static final ServiceSign deleteAllAcGeneralInit = new ServiceSign("SvrAcGeneralInit.deleteAllAcGeneralInit");
        public static final ServiceSign downloadAcGeneralInit = new ServiceSign("SvrAcGeneralInit.downloadAcGeneralInit");
        public static final ServiceSign exportAppend = new ServiceSign("SvrAcGeneralInit.exportAppend");
        public static final ServiceSign exportData = new ServiceSign("SvrAcGeneralInit.exportData");
        public static final ServiceSign exportDownload = new ServiceSign("SvrAcGeneralInit.exportDownload");
        public static final ServiceSign generalSave = new ServiceSign("SvrAcGeneralInit.generalSave");
        public static final ServiceSign stockImport = new ServiceSign("SvrAcGeneralInit.stockImport");
    }

    /**
     * Four signs: append, delete, modify and search.
     */
    public static class SvrAcReceivableOffset {
        public static final ServiceSign append = new ServiceSign("SvrAcReceivableOffset.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcReceivableOffset.delete");
        public static final ServiceSign modify = new ServiceSign("SvrAcReceivableOffset.modify");
        public static final ServiceSign search = new ServiceSign("SvrAcReceivableOffset.search");
    }

    /**
     * Five signs. The class name and its strings keep the spelling SvrAcSuceesion, the same
     * spelling SvrPresetFactor.suceesionAppend uses, so a text search must use that form.
     */
    public static class SvrAcSuceesion {
        public static final ServiceSign append = new ServiceSign("SvrAcSuceesion.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcSuceesion.delete");
        public static final ServiceSign downloadClass = new ServiceSign("SvrAcSuceesion.downloadClass");
        public static final ServiceSign downloadPresetClass = new ServiceSign("SvrAcSuceesion.downloadPresetClass");
        public static final ServiceSign search = new ServiceSign("SvrAcSuceesion.search");
    }

    /**
     * Only search.
     */
    public static class SvrAccBookAll {
        public static final ServiceSign search = new ServiceSign("SvrAccBookAll.search");
    }

    /**
     * Three signs: append, modify and search, with no delete.
     */
    public static class SvrAccountingItem {
        public static final ServiceSign append = new ServiceSign("SvrAccountingItem.append");
        public static final ServiceSign modify = new ServiceSign("SvrAccountingItem.modify");
        public static final ServiceSign search = new ServiceSign("SvrAccountingItem.search");
    }

    /**
     * Five signs; appendAll and appendFill sit beside the plain append.
     */
    public static class SvrAccountingObj {
        public static final ServiceSign append = new ServiceSign("SvrAccountingObj.append");
        public static final ServiceSign appendAll = new ServiceSign("SvrAccountingObj.appendAll");
        public static final ServiceSign appendFill = new ServiceSign("SvrAccountingObj.appendFill");
        public static final ServiceSign modify = new ServiceSign("SvrAccountingObj.modify");
        public static final ServiceSign search = new ServiceSign("SvrAccountingObj.search");
    }

    /**
     * Seven signs, with selectCP and selectCR as the two select methods.
     */
    public static class SvrArApOffset {
        public static final ServiceSign deleteBody = new ServiceSign("SvrArApOffset.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrArApOffset.download");
        public static final ServiceSign save = new ServiceSign("SvrArApOffset.save");
        public static final ServiceSign search = new ServiceSign("SvrArApOffset.search");
        public static final ServiceSign selectCP = new ServiceSign("SvrArApOffset.selectCP");
        public static final ServiceSign selectCR = new ServiceSign("SvrArApOffset.selectCR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrArApOffset.updateStatus");
    }

    /**
     * Eight signs: createAP, createAccBook, exportAppend and settleAccounts next to append,
     * delete, modify and search.
     */
    public static class SvrArBill {
        public static final ServiceSign append = new ServiceSign("SvrArBill.append");
        public static final ServiceSign createAP = new ServiceSign("SvrArBill.createAP");
        public static final ServiceSign createAccBook = new ServiceSign("SvrArBill.createAccBook");
        public static final ServiceSign delete = new ServiceSign("SvrArBill.delete");
        public static final ServiceSign exportAppend = new ServiceSign("SvrArBill.exportAppend");
        public static final ServiceSign modify = new ServiceSign("SvrArBill.modify");
        public static final ServiceSign search = new ServiceSign("SvrArBill.search");
        public static final ServiceSign settleAccounts = new ServiceSign("SvrArBill.settleAccounts");
    }

    /**
     * Four signs: append, modify, reload and search.
     */
    public static class SvrAssetsFormula {
        public static final ServiceSign append = new ServiceSign("SvrAssetsFormula.append");
        public static final ServiceSign modify = new ServiceSign("SvrAssetsFormula.modify");
        public static final ServiceSign reload = new ServiceSign("SvrAssetsFormula.reload");
        public static final ServiceSign search = new ServiceSign("SvrAssetsFormula.search");
    }

    /**
     * Only search.
     */
    public static class SvrBalanceSheet {
        public static final ServiceSign search = new ServiceSign("SvrBalanceSheet.search");
    }

    /**
     * Six signs: change, deleteBody, download, save, search and updateStatus. SvrBmChange,
     * SvrCpChange and SvrCrChange declare the same set.
     */
    public static class SvrBankAdjust {
        public static final ServiceSign change = new ServiceSign("SvrBankAdjust.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrBankAdjust.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrBankAdjust.download");
        public static final ServiceSign save = new ServiceSign("SvrBankAdjust.save");
        public static final ServiceSign search = new ServiceSign("SvrBankAdjust.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrBankAdjust.updateStatus");
    }

    /**
     * Five signs. ApprovalDA starts with a capital and its string keeps it, unlike append, delete,
     * modify and search here.
     */
    public static class SvrBankExchangeAdjust {
        public static final ServiceSign ApprovalDA = new ServiceSign("SvrBankExchangeAdjust.ApprovalDA");
        public static final ServiceSign append = new ServiceSign("SvrBankExchangeAdjust.append");
        public static final ServiceSign delete = new ServiceSign("SvrBankExchangeAdjust.delete");
        public static final ServiceSign modify = new ServiceSign("SvrBankExchangeAdjust.modify");
        public static final ServiceSign search = new ServiceSign("SvrBankExchangeAdjust.search");
    }

    /**
     * The six names of SvrBankAdjust, prefixed SvrBmChange.
     */
    public static class SvrBmChange {
        public static final ServiceSign change = new ServiceSign("SvrBmChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrBmChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrBmChange.download");
        public static final ServiceSign save = new ServiceSign("SvrBmChange.save");
        public static final ServiceSign search = new ServiceSign("SvrBmChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrBmChange.updateStatus");
    }

    /**
     * Eleven signs. download, search, updateApplyStatus and updateStatus are shared with
     * SvrCRInvoiceApply; append, createByCP, importCP, importDetailCP, modify, selectCP and
     * selectDetail appear only here.
     */
    public static class SvrCPInvoiceApply {
        public static final ServiceSign append = new ServiceSign("SvrCPInvoiceApply.append");
        public static final ServiceSign createByCP = new ServiceSign("SvrCPInvoiceApply.createByCP");
        public static final ServiceSign download = new ServiceSign("SvrCPInvoiceApply.download");
        public static final ServiceSign importCP = new ServiceSign("SvrCPInvoiceApply.importCP");
        public static final ServiceSign importDetailCP = new ServiceSign("SvrCPInvoiceApply.importDetailCP");
        public static final ServiceSign modify = new ServiceSign("SvrCPInvoiceApply.modify");
        public static final ServiceSign search = new ServiceSign("SvrCPInvoiceApply.search");
        public static final ServiceSign selectCP = new ServiceSign("SvrCPInvoiceApply.selectCP");
        public static final ServiceSign selectDetail = new ServiceSign("SvrCPInvoiceApply.selectDetail");
        public static final ServiceSign updateApplyStatus = new ServiceSign("SvrCPInvoiceApply.updateApplyStatus");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCPInvoiceApply.updateStatus");
    }

    /**
     * Five signs; createIFByCP is the one name not found in SvrCPInvoiceApply.
     */
    public static class SvrCRInvoiceApply {
        public static final ServiceSign createIFByCP = new ServiceSign("SvrCRInvoiceApply.createIFByCP");
        public static final ServiceSign download = new ServiceSign("SvrCRInvoiceApply.download");
        public static final ServiceSign search = new ServiceSign("SvrCRInvoiceApply.search");
        public static final ServiceSign updateApplyStatus = new ServiceSign("SvrCRInvoiceApply.updateApplyStatus");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCRInvoiceApply.updateStatus");
    }

    /**
     * Two signs: getAccType and search.
     */
    public static class SvrCashBankJournal {
        public static final ServiceSign getAccType = new ServiceSign("SvrCashBankJournal.getAccType");
        public static final ServiceSign search = new ServiceSign("SvrCashBankJournal.search");
    }

    /**
     * Two signs: queryDetails and search.
     */
    public static class SvrCashBookAll {
        public static final ServiceSign queryDetails = new ServiceSign("SvrCashBookAll.queryDetails");
        public static final ServiceSign search = new ServiceSign("SvrCashBookAll.search");
    }

    /**
     * Five signs; collectBranch and importNew sit beside append, modify and search.
     */
    public static class SvrCashFlow {
        public static final ServiceSign append = new ServiceSign("SvrCashFlow.append");
        public static final ServiceSign collectBranch = new ServiceSign("SvrCashFlow.collectBranch");
        public static final ServiceSign importNew = new ServiceSign("SvrCashFlow.importNew");
        public static final ServiceSign modify = new ServiceSign("SvrCashFlow.modify");
        public static final ServiceSign search = new ServiceSign("SvrCashFlow.search");
    }

    /**
     * Only search.
     */
    public static class SvrCashFlowAmount {
        public static final ServiceSign search = new ServiceSign("SvrCashFlowAmount.search");
    }

    /**
     * Three signs (change, download, search), a subset of the six that SvrBankAdjust declares.
     */
    public static class SvrChangeAll {
        public static final ServiceSign change = new ServiceSign("SvrChangeAll.change");
        public static final ServiceSign download = new ServiceSign("SvrChangeAll.download");
        public static final ServiceSign search = new ServiceSign("SvrChangeAll.search");
    }

    /**
     * Only append.
     */
    public static class SvrChargeCamera {
        public static final ServiceSign append = new ServiceSign("SvrChargeCamera.append");
    }

    /**
     * Nine signs: the six shared with SvrChargeType (append, download, downloadPermission, modify,
     * savePermission, search) plus getClassName, partMoveFix and searchByFC.
     */
    public static class SvrChargeClass {
        public static final ServiceSign append = new ServiceSign("SvrChargeClass.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeClass.download");
        public static final ServiceSign downloadPermission = new ServiceSign("SvrChargeClass.downloadPermission");
        public static final ServiceSign getClassName = new ServiceSign("SvrChargeClass.getClassName");
        public static final ServiceSign modify = new ServiceSign("SvrChargeClass.modify");
        public static final ServiceSign partMoveFix = new ServiceSign("SvrChargeClass.partMoveFix");
        public static final ServiceSign savePermission = new ServiceSign("SvrChargeClass.savePermission");
        public static final ServiceSign search = new ServiceSign("SvrChargeClass.search");
        public static final ServiceSign searchByFC = new ServiceSign("SvrChargeClass.searchByFC");
    }

    /**
     * Only search.
     */
    public static class SvrChargeImageManage {
        public static final ServiceSign search = new ServiceSign("SvrChargeImageManage.search");
    }

    /**
     * Only search.
     */
    public static class SvrChargeInOut {
        public static final ServiceSign search = new ServiceSign("SvrChargeInOut.search");
    }

    /**
     * Two signs: search and searchReport.
     */
    public static class SvrChargeInfo {
        public static final ServiceSign search = new ServiceSign("SvrChargeInfo.search");
        public static final ServiceSign searchReport = new ServiceSign("SvrChargeInfo.searchReport");
    }

    /**
     * Three signs; clearImportData sits next to append and search.
     */
    public static class SvrChargeInventory {
        public static final ServiceSign append = new ServiceSign("SvrChargeInventory.append");
        public static final ServiceSign clearImportData = new ServiceSign("SvrChargeInventory.clearImportData");
        public static final ServiceSign search = new ServiceSign("SvrChargeInventory.search");
    }

    /**
     * Thirteen signs, the most of any Charge group. Both updateFlowH_B and update_status are here,
     * and each field matches its string exactly, underscore included.
     */
    public static class SvrChargeReimbursed {
        public static final ServiceSign append = new ServiceSign("SvrChargeReimbursed.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrChargeReimbursed.appendBody");
        public static final ServiceSign appendBodyCamera = new ServiceSign("SvrChargeReimbursed.appendBodyCamera");
        public static final ServiceSign createER = new ServiceSign("SvrChargeReimbursed.createER");
        public static final ServiceSign deleteBody = new ServiceSign("SvrChargeReimbursed.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrChargeReimbursed.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrChargeReimbursed.downloadBody");
        public static final ServiceSign modify = new ServiceSign("SvrChargeReimbursed.modify");
        public static final ServiceSign modifyBody = new ServiceSign("SvrChargeReimbursed.modifyBody");
        public static final ServiceSign search = new ServiceSign("SvrChargeReimbursed.search");
        public static final ServiceSign selectSourceToPF = new ServiceSign("SvrChargeReimbursed.selectSourceToPF");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrChargeReimbursed.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeReimbursed.update_status");
    }

    /**
     * Five signs: append, download, modify, search and update_status. SvrChargeTranBL has the same
     * names.
     */
    public static class SvrChargeTranAT {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranAT.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranAT.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranAT.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranAT.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranAT.update_status");
    }

    /**
     * The five names of SvrChargeTranAT plus getDetailData.
     */
    public static class SvrChargeTranAU {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranAU.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranAU.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranAU.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranAU.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranAU.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranAU.update_status");
    }

    /**
     * The same five names as SvrChargeTranAT, each prefixed SvrChargeTranBL.
     */
    public static class SvrChargeTranBL {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranBL.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranBL.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranBL.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranBL.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranBL.update_status");
    }

    /**
     * Eight signs: the five of SvrChargeTranAT plus appendBU, searchBU and updateFlowH_B.
     */
    public static class SvrChargeTranBU {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranBU.append");
        public static final ServiceSign appendBU = new ServiceSign("SvrChargeTranBU.appendBU");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranBU.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranBU.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranBU.search");
        public static final ServiceSign searchBU = new ServiceSign("SvrChargeTranBU.searchBU");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrChargeTranBU.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranBU.update_status");
    }

    /**
     * Seven signs. There is no plain append: the add method is appendHead, as in SvrChargeTranRM,
     * and searchFC sits beside search.
     */
    public static class SvrChargeTranFC {
        public static final ServiceSign appendHead = new ServiceSign("SvrChargeTranFC.appendHead");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranFC.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranFC.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranFC.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranFC.search");
        public static final ServiceSign searchFC = new ServiceSign("SvrChargeTranFC.searchFC");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranFC.update_status");
    }

    /**
     * Six signs: appendHead, download, getDetailData, modify, search and update_status.
     */
    public static class SvrChargeTranRM {
        public static final ServiceSign appendHead = new ServiceSign("SvrChargeTranRM.appendHead");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranRM.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranRM.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranRM.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranRM.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranRM.update_status");
    }

    /**
     * Six signs, each of which also appears in SvrChargeClass.
     */
    public static class SvrChargeType {
        public static final ServiceSign append = new ServiceSign("SvrChargeType.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeType.download");
        public static final ServiceSign downloadPermission = new ServiceSign("SvrChargeType.downloadPermission");
        public static final ServiceSign modify = new ServiceSign("SvrChargeType.modify");
        public static final ServiceSign savePermission = new ServiceSign("SvrChargeType.savePermission");
        public static final ServiceSign search = new ServiceSign("SvrChargeType.search");
    }

    /**
     * Four signs whose strings follow this class name. SvrCheckCRInvoice uses the same four field
     * names but gives them strings of other services.
     */
    public static class SvrCheckCPInvoiceBase {
        public static final ServiceSign addDetail = new ServiceSign("SvrCheckCPInvoiceBase.addDetail");
        public static final ServiceSign endDetail = new ServiceSign("SvrCheckCPInvoiceBase.endDetail");
        public static final ServiceSign finishDetail = new ServiceSign("SvrCheckCPInvoiceBase.finishDetail");
        public static final ServiceSign search = new ServiceSign("SvrCheckCPInvoiceBase.search");
    }

    /** 销项发票核对: each method is its own service bean (SvrCheckCRInvoiceAdd ...), run by execute. */
    public static class SvrCheckCRInvoice {
        /**
         * The field names follow SvrCheckCPInvoiceBase but the strings do not. All four end in
         * execute and differ in the service part (the Add, End, Finish and Search suffixes), so
         * here the field name cannot be read off the string.
         */
        public static final ServiceSign addDetail = new ServiceSign("SvrCheckCRInvoiceAdd.execute");
        public static final ServiceSign endDetail = new ServiceSign("SvrCheckCRInvoiceEnd.execute");
        public static final ServiceSign finishDetail = new ServiceSign("SvrCheckCRInvoiceFinish.execute");
        public static final ServiceSign search = new ServiceSign("SvrCheckCRInvoiceSearch.execute");
    }

    /**
     * Seven signs; auditStatus, disableStatus and reAuditStatus are three separate signs rather
     * than one status update.
     */
    public static class SvrCollectionRegister {
        public static final ServiceSign append = new ServiceSign("SvrCollectionRegister.append");
        public static final ServiceSign auditStatus = new ServiceSign("SvrCollectionRegister.auditStatus");
        public static final ServiceSign disableStatus = new ServiceSign("SvrCollectionRegister.disableStatus");
        public static final ServiceSign download = new ServiceSign("SvrCollectionRegister.download");
        public static final ServiceSign modify = new ServiceSign("SvrCollectionRegister.modify");
        public static final ServiceSign reAuditStatus = new ServiceSign("SvrCollectionRegister.reAuditStatus");
        public static final ServiceSign search = new ServiceSign("SvrCollectionRegister.search");
    }

    /**
     * Four signs whose method names are the four public service methods of BillTypeService:
     * append, delete, modify and search.
     */
    public static class SvrCpBillType {
        public static final ServiceSign append = new ServiceSign("SvrCpBillType.append");
        public static final ServiceSign delete = new ServiceSign("SvrCpBillType.delete");
        public static final ServiceSign modify = new ServiceSign("SvrCpBillType.modify");
        public static final ServiceSign search = new ServiceSign("SvrCpBillType.search");
    }

    /**
     * The six names of SvrBankAdjust, prefixed SvrCpChange.
     */
    public static class SvrCpChange {
        public static final ServiceSign change = new ServiceSign("SvrCpChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrCpChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrCpChange.download");
        public static final ServiceSign save = new ServiceSign("SvrCpChange.save");
        public static final ServiceSign search = new ServiceSign("SvrCpChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCpChange.updateStatus");
    }

    /**
     * The same four names as SvrCpBillType, prefixed SvrCrBillType, again matching
     * BillTypeService's public methods.
     */
    public static class SvrCrBillType {
        public static final ServiceSign append = new ServiceSign("SvrCrBillType.append");
        public static final ServiceSign delete = new ServiceSign("SvrCrBillType.delete");
        public static final ServiceSign modify = new ServiceSign("SvrCrBillType.modify");
        public static final ServiceSign search = new ServiceSign("SvrCrBillType.search");
    }

    /**
     * The six names of SvrBankAdjust again, prefixed SvrCrChange.
     */
    public static class SvrCrChange {
        public static final ServiceSign change = new ServiceSign("SvrCrChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrCrChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrCrChange.download");
        public static final ServiceSign save = new ServiceSign("SvrCrChange.save");
        public static final ServiceSign search = new ServiceSign("SvrCrChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCrChange.updateStatus");
    }

    /** 币别汇率维护 */
    public static class SvrCurrencyRate {
        /**
         * If the methods behind these signs change currencyh rows, CurrencyRate keeps serving its
         * Redis copy until CurrencyRate.del runs for the corporation. Its load reads only rows
         * with Disable_=0.
         */
        public static final ServiceSign append = new ServiceSign("SvrCurrencyRate.append");
        public static final ServiceSign download = new ServiceSign("SvrCurrencyRate.download");
        public static final ServiceSign modify = new ServiceSign("SvrCurrencyRate.modify");
        public static final ServiceSign search = new ServiceSign("SvrCurrencyRate.search");
        public static final ServiceSign updateDisable = new ServiceSign("SvrCurrencyRate.updateDisable");
    }

    /**
     * Seven signs; sendBill and replyMessage sit beside decisive, download, downloadBCDetails,
     * getCusARDetail and search.
     */
    public static class SvrCusARBill {
        public static final ServiceSign decisive = new ServiceSign("SvrCusARBill.decisive");
        public static final ServiceSign download = new ServiceSign("SvrCusARBill.download");
        public static final ServiceSign downloadBCDetails = new ServiceSign("SvrCusARBill.downloadBCDetails");
        public static final ServiceSign getCusARDetail = new ServiceSign("SvrCusARBill.getCusARDetail");
        public static final ServiceSign replyMessage = new ServiceSign("SvrCusARBill.replyMessage");
        public static final ServiceSign search = new ServiceSign("SvrCusARBill.search");
        public static final ServiceSign sendBill = new ServiceSign("SvrCusARBill.sendBill");
    }

    /**
     * Only search.
     */
    public static class SvrExpenseDetails {
        public static final ServiceSign search = new ServiceSign("SvrExpenseDetails.search");
    }

    /**
     * Only search; the string keeps the class name's spelling.
     */
    public static class SvrGeneralIedger {
        public static final ServiceSign search = new ServiceSign("SvrGeneralIedger.search");
    }

    /**
     * Nine signs; createVPList and createVRVP sit next to append, appendBody, download, modify,
     * search, searchCheck and updateFlowH_B.
     */
    public static class SvrInvoiceInfo {
        public static final ServiceSign append = new ServiceSign("SvrInvoiceInfo.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrInvoiceInfo.appendBody");
        public static final ServiceSign createVPList = new ServiceSign("SvrInvoiceInfo.createVPList");
        public static final ServiceSign createVRVP = new ServiceSign("SvrInvoiceInfo.createVRVP");
        public static final ServiceSign download = new ServiceSign("SvrInvoiceInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrInvoiceInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrInvoiceInfo.search");
        public static final ServiceSign searchCheck = new ServiceSign("SvrInvoiceInfo.searchCheck");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrInvoiceInfo.updateFlowH_B");
    }

    /**
     * Only search.
     */
    public static class SvrItemBookAll {
        public static final ServiceSign search = new ServiceSign("SvrItemBookAll.search");
    }

    /**
     * Only search, with the same spelling as SvrGeneralIedger.
     */
    public static class SvrItemGeneralIedger {
        public static final ServiceSign search = new ServiceSign("SvrItemGeneralIedger.search");
    }

    /**
     * Only search.
     */
    public static class SvrItemSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrItemSubsidiaryLedger.search");
    }

    /**
     * Only search.
     */
    public static class SvrMultiColumnAccount {
        public static final ServiceSign search = new ServiceSign("SvrMultiColumnAccount.search");
    }

    /**
     * Only search.
     */
    public static class SvrObjBookAll {
        public static final ServiceSign search = new ServiceSign("SvrObjBookAll.search");
    }

    /**
     * Only search, spelled like the other two GeneralIedger classes.
     */
    public static class SvrObjGeneralIedger {
        public static final ServiceSign search = new ServiceSign("SvrObjGeneralIedger.search");
    }

    /**
     * Only search.
     */
    public static class SvrObjSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrObjSubsidiaryLedger.search");
    }

    /**
     * Two signs, search and update_finish, the same pair as SvrPlanTranFB.
     */
    public static class SvrPlanTranDC {
        public static final ServiceSign search = new ServiceSign("SvrPlanTranDC.search");
        public static final ServiceSign update_finish = new ServiceSign("SvrPlanTranDC.update_finish");
    }

    /**
     * The same pair as SvrPlanTranDC, prefixed SvrPlanTranFB.
     */
    public static class SvrPlanTranFB {
        public static final ServiceSign search = new ServiceSign("SvrPlanTranFB.search");
        public static final ServiceSign update_finish = new ServiceSign("SvrPlanTranFB.update_finish");
    }

    /**
     * Nine signs. The four factor-prefixed ones (factorAppend, factorDelete, factorModify,
     * factorSearch) parallel the plain append, delete, modify and search, and suceesionAppend
     * makes the ninth.
     */
    public static class SvrPresetFactor {
        public static final ServiceSign append = new ServiceSign("SvrPresetFactor.append");
        public static final ServiceSign delete = new ServiceSign("SvrPresetFactor.delete");
        public static final ServiceSign factorAppend = new ServiceSign("SvrPresetFactor.factorAppend");
        public static final ServiceSign factorDelete = new ServiceSign("SvrPresetFactor.factorDelete");
        public static final ServiceSign factorModify = new ServiceSign("SvrPresetFactor.factorModify");
        public static final ServiceSign factorSearch = new ServiceSign("SvrPresetFactor.factorSearch");
        public static final ServiceSign modify = new ServiceSign("SvrPresetFactor.modify");
        public static final ServiceSign search = new ServiceSign("SvrPresetFactor.search");
        public static final ServiceSign suceesionAppend = new ServiceSign("SvrPresetFactor.suceesionAppend");
    }

    /**
     * Two signs: profitLossVoucher and search.
     */
    public static class SvrProfitLossCarry {
        public static final ServiceSign profitLossVoucher = new ServiceSign("SvrProfitLossCarry.profitLossVoucher");
        public static final ServiceSign search = new ServiceSign("SvrProfitLossCarry.search");
    }

    /**
     * Only search.
     */
    public static class SvrProfitStatement {
        public static final ServiceSign search = new ServiceSign("SvrProfitStatement.search");
    }

    /**
     * Four signs: append, importNewTwo, modify and search.
     */
    public static class SvrProfitStatementMaintain {
        public static final ServiceSign append = new ServiceSign("SvrProfitStatementMaintain.append");
        public static final ServiceSign importNewTwo = new ServiceSign("SvrProfitStatementMaintain.importNewTwo");
        public static final ServiceSign modify = new ServiceSign("SvrProfitStatementMaintain.modify");
        public static final ServiceSign search = new ServiceSign("SvrProfitStatementMaintain.search");
    }

    /**
     * Six signs: the SvrBankAdjust set with selectSrc in place of change.
     */
    public static class SvrPsiAdjust {
        public static final ServiceSign deleteBody = new ServiceSign("SvrPsiAdjust.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrPsiAdjust.download");
        public static final ServiceSign save = new ServiceSign("SvrPsiAdjust.save");
        public static final ServiceSign search = new ServiceSign("SvrPsiAdjust.search");
        public static final ServiceSign selectSrc = new ServiceSign("SvrPsiAdjust.selectSrc");
        public static final ServiceSign updateStatus = new ServiceSign("SvrPsiAdjust.updateStatus");
    }

    /**
     * Three signs: download, downloadDetail and search.
     */
    public static class SvrQFConversion {
        public static final ServiceSign download = new ServiceSign("SvrQFConversion.download");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrQFConversion.downloadDetail");
        public static final ServiceSign search = new ServiceSign("SvrQFConversion.search");
    }

    /**
     * Only updateShareDetail.
     */
    public static class SvrShareDetailFinish {
        public static final ServiceSign updateShareDetail = new ServiceSign("SvrShareDetailFinish.updateShareDetail");
    }

    /**
     * Three signs (download, getDraftNo, modify), with no search.
     */
    public static class SvrSimpleBookKeeping {
        public static final ServiceSign download = new ServiceSign("SvrSimpleBookKeeping.download");
        public static final ServiceSign getDraftNo = new ServiceSign("SvrSimpleBookKeeping.getDraftNo");
        public static final ServiceSign modify = new ServiceSign("SvrSimpleBookKeeping.modify");
    }

    /**
     * Sixteen signs. Four details methods (detailsAcc, detailsData, detailsDetail,
     * detailsDetailByAccNo) and three refresh methods (refreshBatchVoucher, refreshHistory,
     * refreshVoucher) sit beside the append, delete, modify, save and search ones.
     */
    public static class SvrSourceRecords {
        public static final ServiceSign appendBody = new ServiceSign("SvrSourceRecords.appendBody");
        public static final ServiceSign appendDetail = new ServiceSign("SvrSourceRecords.appendDetail");
        public static final ServiceSign deleteDetail = new ServiceSign("SvrSourceRecords.deleteDetail");
        public static final ServiceSign detailsAcc = new ServiceSign("SvrSourceRecords.detailsAcc");
        public static final ServiceSign detailsData = new ServiceSign("SvrSourceRecords.detailsData");
        public static final ServiceSign detailsDetail = new ServiceSign("SvrSourceRecords.detailsDetail");
        public static final ServiceSign detailsDetailByAccNo = new ServiceSign("SvrSourceRecords.detailsDetailByAccNo");
        public static final ServiceSign download = new ServiceSign("SvrSourceRecords.download");
        public static final ServiceSign modify = new ServiceSign("SvrSourceRecords.modify");
        public static final ServiceSign refreshBatchVoucher = new ServiceSign("SvrSourceRecords.refreshBatchVoucher");
        public static final ServiceSign refreshHistory = new ServiceSign("SvrSourceRecords.refreshHistory");
        public static final ServiceSign refreshVoucher = new ServiceSign("SvrSourceRecords.refreshVoucher");
        public static final ServiceSign saveSourceDetail = new ServiceSign("SvrSourceRecords.saveSourceDetail");
        public static final ServiceSign search = new ServiceSign("SvrSourceRecords.search");
        public static final ServiceSign templateSearch = new ServiceSign("SvrSourceRecords.templateSearch");
        public static final ServiceSign updateDetailIt = new ServiceSign("SvrSourceRecords.updateDetailIt");
    }

    /**
     * Seven signs. templateSearch also appears in SvrSourceRecords, while templateAppend,
     * templateDelete, templateModify and typeModify appear only here.
     */
    public static class SvrSourceTemplate {
        public static final ServiceSign downloadAcType = new ServiceSign("SvrSourceTemplate.downloadAcType");
        public static final ServiceSign search = new ServiceSign("SvrSourceTemplate.search");
        public static final ServiceSign templateAppend = new ServiceSign("SvrSourceTemplate.templateAppend");
        public static final ServiceSign templateDelete = new ServiceSign("SvrSourceTemplate.templateDelete");
        public static final ServiceSign templateModify = new ServiceSign("SvrSourceTemplate.templateModify");
        public static final ServiceSign templateSearch = new ServiceSign("SvrSourceTemplate.templateSearch");
        public static final ServiceSign typeModify = new ServiceSign("SvrSourceTemplate.typeModify");
    }

    /**
     * Only search.
     */
    public static class SvrSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrSubsidiaryLedger.search");
    }

    /**
     * Six signs. createAcc, deleteAcc and updateAllToAcc also appear in TAppTBToACC; createTBAcc,
     * deleteAccByAccNo and remodifyToAcc do not.
     */
    public static class SvrTBToACC {
        public static final ServiceSign createAcc = new ServiceSign("SvrTBToACC.createAcc");
        public static final ServiceSign createTBAcc = new ServiceSign("SvrTBToACC.createTBAcc");
        public static final ServiceSign deleteAcc = new ServiceSign("SvrTBToACC.deleteAcc");
        public static final ServiceSign deleteAccByAccNo = new ServiceSign("SvrTBToACC.deleteAccByAccNo");
        public static final ServiceSign remodifyToAcc = new ServiceSign("SvrTBToACC.remodifyToAcc");
        public static final ServiceSign updateAllToAcc = new ServiceSign("SvrTBToACC.updateAllToAcc");
    }

    /**
     * Twenty signs. SvrTranCRBill has the same names, except that its five get...Detail methods
     * use other letters, it has createCRBill and selectSourceToCR in place of createCPBill and
     * selectSourceToCP, and it adds applyForInvoicing.
     */
    public static class SvrTranCPBill {
        public static final ServiceSign append = new ServiceSign("SvrTranCPBill.append");
        public static final ServiceSign createCPBill = new ServiceSign("SvrTranCPBill.createCPBill");
        public static final ServiceSign download = new ServiceSign("SvrTranCPBill.download");
        public static final ServiceSign getABDetail = new ServiceSign("SvrTranCPBill.getABDetail");
        public static final ServiceSign getAPDetail = new ServiceSign("SvrTranCPBill.getAPDetail");
        public static final ServiceSign getBGDetail = new ServiceSign("SvrTranCPBill.getBGDetail");
        public static final ServiceSign getCPYMDetail = new ServiceSign("SvrTranCPBill.getCPYMDetail");
        public static final ServiceSign getPADetail = new ServiceSign("SvrTranCPBill.getPADetail");
        public static final ServiceSign importExcel = new ServiceSign("SvrTranCPBill.importExcel");
        public static final ServiceSign importSrcTBDetail = new ServiceSign("SvrTranCPBill.importSrcTBDetail");
        public static final ServiceSign importTB = new ServiceSign("SvrTranCPBill.importTB");
        public static final ServiceSign modify = new ServiceSign("SvrTranCPBill.modify");
        public static final ServiceSign reconciliationCompleted = new ServiceSign("SvrTranCPBill.reconciliationCompleted");
        public static final ServiceSign save = new ServiceSign("SvrTranCPBill.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCPBill.search");
        public static final ServiceSign selectSourceTB = new ServiceSign("SvrTranCPBill.selectSourceTB");
        public static final ServiceSign selectSourceToCP = new ServiceSign("SvrTranCPBill.selectSourceToCP");
        public static final ServiceSign showAmountIncurred = new ServiceSign("SvrTranCPBill.showAmountIncurred");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranCPBill.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCPBill.updateStatus");
    }

    /**
     * Twelve signs. createRedIV is the only name with no CR form in SvrTranCRInvoice; the other
     * eleven differ from that class only by CP in place of CR.
     */
    public static class SvrTranCPInvoice {
        public static final ServiceSign append = new ServiceSign("SvrTranCPInvoice.append");
        public static final ServiceSign createRedIV = new ServiceSign("SvrTranCPInvoice.createRedIV");
        public static final ServiceSign download = new ServiceSign("SvrTranCPInvoice.download");
        public static final ServiceSign getIVDetailByCP = new ServiceSign("SvrTranCPInvoice.getIVDetailByCP");
        public static final ServiceSign importCP = new ServiceSign("SvrTranCPInvoice.importCP");
        public static final ServiceSign importDetailCP = new ServiceSign("SvrTranCPInvoice.importDetailCP");
        public static final ServiceSign modify = new ServiceSign("SvrTranCPInvoice.modify");
        public static final ServiceSign save = new ServiceSign("SvrTranCPInvoice.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCPInvoice.search");
        public static final ServiceSign selectCP = new ServiceSign("SvrTranCPInvoice.selectCP");
        public static final ServiceSign selectDetailCP = new ServiceSign("SvrTranCPInvoice.selectDetailCP");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCPInvoice.updateStatus");
    }

    /**
     * Twenty-one signs; applyForInvoicing is the one with no CP-side name at all.
     */
    public static class SvrTranCRBill {
        public static final ServiceSign append = new ServiceSign("SvrTranCRBill.append");
        public static final ServiceSign applyForInvoicing = new ServiceSign("SvrTranCRBill.applyForInvoicing");
        public static final ServiceSign createCRBill = new ServiceSign("SvrTranCRBill.createCRBill");
        public static final ServiceSign download = new ServiceSign("SvrTranCRBill.download");
        public static final ServiceSign getAGDetail = new ServiceSign("SvrTranCRBill.getAGDetail");
        public static final ServiceSign getARDetail = new ServiceSign("SvrTranCRBill.getARDetail");
        public static final ServiceSign getBCDetail = new ServiceSign("SvrTranCRBill.getBCDetail");
        public static final ServiceSign getCRYMDetail = new ServiceSign("SvrTranCRBill.getCRYMDetail");
        public static final ServiceSign getRADetail = new ServiceSign("SvrTranCRBill.getRADetail");
        public static final ServiceSign importExcel = new ServiceSign("SvrTranCRBill.importExcel");
        public static final ServiceSign importSrcTBDetail = new ServiceSign("SvrTranCRBill.importSrcTBDetail");
        public static final ServiceSign importTB = new ServiceSign("SvrTranCRBill.importTB");
        public static final ServiceSign modify = new ServiceSign("SvrTranCRBill.modify");
        public static final ServiceSign reconciliationCompleted = new ServiceSign("SvrTranCRBill.reconciliationCompleted");
        public static final ServiceSign save = new ServiceSign("SvrTranCRBill.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCRBill.search");
        public static final ServiceSign selectSourceTB = new ServiceSign("SvrTranCRBill.selectSourceTB");
        public static final ServiceSign selectSourceToCR = new ServiceSign("SvrTranCRBill.selectSourceToCR");
        public static final ServiceSign showAmountIncurred = new ServiceSign("SvrTranCRBill.showAmountIncurred");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranCRBill.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCRBill.updateStatus");
    }

    /**
     * Eleven signs: the SvrTranCPInvoice set with CR for CP and without createRedIV.
     */
    public static class SvrTranCRInvoice {
        public static final ServiceSign append = new ServiceSign("SvrTranCRInvoice.append");
        public static final ServiceSign download = new ServiceSign("SvrTranCRInvoice.download");
        public static final ServiceSign getIVDetailByCR = new ServiceSign("SvrTranCRInvoice.getIVDetailByCR");
        public static final ServiceSign importCR = new ServiceSign("SvrTranCRInvoice.importCR");
        public static final ServiceSign importDetailCR = new ServiceSign("SvrTranCRInvoice.importDetailCR");
        public static final ServiceSign modify = new ServiceSign("SvrTranCRInvoice.modify");
        public static final ServiceSign save = new ServiceSign("SvrTranCRInvoice.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCRInvoice.search");
        public static final ServiceSign selectCR = new ServiceSign("SvrTranCRInvoice.selectCR");
        public static final ServiceSign selectDetailCR = new ServiceSign("SvrTranCRInvoice.selectDetailCR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCRInvoice.updateStatus");
    }

    /**
     * Only search.
     */
    public static class SvrTrialBalanceSurface {
        public static final ServiceSign search = new ServiceSign("SvrTrialBalanceSurface.search");
    }

    /**
     * Only search.
     */
    public static class SvrWareBasic {
        public static final ServiceSign search = new ServiceSign("SvrWareBasic.search");
    }

    /**
     * Three signs; clearCheckData sits beside append and search.
     */
    public static class SvrWareCheck {
        public static final ServiceSign append = new ServiceSign("SvrWareCheck.append");
        public static final ServiceSign clearCheckData = new ServiceSign("SvrWareCheck.clearCheckData");
        public static final ServiceSign search = new ServiceSign("SvrWareCheck.search");
    }

    /**
     * Six signs; getBarCodeData and getClassName sit beside append, download, modify and search.
     */
    public static class SvrWareClass {
        public static final ServiceSign append = new ServiceSign("SvrWareClass.append");
        public static final ServiceSign download = new ServiceSign("SvrWareClass.download");
        public static final ServiceSign getBarCodeData = new ServiceSign("SvrWareClass.getBarCodeData");
        public static final ServiceSign getClassName = new ServiceSign("SvrWareClass.getClassName");
        public static final ServiceSign modify = new ServiceSign("SvrWareClass.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareClass.search");
    }

    /**
     * Four signs: append, download, modify and search.
     */
    public static class SvrWareClassRecord {
        public static final ServiceSign append = new ServiceSign("SvrWareClassRecord.append");
        public static final ServiceSign download = new ServiceSign("SvrWareClassRecord.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareClassRecord.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareClassRecord.search");
    }

    /**
     * Three signs; scrap sits beside getWareDeptReport and search.
     */
    public static class SvrWareDept {
        public static final ServiceSign getWareDeptReport = new ServiceSign("SvrWareDept.getWareDeptReport");
        public static final ServiceSign scrap = new ServiceSign("SvrWareDept.scrap");
        public static final ServiceSign search = new ServiceSign("SvrWareDept.search");
    }

    /**
     * Only search.
     */
    public static class SvrWareInOut {
        public static final ServiceSign search = new ServiceSign("SvrWareInOut.search");
    }

    /**
     * Fourteen signs, the largest Ware group. There are four download variants besides download
     * itself (downloadCardManageReport, downloadDetail, downloadReport, downloadWareDetailAccount)
     * and three share methods (searchWareShareDetail, wareShareDetail, wareShareTotal).
     */
    public static class SvrWareInfo {
        public static final ServiceSign append = new ServiceSign("SvrWareInfo.append");
        public static final ServiceSign createAccBook = new ServiceSign("SvrWareInfo.createAccBook");
        public static final ServiceSign download = new ServiceSign("SvrWareInfo.download");
        public static final ServiceSign downloadCardManageReport = new ServiceSign("SvrWareInfo.downloadCardManageReport");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrWareInfo.downloadDetail");
        public static final ServiceSign downloadReport = new ServiceSign("SvrWareInfo.downloadReport");
        public static final ServiceSign downloadWareDetailAccount = new ServiceSign("SvrWareInfo.downloadWareDetailAccount");
        public static final ServiceSign history = new ServiceSign("SvrWareInfo.history");
        public static final ServiceSign modify = new ServiceSign("SvrWareInfo.modify");
        public static final ServiceSign modifyNetSalvage = new ServiceSign("SvrWareInfo.modifyNetSalvage");
        public static final ServiceSign search = new ServiceSign("SvrWareInfo.search");
        public static final ServiceSign searchWareShareDetail = new ServiceSign("SvrWareInfo.searchWareShareDetail");
        public static final ServiceSign wareShareDetail = new ServiceSign("SvrWareInfo.wareShareDetail");
        public static final ServiceSign wareShareTotal = new ServiceSign("SvrWareInfo.wareShareTotal");
    }

    /**
     * Three signs: search, wareToAccBook and yearMonthTotal.
     */
    public static class SvrWareTotalTypeDept {
        public static final ServiceSign search = new ServiceSign("SvrWareTotalTypeDept.search");
        public static final ServiceSign wareToAccBook = new ServiceSign("SvrWareTotalTypeDept.wareToAccBook");
        public static final ServiceSign yearMonthTotal = new ServiceSign("SvrWareTotalTypeDept.yearMonthTotal");
    }

    /**
     * Eight signs. The download, select and create methods carry DC in their names (downloadDC,
     * selectFromDC, createDCToAF), and modifyBodyByTransferWI appears nowhere else in this file.
     */
    public static class SvrWareTranAF {
        public static final ServiceSign append = new ServiceSign("SvrWareTranAF.append");
        public static final ServiceSign createDCToAF = new ServiceSign("SvrWareTranAF.createDCToAF");
        public static final ServiceSign download = new ServiceSign("SvrWareTranAF.download");
        public static final ServiceSign downloadDC = new ServiceSign("SvrWareTranAF.downloadDC");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranAF.modify");
        public static final ServiceSign modifyBodyByTransferWI = new ServiceSign("SvrWareTranAF.modifyBodyByTransferWI");
        public static final ServiceSign selectFromDC = new ServiceSign("SvrWareTranAF.selectFromDC");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranAF.update_status");
    }

    /**
     * Three signs (download, modify, selectFromBD), with no append or update_status.
     */
    public static class SvrWareTranAJ {
        public static final ServiceSign download = new ServiceSign("SvrWareTranAJ.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranAJ.modify");
        public static final ServiceSign selectFromBD = new ServiceSign("SvrWareTranAJ.selectFromBD");
    }

    /**
     * Six signs: the SvrWareTranDC set without createFBToDC.
     */
    public static class SvrWareTranBD {
        public static final ServiceSign append = new ServiceSign("SvrWareTranBD.append");
        public static final ServiceSign download = new ServiceSign("SvrWareTranBD.download");
        public static final ServiceSign downloadFB = new ServiceSign("SvrWareTranBD.downloadFB");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranBD.modify");
        public static final ServiceSign selectFromFB = new ServiceSign("SvrWareTranBD.selectFromFB");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranBD.update_status");
    }

    /**
     * Two signs: download and modify.
     */
    public static class SvrWareTranBF {
        public static final ServiceSign download = new ServiceSign("SvrWareTranBF.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranBF.modify");
    }

    /**
     * Seven signs: append, createFBToDC, download, downloadFB, modify, selectFromFB and
     * update_status.
     */
    public static class SvrWareTranDC {
        public static final ServiceSign append = new ServiceSign("SvrWareTranDC.append");
        public static final ServiceSign createFBToDC = new ServiceSign("SvrWareTranDC.createFBToDC");
        public static final ServiceSign download = new ServiceSign("SvrWareTranDC.download");
        public static final ServiceSign downloadFB = new ServiceSign("SvrWareTranDC.downloadFB");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranDC.modify");
        public static final ServiceSign selectFromFB = new ServiceSign("SvrWareTranDC.selectFromFB");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranDC.update_status");
    }

    /**
     * Five signs; downloadItem sits beside append, download, modify and update_status, with no
     * search.
     */
    public static class SvrWareTranFB {
        public static final ServiceSign append = new ServiceSign("SvrWareTranFB.append");
        public static final ServiceSign download = new ServiceSign("SvrWareTranFB.download");
        public static final ServiceSign downloadItem = new ServiceSign("SvrWareTranFB.downloadItem");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranFB.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranFB.update_status");
    }

    /**
     * Six signs. appendHead and changeRecord sit with download, modify and search, and
     * updateStatus is camel case here, while the other SvrWareTran groups that have one use
     * update_status.
     */
    public static class SvrWareTranPZ {
        public static final ServiceSign appendHead = new ServiceSign("SvrWareTranPZ.appendHead");
        public static final ServiceSign changeRecord = new ServiceSign("SvrWareTranPZ.changeRecord");
        public static final ServiceSign download = new ServiceSign("SvrWareTranPZ.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranPZ.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareTranPZ.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrWareTranPZ.updateStatus");
    }

    /**
     * Three signs: getAcLockedYM, modify and search.
     */
    public static class TAppACLockedSet {
        public static final ServiceSign getAcLockedYM = new ServiceSign("TAppACLockedSet.getAcLockedYM");
        public static final ServiceSign modify = new ServiceSign("TAppACLockedSet.modify");
        public static final ServiceSign search = new ServiceSign("TAppACLockedSet.search");
    }

    /**
     * Two signs whose field names start with capitals, as their strings do; TAppARAccDiffCheck has
     * the same shape.
     */
    public static class TAppAPAccDiffCheck {
        public static final ServiceSign APAccDiffCheck = new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck");
        public static final ServiceSign APAccDiffDetailCheck = new ServiceSign("TAppAPAccDiffCheck.APAccDiffDetailCheck");
    }

    /**
     * The AR pair, named like the AP pair above with AR in place of AP.
     */
    public static class TAppARAccDiffCheck {
        public static final ServiceSign ARAccDiffCheck = new ServiceSign("TAppARAccDiffCheck.ARAccDiffCheck");
        public static final ServiceSign ARAccDiffDetailCheck = new ServiceSign("TAppARAccDiffCheck.ARAccDiffDetailCheck");
    }

    /**
     * Seventeen signs in character-code order. GetReportDatal and Search_BalanceSheet come first,
     * and the underscore names follow their camel-case neighbours (search_AccBook_Detail after
     * searchAccEntry, update_status last).
     */
    public static class TAppAccBook {
        public static final ServiceSign GetReportDatal = new ServiceSign("TAppAccBook.GetReportDatal");
        public static final ServiceSign Search_BalanceSheet = new ServiceSign("TAppAccBook.Search_BalanceSheet");
        public static final ServiceSign append = new ServiceSign("TAppAccBook.append");
        public static final ServiceSign append_AC_Init = new ServiceSign("TAppAccBook.append_AC_Init");
        public static final ServiceSign carryForward = new ServiceSign("TAppAccBook.carryForward");
        public static final ServiceSign copyTicket = new ServiceSign("TAppAccBook.copyTicket");
        public static final ServiceSign download = new ServiceSign("TAppAccBook.download");
        public static final ServiceSign download_AC_Init = new ServiceSign("TAppAccBook.download_AC_Init");
        public static final ServiceSign download_AccTB = new ServiceSign("TAppAccBook.download_AccTB");
        public static final ServiceSign getVoucher = new ServiceSign("TAppAccBook.getVoucher");
        public static final ServiceSign import_AC_Init = new ServiceSign("TAppAccBook.import_AC_Init");
        public static final ServiceSign modify = new ServiceSign("TAppAccBook.modify");
        public static final ServiceSign searchAccEntry = new ServiceSign("TAppAccBook.searchAccEntry");
        public static final ServiceSign search_AccBook_Detail = new ServiceSign("TAppAccBook.search_AccBook_Detail");
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppAccBook.updateStatusAll");
        public static final ServiceSign updateVoucher = new ServiceSign("TAppAccBook.updateVoucher");
        public static final ServiceSign update_status = new ServiceSign("TAppAccBook.update_status");
    }

    /**
     * Thirteen signs of mixed case. Append, Delete, Download, GetAccAmount, GetAccBookDetail,
     * Modify, Search and Search_Expenses2 start with capitals; the other five start with small
     * letters, and each field matches its string's case exactly.
     */
    public static class TAppAccType2 {
        public static final ServiceSign Append = new ServiceSign("TAppAccType2.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppAccType2.Delete");
        public static final ServiceSign Download = new ServiceSign("TAppAccType2.Download");
        public static final ServiceSign GetAccAmount = new ServiceSign("TAppAccType2.GetAccAmount");
        public static final ServiceSign GetAccBookDetail = new ServiceSign("TAppAccType2.GetAccBookDetail");
        public static final ServiceSign Modify = new ServiceSign("TAppAccType2.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppAccType2.Search");
        public static final ServiceSign Search_Expenses2 = new ServiceSign("TAppAccType2.Search_Expenses2");
        public static final ServiceSign getAccMaximum = new ServiceSign("TAppAccType2.getAccMaximum");
        public static final ServiceSign getBankAmount = new ServiceSign("TAppAccType2.getBankAmount");
        public static final ServiceSign getBankDetail = new ServiceSign("TAppAccType2.getBankDetail");
        public static final ServiceSign getDetailData = new ServiceSign("TAppAccType2.getDetailData");
        public static final ServiceSign search_Expenses1_analyse = new ServiceSign("TAppAccType2.search_Expenses1_analyse");
    }

    /**
     * Two signs starting with a small b, unlike the capitalized names of the AP and AR diff check
     * groups.
     */
    public static class TAppBankAccDiffCheck {
        public static final ServiceSign bankAccDiffCheck = new ServiceSign("TAppBankAccDiffCheck.bankAccDiffCheck");
        public static final ServiceSign bankAccDiffDetailCheck = new ServiceSign("TAppBankAccDiffCheck.bankAccDiffDetailCheck");
    }

    /**
     * Only calCusWall.
     */
    public static class TAppCalCusWall {
        public static final ServiceSign calCusWall = new ServiceSign("TAppCalCusWall.calCusWall");
    }

    /**
     * Two signs: getConsignmentDetail and getSendSaleAmount.
     */
    public static class TAppConsignment {
        public static final ServiceSign getConsignmentDetail = new ServiceSign("TAppConsignment.getConsignmentDetail");
        public static final ServiceSign getSendSaleAmount = new ServiceSign("TAppConsignment.getSendSaleAmount");
    }

    /**
     * Seven signs. GetARDetailedHistory is the only capitalized one and get_custrade_history the
     * only one with underscores.
     */
    public static class TAppCusBook {
        public static final ServiceSign GetARDetailedHistory = new ServiceSign("TAppCusBook.GetARDetailedHistory");
        public static final ServiceSign batchExportARDetailed = new ServiceSign("TAppCusBook.batchExportARDetailed");
        public static final ServiceSign changeBillStatus = new ServiceSign("TAppCusBook.changeBillStatus");
        public static final ServiceSign get_custrade_history = new ServiceSign("TAppCusBook.get_custrade_history");
        public static final ServiceSign saveOriUP = new ServiceSign("TAppCusBook.saveOriUP");
        public static final ServiceSign updateIsBill = new ServiceSign("TAppCusBook.updateIsBill");
        public static final ServiceSign updateRemarkB = new ServiceSign("TAppCusBook.updateRemarkB");
    }

    /**
     * Only getCusYMDetailed_new.
     */
    public static class TAppCusYMCheck {
        public static final ServiceSign getCusYMDetailed_new = new ServiceSign("TAppCusYMCheck.getCusYMDetailed_new");
    }

    /**
     * Two signs: delete_AC_Init and save.
     */
    public static class TAppInitAccInput {
        public static final ServiceSign delete_AC_Init = new ServiceSign("TAppInitAccInput.delete_AC_Init");
        public static final ServiceSign save = new ServiceSign("TAppInitAccInput.save");
    }

    /**
     * Four signs. GetAPDetailedHistory and batchExportAPDetailed parallel the AR forms in
     * TAppCusBook (GetARDetailedHistory, batchExportARDetailed).
     */
    public static class TAppSupBook {
        public static final ServiceSign GetAPDetailedHistory = new ServiceSign("TAppSupBook.GetAPDetailedHistory");
        public static final ServiceSign batchExportAPDetailed = new ServiceSign("TAppSupBook.batchExportAPDetailed");
        public static final ServiceSign getDetail = new ServiceSign("TAppSupBook.getDetail");
        public static final ServiceSign get_SupTrade_Detail = new ServiceSign("TAppSupBook.get_SupTrade_Detail");
    }

    /**
     * Three signs: getCusInDetail, getSupCusOutInTotal and getSupOutDetail.
     */
    public static class TAppSupCusOutInDeal {
        public static final ServiceSign getCusInDetail = new ServiceSign("TAppSupCusOutInDeal.getCusInDetail");
        public static final ServiceSign getSupCusOutInTotal = new ServiceSign("TAppSupCusOutInDeal.getSupCusOutInTotal");
        public static final ServiceSign getSupOutDetail = new ServiceSign("TAppSupCusOutInDeal.getSupOutDetail");
    }

    /**
     * Four signs; getAllStockAmountTB is the one not in SvrTBToACC.
     */
    public static class TAppTBToACC {
        public static final ServiceSign createAcc = new ServiceSign("TAppTBToACC.createAcc");
        public static final ServiceSign deleteAcc = new ServiceSign("TAppTBToACC.deleteAcc");
        public static final ServiceSign getAllStockAmountTB = new ServiceSign("TAppTBToACC.getAllStockAmountTB");
        public static final ServiceSign updateAllToAcc = new ServiceSign("TAppTBToACC.updateAllToAcc");
    }

    /**
     * Only calBankYM.
     */
    public static class TAppTaskBankInfo {
        public static final ServiceSign calBankYM = new ServiceSign("TAppTaskBankInfo.calBankYM");
    }

    /**
     * Only calHistoryCPIV; TAppTaskTranCRIV holds the CRIV form.
     */
    public static class TAppTaskTranCPIV {
        public static final ServiceSign calHistoryCPIV = new ServiceSign("TAppTaskTranCPIV.calHistoryCPIV");
    }

    /**
     * Only calHistoryCRIV.
     */
    public static class TAppTaskTranCRIV {
        public static final ServiceSign calHistoryCRIV = new ServiceSign("TAppTaskTranCRIV.calHistoryCRIV");
    }

    /**
     * Only reset.
     */
    public static class TAppTaskdayTotal {
        public static final ServiceSign reset = new ServiceSign("TAppTaskdayTotal.reset");
    }

    /**
     * Two signs, Download and GetDetail, both capitalized.
     */
    public static class TAppTodayTotal {
        public static final ServiceSign Download = new ServiceSign("TAppTodayTotal.Download");
        public static final ServiceSign GetDetail = new ServiceSign("TAppTodayTotal.GetDetail");
    }

    /**
     * Only Update_PayRemark, a name TAppTranAP also declares.
     */
    public static class TAppTranA1H {
        public static final ServiceSign Update_PayRemark = new ServiceSign("TAppTranA1H.Update_PayRemark");
    }

    /**
     * Thirty-two signs, the largest group in the file, in character-code order (Search and
     * Update_PayRemark first, update_status after updateFlowH_B). The four paid methods
     * (paidAppend, paidDelete, paidDownload, paidModify) have no form in TAppTranAR, while the
     * offSet pair has offSetDelete and offSetImportCR there.
     */
    public static class TAppTranAP {
        public static final ServiceSign Search = new ServiceSign("TAppTranAP.Search");
        public static final ServiceSign Update_PayRemark = new ServiceSign("TAppTranAP.Update_PayRemark");
        public static final ServiceSign apDetail = new ServiceSign("TAppTranAP.apDetail");
        public static final ServiceSign createAP = new ServiceSign("TAppTranAP.createAP");
        public static final ServiceSign createAndFinalAP = new ServiceSign("TAppTranAP.createAndFinalAP");
        public static final ServiceSign detailExportExcel = new ServiceSign("TAppTranAP.detailExportExcel");
        public static final ServiceSign directUpdateStatus = new ServiceSign("TAppTranAP.directUpdateStatus");
        public static final ServiceSign download = new ServiceSign("TAppTranAP.download");
        public static final ServiceSign getAPInfo = new ServiceSign("TAppTranAP.getAPInfo");
        public static final ServiceSign getDetailAP = new ServiceSign("TAppTranAP.getDetailAP");
        public static final ServiceSign getDetailDA = new ServiceSign("TAppTranAP.getDetailDA");
        public static final ServiceSign getDetailIn = new ServiceSign("TAppTranAP.getDetailIn");
        public static final ServiceSign getVoucherData = new ServiceSign("TAppTranAP.getVoucherData");
        public static final ServiceSign importCP = new ServiceSign("TAppTranAP.importCP");
        public static final ServiceSign offSetDelete = new ServiceSign("TAppTranAP.offSetDelete");
        public static final ServiceSign offSetImportCP = new ServiceSign("TAppTranAP.offSetImportCP");
        public static final ServiceSign paidAppend = new ServiceSign("TAppTranAP.paidAppend");
        public static final ServiceSign paidDelete = new ServiceSign("TAppTranAP.paidDelete");
        public static final ServiceSign paidDownload = new ServiceSign("TAppTranAP.paidDownload");
        public static final ServiceSign paidModify = new ServiceSign("TAppTranAP.paidModify");
        public static final ServiceSign payAP = new ServiceSign("TAppTranAP.payAP");
        public static final ServiceSign payThirdParty = new ServiceSign("TAppTranAP.payThirdParty");
        public static final ServiceSign save = new ServiceSign("TAppTranAP.save");
        public static final ServiceSign searchDABill = new ServiceSign("TAppTranAP.searchDABill");
        public static final ServiceSign selectCP = new ServiceSign("TAppTranAP.selectCP");
        public static final ServiceSign supAnalysis = new ServiceSign("TAppTranAP.supAnalysis");
        public static final ServiceSign supDetail = new ServiceSign("TAppTranAP.supDetail");
        public static final ServiceSign tranBappend = new ServiceSign("TAppTranAP.tranBappend");
        public static final ServiceSign updateAmount = new ServiceSign("TAppTranAP.updateAmount");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAP.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAP.update_status");
        public static final ServiceSign workFinish = new ServiceSign("TAppTranAP.workFinish");
    }

    /**
     * Nineteen signs. Search, download, save, updateAmount, update_status, workFinish and
     * offSetDelete also appear in TAppTranAP, and importCR, selectCR and offSetImportCR match its
     * CP names. createRB, searchRF and the two ByYear methods appear only here.
     */
    public static class TAppTranAR {
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranAR.GetReportData1");
        public static final ServiceSign Search = new ServiceSign("TAppTranAR.Search");
        public static final ServiceSign createRB = new ServiceSign("TAppTranAR.createRB");
        public static final ServiceSign download = new ServiceSign("TAppTranAR.download");
        public static final ServiceSign getAPDetailByYear = new ServiceSign("TAppTranAR.getAPDetailByYear");
        public static final ServiceSign getARDetailByYear = new ServiceSign("TAppTranAR.getARDetailByYear");
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        public static final ServiceSign getDetailAR = new ServiceSign("TAppTranAR.getDetailAR");
        public static final ServiceSign importCR = new ServiceSign("TAppTranAR.importCR");
        public static final ServiceSign offSetDelete = new ServiceSign("TAppTranAR.offSetDelete");
        public static final ServiceSign offSetImportCR = new ServiceSign("TAppTranAR.offSetImportCR");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        public static final ServiceSign searchCheckTotal = new ServiceSign("TAppTranAR.searchCheckTotal");
        public static final ServiceSign searchODBill = new ServiceSign("TAppTranAR.searchODBill");
        public static final ServiceSign searchRF = new ServiceSign("TAppTranAR.searchRF");
        public static final ServiceSign selectCR = new ServiceSign("TAppTranAR.selectCR");
        public static final ServiceSign updateAmount = new ServiceSign("TAppTranAR.updateAmount");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
        public static final ServiceSign workFinish = new ServiceSign("TAppTranAR.workFinish");
    }

    /**
     * Seven signs; search_FY and searchFYObj are the two search methods, beside append, download,
     * modify, updateFlowH_B and update_status.
     */
    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign download = new ServiceSign("TAppTranFY.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranFY.modify");
        public static final ServiceSign searchFYObj = new ServiceSign("TAppTranFY.searchFYObj");
        public static final ServiceSign search_FY = new ServiceSign("TAppTranFY.search_FY");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranFY.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }
}
