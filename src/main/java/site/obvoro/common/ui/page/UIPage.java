package site.obvoro.common.ui.page;

import java.util.function.Consumer;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;

/**
 * A page of a screen that carries scripts: files it links and code that runs once it has loaded.
 */
public abstract class UIPage implements IPage {

    /** Links a script file, relative to the /forms/ pages. */
    public abstract void addScriptFile(String file);

    /** Adds script code that runs after the page has loaded. */
    public abstract void addScriptCode(Consumer<HtmlWriter> code);
}
