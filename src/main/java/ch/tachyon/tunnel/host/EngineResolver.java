/*
 * Lazily builds and caches a single engine by loading a fixed class name reflectively and calling
 * its public no-argument constructor; getEngine is synchronized, so concurrent first calls create
 * only one instance.
 */
package ch.tachyon.tunnel.host;

/**
 * A collection of static methods to instantiate the different engine services.
 **/
class EngineResolver {

    private static IEngine engine;

    private static final String ENGINE_CLASS = "ch.tachyon.tunnel.engine.Engine";

    public synchronized static IEngine getEngine() {
        if (engine == null) {
            Class<?> cls;
            try {
                cls = Class.forName(ENGINE_CLASS);
                engine = (IEngine) cls.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A failed creation leaves engine null, so the next call tries again.
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return engine;
    }

}
