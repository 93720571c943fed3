// Replacement for the outside framework's cn.cerc.ui.vcl.UIImage: an <img>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private AliyunOssProcess process;

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    /** The picture's address (passed through the resize process when one is set). */
    public UIImage setSrc(String src) {
        setCssProperty("src", process != null ? process.build(src) : src);
        return this;
    }

    /** The picture's address, shown that many pixels wide. */
    public UIImage setSrc(String src, int width) {
        setSrc(src);
        setCssProperty("width", width);
        return this;
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    public UIImage setWidth(String width) {
        setCssProperty("width", width);
        return this;
    }

    public UIImage setHeight(String height) {
        setCssProperty("height", height);
        return this;
    }

    public UIImage setAlt(String alt) {
        setCssProperty("alt", alt);
        return this;
    }

    public UIImage setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIImage setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }
}
