/*
 * Stand-in for the container's annotation that maps a permission alias to Android permission
 * strings (see README.md: the container's library cannot be built here).
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
