/*
 * Groups the exception types for errors found while linking a component or interface to what it
 * extends and implements, plus one static throw helper per type. Every type here extends
 * ApplicationException and implements the empty InterfaceExceptionType marker, so a single
 * instanceof check on the marker separates them from other application errors. Each type only
 * keeps the names it was given in public fields, and nothing is checked or shared between them.
 * The helpers are declared void but never return normally, so a caller whose code must not fall
 * through after the call still needs its own return or throw for the compiler.
 */
package coldfusion.runtime;

/**
 * The errors found when a component or interface is put together with what it extends and
 * implements. Each throw helper always throws.
 */
public final class InterfaceRuntimeExceptions {

    /**
     * Private and empty: the class only groups nested types and static helpers, so it is never
     * instantiated from outside.
     */
    private InterfaceRuntimeExceptions() {
    }

    /** Marker of the exceptions here. */
    public static interface InterfaceExceptionType {
    }

    /** The component or interface named to be extended or implemented cannot be found. */
    public static class InvalidSuperNameException
            extends ApplicationException implements InterfaceExceptionType {
        /**
         * Stored exactly as passed; none of the constructors here checks for null, so any of these
         * name fields may be null.
         */
        public String superName;
        public String componentName;

        /**
         * Takes the missing super name first and the component being built second;
         * throwInvalidSuperNameException keeps that order.
         */
        public InvalidSuperNameException(String superName, String componentName) {
            this.superName = superName;
            this.componentName = componentName;
        }
    }

    /** A component may not extend an interface. */
    public static class ComponentExtendsInterfaceException
            extends ApplicationException implements InterfaceExceptionType {
        public String componentName;
        public String interfaceName;

        /**
         * The order is component then interface, the reverse of
         * InterfaceExtendsComponentException, so the two argument lists are easy to swap by
         * mistake.
         */
        public ComponentExtendsInterfaceException(String componentName, String interfaceName) {
            this.componentName = componentName;
            this.interfaceName = interfaceName;
        }
    }

    /** An interface may not extend a component. */
    public static class InterfaceExtendsComponentException
            extends ApplicationException implements InterfaceExceptionType {
        public String interfaceName;
        public String componentName;

        /**
         * Interface name first, component name second.
         */
        public InterfaceExtendsComponentException(String interfaceName, String componentName) {
            this.interfaceName = interfaceName;
            this.componentName = componentName;
        }
    }

    /** A function declared by several extended interfaces, not the same in each. */
    public static class InterfaceMethodsMismatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String functionName;
        /**
         * A single String, so when the function comes from several interfaces their names arrive
         * already combined by the caller.
         */
        public String interfaces;
        public String superName;

