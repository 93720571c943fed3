// Replacement for the outside framework's cn.cerc.mis.security.Permission: the permission codes that a form
// (or a method) needs; none means no particular code.
package cn.cerc.mis.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {

    String[] value() default {};
}
