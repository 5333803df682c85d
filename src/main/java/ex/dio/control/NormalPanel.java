package ex.dio.control;

import ex.Sfp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel with all of the views needed for the Normal Digital Mode
 */
public class NormalPanel extends JPanel {

    private Sfp sfpCalls;
    private static final long serialVersionUID = -1L;

    protected PortPanel portPanel = null;
    protected AsyncPanel asyncPanel = null;

    /**
     * @param sfpCalls the calls used by the sub panels (to run actions on).
     * @param parent the owning control panel (not used).
     */
    public NormalPanel(Sfp sfpCalls, ControlPanel parent) {
        // Port panel on row 0 and async panel on row 1. Equal weights split the extra height
        // evenly between them.
        super();
        this.sfpCalls = sfpCalls;
        this.setLayout(new GridBagLayout());
        this.setName("GradientPanel");
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;    // Set to scale up to cell size
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(4, 4, 4, 4);
        c.weightx = 1;
        c.weighty = 1;
        c.gridx = 0;
        c.gridy = 0;

        add(getPortPanel(), c);
        c.gridy++;
        add(getAsyncPanel(), c);
    }

    /**
     * The flag is only passed down to both sub-panels. Because super is not called, this panel's
     * own enabled state is unchanged.
     */
    @Override
    public void setEnabled(boolean value) {
        this.getAsyncPanel().setEnabled(value);
        this.getPortPanel().setEnabled(value);
    }

    /**
     * Created on first use and then reused, so the constructor, setEnabled and update all see the
     * same instance.
     */
    protected AsyncPanel getAsyncPanel() {
        if (asyncPanel == null) {
            asyncPanel = new AsyncPanel(this.sfpCalls);
        }
        return asyncPanel;
    }

    protected PortPanel getPortPanel() {
        if (portPanel == null) {
            portPanel = new PortPanel(this.sfpCalls);
        }
        return portPanel;
    }

    public void update() {
        // While hidden, neither sub-panel is refreshed.
        if (!this.isVisible()) return;
        getPortPanel().update();
        getAsyncPanel().update();
    }
}
