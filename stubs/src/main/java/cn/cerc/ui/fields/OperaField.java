// Replacement for the outside framework's cn.cerc.ui.fields.OperaField: a grid column of operation links.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** Captioned "操作" unless given; every row shows its value ("内容" unless set) as a link built by createUrl. */
public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 2);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "opera", width);
        setValue("内容");
    }
}
