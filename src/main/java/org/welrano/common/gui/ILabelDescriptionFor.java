/*
 * Supplies a short display label and a longer description for values.
 */
package org.welrano.common.gui;

public interface ILabelDescriptionFor<T> {
	public String getLabel(T value);

	public String getDescription(T value);
}
