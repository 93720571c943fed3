// Page script of 费用单登记's document page (TFrmPaidFY.modify). Its functions (appendFY, onGridEdit_phone,
// submitCheck, showFlowRecord) are page.js's, shared with the other documents' pages.
