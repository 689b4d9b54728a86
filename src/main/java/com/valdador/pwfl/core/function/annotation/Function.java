package com.valdador.pwfl.core.function.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Flags method as a function.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
@Documented
public @interface Function {

    /**
     * Returns Function's name.
     *
     * @return Function's name.
     */
    String value() default "";

    /**
     * Returns Boolean value indicating if function should be called with
     * a script context.
     *
     * @return Boolean value indicating if function should be called with
     * a script context.
     */
    boolean context() default false;
}
