package ch.tachyon.tunnel.plugin;

/**
 * The marker interface of every plug-in. Each effect interface extends it directly.
 * 
 *
 */
public interface IPlugin {

}
