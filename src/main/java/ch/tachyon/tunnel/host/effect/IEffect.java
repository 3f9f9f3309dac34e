package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.host.IProcessingInfo;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

/**
 * An effect returned by the engine's API.<p>
 * Features:
 * <ul>
 * <li> parameter automation
 * <li> GUI for the effect
 * </ul>
 * 
 *
 */
public interface IEffect {

	// Information
	
	/** Effect name */
	String getName();
	/** Effect category. */
	String getCategory();
	/** Effect implementation class (e.g. "com.foobar.MyEffect") */
	String getClassName();
	/** Effect interface */
	Class<? extends IEffect> getInterface();
	/** Returns the parameter definitions. */
	List<IParameter> getParameters();
	/** Effect description */
	String getDescription();
	/** Returns the documentation, or null if no dodumentation available */
	Reader getDocumentation();

	/** Returns an annotation from the effect class */
	<E extends Annotation> E getAnnotation(Class<E> annotationClass);
	
	/** Load the plug-in, initializing it before use */
	void load(IProcessingInfo pi);
	
    // ----------------
    // GUI
    // ----------------
    
    /** Creates and returns an object allowing to build the effect's GUI */
    Object createControlPanel();

    /** Show the GUI with the specified control panel and listener (created previously by {@link #createControlPanel()}) */
    void showGui(Object controlPanel, IGuiListener listener);
    
    /**
     * Hides the GUI shown by showGui().
     */
    void hideGui();


	// ----------------
	// Parameters
	// ----------------

    <P,T> void setParameterValue(ParameterDefinition<P,T> def, T value);

    <P,T> T getParameterValue(ParameterDefinition<P,T> def);

    /**
     * Convenience method, just like the method with the parameter definition object.
     * 
     * @param key
     * @return
     * @throws IllegalArgumentException if the key doesn't exist for this effect.
     */
    void setParameterValue(String key, Object value);

    /**
     * Convenience method, just like the method with the parameter definition object.
     * 
     * @param key
     * @return
     * @throws IllegalArgumentException if the key doesn't exist for this effect.
     */
    Object getParameterValue(String key);

	/** Returns the maximum length a buffer passed to process() methods. */
	int getPreferredChunkLength();
	
    /**
     * StreamProcessor.filter() calls this before getTimeChange() and before allocating the chunk
     * buffer, so chunk length negotiation belongs here.
     */
    void startProcessing(IProcessingInfo pi);
    
	/** Additional input required after described in input length */
    long getAdditionalInputFrames();
    
    boolean requiresSamplesBeforeOrAfter();
    /** Number of input frames required before first described in input */
    long getRequiredSamplesBefore();
    /** Number of input frames required after last described in input */
    long getRequiredSamplesAfter();

	/** Returns the proportion times the length of the input will be multiplied */
    double getTimeChange();
    
    /**
     * Frames processed so far; StreamProcessor averages this over the whole chain to compute
     * progress.
     */
    long getProcessedFrames();
    
    /**
     * Called when the stream ends or is released, always before unload().
     */
    void stopProcessing();
    
    /**
     * Release resources used by the effect immediately.
     */
    void unload();
    
}
