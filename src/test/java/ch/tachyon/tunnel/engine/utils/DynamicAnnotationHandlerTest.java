/*
 * Builds an annotation instance at run time from a Properties entry. It checks that an int array
 * member is parsed from a comma list, and that the instance works with toString, hashCode and
 * equals.
 */
package ch.tachyon.tunnel.engine.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DynamicAnnotationHandlerTest {

    @interface Steps {
        int[] value();
    }

    /**
     * Stores the value under "Steps", the same key passed to the handler, then asks the factory
     * for a Steps proxy backed by that handler.
     */
    private static Steps steps(String value) {
        Properties properties = new Properties();
        properties.setProperty("Steps", value);
        return DynamicAnnotationHandler.newAnnotation(Steps.class,
                new PropertiesAnnotationHandler(Steps.class, properties, "Steps"));
    }

    @Test
    void primitiveArrayMembersAreParsed() {
        assertArrayEquals(new int[] { 1, 2 }, steps("1,2").value());
    }

    @Test
    void annotationCanBeShownAndKeptInASet() {
        Steps steps = steps("1");
        // Putting the instance in a HashSet and comparing it with Set.of requires hashCode and
        // equals to work on the proxy.
        Set<Steps> set = new HashSet<>(List.of(steps));
        assertEquals(Set.of(steps), set);
        assertTrue(steps.toString().contains("Steps"));
    }
}
