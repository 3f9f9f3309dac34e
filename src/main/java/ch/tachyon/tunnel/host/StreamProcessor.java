package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Processing chain for an audio stream, using the pull model: the effects are asked for samples.
 * 
 *
 */
public class  StreamProcessor {

	protected final static int MIN_CHUNK_LENGTH = 64;
	protected final static int PREFERRED_CHUNK_LENGTH = 2048;
	protected final static int MAX_CHUNK_LENGTH = 16384;
	
	private final double sampleRate;
	private final int nbChannels;
	/** Length of the stream in input in sample frames, or -1 if unknown */
	private final long length;
	private final ProcessingInfo processingInfo = new ProcessingInfo();
	/**
	 * Product of getTimeChange() over every effect added by filter(); 1 while the chain is empty.
	 */
	private double lengthChange = 1;
	/** Maximum chunk length */
	private int chunkLength = PREFERRED_CHUNK_LENGTH;
	private BitSet channels;
	/** Set once a filter of the chain has reached the end of the stream */
	private boolean terminated;
	/**
	 * Stays -1 until setCallbackInfo() is called; -1 makes getProgressPercent() return NaN.
	 */
	private long inputLength = -1;
	private Runnable callback;
	private IMultiChanAudioSource mainSource;
	private List<IPullEffect> effects = new ArrayList<>();
	/**
	 * Cached sum of getAdditionalInputFrames() over the chain; null means it must be recomputed.
	 */
	private Long additionalInputFrames;
	
	/**
	 * Construct a StreamProcessor for an unknown length.
	 * 
	 * @param format the format of the source
	 */
	public  StreamProcessor(AudioStreamFormat format) {
		this.sampleRate = format.getSampleRate();
		this.nbChannels = format.getChannels();
		this.length = -1;
	}
	
	/**
	 * Construct a StreamProcessor for a known length.
	 * 
	 * @param format the format of the source
	 * @param length the length of the source, in sample frames
	 */
	public  StreamProcessor(AudioStreamFormat format, long length) {
		this.sampleRate = format.getSampleRate();
		this.nbChannels = format.getChannels();
		this.length = length;
	}

	
	public StreamProcessor(double sampleRate, int nbChannels, long length) {
		this.sampleRate = sampleRate;
		this.nbChannels = nbChannels;
		this.length = length;
	}

	public void setCallbackInfo(long audioStreamLengthInFrames,
			Runnable callback) {
		this.inputLength = audioStreamLengthInFrames;
		this.callback = callback;
	}
	
	// ----------------
	// Effect chain
	// ----------------
	
	public <E extends IPlugin> IPullEffect getPlugin(Class<E> pluginClass) {
		IPullEffect effect = EngineResolver.getEngine().getStaticPlugin(IPullEffect.class, pluginClass);
		effect.load(processingInfo);
		return effect;
	}
	
	/**
	 * Apply the plug-in to the source.
	 * 
	 * @param source
	 * @param effect
	 * @return
	 */
	
	public IMultiChanAudioSource filter(IMultiChanAudioSource source, IPullEffect effect) {
		// The source must match this processor's channel count and sample rate exactly.
		if (nbChannels != source.getAudioFormat().getChannels())
			throw new IllegalArgumentException("The numnber of channel in the source (" + 
				source.getAudioFormat().getChannels() + ") does not match the number of channels of this StreamProcessor (" + nbChannels + ")");
		if (sampleRate != source.getAudioFormat().getSampleRate())
			throw new IllegalArgumentException("The sample rate of the source (" + 
					source.getAudioFormat().getSampleRate() + ") does not match the sample rate of the StreamProcessor ("+ sampleRate +")");
		
		// startProcessing() runs before getTimeChange() and before the FilterSource is built, so a
		// chunk length negotiated here sizes that source's buffer.
		effect.startProcessing(processingInfo);
		lengthChange *= effect.getTimeChange();
		
		// Only the first source is wrapped, so the callback fires on reads of the chain's input,
		// not on every intermediate source.
		if (mainSource == null) {
			source = new MainSourceWrapper(source);
			mainSource = source;
		}
		terminated = false;
		effects.add(effect);
		// A new effect changes the sum, so drop the cached value.
		additionalInputFrames = null;
		return new FilterSource(effect, source);
	}

	
	/**
	 * Progress is the average processed frames of all effects over input length plus additional
	 * frames, e.g. 1000 + 24 = 1024 to process, effects at 512 and 1024 give 768, so 75%. Throws
	 * if no effect was added, unless already terminated.
	 */
	public double getProgressPercent() {
		if (terminated)
			return 100;
		long toProcess = this.inputLength;
		if (toProcess == -1)
			return Double.NaN;
		else {
			if (effects.isEmpty())
				throw new IllegalStateException();
			
			if (additionalInputFrames == null) {
				additionalInputFrames = 0L;
				for (IPullEffect effect : effects)
					additionalInputFrames += effect.getAdditionalInputFrames();
			}
			
			toProcess += additionalInputFrames;
			long processed = 0;
			for(int i=0; i < effects.size();i++)
				processed += effects.get(i).getProcessedFrames();
			
			processed /= effects.size();
			return 100.0d * processed / toProcess;
		}
	}
	
