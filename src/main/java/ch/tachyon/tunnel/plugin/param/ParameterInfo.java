package ch.tachyon.tunnel.plugin.param;

import java.lang.annotation.Annotation;

/**
 * One parameter of a plug-in that describes its parameters at run time: its name, type and
 * annotations, and how its value is read and written on a plug-in <code>P</code>.
 * 
 *
 */
public abstract class ParameterInfo<P> {

	private final String name;
	private final Class<?> type;
	private final Annotation[] annotations;

	public ParameterInfo(String name, Class<?> type, Annotation... annotations) {
		this.name = name;
		this.type = type;
		this.annotations = annotations;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * Returns the annotation of the given type, or null if the parameter has none.
	 */
	public <E extends Annotation> E getAnnotation(Class<E> annotationType) {
		for (Annotation annotation : annotations) {
			if (annotationType.isInstance(annotation))
				return annotationType.cast(annotation);
		}
		return null;
	}

	public abstract Object getValue(P plugin);

	public abstract void setValue(P plugin, Object value);
}
