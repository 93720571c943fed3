/*
 * Builds member-mall API addresses from a configured base, a slash and the endpoint path of the
 * enum. The class is static-only.
 */
package site.obvoro.common.mall.diaoyou;

import cn.cerc.db.core.ServerConfig;

/**
 * The member mall's API: its address comes from the setting mall.diaoyou.url.
 */
public final class MimrcMall {
    private MimrcMall() {
    }

    public enum CMallUrlEnum {
        ChangeIntegral("member/changeIntegral"), DiaoyouUserInfo("member/userInfo");

        private final String path;

        CMallUrlEnum(String path) {
            this.path = path;
        }
    }

    public static String getDiaoyouApiUrl(CMallUrlEnum api) {
        // When the setting is absent, the built-in local base is used; ChangeIntegral then ends in
        // member/changeIntegral.
        return ServerConfig.getProperty("mall.diaoyou.url", "http://127.0.0.1:8089") + "/" + api.path;
    }
}
