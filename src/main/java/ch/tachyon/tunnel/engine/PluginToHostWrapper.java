/*
 * Adapts a plugin object to the host's IEffect interface. Metadata such as name, category,
 * description and documentation comes from annotations resolved through AnnotationUtils.
 * Parameters come from IDynamicMetaData or from the plugin's bean members. Calls must follow load,
 * startProcessing, optional beginProcessing, stopProcessing, unload: the lifecycle methods throw
 * when the loaded and started flags are out of order, and most other methods check those flags
 * with assertions. Chunk lengths pass through a ProcessingInfoBridge that adjusts them for local
 * history. When the plugin declares serial sections that the processing target does not handle,
 * input arrays are copied into a ring buffer before processing.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.engine.bridges.mthread.IProcessedFramesMonitor;
import ch.tachyon.tunnel.engine.bridges.mthread.MtBase;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.gui.EffectControlPanel;
import ch.tachyon.tunnel.engine.gui.EffectDialog;
import ch.tachyon.tunnel.engine.storage.PluginStorage;
import ch.tachyon.tunnel.engine.utils.AnnotationUtils;
import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Documentation;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.ILengthChange;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.Range;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Wrapper, fassade, bridge that allows a 'implements IPlugin' to be used as a IEffect
 * 
 */
public abstract class PluginToHostWrapper<P extends IPlugin> implements IEffect {
	/**
	 * Default chunk length that is used in case no fixed or preferred chunk length is provided by the processing plugin.
	 */
	protected static final int	DEFAULT_CHUNK_LENGTH	= 2048;
	/**
	 * Default value for IProcessingInfo.getMaxChunkLength().
	 */
	protected static final int	DEFAULT_MAX_LENGTH		= 8192;

	/**
	 * Used for metadata, parameters, load/unload, chunk length, latency and before/after
	 * requirements; start/stop, begin and the frame counter go to processingTarget instead.
	 */
	protected IPlugin								baseTarget;
	protected P										processingTarget;										// set by init, not null after this

	/**
	 * Handed to every ProcessingInfoBridge built here; the serial sections created in
	 * startProcessing get a separate dummy context instead.
	 */
	private IMtContext								mtContext;
	private Class<? extends IEffect>				hostInterface;
	private Properties								properties;
	private List<IParameter>						parameters;
	private EffectDialog							dialog				= null;
	// only the host views, adjusted for our needs
	private ProcessingInfoBridge					pluginInfo;
	// the original host object
	private IProcessingInfo							hostInfo;
	/**
	 * Created in load and dropped in unload; its channel storage exists only between
	 * startProcessing and stopProcessing.
	 */
	private PluginStorage							storage;
	/**
	 * Reset by startProcessing and set by beginProcessing, so beginIfWorth calls beginProcessing
	 * at most once per start unless it is called again directly.
	 */
	private boolean									hasBegun;
	/**
	 * Either counted here through processed() or handed to the processing target, which then does
	 * the counting itself; the AtomicLong makes each increment atomic.
	 */
	private AtomicLong								processedFrames		= new AtomicLong();
	/**
	 * False once the counter has been handed to the target, so processed() does not count frames a
	 * second time.
	 */
	private boolean									handleMonitoring;

	// States
	private boolean									loaded				= false;
	private boolean									started				= false;

	// Copy of the input in case of parallelization (and as a side effect copy of output).
	private float[][]								inputs;
	/**
	 * Outer array returned by wrapInput(float[][]); it is reused between calls and reallocated
	 * only when the channel count changes.
	 */
	private float[][]								wrappedInputs;
	/**
	 * Next slot of the inputs ring; it wraps modulo inputs.length.
	 */
	private int										inputIndex;

