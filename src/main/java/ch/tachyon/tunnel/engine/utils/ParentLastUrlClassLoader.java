/*
 * Loads classes, resources and native libraries from a set of URLs, either after or before the
 * thread's context class loader, depending on parentLast. The outer loader has the context loader
 * as its parent. Its child is a URLClassLoader with no parent of its own that holds the URLs and
 * reaches the host side only through a wrapper. With parentLast false the outer loader asks the
 * parent first and the child falls back to the URLs; with parentLast true the URLs are searched
 * first and the host is the fallback.
 */
package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public class ParentLastUrlClassLoader extends ClassLoader implements Closeable {

    /**
     * Makes the protected findClass and findLibrary of ClassLoader public so the child can call
     * them, while its loadClass and getResource delegate normally to the wrapped parent.
     */
    private static class FindClassClassLoader extends ClassLoader {
        public FindClassClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return super.findClass(name);
        }

        @Override
        public String findLibrary(String libname) {
            return super.findLibrary(libname);
        }
    }

    private static class ChildUrlClassLoader extends URLClassLoader {

        private final boolean parentLast;
        private final FindClassClassLoader realParent;

        public ChildUrlClassLoader(URL[] urls, FindClassClassLoader realParent, boolean parentLast) {
            // The null parent cuts normal delegation, so lookups that miss the URLs reach the host
            // only through realParent.
            super(urls, null);
            this.realParent = realParent;
            this.parentLast = parentLast;
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            // A class this loader has already defined is returned at once, since defining the same
            // name twice would fail.
            Class<?> result = super.findLoadedClass(name);
            if (result != null) {
                return result;
            }

            // Not parent-last: the classes this loader defined see the host's classes first too.
            if (!parentLast) {
                try {
                    return realParent.loadClass(name);
                } catch (ClassNotFoundException e) {
                    /* Ignore */
                }
            }

            // Try with original strategy
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                /* Ignore */
            }

            // Try parent finder
            return realParent.loadClass(name);
        }

        @Override
        public URL findResource(String name) {
            // Resources the urls lack come from the parent side, as classes do.
            URL result = super.findResource(name);
            return (result != null) ? result : realParent.getResource(name);
        }

        /**
         * The child's own library path is searched only when parentLast is true; otherwise the
         * lookup goes straight to the host side.
         */
        @Override
        protected String findLibrary(String libname) {
            String result = null;

            if (parentLast) {
                result = super.findLibrary(libname);
            }

            if (result != null) {
                return result;
            }

            return realParent.findLibrary(libname);
        }

        public void dispose() {
            if (this instanceof Closeable) {
                try {
                    close();
                } catch (IOException ex) {
                    Debug.error(ex);
                }
            }
        }
    }

    private final ChildUrlClassLoader childFirstClassLoader;
    private final boolean parentLast;

    public ParentLastUrlClassLoader(URL[] urls, boolean parentLast) {
        super(Thread.currentThread().getContextClassLoader());
        this.childFirstClassLoader = new ChildUrlClassLoader(urls, new FindClassClassLoader(this.getParent()), parentLast);
        this.parentLast = parentLast;
    }

    /**
     * synchronized serialises loading through this loader. With parentLast true the parent is
     * skipped and the child decides alone, and resolve is passed only on the parent path.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        // Original strategy
        if (!parentLast) {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                /* Ignore */
            }
        }

        // Try child finder
        return childFirstClassLoader.findClass(name);
    }

    @Override
    public URL getResource(String name) {

        URL result = null;

        // Original strategy
        if (!parentLast) {
            result = super.getResource(name);
            if (result != null) {
                return result;
            }
        }

        // Try child finder
        result = childFirstClassLoader.getResource(name);

        return result;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // All matches come from the child loader, whatever parentLast is.
        return childFirstClassLoader.getResources(name);
    }

    @Override
    protected String findLibrary(String libname) {
        String result = null;
        if (!parentLast) {
            result = super.findLibrary(libname);
        }
        if (result != null) {
            return result;
        }

        return childFirstClassLoader.findLibrary(libname);
    }

    @Override
    public void close() {
        // Only the child holds the URLs, so closing it releases what URLClassLoader opened for
        // them, while classes already loaded stay usable.
        childFirstClassLoader.dispose();
    }
}
