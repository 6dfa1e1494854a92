// Stand-in for the ACF command framework (relocated): the permission node needed for a command, subcommand or (when given) argument.
package com.valtazo.stocks.acf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
public @interface CommandPermission {
    String value();
}
