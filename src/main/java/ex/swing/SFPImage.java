/*
 * Loads one icon per State for the given ImageType when constructed, failing with IOException if
 * any resource is missing, and starts Disabled.
 */
package ex.swing;

import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * An indicator that shows one image per state. The images are resources named
 * ImageType_State.png beside this class.
 */
public class SFPImage extends JLabel {

	public static final long serialVersionUID = -1;

	public enum ImageType {
		SmallMulticolorLED,
		OverCurrentLED
	}

	public enum State {
		Disabled,
		Red,
		Green
	}

	private final Map<State, ImageIcon> icons = new EnumMap<State, ImageIcon>(State.class);
	private State state = null;

	public SFPImage(ImageType type) throws IOException {
		for (State s : State.values()) {
			// Resolved beside this class, for example OverCurrentLED_Red.png.
			URL url = SFPImage.class.getResource(type + "_" + s + ".png");
			if (url == null) {
				throw new IOException("Missing image " + type + "_" + s + ".png");
			}
			icons.put(s, new ImageIcon(url));
		}
		setState(State.Disabled);
	}

	public void setState(State state) {
		// Setting the current state again skips setIcon.
		if (this.state != state) {
			this.state = state;
			setIcon(icons.get(state));
		}
	}
}
