package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.HashMap;
import java.util.Map;

public class MtContext implements IMtContext {


	private static final String NB_THREADS_PROPERTY = "ch.tachyon.tunnel.threads";

	private int nbThreads;
	private int defaultNbThreads;
	private Map<Object, ThreadPool> pools = new HashMap<Object, ThreadPool>();

	/**
	 * One pool per owner. A repeated call returns the existing pool and ignores chanDivider.
	 */
	synchronized ThreadPool setupPool(final Object owner, final int chanDivider) {
		ThreadPool pool = this.pools.get(owner);

		if (pool == null) {
			int nbThreads = getNbThreads();

			// reserve at least two threads, as the multi-threaded wrappers need more than one
			if (chanDivider > 1) {
				// Ceiling division with a floor of 2, e.g. 8 threads and divider 3 give (8+2)/3 =
				// 3.
				nbThreads = Math.max(2, (nbThreads + chanDivider - 1) / chanDivider);
			}

			pool = new ThreadPool("Processing", nbThreads);
			this.pools.put(owner, pool);
		}

		return pool;
	}

	synchronized void releasePool(final Object owner) {
		ThreadPool pool = this.pools.remove(owner);
		if (pool != null) {
			pool.dispose();
		}
	}

	public int getMaxNbThreads() {
		return getNbThreads();
	}

	public synchronized ThreadPool getThreadPool(final Object owner) {
		return this.pools.get(owner);
	}

	public int getNbThreads() {
		// A value of zero or less means "use the default", which is computed once and then cached.
		if (this.nbThreads <= 0) {
			if (this.defaultNbThreads < 1) {
				String prop = System.getProperty(NB_THREADS_PROPERTY);
				if (prop != null) {
					try {
						int result = Integer.parseInt(prop);
						// Values below 1 are ignored and fall back to the processor count.
						if (result >= 1) {
							this.defaultNbThreads = result;
						}
					}
					catch (final NumberFormatException ex) {
						Debug.warn("Illegal value for property " + NB_THREADS_PROPERTY + ": {0}", prop);
					}
				}

				if (this.defaultNbThreads < 1) {
					this.defaultNbThreads = Runtime.getRuntime().availableProcessors();

					// special case - on highly multi-cored machines, we may need to restrain the number of threads
					// to what we can cope with

					// assume about 10Mb per processing unit
					long maxMemMb = (Runtime.getRuntime().maxMemory() >> 20) - 96; // remove headroom
					int maxSupportedCores = (int)Math.max(1, maxMemMb / 10);

					if (this.defaultNbThreads > maxSupportedCores) {
						this.defaultNbThreads = maxSupportedCores;
					}
				}
			}
			return this.defaultNbThreads;
		} else {
			return this.nbThreads;
		}
	}

	public boolean isMultiCore() {
		if (getNbThreads() > 1) {
			return true;
		} else {
		    return false;
		}
	}


	/**
	 * Sets the number of threads that will be used during processing
	 *
	 * A value of zero or less selects the default number of threads
	 */
	public void setNbThreads(final int nbThreads) {
		// Setting the same value while pools exist is allowed. Only a change throws.
		if (!this.pools.isEmpty() && nbThreads != this.nbThreads)
			throw new IllegalStateException("Cannot change the number of threads while a pool is in use");
		this.nbThreads = nbThreads;
	}

	/**
	 * The maximum clock skew between concurrently running tasks, which is the number of threads
	 *
	 * @see ISerialSectionExt#setClock(long)
	 */
	public int getSerialRunningMaxSkew() {
		return getNbThreads();
	}

	/**
	 * The total number of skewed tasks is bounded by the length of the queue and the number of running threads
	 *
	 * @see ThreadPool#getDefaultQueueSize(int)
	 */
	public int getSerialTotalMaxSkew() {
			final int nbThreads = getNbThreads();
			// Example: with 4 threads the bound is 4 plus the default queue size for 4 threads.
			return  nbThreads + ThreadPool.getDefaultQueueSize(nbThreads);
	}

}
