// Stand-in for the ACF command framework (relocated): root command names split on '|' (on a class: the root and its aliases; on a method: an extra root running that method).
package com.valtazo.stocks.acf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CommandAlias {
    String value();
}
