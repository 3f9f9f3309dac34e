package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The effect's GUI: its control panel and a Close button. Not modal, so showing it does not block
 * the host. Each change is passed on to the listener; closing it by the button or the window tells
 * the listener, hiding it from the host (hideGui) does not.
 */
public class EffectDialog extends JDialog {
	private final IGuiListener	listener;

	public EffectDialog(JFrame parent, IEffect effect, IProcessingInfo info, final IGuiListener listener) {
		super(parent, effect.getName(), false);
		this.listener = listener;
		EffectControlPanel panel = new EffectControlPanel(effect, info) {
			@Override
			protected void parameterChanged(IParameter parameter) {
				listener.parameterChanged(parameter);
			}
		};
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> close());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	private void close() {
		setVisible(false);
		dispose();
		listener.guiClosed();
	}
}
