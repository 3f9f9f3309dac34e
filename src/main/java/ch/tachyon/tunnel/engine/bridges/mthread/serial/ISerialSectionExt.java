package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;

/**
 * A serial section as the engine drives it: each task sets its clock before running.
 */
public interface ISerialSectionExt extends ISerialSection {

	void setClock(long clock);

	void setActive(boolean value);

	void clearClock();
}
