package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.engine.bridges.chan.expand.IChanPartInfo;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.DebugSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ProfiledSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.SerialSectionImpl;
import ch.tachyon.tunnel.engine.utils.ConcurrentHistoryBuffer;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the root class for all multi-threaded wrappers around plugins,
 * i.e. bridges to multi-thread support. Each chunk of audio is processed by a task
 * running on a {@link ThreadPool}, with one plugin instance per pool thread.
 * <ul>
 * <li>If needed, the read operations are serialized through a read section;</li>
 * <li>If plugins need to read the same sample several times (i.e., they are
 * {@link ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal}), a history section is used
 * in order to process contiguous chunks in parallel; if the history is too large compared
 * to the chunk length, processing is serialized instead;</li>
 * <li>The write operations are ordered through a write section;</li>
 * <li>Plugins implementing {@link IHasSerialSections} may add their own serial sections.</li>
 * </ul>
 */
public abstract class MtBase<E extends IPlugin> implements IPlugin, IStartStop, IBeginProcessing, ISerialSectionHandler, IProcessedFramesMonitor {


	/**
	 * Default chunk length for variable-chunk-length plugins (in: number of samples per channel)
	 */
	private static final int DEFAULT_CHUNK_LENGTH = 2048;

	/**
	 * Specify it in order to enable debug mode
	 */
	public static final String DEBUG_PROPERTY = "ch.tachyon.tunnel.debug";

	/**
	 * Specify it in order to enable profiling mode
	 */
	public static final String PROFILE_PROPERTY = "ch.tachyon.tunnel.profile";

	private static final String READ_SECTION_NAME = "ch.tachyon.tunnel.engine.source.reader";
	private static final String WRITE_SECTION_NAME = "ch.tachyon.tunnel.engine.sink.writer";
	private static final String HISTORY_SECTION_NAME = "ch.tachyon.tunnel.engine.history";	

	
	private final E target;
	private final boolean needsReadSection;
	protected final MtContext mtContext;
	private final Map<Thread, E> pool = new ConcurrentHashMap<Thread, E>(8, 0.75f, 1);
	private int poolSize;
	private int minInputPoolSize = 0;

	/**
	 * The thread pool itself
	 */
	protected ThreadPool threadPool;
	
	protected ISerialSectionExt[] serialSections;
	protected ISerialSectionExt readSection;
	protected ISerialSectionExt writeSection;
	protected int historySize;
	protected int pluginFixedSize;
	protected ConcurrentHistoryBuffer historyBuffer;
	protected ISerialSection historySection;
	protected boolean serialize;
	protected AtomicLong framesCounter;

	static {
		if (System.getProperty(DEBUG_PROPERTY) != null && !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false")) {
			Debug.warn("Debug mode enabled");
		}
	}

	/**
	 * Creates a new instance wrapping the specified plugin
	 *
	 * @param target           The plugin to be wrapped
	 * @param needsReadSection true if the plugin accesses a single-threaded resource, thus
	 *                         needs read serialization
	 */
	protected MtBase(E target, boolean needsReadSection, final MtContext mtContext) {
		this.target = target;
		this.needsReadSection = needsReadSection;
		this.mtContext = mtContext;
	}

	/**
	 * Every start rebuilds the pool, the serial sections and the history state from the given
	 * processing info.
	 */
	@Override
	public void startProcessing(IProcessingInfo info) {
		setupPool(target, info);
	}

	/**
	 * Called on every section creation. Debug wins over profile. Any property value other than
	 * "false" (case-insensitive) enables the mode.
	 */
	private ISerialSectionExt newSerialSection(String name, Object userData) {
		if (System.getProperty(DEBUG_PROPERTY) != null && !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false")) {
			return new DebugSerialSection(threadPool, name, userData);
		} else if (System.getProperty(PROFILE_PROPERTY) != null && !System.getProperty(PROFILE_PROPERTY).equalsIgnoreCase("false")) {
			return new ProfiledSerialSection(threadPool, name, userData);
		} else {
			return new SerialSectionImpl(threadPool, name, userData);
		}
	}

