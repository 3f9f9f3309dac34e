package ch.tachyon.tunnel.engine.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The objects written so far by XmlWriter, by identity, each with its key and its element.
 */
public class RunningCache {

    private final Map<Object, Element> nodes = new IdentityHashMap<Object, Element>();
    private final Map<Object, Long> keys = new IdentityHashMap<Object, Long>();
    private final Set<Object> referenced = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /**
     * Records an object when its element is written. Keys are given in the order of the calls,
     * starting at 1.
     */
    public void add(Object obj, Element node) {

        nodes.put(obj, node);
        keys.put(obj, (long) keys.size() + 1);
    }

    public boolean isDone(Object obj) {

        return nodes.containsKey(obj);
    }

    /**
     * Asking for the key of an object marks it as referenced, since the key is only needed to refer
     * to it.
     */
    public long getKey(Object obj) {

        referenced.add(obj);
        return keys.get(obj);
    }

    public Element getNode(Object obj) {

        return nodes.get(obj);
    }

    /**
     * @return A copy of the objects whose key has been asked for, so that their element gets a
     *         "key" attribute
     */
    public Collection<Object> getReferencedObjects() {

        return new ArrayList<Object>(referenced);
    }
}
