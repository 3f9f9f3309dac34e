/*
 * Rebuilds an object graph from XML laid out as XmlWriter writes it: the root element's type
 * attribute names the class, and each element holds text for a simple value, refers by ref to an
 * object read earlier, or describes a map, collection, enum, array or bean whose members are child
 * elements named after them. loadXml parses a Reader or File into a DOM through an identity
 * transform, then fromXml walks it recursively. A per-document cache maps key attribute values to
 * objects already built, so shared and cyclic references resolve to the same instance. All classes
 * are loaded through the class loader given at construction.
 */
package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlReader extends XmlCommon {

    /**
     * Used for every Class.forName call, both for the root type and for the keyType, itemType and
     * type attributes of nested elements.
     */
    private final ClassLoader classLoader;

    public XmlReader(ClassLoader classLoader) {

        this.classLoader = classLoader;
    }

    /**
     * Defaults to the calling thread's context class loader, captured once here.
     */
    public XmlReader() {

        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Entry point for an already parsed document. The name must equal the root tag, so a document
     * saved under one name is not read as another. A root without a type attribute, as written for
     * a null object, yields null. The cache is created per call, so refs never resolve across
     * documents.
     */
    public Object fromXml(Document doc, String name) throws InvocationTargetException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {

        // Precondition: the document's first child node is the root element; anything else there
        // fails the cast.
        Element root = (Element) doc.getChildNodes().item(0);
        if (!root.getNodeName().equals(name)) {
            throw new IllegalArgumentException("Names do not match");
        }

        String className = root.getAttribute("type");
        if (className == null || className.equals("")) {
            return null;
        }

        Class<?> type = Class.forName(className, true, classLoader);

        Map<String, Object> cache = new HashMap<String, Object>();
        return fromXml(type, root, cache);
    }

    /**
     * Recursive step that reads elt as a value of the given type. The order matters: isNull wins
     * over everything, simple types are parsed from text before ref is looked at, and a ref
     * returns the cached instance without reading any children. Maps, collections and beans are
     * cached under their key before their children are read, so a child's ref back to an ancestor
     * finds them; enums and arrays are cached only at the end.
     */
    private Object fromXml(final Class<?> type, final Element elt, final Map<String, Object> cache)
            throws IllegalAccessException, ClassNotFoundException, InvocationTargetException, InstantiationException {

        if ("true".equalsIgnoreCase(elt.getAttribute("isNull"))) {
            return null;
        }

        if (isSimple(type)) {
            // An empty string is written as an element without text.
            Text text = (Text) elt.getFirstChild();
            // For char, an empty text reaches charAt(0) and throws
            // StringIndexOutOfBoundsException.
            return parseSimpleType(type, (text == null) ? "" : text.getNodeValue());
        }

        String ref = elt.getAttribute("ref");
        if (ref != null && !ref.equals("")) {

            if (!cache.containsKey(ref)) {
                throw new IllegalArgumentException("Forward reference: " + ref);
            }

            return cache.get(ref);
        }

        Object result = null;

        if (Map.class.isAssignableFrom(type)) {

            result = mapFromXml(type, elt, cache);

        } else if (Collection.class.isAssignableFrom(type)) {

            result = collectionFromXml(type, elt, cache);

        } else if (Enum.class.isAssignableFrom(type)) {

            // An enum is stored as the text of its constant name and read through the String path;
            // a name matching no constant leaves result null.
            String name = (String) fromXml(String.class, elt, cache);
            for (Object item : type.getEnumConstants()) {
                Enum<?> enumItem = (Enum<?>) item;
                if (enumItem.name().equals(name)) {
                    result = item;
                }
            }

        } else if (!type.isArray()) {

            // Beans are created through their no-argument constructor and then filled member by
            // member from the child elements.
            result = type.newInstance();
            // Cached before its members are read, since they may refer back to it. An element
            // without key goes under "", which no ref names.
            cache.put(elt.getAttribute("key"), result);

            NodeList nodes = elt.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {

                Node node = nodes.item(i);
                if (!(node instanceof Element)) {
                    continue;
                }

                Element child = (Element) node;
                String name = child.getNodeName();
                // Each child tag names a member of the bean; MemberInfo gives its declared type,
                // which drives the recursive read, and then sets the value on the instance.
                MemberInfo info = new MemberInfo(type, name);
                Object value = fromXml(info.getType(), child, cache);
                info.setValue(result, value);
            }

        } else {

            result = arrayFromXml(type, elt, cache);
        }

        // Registers enums and arrays, which were not cached earlier, under their key; for maps,
        // collections and beans this repeats the earlier put with the same object.
        String key = elt.getAttribute("key");
        if (key != null && !key.equals("")) {
            cache.put(key, result);
        }

        return result;
    }

    /**
     * Converts element text with the wrappers' valueOf methods, so numbers must be in Java's
     * textual form: "12" read as int gives Integer 12, while "abc" throws NumberFormatException.
     * Booleans never fail, since any text other than "true" in any case gives false. For char only
     * the first character is kept. Any other type gives null.
     */
    private Object parseSimpleType(Class<?> type, String value) {

        if (type.equals(String.class)) {
            return value;

        } else if (type.equals(byte.class) || type.equals(Byte.class)) {
            return Byte.valueOf(value);

        } else if (type.equals(char.class) || type.equals(Character.class)) {
            return value.charAt(0);

        } else if (type.equals(short.class) || type.equals(Short.class)) {
            return Short.valueOf(value);

        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return Integer.valueOf(value);

        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return Long.valueOf(value);

        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(value);

        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return Float.valueOf(value);

        } else if (type.equals(double.class) || type.equals(Double.class)) {
            return Double.valueOf(value);

        } else {
            return null;
        }
    }

    /**
     * Builds a map from alternating key and item children: each key element sets lastKey and the
     * next item element is put under it. A map interface is instantiated as LinkedHashMap, which
     * keeps the document's entry order; a concrete type needs a no-argument constructor. The
     * keyType and itemType attributes on elt give shared classes, which a per-child type attribute
     * overrides.
     */
    private Map<?, ?> mapFromXml(final Class<?> type, final Element elt, final Map<String, Object> cache)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException {

        Map<?, ?> result;
        if (type.isInterface()) {
            result = LinkedHashMap.class.newInstance();
        } else {
            result = (Map<?, ?>) type.newInstance();
        }
        // Cached before its items are read, since they may refer back to it
        cache.put(elt.getAttribute("key"), result);

        String keyClassName = elt.getAttribute("keyType");
        Class<?> keysType = null;
        if (keyClassName != null && !keyClassName.equals("")) {
            keysType = Class.forName(keyClassName, true, classLoader);
        }

        String itemClassName = elt.getAttribute("itemType");
        Class<?> itemsType = null;
        if (itemClassName != null && !itemClassName.equals("")) {
            itemsType = Class.forName(itemClassName, true, classLoader);
        }

        NodeList nodes = elt.getChildNodes();
        // Holds the most recent key read; an item before any key is put under null.
        Object lastKey = null;
        for (int i = 0; i < nodes.getLength(); i++) {

            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }

            Element child = (Element) node;
            if ("key".equals(child.getNodeName())) {

                keyClassName = child.getAttribute("type");
                Class<?> keyType = keysType;
                if (keyClassName != null && !keyClassName.equals("")) {
                    keyType = Class.forName(keyClassName, true, classLoader);
                }

                // Without a shared or per-child class only a null key can be read, because fromXml
                // returns on isNull before it ever needs the type.
                if (keyType == null && !"true".equalsIgnoreCase(child.getAttribute("isNull"))) {
                    throw new IllegalArgumentException("Unknown key type at " + elt);
                }

                lastKey = fromXml(keyType, child, cache);

            } else if ("item".equals(child.getNodeName())) {

                itemClassName = child.getAttribute("type");
                Class<?> itemType = itemsType;
                if (itemClassName != null && !itemClassName.equals("")) {
                    itemType = Class.forName(itemClassName, true, classLoader);
                }

                if (itemType == null && !"true".equalsIgnoreCase(child.getAttribute("isNull"))) {
                    throw new IllegalArgumentException("Unknown item type at " + elt);
                }

                Object item = fromXml(itemType, child, cache);
                // A repeated key replaces the earlier value, as Map.put does.
                putUnsafe(result, lastKey, item);
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private void putUnsafe(final Map map, final Object key, final Object value) {
        map.put(key, value);
    }

    /**
     * Same scheme as maps, but with item children only; a collection interface becomes an
     * ArrayList, and child elements not named item are skipped.
     */
    private Collection<?> collectionFromXml(final Class<?> type, final Element elt, final Map<String, Object> cache)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException {

        Collection<?> result;
        if (type.isInterface()) {
            result = ArrayList.class.newInstance();
        } else {
            result = (Collection<?>) type.newInstance();
        }
        // Cached before its items are read, since they may refer back to it
        cache.put(elt.getAttribute("key"), result);

        String itemClassName = elt.getAttribute("itemType");
        Class<?> itemsType = null;
        if (itemClassName != null && !itemClassName.equals("")) {
            itemsType = Class.forName(itemClassName, true, classLoader);
        }

        NodeList nodes = elt.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {

            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }

            Element child = (Element) node;
            if ("item".equals(child.getNodeName())) {

                itemClassName = child.getAttribute("type");
                Class<?> itemType = itemsType;
                if (itemClassName != null && !itemClassName.equals("")) {
                    itemType = Class.forName(itemClassName, true, classLoader);
                }

                if (itemType == null && !"true".equalsIgnoreCase(child.getAttribute("isNull"))) {
                    throw new IllegalArgumentException("Unknown item type at " + elt);
                }

                Object item = fromXml(itemType, child, cache);
                addUnsafe(result, item);
            }
        }

        return result;
    }

    /**
     * Items are gathered into a list first, because the length is known only after counting the
     * item children, and are then copied into an array of the component type. Array.set unwraps
     * wrappers for primitive arrays, so Integer items fill an int[].
     */
    private Object arrayFromXml(final Class<?> type, final Element elt, final Map<String, Object> cache)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException {

        List<?> result = new ArrayList<Object>();

        Class<?> itemsType = type.getComponentType();
        // The class that all items share, if the writer found one
        Class<?> commonType = itemsType;
        String itemsClassName = elt.getAttribute("itemType");
        // The items of a primitive array are written as wrappers, but read as the primitive
        if (!itemsClassName.equals("") && !itemsType.isPrimitive()) {
            commonType = Class.forName(itemsClassName, true, classLoader);
        }

        NodeList nodes = elt.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {

            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }

            Element child = (Element) node;
            if ("item".equals(child.getNodeName())) {

                String itemClassName = child.getAttribute("type");
                Class<?> itemType = commonType;
                if (itemClassName != null && !itemClassName.equals("")) {
                    itemType = Class.forName(itemClassName, true, classLoader);
                }

                if (itemType == null) {
                    throw new IllegalArgumentException("Unknown item type at " + elt);
                }

                // Rejects a type that does not fit the component type, such as java.lang.String
                // items in an Integer[]. For a primitive array the component type is the primitive
                // itself, so only items without a type attribute pass this check.
                if (!itemsType.isAssignableFrom(itemType)) {
                    throw new IllegalArgumentException("Item type " + itemType
                            + " not assignable to array component type "
                            + itemsType);
                }

                Object item = fromXml(itemType, child, cache);
                addUnsafe(result, item);
            }
        }

        Object array = Array.newInstance(itemsType, result.size());
        for (int i = 0; i < result.size(); i++) {
            Array.set(array, i, result.get(i));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private void addUnsafe(final Collection coll, final Object item) {
        coll.add(item);
    }

    /**
     * Parses the text with an identity Transformer into a DOMResult, then reads it as fromXml
     * does. Parse errors surface as UnsupportedOperationException wrapping the
     * TransformerException.
     */
    public Object loadXml(Reader reader, String name) throws InvocationTargetException, IllegalAccessException,
            InstantiationException, ClassNotFoundException {

        Source src = new StreamSource(reader);
        DOMResult dst = new DOMResult();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // Do not resolve external DTDs or entities while parsing
            try {
                // A factory that does not recognise these attributes throws
                // IllegalArgumentException, which is caught so that parsing goes on with its
                // defaults.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException ex) {
                // Attributes not supported by this implementation
            }
            Transformer trans = factory.newTransformer();
            trans.transform(src, dst);

        } catch (TransformerException ex) {
            throw new UnsupportedOperationException(ex);
        }

        Document doc = (Document) dst.getNode();
        return fromXml(doc, name);
    }

    public Object loadXml(File file, String name) throws IOException, InvocationTargetException, IllegalAccessException,
            InstantiationException, ClassNotFoundException {

        // FileReader decodes with the platform default charset.
        FileReader freader = new FileReader(file);
        BufferedReader breader = new BufferedReader(freader);

        try {
            return loadXml(breader, name);

        } finally {
            // Closing the BufferedReader also closes the FileReader it wraps, whether or not
            // reading succeeded.
            breader.close();
        }
    }
}
