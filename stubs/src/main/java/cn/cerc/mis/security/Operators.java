// Replacement for the outside framework's cn.cerc.mis.security.Operators: the operators (e.g. "finish") that a
// method needs on top of its @Permission code.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Operators {

    String[] value();
}
