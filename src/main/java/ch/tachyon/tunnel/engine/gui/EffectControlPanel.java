package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * One row per parameter of an effect: its name and an editor for its value. Each change is set
 * on the effect at once; a value the effect refuses puts the editor back on the effect's value.
 */
public class EffectControlPanel extends JPanel {
	/**
	 * Number of slider steps between the bounds of a range.
	 */
	private static final int	STEPS	= 1000;

	private final IEffect		effect;
	// true while an editor is set from the effect's value, so that its listener does not set it
	// back on the effect.
	private boolean				updating;

	/**
	 * The values go through the effect, which converts them with its own host info (the same info
	 * as the one given here).
	 */
	public EffectControlPanel(IEffect effect, IProcessingInfo info) {
		super(new GridLayout(0, 2));
		this.effect = effect;
		for (IParameter parameter : effect.getParameters()) {
			String text = parameter.getDisplayName();
			String unit = parameter.getUnit();
			if (unit != null && unit.length() > 0) {
				text += " (" + unit + ")";
			}
			JLabel label = new JLabel(text);
			JComponent editor = createEditor(parameter);
			label.setToolTipText(parameter.getDescription());
			editor.setToolTipText(parameter.getDescription());
			label.setLabelFor(editor);
			add(label);
			add(editor);
		}
	}

	/**
	 * Called once the effect has taken a new value of the parameter from its editor. Does nothing
	 * here.
	 */
	protected void parameterChanged(IParameter parameter) {
	}

	private JComponent createEditor(final IParameter parameter) {
		final Class<?> type = parameter.getType();
		final Range range = parameter.getRange();
		if (type == boolean.class || type == Boolean.class) {
			final JCheckBox checkBox = new JCheckBox();
			Runnable show = () -> checkBox.setSelected(Boolean.TRUE.equals(getValue(parameter)));
			show(show);
			checkBox.addActionListener(e -> setValue(parameter, () -> checkBox.isSelected(), show));
			return checkBox;
		} else if (type.isEnum()) {
			final JComboBox<Object> comboBox = new JComboBox<Object>(type.getEnumConstants());
			Runnable show = () -> comboBox.setSelectedItem(getValue(parameter));
			show(show);
			comboBox.addActionListener(e -> setValue(parameter, () -> comboBox.getSelectedItem(), show));
			return comboBox;
		} else if (range != null && isNumber(type)) {
			// The range applies to the value the effect returns. A logarithmic scale needs a
			// positive minimum.
			final boolean log = parameter.getScaleType() == ScaleType.LOGARITHMIC && range.minValue() > 0;
			final double min = log ? Math.log(range.minValue()) : range.minValue();
			final double max = log ? Math.log(range.maxValue()) : range.maxValue();
			final JSlider slider = new JSlider(0, STEPS);
			Runnable show = () -> {
				double value = DoubleConverter.toDouble(getValue(parameter), type);
				slider.setValue((int) Math.round(((log ? Math.log(value) : value) - min) / (max - min) * STEPS));
			};
			show(show);
			slider.addChangeListener(e -> setValue(parameter, () -> {
				double position = (double) slider.getValue() / STEPS;
				double value = min * (1 - position) + max * position;
				if (log) {
					value = Math.exp(value);
				}
				// exp(log(x)) may miss the bounds by a rounding error.
				value = Math.max(range.minValue(), Math.min(range.maxValue(), value));
				return DoubleConverter.fromDouble(value, type);
			}, show));
			return slider;
		} else {
			final JTextField textField = new JTextField();
			final Runnable show = () -> textField.setText(Objects.toString(getValue(parameter), ""));
			show(show);
			// A number is parsed to the parameter's type; a bad number throws a
			// NumberFormatException, which is an IllegalArgumentException.
			final Supplier<Object> value = () -> isNumber(type)
					? DoubleConverter.fromDouble(Double.parseDouble(textField.getText().trim()), type)
					: textField.getText();
			textField.addActionListener(e -> setValue(parameter, value, show));
			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Enter may already have set this text.
					if (!textField.getText().equals(Objects.toString(getValue(parameter), ""))) {
						setValue(parameter, value, show);
					}
				}
			});
			return textField;
		}
	}

	private static boolean isNumber(Class<?> type) {
		return Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class && type != char.class);
	}

	private Object getValue(IParameter parameter) {
		return effect.getParameterValue(parameter.getName());
	}

	private void setValue(IParameter parameter, Supplier<Object> value, Runnable show) {
		if (updating) {
			return;
		}
		try {
			effect.setParameterValue(parameter.getName(), value.get());
		} catch (IllegalArgumentException ex) {
			show(show);
			return;
		}
		parameterChanged(parameter);
	}

	/**
	 * Puts an editor on the effect's value.
	 */
	private void show(Runnable show) {
		updating = true;
		try {
			show.run();
		} finally {
			updating = false;
		}
	}
}
