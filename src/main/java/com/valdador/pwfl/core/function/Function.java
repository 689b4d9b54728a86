/*
 * Describes a named function with overloads: overrides are added and looked up by parameter types
 * or by actual arguments, and call runs it with arguments, optionally with explicit argument
 * types.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;

import java.util.List;

public interface Function {

    /**
     * Returns Function name
     * 
     * @return Function name
     */
    String getName();

    List<FunctionOverride> getOverrides();

    FunctionOverride getOverride(Type<?>... parameterTypes);

    FunctionOverride getOverride(Object... args);

    void addOverride(FunctionOverride override);

    <T> T call(Object... args) throws FunctionCallException;

    <T> T call(List<Type<?>> argTypes, Object... args)
            throws FunctionCallException;
}
