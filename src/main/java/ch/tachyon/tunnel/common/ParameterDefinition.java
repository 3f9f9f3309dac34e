package ch.tachyon.tunnel.common;

/**
 * A typed parameter name: the name by which an effect finds the parameter, with its plug-in type
 * <code>P</code> and value type <code>T</code>.
 **/
public class ParameterDefinition<P, T> {

    private final String name;

    public ParameterDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
