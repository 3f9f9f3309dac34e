package ch.tachyon.tunnel.common.utils;

/**
 * A named lock object, to use with <code>synchronized</code>, <code>wait</code> and <code>notify</code>. The name
 * shows in thread dumps and in <code>toString</code>.
 **/
public class Monitor {

    private final String name;

    public Monitor(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
