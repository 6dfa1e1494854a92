// Stand-in for the ACF command framework (relocated): the completion ("@id" or "a|b") offered for the first argument.
package com.valtazo.stocks.acf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CommandCompletion {
    String value();
}
