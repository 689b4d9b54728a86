/*
 * Describes one overload of a Function: name, description, parameter definitions and types, return
 * type, a context flag, and call to invoke it with arguments.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Type;

import java.util.List;

public interface FunctionOverride {

    String getName();

    String getDescription();

    Function getFunction();

    List<ParameterDefinition<?>> getParameters();

    boolean isContext();

    Type<?>[] getParameterTypes();

    Type<?> getReturnType();

    <T> T call(Object... args) throws FunctionCallException;
}
