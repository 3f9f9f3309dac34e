/*
 * Round-trip tests of XmlWriter and XmlReader on getter and setter classes: shared objects, enums
 * with a body, empty strings, nulls in lists and maps, mixed-type keys, typed and Object arrays,
 * and children referring back to what holds them. Each test writes with write, reads back with
 * loadXml and checks equality or object identity.
 */
package ch.tachyon.tunnel.engine.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XmlTest {

    public enum Color { RED, GREEN }

    public static class Item {
        private String label;

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }

    /**
     * favourite and byLabel point at items also held in items, to check that shared objects stay
     * shared.
     */
    public static class Graph {
        private List<Item> items;
        private Map<String, Item> byLabel;
        private Color color;
        private Item favourite;

        public List<Item> getItems() { return items; }
        public void setItems(List<Item> items) { this.items = items; }
        public Map<String, Item> getByLabel() { return byLabel; }
        public void setByLabel(Map<String, Item> byLabel) { this.byLabel = byLabel; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
        public Item getFavourite() { return favourite; }
        public void setFavourite(Item favourite) { this.favourite = favourite; }
    }

    /**
     * EXPONENTIAL has a body, so its class is an anonymous subclass of Curve and its toString is
     * "exp", unlike name(); the constant must still come back.
     */
    public enum Curve {
        LINEAR,
        EXPONENTIAL {
            @Override
            public String toString() { return "exp"; }
        }
    }

    /** Values that the format must bring back as they were */
    public static class Values {
        private String empty;
        private Map<String, Curve> curves;
        private List<Object> mixed;
        private Map<Object, Object> settings;
        private String[] names;
        private Object[] things;
        private int[] steps;

        public String getEmpty() { return empty; }
        public void setEmpty(String empty) { this.empty = empty; }
        public Map<String, Curve> getCurves() { return curves; }
        public void setCurves(Map<String, Curve> curves) { this.curves = curves; }
        public List<Object> getMixed() { return mixed; }
        public void setMixed(List<Object> mixed) { this.mixed = mixed; }
        public Map<Object, Object> getSettings() { return settings; }
        public void setSettings(Map<Object, Object> settings) { this.settings = settings; }
        public String[] getNames() { return names; }
        public void setNames(String[] names) { this.names = names; }
        public Object[] getThings() { return things; }
        public void setThings(Object[] things) { this.things = things; }
        public int[] getSteps() { return steps; }
        public void setSteps(int[] steps) { this.steps = steps; }
    }

    /**
     * parent makes a cycle, and siblings can be the very list that holds the node.
     */
    public static class Tree {
        private Tree parent;
        private List<Tree> children;
        private List<Tree> siblings;

        public Tree getParent() { return parent; }
        public void setParent(Tree parent) { this.parent = parent; }
        public List<Tree> getChildren() { return children; }
        public void setChildren(List<Tree> children) { this.children = children; }
        public List<Tree> getSiblings() { return siblings; }
        public void setSiblings(List<Tree> siblings) { this.siblings = siblings; }
    }

    /**
     * Every test uses the root name "graph", whatever the class, and passes the same name to
     * loadXml.
     */
    private static String write(Object obj) throws Exception {
        StringWriter writer = new StringWriter();
        new XmlWriter().saveXml(obj, "graph", writer);
        return writer.toString();
    }

    @Test
    void graphIsReadBackEqualWithSharedObjectsStillShared() throws Exception {
        Item first = new Item();
        first.setLabel("first");
        Item second = new Item();
        second.setLabel("second");
        Graph graph = new Graph();
        graph.setItems(new ArrayList<>(List.of(first, second)));
        // LinkedHashMap keeps insertion order, so writing the copy can give the same text.
        graph.setByLabel(new LinkedHashMap<>(Map.of("first", first)));
        graph.setColor(Color.GREEN);
        graph.setFavourite(first);

        String xml = write(graph);
        Graph copy = (Graph) new XmlReader().loadXml(new StringReader(xml), "graph");
        // Writing the copy gives the same XML, so reading loses nothing the writer put out, order
        // included.
        assertEquals(xml, write(copy));
        assertEquals("second", copy.getItems().get(1).getLabel());
        // Identity, not equality: the reader must give one object for one written object.
        assertSame(copy.getByLabel().get("first"), copy.getFavourite());
        assertSame(copy.getFavourite(), copy.getItems().get(0));
    }

    @Test
    void emptyStringsBodiedEnumsNullItemsAndTypedArraysComeBack() throws Exception {
        Values values = new Values();
        values.setEmpty("");
        values.setCurves(new LinkedHashMap<>(Map.of("shape", Curve.EXPONENTIAL)));
        // Arrays.asList accepts the null element that List.of would reject.
        values.setMixed(new ArrayList<>(Arrays.asList("s", 1, null, Curve.EXPONENTIAL)));
        // LinkedHashMap accepts null keys and values, which Map.of would reject; keys are a
        // String, an Integer and null.
        Map<Object, Object> settings = new LinkedHashMap<>();
        settings.put("gain", 0.5);
        settings.put("mode", Color.GREEN);
        settings.put("label", null);
        settings.put(2, "two");
        settings.put(null, "none");
        values.setSettings(settings);
        values.setNames(new String[] { "a", "b" });
        values.setThings(new Object[] { "p", "q" });
        values.setSteps(new int[] { 3, 4 });

        Values copy = (Values) new XmlReader().loadXml(new StringReader(write(values)), "graph");
        assertEquals("", copy.getEmpty());
        assertEquals(values.getCurves(), copy.getCurves());
        assertEquals(values.getMixed(), copy.getMixed());
        // Map equality compares keys with equals, so 2 must come back as an Integer and 0.5 as a
        // Double.
        assertEquals(settings, copy.getSettings());
        assertArrayEquals(values.getNames(), copy.getNames());
        assertArrayEquals(values.getThings(), copy.getThings());
        // String[], Object[] and int[] must each come back as arrays of the same element type.
        assertArrayEquals(values.getSteps(), copy.getSteps());
    }

    @Test
    void childrenThatReferBackToWhatHoldsThemAreReadBack() throws Exception {
        Tree root = new Tree();
        Tree child = new Tree();
        root.setChildren(new ArrayList<>(List.of(child)));
        child.setParent(root);
        // The child's siblings is the root's children list itself, which holds the child.
        child.setSiblings(root.getChildren());

        Tree copy = (Tree) new XmlReader().loadXml(new StringReader(write(root)), "graph");
        assertSame(copy, copy.getChildren().get(0).getParent());
        // The list must be read once and shared, not rebuilt for each reference.
        assertSame(copy.getChildren(), copy.getChildren().get(0).getSiblings());
    }
}