        /**
         * Same order as throwInterfaceMethodsMismatch: function, interfaces, then the name kept in
         * superName.
         */
        public InterfaceMethodsMismatchException(String functionName, String interfaces, String superName) {
            this.functionName = functionName;
            this.interfaces = interfaces;
            this.superName = superName;
        }
    }

    /** The implementing function's access is not public or remote. */
    public static class AccessRightsDoNotMatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String functionName;
        /**
         * In this and the following mismatch types, cfcName goes with the implementing function
         * and cfiName with the interface whose declaration it is checked against.
         */
        public String cfcName;
        public String cfiName;

        /**
         * Function, component, interface: the order shared by the return type, output and argument
         * mismatch constructors below.
         */
        public AccessRightsDoNotMatchException(String functionName, String cfcName, String cfiName) {
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** The implementing function returns another type than the interface says. */
    public static class ReturnTypesDoNotMatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String functionName;
        public String cfcName;
        public String cfiName;

        public ReturnTypesDoNotMatchException(String functionName, String cfcName, String cfiName) {
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** The implementing function's output attribute differs from the interface's. */
    public static class OutputValuesDoNotMatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String functionName;
        public String cfcName;
        public String cfiName;

        public OutputValuesDoNotMatchException(String functionName, String cfcName, String cfiName) {
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** The implementing function's arguments differ from the interface's. */
    public static class ArgumentsMismatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String functionName;
        public String cfcName;
        public String cfiName;

        public ArgumentsMismatchException(String functionName, String cfcName, String cfiName) {
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** An argument of the implementing function has another type than in the interface. */
    public static class ArgumentsDataTypeMismatchException
            extends ApplicationException implements InterfaceExceptionType {
        /**
         * The argument-level mismatches put the argument's name in front of the function,
         * component and interface names.
         */
        public String argumentName;
        public String functionName;
        public String cfcName;
        public String cfiName;

        public ArgumentsDataTypeMismatchException(String argumentName, String functionName, String cfcName, String cfiName) {
            this.argumentName = argumentName;
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /**
     * An argument is required in one of the implementing function and the interface but not in the
     * other.
     */
    public static class RequiredArgumentsMismatchException
            extends ApplicationException implements InterfaceExceptionType {
        /**
         * Only names are kept; which side marks the argument required is not recorded in this
         * type.
         */
        public String argumentName;
        public String functionName;
        public String cfcName;
        public String cfiName;

        public RequiredArgumentsMismatchException(String argumentName, String functionName, String cfcName, String cfiName) {
            this.argumentName = argumentName;
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** An argument's default value differs between the implementing function and the interface. */
    public static class DefaultValuesDoNotMatchException
            extends ApplicationException implements InterfaceExceptionType {
        public String argumentName;
        public String functionName;
        public String cfcName;
        public String cfiName;

        public DefaultValuesDoNotMatchException(String argumentName, String functionName, String cfcName, String cfiName) {
            this.argumentName = argumentName;
            this.functionName = functionName;
            this.cfcName = cfcName;
            this.cfiName = cfiName;
        }
    }

    /** The component lacks a function that an interface it implements declares. */
    public static class CFCDoesNotImplementFunctionException
            extends ApplicationException implements InterfaceExceptionType {
        /**
         * Unlike the function-level mismatches, the component comes first and the function last
         * here.
         */
        public String cfcName;
        public String interfaceName;
        public String functionName;

        /**
         * Order: component, interface, function; throwCFCDoesNotImlpementFunctionException passes
         * them through unchanged.
         */
        public CFCDoesNotImplementFunctionException(String cfcName, String interfaceName, String functionName) {
            this.cfcName = cfcName;
            this.interfaceName = interfaceName;
            this.functionName = functionName;
        }
    }

    /** A component may implement only interfaces, not another component. */
    public static class ComponentImplementsComponentException
            extends ApplicationException implements InterfaceExceptionType {
        public String componentName;
        /**
         * The name given after implements that turned out to be a component.
         */
        public String implementedName;

        public ComponentImplementsComponentException(String componentName, String implementedName) {
            this.componentName = componentName;
            this.implementedName = implementedName;
        }
    }

    /**
     * Builds and throws at once; nothing after the throw runs, so this method never returns
     * normally.
     */
    public static void throwInvalidSuperNameException(String superName, String componentName) {
        throw new InvalidSuperNameException(superName, componentName);
    }

    /**
     * Same argument order as ComponentExtendsInterfaceException: component, then interface.
     */
    public static void throwComponentExtendsInterfaceException(String componentName, String interfaceName) {
        throw new ComponentExtendsInterfaceException(componentName, interfaceName);
    }

    /**
     * Interface first, then component, matching InterfaceExtendsComponentException.
     */
    public static void throwInterfaceExtendsComponentException(String interfaceName, String componentName) {
        throw new InterfaceExtendsComponentException(interfaceName, componentName);
    }

    /**
     * The one helper whose name drops the Exception suffix; it throws
     * InterfaceMethodsMismatchException.
     */
    public static void throwInterfaceMethodsMismatch(String functionName, String interfaces, String superName) {
        throw new InterfaceMethodsMismatchException(functionName, interfaces, superName);
    }

    /**
     * Each helper from here to throwOutputValuesDoNotMatchException takes function, component and
     * interface names in that order.
     */
    public static void throwAccessRightsDoNotMatchException(String functionName, String cfcName, String cfiName) {
        throw new AccessRightsDoNotMatchException(functionName, cfcName, cfiName);
    }

    public static void throwReturnTypesDoNotMatchException(String functionName, String cfcName, String cfiName) {
        throw new ReturnTypesDoNotMatchException(functionName, cfcName, cfiName);
    }

    public static void throwOutputValuesDoNotMatchException(String functionName, String cfcName, String cfiName) {
        throw new OutputValuesDoNotMatchException(functionName, cfcName, cfiName);
    }

    /**
     * Throws ArgumentsMismatchException; the helper's own name, spelled Mistmatch, is the one
     * callers must use.
     */
    public static void throwArgumentsMistmatchException(String functionName, String cfcName, String cfiName) {
        throw new ArgumentsMismatchException(functionName, cfcName, cfiName);
    }

    /**
     * Four names, argument first; the required-argument and default-value helpers below share this
     * order.
     */
    public static void throwArgumentsDataTypeMistmatchException(String argumentName, String functionName, String cfcName, String cfiName) {
        throw new ArgumentsDataTypeMismatchException(argumentName, functionName, cfcName, cfiName);
    }

    public static void throwRequiredArgumentsMistmatchException(String argumentName, String functionName, String cfcName, String cfiName) {
        throw new RequiredArgumentsMismatchException(argumentName, functionName, cfcName, cfiName);
    }

    public static void throwDefaultValuesDoNotMatchException(String argumentName, String functionName, String cfcName, String cfiName) {
        throw new DefaultValuesDoNotMatchException(argumentName, functionName, cfcName, cfiName);
    }

    /**
     * Throws CFCDoesNotImplementFunctionException with component, interface and function in that
     * order, unlike the function-first helpers above.
     */
    public static void throwCFCDoesNotImlpementFunctionException(String cfcName, String interfaceName, String functionName) {
        throw new CFCDoesNotImplementFunctionException(cfcName, interfaceName, functionName);
    }

    /**
     * Component first, then the name it tried to implement.
     */
    public static void throwComponentImplementsComponentException(String componentName, String implementedName) {
        throw new ComponentImplementsComponentException(componentName, implementedName);
    }
}
