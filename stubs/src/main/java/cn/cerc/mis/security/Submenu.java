// Replacement for the outside framework's cn.cerc.mis.security.Submenu: places a form (or an action of it) as a
// sub-menu item under a parent form.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Submenu {

    /** The parent form's name ("" for the form's own menu). */
    String parent();

    String subname();

    int order() default 0;
}