	private void setupPool(E plugin, final IProcessingInfo info) {
		final SerialSectionPool ssPool = new SerialSectionPool(info, this.mtContext);
		int chanDiv = 1;

		if (info instanceof IChanPartInfo) {
			// Integer division, e.g. 8 total channels split into parts of 2 gives chanDiv 4, so
			// MtContext gives this part about a quarter of the threads.
			chanDiv = ((IChanPartInfo)info).getTotalNbChannels() / info.getNumberOfChannels();
		}

		this.threadPool = this.mtContext.setupPool(this, chanDiv);

		if (this.needsReadSection) {
			this.readSection = newSerialSection(READ_SECTION_NAME, null);
			ssPool.addSerialSection(READ_SECTION_NAME, this.readSection);
		}

		// Reset on every start so a previous run's history or serialize decision does not carry
		// over.
		this.historySize = 0; // will be set with the right value if a time-local plugin is parallelized
		this.serialize = false;

		final Set<Thread> threads = this.threadPool.getPoolThreads();
		int index = 0;

		for (final Thread thread : threads) {
			E poolPlugin;

			// The first thread iterated reuses the wrapped plugin itself, so the target is always
			// one of the pool plugins.
			if (index == 0) {
				poolPlugin = plugin;

				// first thread: simply start processing
				if (plugin instanceof IStartStop) {
					((IStartStop)plugin).startProcessing(info);
				}

				if (plugin instanceof ITimeLocal) {

					pluginFixedSize = getFixedChunkLength();
					final int pluginChunkSize = getActualChunkLength();
					final int hostChunkLength = info.getMaxChunkLength(pluginChunkSize);
					final ITimeLocal tl = (ITimeLocal) plugin;

					final int historySize = tl.getRequiredFramesBefore(info);
					if (historySize != 0) {
						boolean isWorthParallelizing;

						if (pluginFixedSize > 0) {
							// Parallelize only if the useful work of all threads clearly exceeds
							// (by more than 10%) the cost of a single chunk including its history
							isWorthParallelizing = historySize > 0 && (pluginFixedSize*11/10) < (pluginFixedSize - historySize)*threadPool.getPoolSize();
						} else {
							// Example: host chunk 2048, history 512, 4 threads: 2560*11/10 = 2816
							// < 2048*4 = 8192, so parallelize.
							isWorthParallelizing = historySize > 0 && ((historySize + hostChunkLength)*11/10) < (hostChunkLength * threadPool.getPoolSize());
						}

						if (isWorthParallelizing) {

							// Holds the history plus one host chunk. The upper bound adds one
							// plugin chunk per concurrently running task, e.g. 512 + 2048 = 2560,
							// then 2560 + 2048*4 = 10752.
							int historyCapacity = historySize + hostChunkLength;

							this.historyBuffer = new ConcurrentHistoryBuffer(historyCapacity,
									historyCapacity + pluginChunkSize * this.mtContext.getSerialRunningMaxSkew());
							this.historySection = newSerialSection(HISTORY_SECTION_NAME, this.historyBuffer);
							ssPool.addSerialSection(HISTORY_SECTION_NAME, this.historySection);
							this.historySize = historySize;

							// Add initial skew to each processing info
							((ProcessingInfoBridge)info).setTimeLocal(historySize);

						} else {
							this.serialize = true;
							this.historySize = 0;
						}
					}
				}

				// Only the first plugin creates serial sections. Copies later receive the same
				// sections through ssPool.
				if (plugin instanceof IHasSerialSections) {
					((IHasSerialSections)plugin).createSerialSections(new ISerialSectionFactory() {

						public ISerialSection createSerialSection(final String name, final Object userData) {
							final ISerialSection ss = newSerialSection(name, userData);
							ssPool.addSerialSection(name, ss);
							return ss;
						}

						public void ensureMinInputHistorySize(final int value) {
							// keep only max pool size
							minInputPoolSize = Math.max(minInputPoolSize, value);
						}

						public IProcessingInfo getProcessingInfo() {
							return info;
						}

						public IMtContext getMtContext() {
							return mtContext;
						}
					});
				}

				// The break comes before the put below, so in serialized mode the pool map stays
				// empty and poolSize ends up 0.
				if (this.serialize) {
					break;
				}
			} else {
				// other threads: copy plugin, start processing and share the serial sections
				poolPlugin = PluginDuplicator.prepareCopy(plugin, info);

				// Only non-Cloneable copies get their own startProcessing call here.
				if (poolPlugin instanceof IStartStop && !(poolPlugin instanceof Cloneable)) {
					((IStartStop)poolPlugin).startProcessing(info);
				}

				// Set before handing ssPool over, so each copy sees its own thread index. Index 0
				// is the original plugin.
				ssPool.setThreadIndex(index);
				if (poolPlugin instanceof IHasSerialSections) {
					((IHasSerialSections)poolPlugin).setSerialSections(ssPool);
				}
			}

			this.pool.put(thread, poolPlugin);
			++index;
		}

		// Created after the loop, so the write section is registered after the read, history and
		// plugin sections.
		this.writeSection = newSerialSection(WRITE_SECTION_NAME, null);

		ssPool.addSerialSection(WRITE_SECTION_NAME, this.writeSection);
		serialSections = ssPool.getSerialSections().toArray(new ISerialSectionExt[ssPool.getNbSerialSections()]);

		// Cache pool size: the pool map has the same number of entries for the whole processing process
		this.poolSize = this.pool.size();
	}

