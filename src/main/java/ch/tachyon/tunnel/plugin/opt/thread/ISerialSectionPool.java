package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * The serial sections created by the first instance of a plug-in, as its copies find them.
 * 
 *
 */
public interface ISerialSectionPool {

	ISerialSection getSerialSection(String name);

	/**
	 * Index of the copy's thread; 0 is the first instance.
	 */
	int getThreadIndex();
}
