package ch.tachyon.tunnel.engine.utils.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A bean property of a class: its name, its type and its public reader and writer methods.
 */
public class MemberInfo {

    private final String name;
    private final Class<?> type;
    private final Method reader;
    private final Method writer;

    MemberInfo(PropertyDescriptor descriptor) {
        this.name = descriptor.getName();
        this.type = descriptor.getPropertyType();
        this.reader = descriptor.getReadMethod();
        this.writer = descriptor.getWriteMethod();
    }

    /**
     * The property of the given name of the class.
     * 
     * @throws IllegalArgumentException if the class has no such property
     */
    public MemberInfo(Class<?> ownerType, String name) {
        this(getDescriptor(ownerType, name));
    }

    private static PropertyDescriptor getDescriptor(Class<?> ownerType, String name) {
        for (PropertyDescriptor descriptor : getBeanInfo(ownerType).getPropertyDescriptors()) {
            if (descriptor.getName().equals(name)) {
                return descriptor;
            }
        }
        throw new IllegalArgumentException("No property \"" + name + "\" in " + ownerType.getName());
    }

    /**
     * The introspection failure becomes unchecked, since callers cannot recover from it.
     */
    static BeanInfo getBeanInfo(Class<?> type) {
        try {
            return Introspector.getBeanInfo(type);
        } catch (IntrospectionException ex) {
            throw new IllegalArgumentException("Cannot introspect " + type.getName(), ex);
        }
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * @return The public getter, or null if the property cannot be read
     */
    public Method getReader() {
        return reader;
    }

    /**
     * @return The public setter, or null if the property cannot be written
     */
    public Method getWriter() {
        return writer;
    }

    /**
     * Reads the property of the given object. An inaccessible reader, such as a public method of a
     * non-public class, becomes an IllegalAccessError.
     */
    public Object getValue(Object object) throws InvocationTargetException {
        try {
            return reader.invoke(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalAccessError(ex.toString());
        }
    }

    /**
     * Writes the property of the given object.
     */
    public void setValue(Object object, Object value) throws IllegalAccessException, InvocationTargetException {
        writer.invoke(object, value);
    }
}
