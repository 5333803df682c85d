package ex.dio.control;

import ex.Sfp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Holds the pattern-mode view: a shared settings panel across the top and the generation and
 * acquisition panels side by side below it.
 */
public class PatternPanel extends JPanel {

    private static final long serialVersionUID = -1L;

    private Sfp sfpCalls;
    private CommonPatternPanel commonPanel = null;
    private PatternGenPanel genPanel = null;
    private PatternAcqPanel acqPanel = null;

    public PatternPanel(Sfp sfpCalls) {
        super();
        this.sfpCalls = sfpCalls;
        this.setLayout(new GridBagLayout());
        this.setName("GradientPanel");
        // Starts hidden, so update() does nothing until the panel is made visible.
        this.setVisible(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;    // Set to scale up to cell size
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(4, 4, 4, 4);
        c.weightx = 1;
        c.weighty = 0;
        c.gridx = 0;
        // The common panel spans both columns with no vertical weight; the row below shares all
        // extra height between its two panels.
        c.gridwidth = 2;
        c.gridy = 0;

        add(getCommonPatternPanel(), c);
        c.gridy++;
        c.gridwidth = 1;
        c.weighty = 1;
        add(getPatternGenPanel(), c);
        c.gridx++;
        add(getPatternAcqPanel(), c);
    }

    protected CommonPatternPanel getCommonPatternPanel() {
        if (commonPanel == null) {
            // The common panel is given this panel as its owner.
            commonPanel = new CommonPatternPanel(this.sfpCalls, this);
        }
        return commonPanel;
    }

    protected PatternGenPanel getPatternGenPanel() {
        if (genPanel == null) {
            genPanel = new PatternGenPanel(this.sfpCalls);
        }
        return genPanel;
    }

    protected PatternAcqPanel getPatternAcqPanel() {
        if (acqPanel == null) {
            acqPanel = new PatternAcqPanel(this.sfpCalls);
        }
        return acqPanel;
    }

    /**
     * The three sub-panel refreshes are started in this order; the acquisition refresh itself
     * completes asynchronously on a background worker.
     */
    public void update() {
        if (!this.isVisible()) return;
        getCommonPatternPanel().update();
        getPatternGenPanel().update();
        getPatternAcqPanel().update();
    }

}
