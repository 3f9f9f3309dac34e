package ch.tachyon.tunnel.engine.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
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
        graph.setByLabel(new LinkedHashMap<>(Map.of("first", first)));
        graph.setColor(Color.GREEN);
        graph.setFavourite(first);

        String xml = write(graph);
        Graph copy = (Graph) new XmlReader().loadXml(new StringReader(xml), "graph");
        assertEquals(xml, write(copy));
        assertEquals("second", copy.getItems().get(1).getLabel());
        assertSame(copy.getByLabel().get("first"), copy.getFavourite());
        assertSame(copy.getFavourite(), copy.getItems().get(0));
    }
}
