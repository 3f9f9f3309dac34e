/*
 * Looks up an annotation on a class and, when the class lacks it, builds a proxy of that
 * annotation type whose members are read from Properties keys named after the annotation's simple
 * name.
 */
package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.util.Properties;

public class AnnotationUtils {

    public static <E extends Annotation> E getAnnotation(Class<?> clazz, Class<E> annoType, Properties properties) {

        E result = clazz.getAnnotation(annoType);
        // A real annotation always wins. A proxy is made only when some key equals the simple name
        // or starts with it plus a dot, e.g. Foo or Foo.rate for @Foo. Otherwise null comes back.
        if (result == null && isAnnoPropertyPresent(annoType, properties)) {
            return DynamicAnnotationHandler.newAnnotation(annoType,
                    new PropertiesAnnotationHandler(annoType, properties, annoType.getSimpleName()));
        }

        return result;
    }

    private static boolean isAnnoPropertyPresent(Class<?> annoType, Properties properties) {
        String prefix = annoType.getSimpleName();
        for (Object rawKey : properties.keySet()) {
            String key = String.valueOf(rawKey);
            if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

}
