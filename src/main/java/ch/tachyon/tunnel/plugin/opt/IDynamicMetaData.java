package ch.tachyon.tunnel.plugin.opt;

import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;

import java.util.List;

/**
 * A plug-in that describes its parameters at run time instead of through bean properties.
 * 
 *
 */
public interface IDynamicMetaData {

	List<ParameterInfo<IPlugin>> getParameters();
}
