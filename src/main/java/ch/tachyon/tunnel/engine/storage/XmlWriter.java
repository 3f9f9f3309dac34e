/*
 * Serializes an object graph to XML that XmlReader can load back. toXml creates a root element
 * carrying the object's class name, then recurses: simple values become text, maps, collections
 * and arrays become key and item children, enums become their constant name, and other objects
 * become one child per member found by ClassInfo. A RunningCache records each non-simple object
 * with the element it was first written to, and a later encounter writes a ref instead. After the
 * walk, the keys of referenced objects are written onto those first elements, and saveXml prints
 * the DOM as indented text to a Writer or File.
 */
package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XmlWriter extends XmlCommon {

    /**
     * The root element is named after name. A null object gets isNull and a null type, so the
     * recursive call only sets isNull again.
     */
    public Document toXml(Object obj, String name) throws InvocationTargetException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement(name);
            Class<?> type = (obj == null) ? null : obj.getClass();
            if (type != null) {
                root.setAttribute("type", type.getName());
            } else {
                root.setAttribute("isNull", "true");
            }
            document.appendChild(root);

            RunningCache cache = new RunningCache();

            toXml(document, root, type, obj, cache);

            // Keys are attached in a second pass, because whether an element is referenced is
            // known only once the whole graph has been walked.
            for (Object item : cache.getReferencedObjects()) {
                Element node = cache.getNode(item);
                long key = cache.getKey(item);
                node.setAttribute("key", Long.toString(key));
            }

            return document;

        } catch (ParserConfigurationException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    /**
     * Writes value into elt. The branches below go by type, the class chosen by the caller, and
     * not by value.getClass(); for bean members it is the member's declared type, for container
     * items the item's own class.
     */
    private void toXml(final Document document, final Element elt, final Class<?> type, final Object value,
            final RunningCache cache) throws InvocationTargetException {

        if (value == null) {
            elt.setAttribute("isNull", "true");
            return;
        }

        // Simple values are written as their toString text and are never added to the cache, so
        // equal simple values are written twice rather than referenced.
        if (isSimple(type)) {

            Text text = document.createTextNode(value.toString());
            elt.appendChild(text);

        } else if (cache.isDone(value)) {

            long key = cache.getKey(value);
            elt.setAttribute("ref", Long.toString(key));

        } else {

            // The object is registered before its children are written, so if it is reached again
            // while those children are being written it is already known to the cache.
            cache.add(value, elt);

            if (Map.class.isAssignableFrom(type)) {

                mapToXml(document, elt, value, cache);

            } else if (Collection.class.isAssignableFrom(type)) {

                collectionToXml(document, elt, value, cache);

            } else if (type.isArray()) {

                // Copied item by item, so that primitive arrays are written as their wrappers
                Object[] array = new Object[Array.getLength(value)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = Array.get(value, i);
                }
                arrayToXml(document, elt, array, cache);

            } else if (Enum.class.isAssignableFrom(type)) {

                Enum<?> enumVal = (Enum<?>) value;
                // The enum is written through the String path, so its element holds just the
                // constant name as text.
                toXml(document, elt, String.class, enumVal.name(), cache);

            } else {

                // One child element per member, named after it, in the order ClassInfo returns
                // them; the reader looks members up by these names.
                ClassInfo info = new ClassInfo(type);

                for (MemberInfo childMember : info.getMembers()) {

                    Element child = document.createElement(childMember.getName());
                    elt.appendChild(child);

                    Class<?> childType = childMember.getType();
                    Object childValue = childMember.getValue(value);

                    toXml(document, child, childType, childValue, cache);
                }
            }
        }
    }

    /**
     * Entries are written as alternating key and item siblings, which the reader pairs by their
     * order. When all non-null keys or values share one class, that class is stated once on elt as
     * keyType or itemType and the children carry no type; otherwise each non-null child gets its
     * own type attribute. Null keys and values get no type and are written with isNull.
     */
    private void mapToXml(final Document document, final Element elt, final Object value, final RunningCache cache)
            throws InvocationTargetException {

        Map<?, ?> map = (Map<?, ?>) value;

        Class<?> keysType = getCommonClass(map.keySet());
        if (keysType != null) {
            elt.setAttribute("keyType", keysType.getName());
        }

        Class<?> itemsType = getCommonClass(map.values());
        if (itemsType != null) {
            elt.setAttribute("itemType", itemsType.getName());
        }

        for (Map.Entry<?, ?> entry : map.entrySet()) {

            Element keyChild = document.createElement("key");
            elt.appendChild(keyChild);

            Object key = entry.getKey();
            Class<?> keyType = getItemClass(key);

            if (keysType == null && keyType != null) {
                keyChild.setAttribute("type", keyType.getName());
            }

            toXml(document, keyChild, keyType, key, cache);

            Element itemChild = document.createElement("item");
            elt.appendChild(itemChild);

            Object item = entry.getValue();
            Class<?> itemType = getItemClass(item);

            if (itemsType == null && itemType != null) {
                itemChild.setAttribute("type", itemType.getName());
            }

            toXml(document, itemChild, itemType, item, cache);
        }
    }

    private void collectionToXml(final Document document, final Element elt, final Object value, final RunningCache cache)
            throws InvocationTargetException {

        Collection<?> coll = (Collection<?>) value;

        Class<?> itemsType = getCommonClass(coll);
        if (itemsType != null) {
            elt.setAttribute("itemType", itemsType.getName());
        }

        for (Object item : coll) {

            Element child = document.createElement("item");
            elt.appendChild(child);

            Class<?> itemType = getItemClass(item);
            if (itemsType == null && itemType != null) {
                child.setAttribute("type", itemType.getName());
            }

            toXml(document, child, itemType, item, cache);
        }
    }

    /**
     * Receives the boxed copy, so the common class of an int[] is Integer; for primitive arrays
     * the reader ignores that itemType and uses the component type.
     */
    private void arrayToXml(final Document document, final Element elt, final Object[] array, final RunningCache cache)
            throws InvocationTargetException {

        Class<?> itemsType = getCommonClass(Arrays.asList(array));
        if (itemsType != null) {
            elt.setAttribute("itemType", itemsType.getName());
        }

        for (Object item : array) {

            Element child = document.createElement("item");
            elt.appendChild(child);

            Class<?> itemType = getItemClass(item);
            if (itemsType == null && itemType != null) {
                child.setAttribute("type", itemType.getName());
            }

            toXml(document, child, itemType, item, cache);
        }
    }

    /**
     * Returns the one class shared by every non-null item, or null if the items differ or none is
     * non-null. For example, [1, null, 2] gives Integer, [1, "a"] gives null, and an empty
     * collection gives null. Enum constants with bodies count as their enum through getItemClass.
     */
    private static Class<?> getCommonClass(final Collection<?> coll) {

        Class<?> result = null;

        for (Object item : coll) {

            if (item == null) {
                continue;
            }

            Class<?> type = getItemClass(item);

            if (result == null) {
                result = type;

            } else if (!result.equals(type)) {
                return null;
            }
        }

        return result;
    }

    /**
     * @return The class of the item, its enum for an enum constant with a body, or null for null
     */
    private static Class<?> getItemClass(final Object item) {

        if (item instanceof Enum) {
            return ((Enum<?>) item).getDeclaringClass();
        }
        return (item == null) ? null : item.getClass();
    }

    /**
     * Builds the DOM and prints it indented by two spaces. A factory that does not recognise the
     * indent-number attribute throws IllegalArgumentException from setAttribute. The writer is
     * flushed but not closed, so the caller keeps ownership of it.
     */
    public void saveXml(Object obj, String name, Writer writer) throws IOException, InvocationTargetException {

        Document doc = toXml(obj, name);

        Source src = new DOMSource(doc);
        Result dst = new StreamResult(writer);

        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute("indent-number", 2);

            Transformer trans = factory.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.transform(src, dst);

        } catch (TransformerException ex) {
            throw new UnsupportedOperationException(ex);
        }

        writer.flush();
    }

    public void saveXml(Object obj, String name, File file) throws IOException, InvocationTargetException {

        // Overwrites any existing file, writing with the platform default charset.
        Writer fwriter = new FileWriter(file, false);
        BufferedWriter bwriter = new BufferedWriter(fwriter);

        try {
            saveXml(obj, name, bwriter);

        } finally {
            // Closing the BufferedWriter flushes it and closes the FileWriter it wraps, even if
            // saving failed.
            bwriter.close();
        }
    }
}
