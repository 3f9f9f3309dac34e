package ch.tachyon.tunnel.engine.bridges.mthread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A processing target that counts the frames it processes itself.
 */
public interface IProcessedFramesMonitor {

	void setCounter(AtomicLong framesCounter);
}
