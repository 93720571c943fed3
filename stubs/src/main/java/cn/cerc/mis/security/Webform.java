// Replacement for the outside framework's cn.cerc.mis.security.Webform: names a form for the menus.
package cn.cerc.mis.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Webform {

    int id() default 0;

    String module();

    String name();

    MenuGroupEnum group();
}
