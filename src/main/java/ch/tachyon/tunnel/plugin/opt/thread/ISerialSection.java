package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Lock and sync object that can be used to implement serial sections and synchronization
 * between plug-in instances executing concurrently. Use it if ProcessContext.getMultipleInstanceCount()
 * is greater than one.<p>
 * 
 * Do not manage other synchronizaton mechanism outside of this object, because it may not work well 
 * if a plug-in instance is never invoked (because the processing is finished for instance).<p>
 * 
 * Every entry into the section, by enterSerialSection() or a successful tryEnterSerialSection(),
 * must be paired with leaveSerialSection(). sync() and getClock() throw while the instance is
 * inside the section.
 *
 */
public interface ISerialSection {

	/**
	 * Name of the section. It is null for a DummySerialSection built with the no-argument
	 * constructor.
	 */
	String getName();
	
	/**
	 * Returns the user data associated with this section.
	 */
	Object getUserData();
	
	/**
	 * Returns the user data, performing a cast to the expected type, or returning null if user data is null.
	 */
	<E> E getUserData(Class<E> expectedType);

	/**
	 * Enter a serial section, waiting until it is available.
	 */
	void enterSerialSection();

	/**
	 * Tries to enter a serial section, returning immmediately if not available.
	 * 
	 * @param timeOutNano The timeout used to abandon the wait and return false, in nanoseconds.
	 * @return true if the serial section was entered, false if not available.
	 */
	boolean tryEnterSerialSection(long timeOutNano);
	
	/**
	 * Leave a serial section. The previous sync point is passed.
	 */
	void leaveSerialSection();
	
	/**
	 * Synchronizes the instance with the same sync point in the other instances.
	 * 
	 * @throws IllegalMonitorStateException if the instance entered a serial section. It would prevent
	 * 	a block forever of other instances.
	 */
	void sync();

	/**
	 * Returns the number of sync point on the serial section, corresponding to the number of
	 * synchronizations and serial section loops executed.<p>
	 * 
	 * This number can be used to calculate the progress of the section.<p>
	 * 
	 * <code>
	 * getClock() / (nbInstances + nbSerialSections)
	 * </code>
	 * 
	 * @throws IllegalMonitorStateException if the instance is in a serial section
	 */
	long getClock();
    
}
