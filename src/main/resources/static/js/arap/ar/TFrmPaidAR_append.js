// Page script of 收款单建立 (TFrmPaidAR.append). Its functions (verifyFiled, clickShowCusDialog,
// payAmountModify) are page.js's, shared with the other documents' 建立 pages.
