/*
 * Serves as the module entry form for charge management, which groups the other `FrmChargeManage`
 * module forms such as the inventory import page. It supplies the module's readme text and passes
 * every function call to `callDefault`.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(id = 830, module = "FrmChargeManage", name = "费用管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(date = "2024-03-08", name = "张三")
public class FrmChargeManage extends ModuleForm {

  @Override
  public String getModuleReadme() {
    return "管理报销单、物品等费用";
  }

  @Override
  public String _call(String funcCode) throws Exception {
    return super.callDefault(funcCode);
  }
}