	/**
	 * Returns the number of buffered input chunks
	 *
	 * This is equal to {@link MtContext#getSerialTotalMaxSkew()} + {@code minInputPoolSize} (reading history size used by the plugin)
	 */
	protected int getInputPoolSize() {
		return this.mtContext.getSerialTotalMaxSkew() + this.minInputPoolSize;
	}

	protected E getBaseTarget() {
		return this.target;
	}

	/**
	 * Returns the number of frames the pull/push method works with for each channel,
	 * if available, or -1 otherwise.
	 *
	 * @see IFixedChunkLength#getFixedChunkLength()
	 */
	public int getFixedChunkLength() {
		if (this.target instanceof IFixedChunkLength) {
			return ((IFixedChunkLength)this.target).getFixedChunkLength();
		} else {
			return -1;
		}
	}

	protected int getActualChunkLength() {
		int result = getFixedChunkLength();

		if (result < 0) {
			result = DEFAULT_CHUNK_LENGTH;
		}

		return result;
	}

	protected E getProcessingTarget(Thread thread) {
		// With one thread the only pool entry is the target itself, so the map lookup is skipped.
		// Serialized processing leaves the pool empty and runs the target alone.
		if (this.poolSize <= 1) {
			// special case - only one plugin
			return this.target;
		} else {
			return this.pool.get(thread);
		}
	}

	@Override
	public void setCounter(final AtomicLong framesCounter) {
		this.framesCounter = framesCounter;
	}

	public boolean isParallelized() {
		return !this.serialize;
	}

	@Override
	public void beginProcessing(final IProcessingInfo info) {
		if (this.serialize) {
			if (this.target instanceof IBeginProcessing) {
				((IBeginProcessing)this.target).beginProcessing(info);
			}
		} else {
			// Run on each pool thread so every per-thread plugin gets beginProcessing on the
			// thread that will use it.
			this.threadPool.executeByEachThread(new Runnable() {

				public void run() {
					E plugin = getProcessingTarget(Thread.currentThread());

					if (plugin instanceof IBeginProcessing) {
						((IBeginProcessing)plugin).beginProcessing(info);
					}
				}
			});
		}
	}

	/**
	 * Waits until every task submitted so far has run to its end.
	 */
	protected void waitForSubmittedTasks() {
		this.threadPool.waitForCurrentlyQueuedTasks();
	}

	@Override
	public void stopProcessing() {
		// Plugins are stopped before the section clocks are cleared and the pool is released.
		flushPool(this.target);

		threadPool.executeByEachThread(new Runnable() {
			public void run() {
				for (ISerialSectionExt ss : serialSections) {
					ss.clearClock();
				}
			}
		});

		this.mtContext.releasePool(this);
		// A later startProcessing obtains a new pool from the context.
		this.threadPool = null;
	}

	private void flushPool(E main) {
		if (this.serialize) {
			if (main instanceof IStartStop) {
				((IStartStop)main).stopProcessing();
			}
		} else {
			// Queued tasks must finish before their plugins are stopped.
			this.threadPool.waitForCurrentlyQueuedTasks();

			this.threadPool.executeByEachThread(new Runnable() {

				public void run() {
					E plugin = pool.get(Thread.currentThread());

					if (plugin instanceof IStartStop) {
						((IStartStop)plugin).stopProcessing();
					}
				}
			});
		}

		for (E plugin : this.pool.values()) {
			// The wrapped plugin is never unloaded here, only the copies.
			if (plugin != main && plugin instanceof ILoadUnload) {
				((ILoadUnload)plugin).unload();
			}
		}

		this.pool.clear();
	}
}
