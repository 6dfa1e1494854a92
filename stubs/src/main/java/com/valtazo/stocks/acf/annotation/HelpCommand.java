// Stand-in for the ACF command framework (relocated): the method run for 'help', a bare root and an unknown subcommand.
package com.valtazo.stocks.acf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HelpCommand {
    String value() default "help";
}
