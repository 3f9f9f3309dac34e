/*
 * Checks that the combo box renderer takes row text from the label provider. It sets the
 * description as a tooltip only for popup rows, not for the value shown in the closed box.
 */
package org.welrano.common.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ComboBoxTooltipRenderer2Test {

	@Test
	void popupRowsGetLabelAndTooltipButNotTheCurrentValue() throws Exception {
		// Swing components are built and rendered on the event dispatch thread; an assertion
		// failure there comes back as an InvocationTargetException, which fails the test.
		SwingUtilities.invokeAndWait(() -> {
			String[] values = { "a", "b" };
			ComboBoxTooltipRenderer2<String> renderer = new ComboBoxTooltipRenderer2<String>(values,
					new ILabelDescriptionFor<String>() {
						public String getLabel(String value) {
							return "Label " + value;
						}

						public String getDescription(String value) {
							return "Description " + value;
						}
					});
			JList<String> list = new JList<String>(values);

			// Index -1 is what JComboBox passes when painting the selected value in its closed
			// display, so no tooltip is expected.
			JLabel current = (JLabel) renderer.getListCellRendererComponent(list, "a", -1, false, false);
			assertEquals("Label a", current.getText().trim());
			assertNull(current.getToolTipText());

			JLabel row = (JLabel) renderer.getListCellRendererComponent(list, "b", 1, true, false);
			// The text is trimmed, so padding around the label does not affect the comparison.
			assertEquals("Label b", row.getText().trim());
			assertEquals("Description b", row.getToolTipText());
		});
	}
}
