package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Creates the serial sections of a plug-in.
 * 
 *
 */
public interface ISerialSectionFactory {

	ISerialSection createSerialSection(String name, Object userData);

	/**
	 * Asks that at least the given number of input chunks stay unchanged after they are processed.
	 */
	void ensureMinInputHistorySize(int value);

	IProcessingInfo getProcessingInfo();

	IMtContext getMtContext();
}
