package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * A plug-in using serial sections of its own when processed by several instances.
 * 
 *
 */
public interface IHasSerialSections {

	/**
	 * Called on the first instance, which creates the sections through the factory.
	 */
	void createSerialSections(ISerialSectionFactory serialSectionFactory);

	/**
	 * Called on each copy, which finds the sections the first instance created in the pool.
	 */
	void setSerialSections(ISerialSectionPool serialSectionPool);
}
