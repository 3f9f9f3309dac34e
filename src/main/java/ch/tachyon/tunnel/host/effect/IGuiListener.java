package ch.tachyon.tunnel.host.effect;

/**
 * What the effect's GUI tells the host.
 * 
 *
 */
public interface IGuiListener {

	/** The user changed the value of the parameter */
	void parameterChanged(IParameter parameter);

	/** The GUI was closed */
	void guiClosed();
}
