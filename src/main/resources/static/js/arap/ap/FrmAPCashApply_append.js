// Page script of 付款申请单建立 (FrmAPCashApply.append). Its functions (verifyFiled, clickShowSupDialog,
// payAmountModify) are page.js's, shared with the other documents' 建立 pages.
