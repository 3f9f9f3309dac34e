package ch.tachyon.tunnel.plugin;

/**
 * Objects shared between the instances of a plug-in class that are processing.
 * 
 *
 */
public interface IStorage {

	Object get(String key);

	void put(String key, Object value);
}
