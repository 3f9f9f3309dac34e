package ch.tachyon.tunnel.engine.bridges.mthread.serial;

/**
 * Marks a processing target that creates the serial sections of its plugin itself.
 */
public interface ISerialSectionHandler {

}
