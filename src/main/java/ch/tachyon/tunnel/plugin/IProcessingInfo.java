package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.BitSet;

/**
 * Information about the audio stream to process.
 * 
 *
 */
public interface IProcessingInfo {

	/**
	 * Returns the number of channels in the stream.
	 */
	int getNumberOfChannels(); //WARNING: also count inactive channels if channels is not null

	/**
	 * Active channels. StreamProcessor returns a set with bits 0 to getNumberOfChannels()-1 all
	 * set. Channels left unset still count in getNumberOfChannels(), so an index from this set
	 * must stay below that count.
	 */
	BitSet getChannels();

	/**
	 * Returns the sample rate of the signals.
	 */
	double getSampleRate();

	/**
	 * Returns the quantization of the samples used internally.
	 */
	int getQuantization();
	
	/**
	 * Returns the maximum length of the reading buffer that you can call process() methods with.
	 * The return value is negociated with the host, so it may be less than the requested value.
	 */
	int getMaxChunkLength(int pluginOptimalChunkLength);

	/**
	 * Return the host prefered chunk length for process methods. <br>
	 * <br>This allows parallelizing processing, by using a buffer size to optimize the use of cache, CPU/GPU, and maybe
	 * network and disk I/O for a player.<br>
	 * <br>
	 * It may be used to optimize some effects, like FFTs or convolutions that have an optimal length depending on implementation.
	 * 
	 */
	int getHostPreferredChunkLength();

	/**
	 * Negociate the definitive chunk length between the host and the effect.
	 * 
	 * @param pluginOptimalChunkLength The optimal buffer length for the plug-in.
	 * 	The return value may differ from this value.
	 * @return The fixed chunk length that will be used for processing
	 */
	int negociateFixedChunkLength(int pluginOptimalChunkLength);
	
	/**
	 * Returns the length of the input, in sample frames, or -1 if it is unknown.
	 */
	long getLength();
	
	/**
	 * Returns the context to put objects that can be accessed between plug-in instances.
	 * 
	 * @return
	 */
	IStorage getStorage();
	
	/**
	 * Returns the context object associated with multi-threaded processing.
	 * The object is available if several instances are loaded at the same time.
	 * 
	 * @return The context object, or null if the plug-in is processed alone.
	 */
	IMtContext getMtContext();
	
}
