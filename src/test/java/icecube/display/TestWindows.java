package icecube.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the real windows on the event thread, as a user's presses would,
 * and writes the small lab data sets the window tests read.
 */
class TestWindows {

    /** 2006.05.01 00:00:00.5 UTC: first time in the data sets */
    static final double T0 = 1146441600.5;
    static final String ALPHA = "0a1b2c3d4e5f";
    static final String BETA = "123456789abc";
    static final String WISDOM = "60bc9321cd2a";   // a reference PMT board
    static final String GAMMA = "0f0e0d0c0b0a";
    /** lux run: begins 3 h after T0; laser, then monochromator at 400 and 365 nm */
    static final double LUX = T0 + 3 * 3600;
    static final double[][] ILLUMINATIONS = {
        {LUX + 300, LUX + 400}, {LUX + 500, LUX + 600}, {LUX + 700, LUX + 800}};

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** presses the button; returns once handled, or once a modal dialog it opened is up */
    static void press(final AbstractButton b) throws Exception {
        // invokeAndWait here would block until a modal dialog opened by the click closes, and
        // message() could never reach it to close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { b.doClick(); }
        });
        // A modal dialog runs its own event loop, so this empty task runs once the click has
        // finished or its dialog is showing.
        edt(new Runnable() { public void run() { } });
    }

    /** sets a check box or radio button to the wanted state by pressing it */
    static void choose(Container root, String text, boolean selected) throws Exception {
        AbstractButton b = button(root, text);
        if (b.isSelected() != selected) press(b);
    }

    /**
     * Returns the first match in depth-first order, so two buttons with the same text give the
     * outer or earlier one.
     */
    static AbstractButton button(Container root, String text) {
        for (Object o : all(root, AbstractButton.class)) {
            if (text.equals(((AbstractButton) o).getText())) return (AbstractButton) o;
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth first over every nested container; root itself is never included, even when it
     * matches.
     */
    static List all(Container root, Class type) {
        List found = new ArrayList();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(c);
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    /**
     * Walks up the superclasses, so private fields declared in a parent class are found too; the
     * last NoSuchFieldException is rethrown once no class has it.
     */
    static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    static void setText(Object window, String fieldName, final String text) throws Exception {
        final JTextField f = (JTextField) field(window, fieldName);
        edt(new Runnable() { public void run() { f.setText(text); } });
    }

    /** waits for an option pane, closes it as the user would and returns its message */
    static String message() throws Exception {
        // Polls every 100 ms for about 10 s and gives null if no option pane shows up by then.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    List panes = all((JDialog) w, JOptionPane.class);
                    // Skips dialogs that hold no option pane, and keeps searching the other
                    // windows.
                    if (panes.isEmpty()) continue;
                    String m = String.valueOf(((JOptionPane) panes.get(0)).getMessage());
                    final Window dialog = w;
                    edt(new Runnable() { public void run() { dialog.dispose(); } });
                    return m;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    static MultimonDisplay newDisplay(File dir) throws Exception {
        final MultimonDisplay[] d = new MultimonDisplay[1];
        edt(new Runnable() { public void run() { d[0] = new MultimonDisplay(); } });
        setText(d[0], "directoryField", dir.getAbsolutePath());
        return d[0];
    }

    /** a new window that has searched dir, with the DOMs of these nicknames selected */
    static MultimonDisplay searchAndSelect(File dir, String... nicknames) throws Exception {
        final MultimonDisplay display = newDisplay(dir);
        press(display.searchButton);
        // The row indices collected below are read only after this sort.
        edt(new Runnable() { public void run() { display.doms.sort(1); } });
        final List rows = new ArrayList();
        for (int r = 0; r < display.doms.getRowCount(); r++) {
            for (String n : nicknames) {
                if (n.equals(display.doms.getValueAt(r, 1))) rows.add(r);
            }
        }
        edt(new Runnable() {
            public void run() {
                // Clears the selection first, so only the named DOMs end up selected; a name given
                // twice selects its row once.
                display.domsTable.clearSelection();
                for (Object r : rows) display.domsTable.addRowSelectionInterval((Integer) r, (Integer) r);
            }
        });
        return display;
    }

    /** bounds of everything a plot draws */
    static java.awt.geom.Rectangle2D bounds(PlotPanel plot) {
        java.awt.geom.Rectangle2D b = null;
        for (Object o : plot.paths) {
            java.awt.geom.Rectangle2D r = ((PlotPanel.Path) o).generalPath.getBounds2D();
            // Skips only a path that draws nothing, whose bounds are empty at the origin; the
            // result is null when no path draws anything.
            if (r.isEmpty() && r.getWidth() == 0 && r.getHeight() == 0 && r.getX() == 0) continue;
            b = (b == null) ? r : b.createUnion(r);
        }
        return b;
    }

    /** paints a panel into an image, as the screen or an export does */
    static void paint(java.awt.Component c) throws Exception {
        paint(c, 600);
    }

    /** the pixels of a panel painted at this width */
    static int[] paint(final java.awt.Component c, final int width) throws Exception {
        // The height is always 400; a width of 600 gives 240000 pixels in row order.
        final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, 400,
            java.awt.image.BufferedImage.TYPE_INT_RGB);
        edt(new Runnable() {
            public void run() {
                c.setSize(width, 400);
                c.paint(image.getGraphics());
            }
        });
        return image.getRGB(0, 0, width, 400, null, 0, width);
    }

    static void closeAll() throws Exception {
        edt(new Runnable() {
            public void run() { for (Window w : Window.getWindows()) w.dispose(); }
        });
    }

    /** writes a .moni file, a line every 2 s from t1 to t2; the rate rises by gain in the illuminations */
    static void moni(File f, double t1, double t2, int rate, double temp, int gain) throws IOException {
        // Appends, so a second call on the same file adds more lines.
        PrintWriter out = new PrintWriter(new FileWriter(f, true));
        int i = 0;
        // t2 is exclusive: 6 h at one line every 2 s gives 10800 lines.
        for (double t = t1; t < t2; t += 2, i++) {
            // The rate cycles from 3 below to 3 above the base, e.g. 497 to 503 for 500.
            int r = rate + (i % 7) - 3;
            for (double[] on : ILLUMINATIONS) {
                // Both ends are inclusive, so each 100 s illumination raises 51 lines.
                if (t >= on[0] && t <= on[1]) r += gain;
            }
            out.printf("%.1f %d %.1f 50 2600 40%n", t, r, temp + (i % 3) * 0.1);
        }
        out.close();
    }

    static void write(File f, String text) throws IOException {
        // Creates missing folders such as M45A, which is not made anywhere else.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /**
     * A lab directory: Alpha, Beta and the reference WisDOM for 6 h with a lux
     * run, Gamma only after the run, Beta again in M20 for the next 6 h at
     * twice its rate, and cleaned summaries in M20 and M45A.
     */
    static File labData() throws IOException {
        File dir = Files.createTempDirectory("lab").toFile();
        moni(new File(dir, ALPHA + "-UP5P0001-Alpha.moni"), T0, T0 + 6 * 3600, 500, -30, 1000);
        moni(new File(dir, BETA + "-TP5P0002-Beta.moni"), T0, T0 + 6 * 3600, 700, -28, 1000);
        moni(new File(dir, WISDOM + "-DFLREF02-WisDOM.moni"), T0, T0 + 6 * 3600, 800, -31, 3000);
        // Starts at 4 h, after the run ends at 3 h plus 1000 s, and has no gain.
        moni(new File(dir, GAMMA + "-UP5P0003-Gamma.moni"), T0 + 4 * 3600, T0 + 6 * 3600, 600, -29, 0);
        new File(dir, "M20").mkdir();
        moni(new File(dir, "M20/" + BETA + "-TP5P0002-Beta.moni"), T0 + 6 * 3600, T0 + 12 * 3600, 1400, -28, 0);
        // Uses the same times as ILLUMINATIONS so the logged lux steps match the rate rises in the
        // .moni files.
        write(new File(dir, "lux.log"), String.format("%.1f RUN BEGIN%n"
            + "%.1f %.1f LASER x 100 x 1%n%.1f %.1f MONO x x 4000 x 1%n%.1f %.1f MONO x x 3650 x 1%n"
            + "%.1f RUN END%n", LUX, ILLUMINATIONS[0][0], ILLUMINATIONS[0][1], ILLUMINATIONS[1][0],
            ILLUMINATIONS[1][1], ILLUMINATIONS[2][0], ILLUMINATIONS[2][1], LUX + 1000));
        StringBuffer bins = new StringBuffer(" :");
        // 50 bins, where i from 23 to 27 gives 900 and all others give 10.
        for (int i = 0; i < 50; i++) bins.append(" ").append(Math.abs(i - 25) < 3 ? 900 : 10);
        String summary = "mbid ...\n"
            + ALPHA + " -29 -31 -30 1310 1290 1300 0.2 0.18 0.19 45 35 40 580 420 500 40 1000 3 0.99 20" + bins + "\n"
            + BETA + " -27 -29 -28 1310 1290 1300 0.2 0.18 0.19 45 35 40 780 620 700 40 1000 3 0.99 20" + bins + "\n";
        write(new File(dir, "M20/histo-clean.txt"), summary);
        write(new File(dir, "M45A/histo-clean.txt"), summary);
        return dir;
    }
}
