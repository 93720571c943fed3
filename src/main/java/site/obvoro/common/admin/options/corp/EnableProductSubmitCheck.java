package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用商品客诉检查. Read without a handle, so for the corporation of the signed-in
 * session (the one the settings name).
 */
@Component
public class EnableProductSubmitCheck extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableProductSubmitCheck() {
        super(DEFAULT);
    }

    public static boolean isOn() {
        // Opens a session per call and closes it when the read returns, so the Handle is not
        // usable afterwards.
        try (AppSession session = new AppSession()) {
            return on(read(new Handle(session), EnableProductSubmitCheck.class.getSimpleName(), DEFAULT));
        }
    }
}
