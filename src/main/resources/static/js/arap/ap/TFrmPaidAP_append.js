// Page script of 付款单建立 (TFrmPaidAP.append). Its functions (verifyFiled, clickShowSupDialog,
// payAmountModify) are page.js's, shared with the other documents' 建立 pages.
