package ch.tachyon.tunnel.engine.utils;

public class DoubleConverter {

    public static Object fromDouble(double value, Class<?> type) {

        if (type.equals(Double.class) || type.equals(double.class)) {
            return value;
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            return (float) value;
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            // Narrowing casts truncate toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
            return (long) value;
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return (int) value;
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            return (short) value;
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            return (byte) value;
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Only strictly positive values give true; 0, negative values and NaN give false.
            return value > 0 ? true : false;
        } else if (Enum.class.isAssignableFrom(type)) {
            // The double is truncated to an index into the enum's constants, e.g. 1.7 picks the
            // second constant. An index outside them throws ArrayIndexOutOfBoundsException.
            return type.getEnumConstants()[(int) value];
        } else {
            throw new IllegalArgumentException("Cannot convert double to " + type);
        }
    }

    public static double toDouble(Object value, Class<?> type) {

        if (type.equals(Double.class) || type.equals(double.class)) {
            // value must be the boxed type that type names, or the cast throws ClassCastException,
            // and a null value throws NullPointerException when unboxed.
            return (Double) value;
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            return (Float) value;
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            return (Long) value;
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return (Integer) value;
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            return (Short) value;
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            return (Byte) value;
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Any value other than Boolean.TRUE, null included, gives 0.
            return Boolean.TRUE.equals(value) ? 1.0 : 0.0;
        } else if (Enum.class.isAssignableFrom(type)) {
            // Enums give their ordinal, the inverse of the index lookup in fromDouble.
            return ((Enum<?>) value).ordinal();
        } else {
            throw new IllegalArgumentException("Cannot convert double to " + type);
        }
    }
}
