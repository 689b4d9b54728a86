/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * marks a method the scheduler can run.
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask
{
	/** Who translates name and description: nobody (plain text) or the module's I18NCustom bundle. */
	enum Translator
	{
		NONE, I18NCUSTOM
	}

	String name();

	String description() default "";

	boolean cancelable() default false;

	Translator translator() default Translator.NONE;
}
