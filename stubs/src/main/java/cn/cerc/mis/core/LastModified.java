// Replacement for the outside framework's cn.cerc.mis.core.LastModified: who last changed a class (main: its owner), and when.
package cn.cerc.mis.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {

    String main() default "";

    String name();

    String date();
}
