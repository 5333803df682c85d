package ex.dio.control;

import ex.swing.SFPImage;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Eight small multicolor LEDs in one row, then the OC indicator in the last column. Equal weights
 * give every cell the same share of width and height.
 */
public class ImagesPanel extends JPanel {

    Vector<SFPImage> smallLEDs = null;
    private Component OC = null;

    private static final long serialVersionUID = -1L;

    ImagesPanel() {
        this.setLayout(new GridBagLayout());
        this.setVisible(true);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;

        // The panel has 8 small multicolor LEDs and one OC indicator (large).
        // The image assets aleardy exist (with proper padding so that they line-up perfectly),
        // so if we simply giver equal weight so everything is perfectly sized.
        // The biggest item will scale-up to fit its grid-bag panel.
        // All images will be scaled-up to meet that scale-factor,
        // which is why all images must have equal padding.
        smallLEDs = new Vector<SFPImage>();
        for (int i = 0; i < 8; i++) {
            try {
                smallLEDs.add(new SFPImage(SFPImage.ImageType.SmallMulticolorLED));
                add(smallLEDs.lastElement(), c);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed LED is replaced by a text label, as the OC indicator is, so the panel
                // is still built.
                add(new JLabel("Unable to Create"), c);
            }
            // One column per LED, so the OC indicator lands in column 8, after the last LED.
            c.gridx++;
        }

        add(getOC(), c);
    }

    private Component getOC() {
        if (OC == null) {
            try {
                OC = new SFPImage(SFPImage.ImageType.OverCurrentLED);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed indicator is replaced by a text label, so the last column is never
                // empty. Later calls return this same label because OC is no longer null.
                OC = new JLabel("Unable to Create");
            }
        }
        return OC;
    }

    private SFPImage getSmallLED(int i) {
        if (smallLEDs.size() > i) {
            return smallLEDs.get(i);
        }
        return null;
    }

    /*
     * Update all of the small LEDs in the Panel
     *
     * @param dataval -- one bit per LED, most significant bit first; -1 disables all
     * @param OC -- overcurrent flag (currently not used)
     */
    public void update(int dataval, boolean OC) {
        Vector<SFPImage.State> states = getStates(dataval);
        if (states == null) return;
        // Bounded by both lists, so a shorter state list never indexes past smallLEDs.
        for (int i=0; (i < states.size() && i < smallLEDs.size()); i++) {
            try {
                smallLEDs.get(i).setState(states.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Vector<SFPImage.State> getStates(int dataval) {
        // Values above 2^n (256 for eight LEDs) give null, and update then leaves every LED
        // unchanged.
        if (dataval > Math.pow(2, smallLEDs.size())) {
            return null;
        }
        Vector<SFPImage.State> states = new Vector<SFPImage.State>();
        for (int i = 0; i < smallLEDs.size(); i++) {
            // -1 disables every LED, whatever its bits.
            if (dataval == -1) {
                states.add(SFPImage.State.Disabled);
            } else if (((dataval >> smallLEDs.size() - i - 1) % 2) == 0) {
                states.add(SFPImage.State.Red);
            } else {
                states.add(SFPImage.State.Green);
            }
        }
        return states;
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the LEDs that were created are in smallLEDs.
        for (int i = 0; i < smallLEDs.size(); i++) {
            this.getSmallLED(i).setEnabled(b);
        }
        this.getOC().setEnabled(b);
    }
}
