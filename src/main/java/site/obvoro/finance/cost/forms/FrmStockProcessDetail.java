package site.obvoro.finance.cost.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

/**
 * 分摊明细表: the allocation detail of the month's work records (计时 and 计件 alike), as 计件分摊明细表 shows them,
 * under its own name: the page that importProcess of 计件/计时分摊明细表 leaves its message for (buffer
 * "FrmStockProcessDetail") and whose exportList their 导出到Excel links.
 */
@Webform(module = "McProduceCost", name = "分摊明细表", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcessDetail extends FrmStockProcessPiece {
}
