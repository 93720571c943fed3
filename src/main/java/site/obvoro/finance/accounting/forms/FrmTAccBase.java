/*
 * Registers a basic-settings menu page that renders only a static under-construction notice in an
 * HTML page; the _call override passes function codes to the base class's callDefault.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.HtmlPage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "TAcc", name = "基础设置" ,group = MenuGroupEnum.基本设置)
@Permission
@Component
@Scope("prototype")
public class FrmTAccBase extends CustomForm {

	@Override
	public IPage execute() throws Exception {
		HtmlPage page = new HtmlPage(this);
		HtmlWriter div = page.getContent();
		div.print("此功能正在建设中");
		return page;
	}

	@Override
	public String _call(String funcCode) throws Exception {
		return super.callDefault(funcCode);
	}
}
