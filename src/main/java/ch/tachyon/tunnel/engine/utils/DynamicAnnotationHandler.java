/*
 * Backs a java.lang.reflect.Proxy that acts as an annotation instance, answering each member call
 * at run time. A member's value is looked up in a fixed order: first a ready object from
 * getValue(name), then a string from getValueAsString(name) parsed into the member's return type,
 * then the member's declared default. If all of these are null, handleNullValue decides the
 * outcome. Subclasses supply values by overriding the two lookup hooks, and newAnnotation wraps a
 * handler into a proxy of the annotation type.
 */
package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class DynamicAnnotationHandler implements InvocationHandler {

    protected final Class<?> annoType;

    public DynamicAnnotationHandler(Class<?> annoType) {
        this.annoType = annoType;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String methodName = method.getName();

        // annotationType is answered before any lookup, so it never reaches the value hooks.
        if (methodName.equals("annotationType")) {
            return annoType;
        }
        // The methods of Object are no members: the proxy is only equal to itself
        if (methodName.equals("toString")) {
            return "@" + annoType.getName();
        } else if (methodName.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (methodName.equals("equals")) {
            return proxy == args[0];
        }

        // A subclass that returns an object here skips string parsing for that member.
        Object result = getValue(methodName);
        if (result != null) {
            return result;
        }

        String valueString = getValueAsString(methodName);
        if (valueString != null) {
            Class<?> type = method.getReturnType();
            // The string is parsed by the member's return type, e.g. "1,2" for an int[] member
            // gives {1, 2}.
            result = getValue(valueString, type);
            if (result != null) {
                return result;
            }
        }

        // Declared defaults apply only when neither hook gave a value, so any value from the
        // source overrides them.
        result = method.getDefaultValue();
        if (result != null) {
            return result;
        }

        handleNullValue(methodName, method.getReturnType());

        // should never be reached
        throw new NullPointerException("Property " + methodName + " of annotation type " + annoType.getName() + " is null");
    }

    /**
     * Called when neither source nor default gives a value. The base version throws, and an
     * override that returns normally still ends in the NullPointerException thrown in invoke.
     */
    protected void handleNullValue(String methodName, Class<?> type) {
        throw new NullPointerException("Property " + methodName + " of annotation type " + annoType.getName() + " is null");
    }

    /**
     * Converts a string into the given type, recursing for array components. Parse failures such
     * as NumberFormatException, an unknown class or an unknown enum name reach the caller of the
     * member, with checked ones wrapped by the proxy in UndeclaredThrowableException.
     */
    protected Object getValue(String valueString, Class<?> type) throws Exception {

        if (type.equals(String.class)) {
            return valueString;
        } else if (type.equals(Class.class)) {
            return Class.forName(valueString);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            return Double.parseDouble(valueString);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            return Long.parseLong(valueString);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return Integer.parseInt(valueString);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Any text other than true, ignoring case, gives false.
            return Boolean.valueOf(valueString);
        } else if (Enum.class.isAssignableFrom(type)) {
            // The string must match the constant's name exactly.
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Object result = Enum.valueOf((Class<? extends Enum>) type, valueString);
            return result;
        } else if (type.isArray()) {
            // Items are split on commas and passed on untrimmed, so "1, 2" hands " 2" to the item
            // parser.
            String[] itemStrings = valueString.split(",");
            // when a string is parsed with regexp and it's empty, the result is
            // one field
            if (valueString.trim().equals("")) {
                itemStrings = new String[0];
            }
            Class<?> cmpType = type.getComponentType();
            // Set through Array, so that primitive arrays such as int[] are filled too
            Object result = Array.newInstance(cmpType, itemStrings.length);
            for (int i = 0; i < itemStrings.length; ++i) {
                Array.set(result, i, getValue(itemStrings[i], cmpType));
            }
            return result;
        } else {
            throw new UnsupportedOperationException("Unhandled type: " + type);
        }
    }

    /**
     * Hook for ready-made values. The default finds none, so every member goes on to
     * getValueAsString.
     */
    protected Object getValue(String annoMethodName) {
        return null;
    }

    /**
     * Hook for string values. Subclasses must override it, since the base version throws for every
     * member that getValue did not answer.
     */
    protected String getValueAsString(String annoMethodName) {
        throw new UnsupportedOperationException("getValueAsString() not implemented");
    }

    @SuppressWarnings("unchecked")
    public static <E extends Annotation> E newAnnotation(Class<E> type, DynamicAnnotationHandler impl) {
        return (E) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, impl);
    }
}
