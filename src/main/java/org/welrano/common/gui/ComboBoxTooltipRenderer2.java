/*
 * Renders list or combo-box cells as text labels taken from an ILabelDescriptionFor, and gives
 * each popup row that object's description as its tooltip.
 */
package org.welrano.common.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

public class ComboBoxTooltipRenderer2<T> extends DefaultListCellRenderer {
	private final ILabelDescriptionFor<T> labelDescription;

	public ComboBoxTooltipRenderer2(final T[] values, final ILabelDescriptionFor<T> labelDescription) {
		this.labelDescription = labelDescription;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object rawValue, final int index, final boolean isSelected, final boolean cellHasFocus) {
		final T value = (T) rawValue;
		String label = "";
		if (value != null) {
			label = labelDescription.getLabel(value);
		}
		if (AwtTools.isWindowsLaf()) {
			label = new StringBuilder(" ").append(label).append(" ").toString();
		}

		// The label string, not the value, goes to the default renderer, so the cell shows plain
		// text and a null value shows an empty label.
		JComponent item = (JComponent) super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);

		// Index is -1 when a combo box paints its closed display area, so only popup rows get a
		// tooltip, and a null value clears it.
		if (index >= 0) {
			item.setToolTipText(value != null ? labelDescription.getDescription(value) : null);
		}

		return item;
	}
}
