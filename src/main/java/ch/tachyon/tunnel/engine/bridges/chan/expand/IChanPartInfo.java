package ch.tachyon.tunnel.engine.bridges.chan.expand;

/**
 * Provides the needed information for a channel-view of a multi-chan
 * stream.
 * 
 */
public interface IChanPartInfo {

    /**
     * Returns the number of monophonic audio stream represented by the
     * multichannel audio stream where this channel belongs.
     * 
     * @return Total number of mono channels, greater or equal to one.
     */
    public abstract int getTotalNbChannels();

    public abstract int getChanIndex();

}
