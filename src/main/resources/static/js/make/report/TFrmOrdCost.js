// Page script of 订单成本表 (TFrmOrdCost): its buttons and links call only the functions of js/page.js.
