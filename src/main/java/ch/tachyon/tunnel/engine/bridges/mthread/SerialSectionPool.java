/*
 * Holds named serial sections in a LinkedHashMap, iterated in first-insertion order, plus a thread
 * index that is only stored and returned.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The serial sections created for one processing, in the order they were added, as the plugin
 * copies find them by name.
 */
public class SerialSectionPool implements ISerialSectionPool {

	private final Map<String, ISerialSection> sections = new LinkedHashMap<String, ISerialSection>();
	private int threadIndex;

	public SerialSectionPool(IProcessingInfo info, MtContext mtContext) {
	}

	/**
	 * A repeated name replaces the earlier section but keeps that name's original place in the
	 * order.
	 */
	public void addSerialSection(String name, ISerialSection section) {
		sections.put(name, section);
	}

	public ISerialSection getSerialSection(String name) {
		return sections.get(name);
	}

	/**
	 * Returns the map's live values view, so later additions show up in it.
	 */
	public Collection<ISerialSection> getSerialSections() {
		return sections.values();
	}

	public int getNbSerialSections() {
		return sections.size();
	}

	public void setThreadIndex(int threadIndex) {
		this.threadIndex = threadIndex;
	}

	public int getThreadIndex() {
		return threadIndex;
	}
}
