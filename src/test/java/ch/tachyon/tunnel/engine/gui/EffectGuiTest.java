/*
 * Checks the Swing GUI the engine builds from a plug-in's getter and setter pairs: the control
 * panel's editors and the dialog opened by showGui. GuiPlugin exposes a ranged logarithmic double
 * with a unit, a boolean, an enum and an int without range; its process does nothing. Tests work
 * inside SwingUtilities.invokeAndWait, so components are touched on the event thread and a failed
 * assertion surfaces as an exception from invokeAndWait. Components are found by type with find,
 * which searches nested containers depth first.
 */
package ch.tachyon.tunnel.engine.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.StaticLoader;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EffectGuiTest {

	public static class GuiPlugin implements ISimpleEffect {
		public enum Mode {
			SOFT, HARD
		}

		/**
		 * Defaults: frequency 1, bypass false, mode SOFT, count 0; the tests' expected values all
		 * differ from these.
		 */
		private double	frequency	= 1;
		private boolean	bypass;
		private Mode	mode		= Mode.SOFT;
		private int		count;

		/**
		 * The test expects the label "Frequency (Hz)" and a slider whose middle gives 10, the
		 * geometric middle of 1..100.
		 */
		@Range(minValue = 1, maxValue = 100)
		@Scale(ScaleType.LOGARITHMIC)
		@Unit("Hz")
		public double getFrequency() {
			return frequency;
		}

		public void setFrequency(double frequency) {
			this.frequency = frequency;
		}

		public boolean isBypass() {
			return bypass;
		}

		public void setBypass(boolean bypass) {
			this.bypass = bypass;
		}

		public Mode getMode() {
			return mode;
		}

		public void setMode(Mode mode) {
			this.mode = mode;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void process(float[] data) {
		}
	}

	/**
	 * Loaded as a single-channel in-place effect but never started; the GUI tests need no
	 * processing.
	 */
	private static IEffect loadEffect() {
		IEffect effect = StaticLoader.getPlugin(ISingleChanEffect.class, GuiPlugin.class);
		effect.load(new ProcessingInfo(1, 44100, 24, 2048));
		return effect;
	}

	/**
	 * Depth first in component order, so get(0) on the result is the first matching component in
	 * the tree.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	@Test
	void panelEditsEachParameterOfTheEffect() throws Exception {
		IEffect effect = loadEffect();
		SwingUtilities.invokeAndWait(() -> {
			JComponent panel = (JComponent) effect.createControlPanel();
			assertTrue(find(panel, JLabel.class).stream().anyMatch(l -> l.getText().equals("Frequency (Hz)")));

			// Logarithmic: the middle of 1..100 is 10.
			JSlider slider = find(panel, JSlider.class).get(0);
			slider.setValue((slider.getMinimum() + slider.getMaximum()) / 2);
			assertEquals(10.0, (Double) effect.getParameterValue("frequency"), 1e-9);

			// One click turns bypass from false to true.
			find(panel, JCheckBox.class).get(0).doClick();
			assertEquals(true, effect.getParameterValue("bypass"));

			find(panel, JComboBox.class).get(0).setSelectedItem(GuiPlugin.Mode.HARD);
			assertEquals(GuiPlugin.Mode.HARD, effect.getParameterValue("mode"));

			// A number without a range is parsed; a refused value puts the field back.
			JTextField field = find(panel, JTextField.class).get(0);
			// postActionEvent fires the field's action as pressing Enter would, which commits the
			// text.
			field.setText("7");
			field.postActionEvent();
			assertEquals(7, effect.getParameterValue("count"));
			field.setText("seven");
			field.postActionEvent();
			assertEquals("7", field.getText());
		});
	}

	private static Window showing(JFrame frame) {
		// The first owned window that is showing; get() throws if showGui opened none.
		return Arrays.stream(frame.getOwnedWindows()).filter(Window::isShowing).findFirst().get();
	}

	// A modal dialog would block showGui: the timeout ends the test then.
	@Test
	@Timeout(20)
	void dialogPassesChangesOnAndClosesWithoutBlocking() throws Exception {
		IEffect effect = loadEffect();
		// Records parameter names and "closed" in the order the listener is called.
		List<String> events = new ArrayList<String>();
		IGuiListener listener = new IGuiListener() {
			public void parameterChanged(IParameter parameter) {
				events.add(parameter.getName());
			}

			public void guiClosed() {
				events.add("closed");
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			// showGui must return with the dialog already showing; a modal dialog would block
			// here.
			effect.showGui(frame, listener);
			JDialog dialog = (JDialog) showing(frame);
			assertEquals(effect.getName(), dialog.getTitle());
			find(dialog, JCheckBox.class).get(0).doClick();
			// Hiding from the host side disposes the dialog without a guiClosed call: only
			// "bypass" is recorded.
			effect.hideGui();
			assertFalse(dialog.isDisplayable());
			assertEquals(List.of("bypass"), events);

			// The first dialog is disposed, so a new showing window is looked up.
			effect.showGui(frame, listener);
			Window second = showing(frame);
			// Closing from the dialog's own button is what reports guiClosed.
			find((Container) second, JButton.class).stream().filter(b -> b.getText().equals("Close")).findFirst().get()
					.doClick();
			assertFalse(second.isDisplayable());
			assertEquals(List.of("bypass", "closed"), events);
			frame.dispose();
		});
	}
}
