/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * names a parameter of a scheduler task.
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TaskParam
{
	String name();

	String description() default "";
}
