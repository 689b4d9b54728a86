package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDiscovery;

import java.util.List;

public interface FunctionRegistry {

    /**
     * Registers given function.
     *
     * @param function function definition
     * @throws FunctionAlreadyRegisteredException When function is already
     * registered
     * @throws InvalidFunctionException When function or it's arguments are
     * invalid
     */
    void registerFunction(Function function)
            throws FunctionAlreadyRegisteredException,
            InvalidFunctionException;

    /**
     * Removes given function.
     */
    void unregisterFunction(Function function);

    Multimap<Class<?>, Function> registerFunctions(ComponentDiscovery discovery);

    /**
     * Returns all available functions.
     */
    List<Function> getFunctions();

    Function getFunction(String name) throws FunctionNotFoundException;

    boolean isRegistered(String functionName);
}