	/**
	 * Subclasses implement this by narrowing processingTarget to P and passing their host
	 * interface to the protected overload.
	 */
	public abstract void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties);

	/**
	 * Only stores the references; the host interface cast is unchecked, so a class that does not
	 * implement IEffect is not caught here.
	 */
	protected void init(IPlugin baseTarget, P processingTarget, Class<?> hostInterface, IMtContext mtContext, Properties properties) {
		this.baseTarget = baseTarget;
		this.processingTarget = processingTarget;
		this.hostInterface = (Class<? extends IEffect>) hostInterface;
		this.mtContext = mtContext;
		this.properties = properties;
	}

	public IPlugin getBaseTarget() {
		return baseTarget;
	}

	public P getProcessingTarget() {
		return processingTarget;
	}

	/**
	 * A Name annotation wins; otherwise the plugin's simple class name is split into words.
	 */
	public String getName() {
		Name nameAnno = getAnnotation(Name.class);
		if (nameAnno != null) {
			return nameAnno.value();
		} else {
			return convertName(baseTarget.getClass().getSimpleName());
		}
	}

	/**
	 * A space goes before an uppercase letter that follows a non-uppercase one, and the initial
	 * true only prevents a leading space. For "MyEchoFX": after M the flag is false, E gets a
	 * space and sets it, F gets a space, X follows an uppercase letter and gets none, giving "My
	 * Echo FX".
	 */
	static String convertName(String name) {
		StringBuilder result = new StringBuilder();
		boolean upperCase = true;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (Character.isUpperCase(ch) && !upperCase) {
				result.append(' ');
				upperCase = true;
			} else {
				upperCase = false;
			}
			result.append(ch);
		}
		return result.toString();
	}

	public String getClassName() {
		return baseTarget.getClass().getName();
	}

	public Class<? extends IEffect> getInterface() {
		return hostInterface;
	}

	public String getCategory() {
		Category categoryAnno = getAnnotation(Category.class);
		if (categoryAnno != null) {
			return categoryAnno.value();
		} else {
			return null;
		}
	}

	/**
	 * Built once and cached, so defaults, value setters and getters all work on the same parameter
	 * instances.
	 */
	public List<IParameter> getParameters() {
		if (parameters == null) {
			parameters = getParameters(baseTarget);
		}
		return parameters;
	}

	/**
	 * With IDynamicMetaData the plugin's list order is kept unsorted; the bean path builds
	 * PropertyParameters and sorts them.
	 */
	private List<IParameter> getParameters(IPlugin target) {
		List<IParameter> result = new ArrayList<IParameter>();
		if (target instanceof IDynamicMetaData) {
			List<ParameterInfo<IPlugin>> pInfos = ((IDynamicMetaData) target).getParameters();
			for (ParameterInfo<IPlugin> pInfo : pInfos) {
				ParameterInfoParameter<IPlugin> param = new ParameterInfoParameter<IPlugin>(target, pInfo);
				result.add(param);
			}
			return result;
		}
		ClassInfo info = new ClassInfo(target.getClass());
		for (MemberInfo property : info.getMembers()) {
			PropertyParameter<IPlugin> param = new PropertyParameter<IPlugin>(target, property, properties, property.getName());
			result.add(param);
		}
		// sort the returned parameters by their order
		Collections.sort(result, new Comparator<IParameter>() {
			// The casts hold because this comparator only sorts the bean-path list, which contains
			// PropertyParameters alone. Order is ascending, and Collections.sort is stable, so
			// equal orders keep member order.
			public int compare(IParameter o1, IParameter o2) {
				PropertyParameter<?> p1 = (PropertyParameter<?>) o1;
				PropertyParameter<?> p2 = (PropertyParameter<?>) o2;
				return p1.getOrder() - p2.getOrder();
			}
		});
		return result;
	}

	public String getDescription() {
		Description descrAnno = getAnnotation(Description.class);
		if (descrAnno != null) {
			return descrAnno.value();
		} else {
			return null;
		}
	}

	/**
	 * Every annotation-based getter here goes through this lookup, which also receives the
	 * properties.
	 */
	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		return AnnotationUtils.getAnnotation(baseTarget.getClass(), annoType, properties);
	}

	/**
	 * The path is resolved relative to the plugin class. The Reader is returned open, and closing
	 * it is left to the caller.
	 */
	public Reader getDocumentation() {
		Documentation docAnno = getAnnotation(Documentation.class);
		if (docAnno != null) {
			InputStream stream = baseTarget.getClass().getResourceAsStream(docAnno.value());
			// A missing resource gives no documentation
			if (stream == null) {
				return null;
			}
			try {
				return new InputStreamReader(stream, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// UTF-8 is a charset every Java platform must support, so this branch exists only
				// to satisfy the checked exception.
				throw new RuntimeException(ex);
			}
		} else {
			return null;
		}
	}

	/**
	 * Storage must exist before the bridge, which receives it. The range defaults are applied
	 * after the plugin's own load, so they overwrite any value that load gave to a parameter with
	 * a default.
	 */
	public void load(IProcessingInfo info) {
		if (loaded) {
			throw new IllegalStateException("load() has already be invoked.");
		}
		storage = new PluginStorage(baseTarget.getClass());
		// info can be null because of testing
		hostInfo = info;
		pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
		if (baseTarget instanceof ILoadUnload) {
			((ILoadUnload) baseTarget).load(pluginInfo);
		}

		setParameterDefaults();

		loaded = true;
	}

	/**
	 * A NaN default means none is declared. Otherwise the double is converted to the parameter's
	 * type and set through setInternalValue, which takes no host info.
	 */
	private void setParameterDefaults() {
		for (IParameter parameter : getParameters()) {
			Range range = parameter.getRange();
			if (range != null) {
				Class<?> type = parameter.getType();
				double defValue = range.defaultValue();
				if (!Double.isNaN(defValue)) {
					parameter.setInternalValue(DoubleConverter.fromDouble(defValue, type));
				}
			}
		}
	}

	/**
	 * checkLoaded and checkStarted are assertions, so these guards are only enforced when
	 * assertions are enabled.
	 */
	public JPanel createControlPanel() {
		checkLoaded();
		checkStarted(false);
		return new EffectControlPanel(this, hostInfo);
	}

	public void showGui(Object parent, IGuiListener listener) {
		checkLoaded();
		checkStarted(false);
		// The parent must be a JFrame, or the cast throws ClassCastException.
		dialog = new EffectDialog((JFrame) parent, this, hostInfo, listener);
		dialog.pack();
		dialog.setLocationRelativeTo((JFrame) parent);
		dialog.setVisible(true);
	}

	public void hideGui() {
		checkLoaded();
		checkStarted(false);
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	/**
	 * The typed overloads only look the parameter up by its name.
	 */
	public <E, T> void setParameterValue(ParameterDefinition<E, T> parameter, T value) {
		checkLoaded();
		setParameterValue(parameter.getName(), value);
	}

	public <E, T> T getParameterValue(ParameterDefinition<E, T> parameter) {
		checkLoaded();
		return (T) getParameterValue(parameter.getName());
	}

	/**
	 * Linear search in which the first parameter with an equal name wins; an unknown name throws
	 * instead of being ignored.
	 */
	public void setParameterValue(String name, Object value) {
		checkLoaded();
		for (IParameter param : getParameters()) {
			if (param.getName().equals(name)) {
				param.setValue(value, hostInfo);
				return;
			}
		}
		throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
	}

	public Object getParameterValue(String name) {
		checkLoaded();
		for (IParameter param : getParameters()) {
			if (param.getName().equals(name)) {
				return param.getValue(hostInfo);
			}
		}
		throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
	}

	/**
	 * -1 is returned if the plugin has no fixed chunk length.
	 */
	public int getPreferredChunkLength() {
		// The adaptation goes through pluginInfo and records the plugin length and added length in
		// the bridge. With a local time of 0 the length is returned unchanged.
		checkStarted(true);
		if (baseTarget instanceof IFixedChunkLength) {
			// return the chunkLength adjusted for the local history
			return pluginInfo.adaptPluginLength(((IFixedChunkLength) baseTarget).getFixedChunkLength());
		} else {
			return -1;
		}
	}

	/**
	 * A negative answer from the host means no limit was given, so 8192 is used.
	 */
	protected int getActualMaxChunkLength(IProcessingInfo info) {
		int result = info.getMaxChunkLength(getActualChunkLength());
		if (result < 0) {
			result = DEFAULT_MAX_LENGTH;
		}
		return result;
	}

	/**
	 * Fallback chain: plugin fixed length, then host preference, then 2048. For example, no
	 * IFixedChunkLength gives -1, and if the host then answers 0 the result is 2048. The host
	 * preference is read from hostInfo directly, not through the bridge.
	 */
	protected int getActualChunkLength() {
		int result = getPreferredChunkLength();
		if (result <= 0) {
			result = hostInfo.getHostPreferredChunkLength();
		}
		if (result <= 0) {
			result = DEFAULT_CHUNK_LENGTH;
		}
		return result;
	}

	private void checkStarted(boolean value) {
		if (value) {
			assert started : "This method can only be invoked bewteen startProcessing() and stopProcessing()";
		} else {
			assert !started : "This method cannot be invoked bewteen startProcessing() and stopProcessing()";
		}
	}

	private void checkLoaded() {
		assert loaded : "This method can only be invoked between load() and unload()";
	}

	/**
	 * Unlike the assertion checks, these misuses always throw. The bridge is rebuilt only when a
	 * different host object is passed, compared by identity.
	 */
	public void startProcessing(final IProcessingInfo info) {
		if (!loaded) {
			throw new IllegalStateException("This plugin has not been loaded(). Please call load() first!");
		}
		if (started) {
			throw new IllegalStateException("This plugin has already been started. "
					+ "You may want to call stopProcessing() first to restart it");
		}

		// info can be null because of testing
		if (info != hostInfo) {
			hostInfo = info;
			pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
		}

		// Created before the plugin's startProcessing, so the plugin can use channel storage
		// there.
		storage.createChannelStorage();
		if (processingTarget instanceof IStartStop) {
			((IStartStop) processingTarget).startProcessing(pluginInfo);
		}

		// Parallelization!
		if (!(processingTarget instanceof ISerialSectionHandler) && baseTarget instanceof IHasSerialSections) {
			// Serial sections run as dummies only when the processing target does not handle them
			// itself. This dummy context, not the field, is the one the plugin's sections receive.
			final IMtContext dummyMtContext = new DummyMtContext();
			((IHasSerialSections) baseTarget).createSerialSections(new ISerialSectionFactory() {
				// Allocating the ring turns on input copying in wrapInput. For value 2 and 2
				// channels there are 4 slots, so a chunk's copies stay intact while the next chunk
				// is wrapped and are overwritten during the chunk after that.
				public void ensureMinInputHistorySize(int value) {
					inputs = new float[value * info.getNumberOfChannels()][];
					inputIndex = 0;
				}

				public ISerialSection createSerialSection(String name, Object userData) {
					return new DummySerialSection(name, userData);
				}

				// Returns the pluginInfo field current at call time, so a later bridge replacement
				// is seen here.
				public ch.tachyon.tunnel.plugin.IProcessingInfo getProcessingInfo() {
					return pluginInfo;
				}

				public IMtContext getMtContext() {
					return dummyMtContext;
				}
			});
		}

		// Per-start state: begin must run again, and counting restarts at zero.
		hasBegun = false;
		processedFrames.set(0);
		handleMonitoring = true;
		if (processingTarget instanceof IProcessedFramesMonitor) {
			((IProcessedFramesMonitor) processingTarget).setCounter(processedFrames);
			handleMonitoring = false;
		}

		// Set last, so an exception thrown above leaves the wrapper not started and
		// startProcessing can be retried.
		started = true;
	}

	/**
	 * Only an MtBase target can report parallel work; any other target is reported as not
	 * parallelized.
	 */
	public boolean isParallelized() {
		if (processingTarget instanceof MtBase) {
			return ((MtBase) processingTarget).isParallelized();
		} else {
			return false;
		}
	}

	/**
	 * Adds 0.5 and truncates, so 2.5 becomes 3 and 2.4 becomes 2; small negatives such as -0.6
	 * truncate toward zero and give 0.
	 */
	protected int getLatency(IoDirection ioDirection) {
		return (int) (getLatencyAsDouble(ioDirection) + 0.5);
	}

	private double getLatencyAsDouble(IoDirection ioDirection) {
		checkStarted(true);
		if (baseTarget instanceof ILatency) {
			return ((ILatency) baseTarget).getLatency(ioDirection);
		}
		return 0;
	}

	public long getAdditionalInputFrames() {
		checkStarted(true);
		return getLatency(IoDirection.INPUT);
	}

	/**
	 * Needs no started state, unlike the getters below.
	 */
	public boolean requiresSamplesBeforeOrAfter() {
		return baseTarget instanceof IRequiredBeforeAfter;
	}

	public long getRequiredSamplesBefore() {
		checkStarted(true);
		if (baseTarget instanceof IRequiredBeforeAfter) {
			return ((IRequiredBeforeAfter) baseTarget).getRequiredSamplesBefore(pluginInfo);
		} else {
			return 0;
		}
	}

	public long getRequiredSamplesAfter() {
		checkStarted(true);
		if (baseTarget instanceof IRequiredBeforeAfter) {
			return ((IRequiredBeforeAfter) baseTarget).getRequiredSamplesAfter(pluginInfo);
		} else {
			return 0;
		}
	}

	/**
	 * An explicit length change wins; otherwise the ratio of unrounded latencies is used. For
	 * example, input 100 and output 50 give 0.5, and zero input latency gives 1.
	 */
	public double getTimeChange() {
		checkStarted(true);
		if (baseTarget instanceof ILengthChange) {
			return ((ILengthChange) baseTarget).getLengthChange();
		} else {
			double latencyIn = getLatencyAsDouble(IoDirection.INPUT);
			double latencyOut = getLatencyAsDouble(IoDirection.OUTPUT);
			if (latencyIn == 0) {
				return 1;
			} else {
				return latencyOut / latencyIn;
			}
		}
	}

	/**
	 * A replaced bridge starts with its local time and recorded lengths at zero.
	 */
	public void beginProcessing(IProcessingInfo info) {
		checkStarted(true);
		// info can be = null because of testing
		if (info != hostInfo) {
			hostInfo = info;
			pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
		}
		if (processingTarget instanceof IBeginProcessing) {
			((IBeginProcessing) processingTarget).beginProcessing(pluginInfo);
		}
		hasBegun = true;
	}

	/**
	 * Lets processing code trigger beginProcessing lazily with the current host info when the host
	 * has not called it since start.
	 */
	protected void beginIfWorth() {
		if (!hasBegun) {
			beginProcessing(hostInfo);
		}
	}

	/**
	 * This is a helper method to wrap input. The wrapping will have no effect if the input is not parallelized.
	 * 
	 * @param input
	 *            The effect input
	 * @return A copy of the input if parallelization is enabled, the input parameter otherwise.
	 */
	protected float[] wrapInput(float[] input) {
		// When there is no ring, the caller's array is returned as is. A slot array is reused when
		// its length matches. Each call takes the next slot, so a copy survives until the index
		// comes round to its slot again.
		if (inputs != null) {
			if (inputs[inputIndex] == null || inputs[inputIndex].length != input.length) {
				inputs[inputIndex] = new float[input.length];
			}
			System.arraycopy(input, 0, inputs[inputIndex], 0, input.length);
			input = inputs[inputIndex];
			inputIndex = (inputIndex + 1) % inputs.length;
		}
		return input;
	}

	/**
	 * The returned outer array is shared, so its contents are overwritten by the next call.
	 */
	protected float[][] wrapInput(float[][] input) {
		if (inputs == null) {
			return input;
		} else {
			if (wrappedInputs == null || wrappedInputs.length != input.length) {
				wrappedInputs = new float[input.length][];
			}
			for (int c = 0; c < input.length; c++) {
				wrappedInputs[c] = wrapInput(input[c]);
			}
			return wrappedInputs;
		}
	}

	/**
	 * Meant for use inside assert. Failures surface as AssertionError when assertions are enabled;
	 * this method itself returns true.
	 */
	protected boolean isSane(float[][] data, boolean in) {
		assert data.length > 0 : "Illegal zero-channel data. At least one channel is required";

		int nbFrames = 0;
		for (int chan = 0; chan < data.length; chan++) {
			if (chan == 0) {
				nbFrames = data[chan].length;
			} else {
				assert nbFrames == data[chan].length : "Illegal data: number of samples does not match in all channels";
			}
			assert isSane(data[chan], in);
		}
		return true;
	}

	/**
	 * The first non-finite value stops the scan. With assertions enabled the message says whether
	 * host or plugin produced it; without them the method returns false.
	 */
	protected boolean isSane(float[] data, boolean in) {
		for (float value : data) {
			if (Float.isInfinite(value) || Float.isNaN(value)) {
				if (in) {
					assert false : "Infinite or NaN value supplied by the host";
				} else {
					assert false : "Infinite or NaN value produced by the plugin";
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param wrapped
	 *            A wrapped version of the input (can be the same array)
	 * @param initial
	 *            The original input array
	 */
	protected void unwrapInput(float[] wrapped, float[] initial) {
		// Copies back only when wrapInput made a copy, compared by identity, and copies
		// wrapped.length elements.
		if (wrapped != initial) {
			System.arraycopy(wrapped, 0, initial, 0, wrapped.length);
		}
	}

	/**
	 * Ignored when the processing target holds the counter itself.
	 */
	protected void processed(long nbFrames) {
		if (handleMonitoring) {
			processedFrames.addAndGet(nbFrames);
		}
	}

	public long getProcessedFrames() {
		return processedFrames.get();
	}

	public void stopProcessing() {
		if (!started) {
			throw new IllegalStateException("stopProcessing() invoked without a matching call to startProcessing()");
		}
		if (processingTarget instanceof IStartStop) {
			((IStartStop) processingTarget).stopProcessing();
		}

		// we release the input storage as well. So the IStartStop could still access it of course
		inputs = null;
		// Without a ring, a later start that declares no serial sections passes inputs through
		// uncopied; with serial sections, the ring is reallocated through
		// ensureMinInputHistorySize.
		wrappedInputs = null;
		// we don't null 'storage'; it is only killed by unload(). Since the storage
		// may also be used / accessed in the stop method, we want to only to clear()
		storage.destroyChannelStorage();

		started = false;
	}

	/**
	 * Does not check the started flag; the plugin's unload runs before host info, bridge and
	 * storage are dropped.
	 */
	public void unload() {
		if (!loaded) {
			throw new IllegalStateException("unload() invoked without a matching load() call");
		}
		if (baseTarget instanceof ILoadUnload) {
			((ILoadUnload) baseTarget).unload();
		}

		// After this, methods that read pluginInfo or storage fail until load is called again.
		hostInfo = null;
		pluginInfo = null;
		// cleanup
		storage = null;
		loaded = false;
	}

	protected IProcessingInfo getHostInfo() {
		return hostInfo;
	}

	protected ch.tachyon.tunnel.plugin.IProcessingInfo getPluginInfo() {
		return pluginInfo;
	}

	/**
	 * @return true if this instance must add buffer splitting/reconstitution between the original buffer and the one returned
	 *         by the plugin. This is the case with latencies or with a fixed chunk length the host does not accept.
	 */
	protected boolean needsRebuffering() {
		// Includes latency correction.
		return needsRebuffering(true);
	}

	/**
	 * Latencies are rounded first, so 0.4 frames does not force rebuffering. Otherwise a fixed
	 * plugin length the host changes forces it: for example, 1000 negotiated to 1024 returns true.
	 */
	protected boolean needsRebuffering(boolean latencyCorrection) {
		if (latencyCorrection && (getLatency(IoDirection.INPUT) > 0 || getLatency(IoDirection.OUTPUT) > 0)) {
			return true;
		}

		int pluginChunkSize = getPreferredChunkLength();
		if (pluginChunkSize <= 0) {
			return false;
		}
		if (pluginChunkSize != hostInfo.negociateFixedChunkLength(pluginChunkSize)) {
			return true;
		}
		return false;
	}

	/**
	 * Calls getName, so the annotation lookup runs on every call.
	 */
	public String toString() {
		return new StringBuilder()//
				.append("IEffect Wrapper [")//
				.append("name=").append(getName()).append(",")//
				.append("class=").append(baseTarget.getClass().getName()).append(",")//
				.append("interface=").append(hostInterface.getSimpleName())//
				.toString();
	}
}
