package ch.tachyon.tunnel.engine.storage;

/**
 * What XmlReader and XmlWriter share.
 */
public class XmlCommon {

    /**
     * @return true for the types written as a single text node: String, the primitive types and
     *         their wrappers
     */
    protected boolean isSimple(Class<?> type) {

        return type.isPrimitive() || type.equals(String.class) || type.equals(Byte.class)
                || type.equals(Character.class) || type.equals(Short.class) || type.equals(Integer.class)
                || type.equals(Long.class) || type.equals(Boolean.class) || type.equals(Float.class)
                || type.equals(Double.class);
    }
}
