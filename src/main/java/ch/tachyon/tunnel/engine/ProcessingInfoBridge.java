package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.chan.expand.IChanPartInfo;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.BitSet;

/**
 * Plugin-side view of the host info. It forwards everything, but shifts chunk lengths in both
 * directions by the local time offset timeLocal.
 */
public class ProcessingInfoBridge implements IProcessingInfo, IChanPartInfo {

	private final ch.tachyon.tunnel.host.IProcessingInfo target;
	private final IStorage storage;
	private final IMtContext mtContext;
	private int timeLocal;
	private int addedLength;
	/** The last plugin chunk length requested */
	private int pluginLength;
	/** The last host chunk length received */
	private int hostLength;

	public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target) {
		this(target, null, null);
	}

	public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target, IStorage storage, IMtContext mtContext) {
		this.target = target;
		this.storage = storage;
		this.mtContext = mtContext;
	}

	public int getTimeLocal() {
		return timeLocal;
	}

	public void setTimeLocal(int historySize) {
		this.timeLocal = historySize;
	}

	public int getNumberOfChannels() {
		return target.getNumberOfChannels();
	}

	public BitSet getChannels() {
		return target.getChannels();
	}

	public double getSampleRate() {
		return target.getSampleRate();
	}

	public int getQuantization() {
		return target.getQuantization();
	}

	/**
	 * The plugin length is adapted before it reaches the host, and the host's answer is adapted
	 * back, so each side sees lengths in its own terms.
	 */
	public int getMaxChunkLength(int pluginOptimalChunkLength) {
		return adaptHostLength(target.getMaxChunkLength(adaptPluginLength(pluginOptimalChunkLength)));
	}

	public int getHostPreferredChunkLength() {
		return adaptHostLength(target.getHostPreferredChunkLength());
	}

	public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
		return adaptHostLength(target.negociateFixedChunkLength(adaptPluginLength(pluginOptimalChunkLength)));
	}

	public long getLength() {
		return target.getLength();
	}

	public IStorage getStorage() {
		return storage;
	}

	/**
	 * When the target is not a channel part, this gives index 0 and the target's full channel
	 * count.
	 */
	public int getChanIndex() {
		if (target instanceof IChanPartInfo) {
			return ((IChanPartInfo) target).getChanIndex();
		} else {
			return 0;
		}
	}

	public int getTotalNbChannels() {
		if (target instanceof IChanPartInfo) {
			return ((IChanPartInfo) target).getTotalNbChannels();
		} else {
			return target.getNumberOfChannels();
		}
	}

	/**
	 * Adapts the given length to the current local time (mod 'timeLocal').
	 * 
	 * @return either an adapted length, or -1 if the length was < 0.
	 */
	int adaptPluginLength(int length) {
		// This method keeps state. It records pluginLength and addedLength for the next
		// adaptHostLength, so the two calls must pair with no other plugin length in between. A
		// negative length returns -1 and leaves the previous addedLength in place.
		pluginLength = length;
		if (pluginLength < 0) {
			return -1;
		}

		// Largest multiple of length not above timeLocal. For example, timeLocal 300 and length
		// 256 give added 256 and result 256 + 256 - 300 = 212; adaptHostLength(212) then gives 212
		// + 300 - 256 = 256 back. length must not be 0 here, or the division throws
		// ArithmeticException.
		addedLength = timeLocal / length * length;
		int result = length + addedLength - timeLocal;
		assert result > 0;
		return result;
	}

	int adaptHostLength(int length) {
		hostLength = length;
		if (hostLength < 0) {
			return -1;
		}
		int result = length + timeLocal - addedLength;
		assert result > 0;
		return result;
	}

	/**
	 * @return The multiple of the last plugin chunk length that covers the local time.
	 */
	public int getAddedLength() {
		return addedLength;
	}

	/**
	 * @return The last plugin chunk length requested.
	 */
	public int getPluginLength() {
		return pluginLength;
	}

	/**
	 * @return The last host chunk length received.
	 */
	public int getHostLength() {
		return hostLength;
	}

	public IMtContext getMtContext() {
		return mtContext;
	}
}