	/**
	 * Signals the callback for every input sample frames.
	 */
	class MainSourceWrapper implements IMultiChanAudioSource, Closeable {

		private final IMultiChanAudioSource target;
		
		public MainSourceWrapper(IMultiChanAudioSource target) {
			this.target = target;
		}
		@Override
		public AudioStreamFormat getAudioFormat() {
			return target.getAudioFormat();
		}

		@Override
		public int readSamples(float[][] data) {
			int result = target.readSamples(data);
			if (callback != null)
				callback.run();
			return result;
		}

		@Override
		public void close() {
			target.close();
		}
	}
	
	class FilterSource implements IMultiChanAudioSource, Closeable {
		
		private final IPullEffect effect;
		private final IMultiChanAudioSource source;
		private final float[][] buffer = new float[nbChannels][chunkLength];
		private int available;
		/**
		 * Starting at chunkLength forces a process() call on the first read.
		 */
		private int index = chunkLength;
		private boolean disposed = false;
		
		FilterSource(IPullEffect effect, IMultiChanAudioSource source) {
			this.effect = effect;
			this.source = source;
		}
		
		@Override
		public int readSamples(float[][] target) {
			int remaining = target[0].length;
			int result = 0;
			while (remaining > 0) {
				if(index >= buffer[0].length) {
					available = effect.process(source, buffer);
					index = 0;
				}
				int amount = Math.min(remaining, available - index);
				if(amount > 0) {
					for (int c = 0; c < nbChannels; c++)
						System.arraycopy(buffer[c], index, target[c], result, amount);
					index += amount;
					result += amount;
					remaining -= amount;
				}
				// A chunk shorter than the buffer marks the end of the stream; once it is
				// drained, close and return fewer frames than requested.
				if(index >= available && available < buffer[0].length) {
					close();
					break;
				}
				// The callback runs after every pass of the loop.
				if (callback != null)
					callback.run();
			}
			return result;
		}

		/**
		 * Called when the effect reaches the end of the stream.
		 * 
		 */
		@Override
		public void close() {
			closeImpl(true);
		}
		
		private void closeImpl(boolean normalTermination) {
			// Closing is idempotent; the effect is stopped and unloaded and the source closed at
			// most once.
			if(!disposed) {
				effect.stopProcessing();
				effect.unload();
				terminated = true;
				source.close();
				if (callback != null)
					callback.run();
				disposed = true;
			}
		}

		@Override
		public AudioStreamFormat getAudioFormat() {
			return source.getAudioFormat();
		}
		
		/**
		 * Resource leak detection.
		 */
		@Override
		protected void finalize() throws Throwable {
			// Releases the effect and source if the stream was never read to its end.
			closeImpl(false);
		}
	}
	
	public int getPreferredChunkLength() {
		return chunkLength;
	}

	/**
	 * Returns the length of the stream in input of the filter chain, in sample frames, or -1 if unknown length.
	 * 
	 * @return
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * Returns the length of the stream in output of the filter chain, in sample frames,
	 * or -1 if unknown length (infinite).
	 */
	public long getOutputLength() {
		if( length == -1)
			return -1; 
		else
			return (long)(length * lengthChange + 0.5);
	}
	
	public IProcessingInfo getProcessingInfo() {
		return processingInfo;
	}
	
	class ProcessingInfo implements IProcessingInfo {

		@Override
		public int getNumberOfChannels() {
			return nbChannels;
		}

		@Override
		public BitSet getChannels() {
			// Created lazily with channels 0 to nbChannels-1 set; the same BitSet is returned on
			// every call.
			if (channels == null) {
				channels = new BitSet();
				channels.set(0, nbChannels);
			}
			return channels;
		}

		@Override
		public double getSampleRate() {
			return sampleRate;
		}

		@Override
		public int getQuantization() {
			// Always 24, whatever the source format.
			return 24;
		}

		@Override
		public int getMaxChunkLength(int pluginOptimalChunkLength) {
			// The plug-in's optimal length is ignored; the current chunkLength is returned.
			return chunkLength;
		}

		@Override
		public int getHostPreferredChunkLength() {
			return PREFERRED_CHUNK_LENGTH;
		}

		@Override
		public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
			// Values outside 64 to 16384 fall back to 2048, e.g. 32 gives 2048 and 4096 stays
			// 4096. The result becomes the shared chunkLength used by sources built afterwards.
			if (pluginOptimalChunkLength < MIN_CHUNK_LENGTH || pluginOptimalChunkLength > MAX_CHUNK_LENGTH)
				chunkLength = PREFERRED_CHUNK_LENGTH;
			else
				chunkLength = pluginOptimalChunkLength;
			return chunkLength;
		}

		@Override
		public long getLength() {
			return length;
		}
		
	}
}
