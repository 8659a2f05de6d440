/*
 * The shared look of the Dalsara tools: colours, a scale for design pixels, fonts, line-drawn icons
 * and a flat rounded button, plus the few platform checks the tools need at start.
 */
package dalsara.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/** Dalsara araçlarının ortak görünümü ve yardımcıları. */
public final class Kit {
    private Kit() {}

    public static final Color RED = new Color(0xE0293F);
    public static final Color GOLD = new Color(0xF5B82E);
    public static final Color NAVY = new Color(16, 42, 76);
    public static final Color NAVY2 = new Color(34, 70, 118);

    /** px'in çarpanı; 96 dpi = 1, hiçbir zaman 1'in altında değil. */
    static double scale = 1;
    /** Süreç bitene dek tutulan tek örnek kilitleri. */
    static final List<FileLock> LOCKS = new ArrayList<>();
    /**
     * The pattern is tested with matches() against the file name of each process command, so the
     * whole name must equal one alternative: "picom" counts, "picom-conf" does not, and only kwin
     * takes a suffix, as in "kwin_x11".
     */
    static final Pattern COMPOSITORS =
            Pattern.compile("xcompmgr|picom|compton|kwin.*|mutter|gnome-shell|compiz|xfwm4");

    /** Ölçeği ekran çözünürlüğünden kurar, yazıları yumuşatır. */
    public static void init() {
        // Turns on antialiased text for Java2D; it only has an effect if it is set before the
        // toolkit first reads its font settings, so init belongs before any window is built.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        // Where the JDK already scales the whole UI (Windows, GDK_SCALE), that part of the dpi is
        // not applied a second time.
        double ui = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX();
        // Worked numbers: 144 dpi with no JDK transform (ui = 1) gives 144 / 96 / 1 = 1.5; the
        // same 144 dpi with ui = 1.5 gives 1.0; 72 dpi gives 0.75, which Math.max lifts to 1, so
        // px never shrinks a design size.
        scale = Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0 / ui);
    }

    /** Tasarım pikselini ekran pikseline çevirir. */
    public static int px(int v) { return (int) Math.round(v * scale); }
    /**
     * Unlike the int form this keeps fractions, for stroke widths and arcs: at scale 1.5, px(2.0)
     * is 3.0f, while the int px(3) rounds 4.5 up to 5.
     */
    public static float px(double v) { return (float) (v * scale); }

    /** Şekil ve yazı yumuşatma. */
    public static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Keeps c's colour channels and replaces its alpha with a (0 transparent, 255 opaque); an a
     * outside 0..255 makes the Color constructor throw IllegalArgumentException.
     */
    public static Color alpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /** Türkçe harfleri gösteren arayüz yazı tipi. */
    public static Font font(int style, int size) { return new Font(Font.SANS_SERIF, style, px(size)); }

    public static JLabel label(String text, int style, int size, Color c) {
        JLabel l = new JLabel(text);
        l.setFont(font(style, size));
        l.setForeground(c);
        l.setOpaque(false);
        return l;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Saydam pencerenin arkasında masaüstü gerçekten görünür mü (Wayland ya da birleştirici). */
    public static boolean linuxCompositing() {
        // Any Wayland sign is enough without scanning processes: WAYLAND_DISPLAY set to any value,
        // or XDG_SESSION_TYPE equal to wayland in any case; calling equalsIgnoreCase on the
        // literal makes an unset variable simply false.
        if (System.getenv("WAYLAND_DISPLAY") != null
                || "wayland".equalsIgnoreCase(System.getenv("XDG_SESSION_TYPE"))) return true;
        // Otherwise scans every process visible to this one and stops at the first match; a
        // command that cannot be read becomes "", whose name never matches, and only the last path
        // element is compared, so a program named picom in any folder counts.
        return ProcessHandle.allProcesses().map(p -> p.info().command().orElse(""))
                .anyMatch(c -> COMPOSITORS.matcher(new File(c).getName()).matches());
    }

    /** Bu adla ilk isteyen süreç true alır; kilit süreç bitene dek tutulur. */
    public static boolean singleInstance(String name) {
        FileChannel ch = null;
        try {
            // One lock file per name in the temp folder, so only callers passing the same name
            // compete; CREATE makes the file when it is absent, and WRITE is needed because an
            // exclusive lock requires a writable channel.
            ch = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"),
                    "dalsara-" + name + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock gives null when another process holds the lock; a second attempt inside this
            // same JVM throws OverlappingFileLockException instead, which the catch turns into
            // false.
            FileLock lock = ch.tryLock();
            // LOCKS keeps the lock and its open channel referenced; nothing here ever releases it.
            if (lock != null) { LOCKS.add(lock); return true; }
        } catch (IOException | OverlappingFileLockException ignored) {}
        // Reached only when no lock was obtained, so a failed attempt leaves no file open; a
        // failed close is ignored, since the answer is false either way.
        try { if (ch != null) ch.close(); } catch (IOException ignored) {}
        return false;
    }

    // ---------------------------------------------------------------- simgeler

    public enum Ico { PEN, MARKER, ERASER, LASER, LINE, ARROW, RECT, ELLIPSE, UNDO, REDO, TRASH,
        SCREEN, FREEZE, BOARD_W, BOARD_B, GRID, MENU, PAGE_ADD, PREV, NEXT, MOUSE, SAVE, CLOSE,
        /**
         * Constants without a case in glyph, MINIMIZE among them, are drawn by glyph's default
         * branch as one horizontal bar.
         */
        MINIMIZE }

    /** px(size) boyunda, verilen renkte çizgi simge. */
    public static ImageIcon icon(Ico ico, int size, Color c) { return new ImageIcon(image(ico, px(size), c)); }

    /** Pencere ve görev çubuğu simgesi. */
    public static void decorate(JFrame f, Ico ico) { f.setIconImage(image(ico, 64, RED)); }

    static BufferedImage image(Ico ico, int s, Color c) {
        // Math.max(1, s) keeps BufferedImage from throwing on a zero or negative size; the scale
        // below still uses the raw s, so s = 0 yields a blank 1×1 image.
        BufferedImage img = new BufferedImage(Math.max(1, s), Math.max(1, s), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        aa(g);
        // Maps the 24-unit grid onto s pixels, e.g. s = 36 gives a factor of 1.5; the stroke set
        // below is scaled too, so its 2 units become 3 pixels.
        g.scale(s / 24.0, s / 24.0);
        g.setColor(c);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        glyph(g, ico);
        g.dispose();
        return img;
    }

    /** Simgeyi 24 birimlik bir ızgaraya çizer. */
    static void glyph(Graphics2D g, Ico ico) {
        switch (ico) {
            case PEN: line(g, true, 4, 20, 5, 15, 15, 5, 19, 9, 9, 19); line(g, false, 13, 7, 17, 11); break;
            case MARKER: line(g, true, 5, 16, 14, 7, 18, 11, 9, 20); line(g, true, 5, 16, 3, 21, 8, 21, 9, 20);
                line(g, false, 13, 21, 21, 21); break;
            case ERASER: line(g, true, 8, 20, 3, 15, 13, 5, 20, 12, 12, 20);
                line(g, false, 8, 10, 15, 17); line(g, false, 12, 20, 21, 20); break;
            case LASER: g.fill(new Ellipse2D.Float(9, 9, 6, 6));
                line(g, false, 12, 2, 12, 5); line(g, false, 12, 19, 12, 22); line(g, false, 2, 12, 5, 12);
                line(g, false, 19, 12, 22, 12); line(g, false, 5, 5, 7, 7); line(g, false, 17, 17, 19, 19);
                line(g, false, 19, 5, 17, 7); line(g, false, 5, 19, 7, 17); break;
            case LINE: line(g, false, 5, 19, 19, 5); break;
            case ARROW: line(g, false, 5, 19, 19, 5); line(g, false, 11, 5, 19, 5, 19, 13); break;
            case RECT: g.draw(new RoundRectangle2D.Float(3, 6, 18, 12, 3, 3)); break;
            case ELLIPSE: g.draw(new Ellipse2D.Float(3, 6, 18, 12)); break;
            case UNDO: line(g, false, 9, 4, 4, 9, 9, 14);
                Path2D p = new Path2D.Float();
                p.moveTo(4, 9); p.lineTo(14, 9); p.quadTo(20, 9, 20, 14.5); p.quadTo(20, 20, 14, 20);
                p.lineTo(10, 20); g.draw(p); break;
            // Mirrors UNDO: translating by 24 and scaling x by -1 maps x to 24 - x, so UNDO's
            // arrow tip at x 4 lands at x 20; g keeps this transform afterwards, and image
            // disposes g right after glyph returns.
            case REDO: g.translate(24, 0); g.scale(-1, 1); glyph(g, Ico.UNDO); break;
            case TRASH: line(g, false, 4, 7, 20, 7); line(g, false, 9, 7, 9, 4, 15, 4, 15, 7);
                line(g, false, 6, 7, 7, 20, 17, 20, 18, 7); line(g, false, 10, 11, 10, 16);
                line(g, false, 14, 11, 14, 16); break;
            case SCREEN: case FREEZE:
                g.draw(new RoundRectangle2D.Float(3, 4, 18, 12, 3, 3));
                line(g, false, 12, 16, 12, 20); line(g, false, 8, 20, 16, 20);
                // A small snowflake inside the screen marks the frozen picture.
                if (ico == Ico.FREEZE) { line(g, false, 12, 7, 12, 13); line(g, false, 9.5f, 8.5f, 14.5f, 11.5f);
                    line(g, false, 9.5f, 11.5f, 14.5f, 8.5f); }
                break;
            case BOARD_W: case BOARD_B:
                RoundRectangle2D board = new RoundRectangle2D.Float(3, 4, 18, 13, 2, 2);
                if (ico == Ico.BOARD_B) g.fill(board); else g.draw(board);
                line(g, false, 8, 17, 6, 21); line(g, false, 16, 17, 18, 21); break;
            case GRID: g.draw(new RoundRectangle2D.Float(3, 3, 18, 18, 2, 2));
                line(g, false, 9, 3, 9, 21); line(g, false, 15, 3, 15, 21);
                line(g, false, 3, 9, 21, 9); line(g, false, 3, 15, 21, 15); break;
            case MENU: line(g, false, 5, 7, 19, 7); line(g, false, 5, 12, 19, 12); line(g, false, 5, 17, 19, 17); break;
            case PAGE_ADD: line(g, true, 6, 3, 14, 3, 18, 7, 18, 21, 6, 21);
                line(g, false, 12, 10, 12, 16); line(g, false, 9, 13, 15, 13); break;
            case PREV: line(g, false, 15, 5, 8, 12, 15, 19); break;
            case NEXT: g.translate(24, 0); g.scale(-1, 1); glyph(g, Ico.PREV); break;
            case MOUSE: g.draw(new RoundRectangle2D.Float(7, 3, 10, 18, 10, 10)); line(g, false, 12, 7, 12, 10); break;
            case SAVE: line(g, false, 12, 4, 12, 15); line(g, false, 7, 10, 12, 15, 17, 10);
                line(g, false, 4, 17, 4, 20, 20, 20, 20, 17); break;
            case CLOSE: line(g, false, 6, 6, 18, 18); line(g, false, 18, 6, 6, 18); break;
            default: line(g, false, 5, 12, 19, 12); break;
        }
    }

    /** Noktaları birleştiren açık ya da kapalı çizgi. */
    static void line(Graphics2D g, boolean closed, float... xy) {
        // xy holds x, y pairs and needs at least one pair: fewer than two values, or an odd count,
        // throws ArrayIndexOutOfBoundsException; a single pair gives a path with only a moveTo,
        // which draws nothing.
        Path2D p = new Path2D.Float();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        if (closed) p.closePath();
        g.draw(p);
    }

    // ----------------------------------------------------------------- düğme

    /** Düz, yuvarlak köşeli, odak almayan düğme. */
    public static class Btn extends JButton {
        Color bg, selected;
        final int radius;

        public Btn(String text, Ico icon, Color bg, Color fg, int radius) {
            // The icon is drawn only once, at 24 design pixels in fg; a later call to colors
            // changes the text colour but leaves the icon as it was built.
            super(text, icon == null ? null : Kit.icon(icon, 24, fg));
            this.radius = radius;
            // With fill, border, focus ring and opacity turned off, all background painting falls
            // to paintComponent, the parent shows through at the corners, and clicks do not take
            // keyboard focus.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFocusable(false);
            setOpaque(false);
            colors(bg, fg);
        }

        public void colors(Color bg, Color fg) { this.bg = bg; setForeground(fg); repaint(); }

        /** Seçili görünüm: açıkken c renginde bir çerçeve. */
        public void setSelectedLook(boolean on, Color c) { selected = on ? c : null; repaint(); }

        /**
         * Paints the fill, a press overlay and the selection frame on a copy of g, then lets
         * JButton draw text and icon on top; with content fill off, super adds no background of
         * its own.
         */
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            aa(g2);
            // r is an arc diameter: radius 8 at scale 1.5 gives 24 pixels; w is the frame width, 2
            // design pixels.
            float r = 2 * px(radius), w = px(2.0);
            RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), r, r);
            g2.setColor(bg);
            g2.fill(shape);
            if (getModel().isPressed()) { g2.setColor(new Color(255, 255, 255, 40)); g2.fill(shape); }
            if (selected != null) {
                g2.setColor(selected);
                g2.setStroke(new BasicStroke(w));
                // Insetting by w / 2 and shrinking by w keeps the whole stroke inside the
                // component, since a stroke straddles its path; with w = 3 the outline runs 1.5
                // pixels in from each edge.
                g2.draw(new RoundRectangle2D.Float(w / 2, w / 2, getWidth() - w, getHeight() - w, r, r));
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
