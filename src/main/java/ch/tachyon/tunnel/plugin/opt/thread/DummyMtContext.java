package ch.tachyon.tunnel.plugin.opt.thread;

/** The single-thread context: one thread, not multi-core */

public class DummyMtContext implements IMtContext {

	@Override
	public int getNbThreads() {
		return 1;
	}

	@Override
	public int getMaxNbThreads() {
		return 1;
	}

	@Override
	public boolean isMultiCore() {
		return false;
	}

}
