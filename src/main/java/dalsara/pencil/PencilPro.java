/*
 * Runs a full-screen drawing layer with a floating toolbar window, drawing either over the screen
 * or over painted board backgrounds. Mouse input on the Canvas collects points into growable
 * arrays and paints them live. On release the points become an immutable Stroke that is committed
 * to the current Page, whose strokes are also kept in a cached bitmap so that ordinary repaints
 * only blit that image. Each Page keeps list snapshots for undo and redo. Toolbar buttons, popup
 * menus and keyboard shortcuts all go through selectTool, setBg, goPage, undo and redo, which then
 * refresh the button states. show() must run on the event thread and builds the canvas, bar and
 * floating button before any other method touches them.
 */
package dalsara.pencil;

import dalsara.ui.Kit;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Dalsara Pencil Pro — ekranın üstüne veya tahta zeminlere çizim.
 *  - Araçlar: kalem, fosforlu, silgi, düz çizgi, ok, dikdörtgen, daire,
 *    lazer işaretçi. Lazer dışındaki çizimler sayfaya kaydedilir.
 *  - Geri al / yinele, sayfa temizle, birden fazla sayfa; PNG olarak kaydet.
 *  - Zemin: canlı ekran (şeffaf), dondurulmuş ekran, beyaz tahta, kara tahta,
 *    kareli, çizgili, noktalı.
 *  - Simgeli araç çubuğu; küçültülünce yüzen bir açma düğmesine dönüşür.
 */
public final class PencilPro {

    /**
     * LASER never produces a Stroke. LINE, ARROW, RECT and ELLIPSE are the shape tools listed in
     * SHAPES, and they keep only a start point and an end point.
     */
    enum Tool { PEN, MARKER, ERASER, LINE, ARROW, RECT, ELLIPSE, LASER }
    /**
     * OVERLAY needs a translucent window, and FREEZE paints the last captured screenshot. Every
     * other value is painted entirely by paintBackground.
     */
    enum Bg { OVERLAY, FREEZE, WHITE, BLACK, GRID, LINES, DOTS }

    /**
     * Indexed by colorIx, which starts at 2. The order must match COLOR_NAMES, because swatch uses
     * one index for both the fill colour and the tooltip.
     */
    static final Color[] COLORS = {
            new Color(0x111827), Color.WHITE, new Color(0xD61F3A), new Color(0x1F6FD6),
            new Color(0x16A34A), new Color(0xF59E0B), new Color(0x8B3FD1), new Color(0xFACC15)
    };
    static final String[] COLOR_NAMES = {
            "Siyah","Beyaz","Kırmızı","Mavi","Yeşil","Turuncu","Mor","Sarı"};
    /**
     * Base widths indexed by widthIx (0 to 2) and matched by WIDTH_NAMES. Canvas.currentWidth and
     * eraserWidth scale them per tool, so these are not the final pixel widths.
     */
    static final float[] WIDTHS = {3f, 6f, 12f};

    // ---------------------------------------------------------------- model

    /** Tek bir çizim (serbest çizgi veya şekil). */
    static final class Stroke {
        /**
         * Never changes after construction. Only the first n entries of xs and ys count. For shape
         * tools, index 0 is the press point and index n-1 is the drag end.
         */
        final Tool tool; final Color color; final float width;
        final float[] xs, ys; final int n;
        /**
         * The arrays are stored as given. endAt passes trimmed copies, while liveBounds and
         * paintComponent pass the canvas's reused arrays only for short-lived painting or bounds.
         */
        Stroke(Tool tool, Color color, float width, float[] xs, float[] ys, int n) {
            this.tool = tool; this.color = color; this.width = width;
            this.xs = xs; this.ys = ys; this.n = n;
        }
        /** Kalınlık ve pay eklenmiş sınır dikdörtgeni. */
        Rectangle bounds() {
            // Starting the minimums at MAX_VALUE and the maximums at -MAX_VALUE lets the first
            // point set all four. Every caller supplies at least one point.
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE,
                  maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
                minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
            }
            // The padding covers round caps and arrow heads that reach past the sample points. For
            // example, width 6 gives pad = ceil(12 + 24) = 36 on each side.
            int pad = (int) Math.ceil(width * 2 + 24);
            return new Rectangle((int) minX - pad, (int) minY - pad,
                    (int) (maxX - minX) + 2 * pad, (int) (maxY - minY) + 2 * pad);
        }
        /** Çizgiyi verilen grafik bağlamına boyar. */
        void paint(Graphics2D g) {
            // Works on a copy of the context so that the eraser's Clear composite and each tool's
            // stroke settings do not leak into the caller's graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            Kit.aa(g2);
            switch (tool) {
                case PEN:
                    g2.setColor(color);
                    g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    // A one-point pen stroke (a plain click) becomes a filled dot with diameter
                    // equal to width, because a path with a single moveTo draws nothing.
                    if (n == 1) g2.fill(new Ellipse2D.Float(xs[0] - width / 2,
                            ys[0] - width / 2, width, width));
                    else g2.draw(smooth(xs, ys, n));
                    break;
                case MARKER:
                    // Marker ink is the colour at alpha 110 with square caps, so the page shows
                    // through it and overlapping marker strokes build up darker.
                    g2.setColor(Kit.alpha(color, 110));
                    g2.setStroke(new BasicStroke(width, BasicStroke.CAP_SQUARE,
                            BasicStroke.JOIN_ROUND));
                    g2.draw(smooth(xs, ys, n));
                    break;
                case ERASER:
                    // Clear sets the covered target pixels to fully transparent. On the page cache
                    // this cuts holes only in strokes painted earlier in the list, and the
                    // background shows through those holes.
                    g2.setComposite(AlphaComposite.Clear);
                    g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g2.draw(smooth(xs, ys, n));
                    break;
                default:
                    g2.setColor(color);
                    g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    // Shape strokes use only their first and last points, whatever n is.
                    paintShape(g2, tool, xs[0], ys[0], xs[n - 1], ys[n - 1], width);
            }
            g2.dispose();
        }
    }

    /** Şekli iki köşesine göre boyar (taslak ve nihai çizim için ortak). */
    static void paintShape(Graphics2D g, Tool tool, float x1, float y1, float x2, float y2, float strokeWidth) {
        // Normalising the two corners gives a positive width and height when the drag goes up or
        // to the left, as RoundRectangle2D and Ellipse2D need.
        float x = Math.min(x1, x2), y = Math.min(y1, y2),
              w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
        switch (tool) {
            case LINE: g.draw(new Line2D.Float(x1, y1, x2, y2)); break;
            case ARROW: {
                g.draw(new Line2D.Float(x1, y1, x2, y2));
                // The head is a triangle whose base points lie len back from the tip at angles of
                // ±0.45 rad around the shaft. len is at least 16 and grows with the width: width 6
                // gives max(16, 27) = 27.
                double a = Math.atan2(y2 - y1, x2 - x1);
                double len = Math.max(16, strokeWidth * 4.5);
                Path2D head = new Path2D.Double();
                head.moveTo(x2, y2);
                head.lineTo(x2 - len * Math.cos(a - 0.45), y2 - len * Math.sin(a - 0.45));
                head.lineTo(x2 - len * Math.cos(a + 0.45), y2 - len * Math.sin(a + 0.45));
                head.closePath();
                // Filling and then drawing the head lets its outline pick up the stroke width and
                // round joins, so the head stays in proportion to the shaft.
                g.fill(head); g.draw(head);
                break;
            }
            // A rectangle with rounded corners, using arc size 6.
            case RECT: g.draw(new RoundRectangle2D.Float(x, y, w, h, 6, 6)); break;
            case ELLIPSE: g.draw(new Ellipse2D.Float(x, y, w, h)); break;
            default: break;
        }
    }

    /** Noktaları orta-nokta (mid-point) yöntemiyle pürüzsüz bir çizgiye çevirir. */
    static Path2D smooth(float[] xs, float[] ys, int n) {
        // Midpoint smoothing turns each interior sample into a quadratic control point, and the
        // curve passes through the midpoints between neighbouring samples. For points A, B, C, D
        // the path is moveTo A, quadTo B→mid(B,C), quadTo C→mid(C,D), lineTo D.
        Path2D p = new Path2D.Float();
        if (n == 0) return p;
        p.moveTo(xs[0], ys[0]);
        // One or two points have no interior control point, so they are joined with straight
        // lines. With zero points the empty path is returned before this.
        if (n < 3) {
            for (int i = 1; i < n; i++) p.lineTo(xs[i], ys[i]);
            return p;
        }
        for (int i = 1; i < n - 1; i++) {
            float mx = (xs[i] + xs[i + 1]) / 2, my = (ys[i] + ys[i + 1]) / 2;
            p.quadTo(xs[i], ys[i], mx, my);
        }
        p.lineTo(xs[n - 1], ys[n - 1]);
        return p;
    }

    /** Bir sayfanın tüm çizimleri ve geri al/yinele geçmişi. */
    static final class Page {
        /**
         * undo, redo and clearPage replace this list instead of mutating it, so earlier snapshots
         * in the deques stay intact. Stroke objects are shared between snapshots because they
         * never change.
         */
        List<Stroke> strokes = new ArrayList<>();
        final Deque<List<Stroke>> undo = new ArrayDeque<>();
        final Deque<List<Stroke>> redo = new ArrayDeque<>();
        /**
         * Set by addPage for new pages over a screen background. setBg resets it for the current
         * page so that the new global background applies there.
         */
        Bg bg = null;            // null = sayfa genel zemini kullanır
        /**
         * Appending is the only change applied to this image in place. Any other change to strokes
         * needs rebuild, and a size change triggers one through ensureCache.
         */
        BufferedImage cache;     // strokes'un önbelleklenmiş bitmap hali
        /**
         * Must run before every change to strokes. It copies the current list onto the undo stack,
         * drops the oldest entry beyond 200 (push adds at the head, so removeLast drops the
         * oldest), and clears redo because a new edit ends the redo chain.
         */
        void push() { undo.push(new ArrayList<>(strokes)); if (undo.size() > 200) undo.removeLast(); redo.clear(); }
    }

    // ----------------------------------------------------------- durum

    final List<Page> pages = new ArrayList<>();
    /**
     * Index into pages. goPage and addPage keep it inside the list.
     */
    int pageIx = 0;
    Tool tool = Tool.PEN;
    int colorIx = 2;
    int widthIx = 1;
    Bg bg;
    /**
     * The most recent successful screenshot. A failed capture leaves the previous one in place.
     */
    BufferedImage frozen;
    /**
     * Set only by show when the first screen capture fails, so that the start toast can explain
     * the fallback.
     */
    String startMsg;
    /**
     * Fixed in the constructor. Decides whether OVERLAY is offered and whether the frame
     * background is ever made transparent.
     */
    final boolean translucent;
    /**
     * Bounds of the default screen device. The canvas window covers it, and every screen capture
     * uses it.
     */
    final Rectangle screen;

    JFrame canvasFrame;
    Canvas canvas;
    JWindow bar;      // araç çubuğu (aynı zamanda sürükleme kolu)
    JWindow fab;      // küçültüldüğünde görünen açma düğmesi
    /**
     * While true, the canvas window is hidden so clicks reach the desktop. Strokes and pages stay
     * in memory.
     */
    boolean mouseMode = false; // true = tuval gizli, masaüstü kullanılır

    /**
     * Keys are Tool values for the drawing buttons and Bg values for board-menu buttons.
     * selectTool and markBgButtons tell them apart with instanceof.
     */
    final Map<Object, Kit.Btn> toolButtons = new HashMap<>();
    final List<Kit.Btn> colorButtons = new ArrayList<>();
    final List<Kit.Btn> widthButtons = new ArrayList<>();
    JLabel pageLabel;
    Kit.Btn undoBtn, redoBtn;

    Page page() { return pages.get(pageIx); }
    Color color() { return COLORS[colorIx]; }
    /** Bu sayfaya etkin zemin: sayfanın kendi zemini varsa o, yoksa genel zemin. */
    Bg effectiveBg() { Page p = page(); return p.bg != null ? p.bg : bg; }

    /**
     * Translucency counts only when per-pixel translucency is reported. On non-Windows systems
     * Kit.linuxCompositing must also agree. ARX_TRANSPARENT set to "0" or "1" then forces the
     * result either way, and an exception from the query counts as unsupported.
     */
    PencilPro(Bg bg) {
        GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        screen = dev.getDefaultConfiguration().getBounds();
        boolean tp = false;
        try {
            tp = dev.isWindowTranslucencySupported(
                    GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (Exception ignored) {}
        if (tp && !Kit.isWindows()) tp = Kit.linuxCompositing();
        String env = System.getenv("ARX_TRANSPARENT");
        if ("0".equals(env)) tp = false;
        if ("1".equals(env)) tp = true;
        this.translucent = tp;
        // Nothing shown ever removes pages, so this first page keeps pages.get(pageIx) valid from
        // the start.
        pages.add(new Page());
        // With no starting background given, drawing begins on a frozen screenshot.
        this.bg = bg != null ? bg : Bg.FREEZE;
    }

    // --------------------------------------------------------- çizim önbelleği

    /** Sayfanın bitmap önbelleğini gerekiyorsa tamamen yeniden üretir. */
    void ensureCache(Page page, int w, int h) {
        // Rebuilds only when the cache is missing or its size no longer matches the canvas. Sizes
        // are raised to at least 1 because BufferedImage rejects zero dimensions.
        if (page.cache != null && page.cache.getWidth() == w && page.cache.getHeight() == h) return;
        rebuild(page, Math.max(1, w), Math.max(1, h));
    }

    /**
     * Replays every stroke in order onto a new, fully transparent ARGB image, so eraser strokes
     * clear only what was painted before them. Its cost grows with the stroke count.
     */
    void rebuild(Page page, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (Stroke s : page.strokes) s.paint(g);
        g.dispose();
        page.cache = img;
    }

    /** Tamamlanmış bir çizimi sayfaya ekler ve önbelleği güncelleştirir. */
    void commit(Stroke stroke) {
        Page page = page();
        page.push();
        page.strokes.add(stroke);
        // Makes sure a cache of the current canvas size exists before the new stroke is painted
        // into it.
        ensureCache(page, canvas.getWidth(), canvas.getHeight());
        Graphics2D g = page.cache.createGraphics();
        stroke.paint(g);
        g.dispose();
        canvas.repaint(stroke.bounds());
        refreshHistory();
    }

    /**
     * The current list goes onto redo and the popped snapshot becomes strokes. The cache has to be
     * rebuilt because strokes may have been removed. Does nothing when undo is empty.
     */
    void undo() {
        Page p = page();
        if (p.undo.isEmpty()) return;
        p.redo.push(new ArrayList<>(p.strokes));
        p.strokes = p.undo.pop();
        rebuild(p, canvas.getWidth(), canvas.getHeight());
        canvas.repaint();
        refreshHistory();
    }

    /**
     * The mirror of undo. It skips push, so the remaining redo entries survive a redo.
     */
    void redo() {
        Page p = page();
        if (p.redo.isEmpty()) return;
        p.undo.push(new ArrayList<>(p.strokes));
        p.strokes = p.redo.pop();
        rebuild(p, canvas.getWidth(), canvas.getHeight());
        canvas.repaint();
        refreshHistory();
    }

    /**
     * An empty page returns early, with no history entry and no toast. Otherwise push makes the
     * clear undoable.
     */
    void clearPage() {
        Page p = page();
        if (p.strokes.isEmpty()) return;
        p.push();
        p.strokes = new ArrayList<>();
        rebuild(p, canvas.getWidth(), canvas.getHeight());
        canvas.repaint();
        refreshHistory();
        canvas.showToast("Sayfa temizlendi. Geri getirmek için «Geri al».");
    }

    /**
     * Each widget is checked for null because the bar and the page popup may not exist yet. For
     * example, pageIx 0 with 3 pages gives "Sayfa 1 / 3".
     */
    void refreshHistory() {
        if (undoBtn != null) undoBtn.setEnabled(!page().undo.isEmpty());
        if (redoBtn != null) redoBtn.setEnabled(!page().redo.isEmpty());
        if (pageLabel != null) pageLabel.setText("Sayfa " + (pageIx + 1) + " / " + pages.size());
        if (pageBtn != null) pageBtn.setText("Sayfa " + (pageIx + 1) + "/" + pages.size());
    }

    /**
     * Out-of-range indexes are ignored, so the arrow keys do nothing on the first or last page.
     * Board buttons are refreshed because pages can have different effective backgrounds.
     */
    void goPage(int ix) {
        if (ix < 0 || ix >= pages.size()) return;
        pageIx = ix;
        canvas.repaint();
        refreshHistory();
        markBgButtons();
    }

    void addPage() {
        Page p = new Page();
        // Ekran zemininde yeni sayfa beyaz tahta olarak başlar.
        if (bg == Bg.OVERLAY || bg == Bg.FREEZE) p.bg = Bg.WHITE;
        // Inserts right after the current page, not at the end. On page 2 of 4 the new page
        // becomes 3, and the old pages 3 and 4 move to 4 and 5.
        pages.add(pageIx + 1, p);
        goPage(pageIx + 1);
        canvas.showToast("Yeni sayfa: " + (pageIx + 1));
    }

    // --------------------------------------------------------------- zemin

    /** Verilen zemini tuvale boyar. Şeffaf zemin yine de tıklamayı yakalasın diye
     *  görünmez (alfa 1) bir dolgu yapar. */
    void paintBackground(Graphics2D g, Bg bg, Rectangle clip, int w, int h) {
        // clip limits the work to the damaged area. w and h are used only to scale the frozen
        // image to the full window.
        switch (bg) {
            case OVERLAY: {
                Composite c = g.getComposite();
                // Clearing first removes stale pixels left on the translucent window, and the
                // saved composite is restored before the nearly invisible fill.
                g.setComposite(AlphaComposite.Clear);
                g.fill(clip);
                g.setComposite(c);
                g.setColor(new Color(255, 255, 255, 1));
                g.fill(clip);
                break;
            }
            case FREEZE:
                if (frozen != null) {
                    // The frozen image is drawn 1:1 when its size matches the window. Otherwise,
                    // for example with a higher-resolution capture, it is scaled to the window
                    // size.
                    if (frozen.getWidth() == w && frozen.getHeight() == h)
                        g.drawImage(frozen, 0, 0, null);
                    else g.drawImage(frozen, 0, 0, w, h, null);
                } else {
                    // With no screenshot yet, FREEZE looks like a plain white board.
                    g.setColor(Color.WHITE);
                    g.fill(clip);
                }
                break;
            case BLACK:
                g.setColor(new Color(0x1E2A27));
                g.fill(clip);
                break;
            default: {
                g.setColor(Color.WHITE);
                g.fill(clip);
                // Loops start at clip.x / s * s, the nearest grid line at or before the clip edge,
                // so lines line up across partial repaints. For example, s = 40 and clip.x = 95
                // start at 80. Running to the clip end plus s covers the last partial cell.
                int s = Kit.px(40);
                Color line = new Color(0xC8D7EA);
                if (bg == Bg.GRID) {
                    g.setColor(line);
                    for (int x = clip.x / s * s; x < clip.x + clip.width + s; x += s)
                        g.drawLine(x, clip.y, x, clip.y + clip.height);
                    for (int y = clip.y / s * s; y < clip.y + clip.height + s; y += s)
                        g.drawLine(clip.x, y, clip.x + clip.width, y);
                } else if (bg == Bg.LINES) {
                    g.setColor(line);
                    for (int y = clip.y / s * s; y < clip.y + clip.height + s; y += s)
                        g.drawLine(clip.x, y, clip.x + clip.width, y);
                    // İnce kırmızı kenar çizgisi
                    g.setColor(new Color(0xF3B4BD));
                    int mx = Kit.px(96);
                    // The margin line at x = mx is drawn only when this clip contains that column.
                    if (clip.x <= mx && clip.x + clip.width >= mx)
                        g.drawLine(mx, clip.y, mx, clip.y + clip.height);
                } else if (bg == Bg.DOTS) {
                    g.setColor(new Color(0xA9BDD6));
                    // Dot diameter is at least 2 pixels.
                    int d = Math.max(2, Kit.px(3));
                    for (int x = clip.x / s * s; x < clip.x + clip.width + s; x += s)
                        for (int y = clip.y / s * s; y < clip.y + clip.height + s; y += s)
                            g.fillOval(x - d / 2, y - d / 2, d, d);
                }
                break;
            }
        }
    }

    /**
     * Leaves mouse mode first so the canvas is visible again. It clears only the current page's
     * own background; other pages keep any per-page background.
     */
    void setBg(Bg next) {
        closePopup();
        if (mouseMode) { mouseMode = false; canvasFrame.setVisible(true); refreshMouseBtn(); }
        // Canlı ekran desteklenmiyorsa donmuş görüntüye, ekran yakalanamazsa
        // canlı ekrana ya da beyaz tahtaya geçilir.
        if (next == Bg.OVERLAY && !translucent) next = Bg.FREEZE;
        // Choosing FREEZE always takes a fresh capture, even when FREEZE is already active. If the
        // capture fails, the code falls back to OVERLAY when possible, or else to WHITE.
        if (next == Bg.FREEZE && !freezeScreen()) {
            next = translucent ? Bg.OVERLAY : Bg.WHITE;
            canvas.showToast("Ekran görüntüsü alınamadı; "
                    + (translucent ? "canlı ekran" : "beyaz tahta") + " açıldı.");
        }
        this.bg = next;
        page().bg = null;
        applyWindowBackground();
        canvas.repaint();
        markBgButtons();
    }

    /**
     * Only a translucent frame needs this. Its background becomes fully transparent for OVERLAY
     * and white for every other background.
     */
    void applyWindowBackground() {
        if (!translucent) return;
        canvasFrame.setBackground(effectiveBg() == Bg.OVERLAY
                ? new Color(0, 0, 0, 0) : Color.WHITE);
    }

    /** Ekranı (varsa) en yüksek çözünürlük varyantıyla çeker. */
    BufferedImage captureScreen() {
        // First tries the multi-resolution capture and takes its last variant. Any throwable there
        // falls back to a plain capture. A non-BufferedImage result is copied into an RGB image,
        // and any exception makes the whole call return null.
        try {
            Robot r = new Robot();
            Image shot;
            try {
                List<Image> variants = r.createMultiResolutionScreenCapture(screen)
                        .getResolutionVariants();
                shot = variants.get(variants.size() - 1);
            } catch (Throwable t) {
                shot = r.createScreenCapture(screen);
            }
            BufferedImage img = shot instanceof BufferedImage ? (BufferedImage) shot
                    : new BufferedImage(shot.getWidth(null), shot.getHeight(null),
                            BufferedImage.TYPE_INT_RGB);
            if (!(shot instanceof BufferedImage)) {
                Graphics g = img.createGraphics();
                g.drawImage(shot, 0, 0, null); g.dispose();
            }
            // Neredeyse tamamen siyah bir görüntü başarısız yakalama sayılır.
            return blank(img) ? null : img;
        } catch (Exception ex) { return null; }
    }

    /**
     * Samples a 19×19 grid at fractions 1/20 to 19/20 of the width and height. A sample counts as
     * lit when r + g + b > 24. Only if all 361 samples are dark is the capture treated as failed.
     */
    static boolean blank(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        for (int x = 1; x < 20; x++)
            for (int y = 1; y < 20; y++) {
                int c = img.getRGB(w * x / 20, h * y / 20);
                int v = ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
                if (v > 24) return false;
            }
        return true;
    }

    /** Tuval ve çubuğu gizleyip ekranı donuk zemin olarak yakalar;
     *  yakalama başarılıysa true döner. */
    boolean freezeScreen() {
        boolean wasCanvas = canvasFrame.isVisible();
        boolean wasBar = bar.isVisible();
        canvasFrame.setVisible(false);
        bar.setVisible(false);
        BufferedImage shot = null;
        try {
            Thread.sleep(220);
            shot = captureScreen();
        } catch (InterruptedException ignored) {}
        // A failed capture keeps the previous frozen image.
        if (shot != null) frozen = shot;
        // The canvas comes back when it was visible or when mouse mode is off. setBg leaves mouse
        // mode before calling this, so the canvas always returns there.
        if (wasCanvas || !mouseMode) canvasFrame.setVisible(true);
        if (wasBar) bar.setVisible(true);
        // Raising the bar keeps it above the canvas window that was just shown again.
        bar.toFront();
        return shot != null;
    }

    /** Tüm sayfaları PNG olarak resim klasöründe (yoksa ana klasörde)
     *  "Dalsara Pencil" altındaki yeni bir klasöre yazar; yazamazsa uyarır ve null döner. */
    File saveAll() {
        File home = new File(System.getProperty("user.home"));
        File dir = home;
        for (String name : new String[]{"Resimler", "Pictures"}) {
            File alt = new File(home, name);
            if (alt.isDirectory()) { dir = alt; break; }
        }
        File out = new File(dir, "Dalsara Pencil/"
                + new SimpleDateFormat("yyyy-MM-dd HH.mm").format(new Date()));
        out.mkdirs();
        int w = canvas.getWidth(), h = canvas.getHeight();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            ensureCache(p, w, h);
            // An RGB image with no alpha, so holes cut by the eraser show the background painted
            // underneath.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Bg b = p.bg != null ? p.bg : bg;
            // A live-screen page captures the desktop behind the hidden windows, once per page,
            // with a 200 ms wait. A failure gives a white page, and finally always shows both
            // windows again.
            if (b == Bg.OVERLAY) {
                try {
                    canvasFrame.setVisible(false); bar.setVisible(false);
                    Thread.sleep(200);
                    g.drawImage(new Robot().createScreenCapture(screen), 0, 0, null);
                } catch (Exception e) {
                    g.setColor(Color.WHITE); g.fillRect(0, 0, w, h);
                } finally { canvasFrame.setVisible(true); bar.setVisible(true); }
            } else {
                paintBackground(g, b, new Rectangle(0, 0, w, h), w, h);
            }
            // The stroke cache goes over the background, with its transparent areas letting the
            // background show.
            g.drawImage(p.cache, 0, 0, null);
            g.dispose();
            try {
                // Files are numbered from 1 with two digits, for example "Sayfa 01.png".
                ImageIO.write(img, "png", new File(out, String.format("Sayfa %02d.png", i + 1)));
            } catch (Exception e) {
                canvas.showToast("Kaydedilemedi: " + out.getAbsolutePath());
                return null;
            }
        }
        return out;
    }

    // --------------------------------------------------------- kullanıcı arayüzü

    static final Tool[] SHAPES = {Tool.LINE, Tool.ARROW, Tool.RECT, Tool.ELLIPSE};
    static final String[] SHAPE_NAMES = {"Çizgi", "Ok", "Dikdörtgen", "Daire"};
    static final Kit.Ico[] SHAPE_ICONS = {Kit.Ico.LINE, Kit.Ico.ARROW,
            Kit.Ico.RECT, Kit.Ico.ELLIPSE};
    static final String[] WIDTH_NAMES = {"İnce", "Orta", "Kalın"};

    /**
     * Records the last chosen shape tool. selectTool updates it together with the shape button's
     * icon.
     */
    Tool lastShape = Tool.ARROW;
    Kit.Btn shapeBtn, colorBtn, boardBtn, pageBtn, mouseBtn;
    JWindow popup;
    Kit.Btn popupOwner;
    /**
     * Set by buildBar from the screen height. grid(kids) uses it to choose one or two columns.
     */
    boolean twoCol;

    static String bgName(Bg b) {
        switch (b) {
            case OVERLAY: return "Canlı";
            case FREEZE: return "Ekran";
            case WHITE: return "Beyaz";
            case BLACK: return "Kara";
            case GRID: return "Kareli";
            case LINES: return "Çizgili";
            default: return "Noktalı";
        }
    }
    /**
     * GRID and DOTS share the default icon.
     */
    static Kit.Ico bgIcon(Bg b) {
        switch (b) {
            case OVERLAY: return Kit.Ico.SCREEN;
            case FREEZE: return Kit.Ico.FREEZE;
            case WHITE: return Kit.Ico.BOARD_W;
            case BLACK: return Kit.Ico.BOARD_B;
            case LINES: return Kit.Ico.MENU;
            default: return Kit.Ico.GRID;
        }
    }

    /** Açılır panelin hangi yana açılacağını üçgenle gösteren menü düğmesi. */
    final class MenuBtn extends Kit.Btn {
        MenuBtn(String text) { super(text, null, new Color(0, 0, 0, 0), Color.WHITE, 12); }
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            Kit.aa(g2);
            // Açılış yönünü gösteren küçük bir üçgen belirteç.
            boolean barRight = !(bar != null && bar.getX() + bar.getWidth() / 2
                    <= screen.x + screen.width / 2);
            int s = Kit.px(5), y = getHeight() / 2 - Kit.px(8);
            int tip = barRight ? Kit.px(4) : getWidth() - Kit.px(4);
            Path2D tri = new Path2D.Float();
            tri.moveTo(tip, y); tri.lineTo(tip + (barRight ? s : -s), y - s);
            tri.lineTo(tip + (barRight ? s : -s), y + s); tri.closePath();
            g2.setColor(new Color(255, 255, 255, 150));
            g2.fill(tri);
            g2.dispose();
        }
    }

    <B extends Kit.Btn> B big(B b, Kit.Ico icon, String tip, Runnable act) {
        if (icon != null) b.setIcon(Kit.icon(icon, 28, Color.WHITE));
        b.setFont(Kit.font(Font.BOLD, 13));
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setIconTextGap(Kit.px(3));
        b.setBorder(new EmptyBorder(Kit.px(7), Kit.px(2), Kit.px(6), Kit.px(2)));
        b.setPreferredSize(new Dimension(Kit.px(84), Kit.px(64)));
        b.setToolTipText(tip);
        if (act != null) b.addActionListener(e -> act.run());
        return b;
    }
    Kit.Btn big(Kit.Ico icon, String label, String tip, Runnable act) {
        return big(new Kit.Btn(label, null, new Color(0, 0, 0, 0), Color.WHITE, 12),
                icon, tip, act);
    }
    /**
     * A square, icon-only button used for the small handle row at the top of the bar.
     */
    Kit.Btn handleBtn(Kit.Ico icon, String tip, Runnable act) {
        Kit.Btn b = new Kit.Btn(null, icon, new Color(0, 0, 0, 0), Color.WHITE, 12);
        b.setIcon(Kit.icon(icon, 24, Color.WHITE));
        b.setToolTipText(tip);
        b.setBorder(new EmptyBorder(Kit.px(8), Kit.px(8), Kit.px(8), Kit.px(8)));
        b.setPreferredSize(new Dimension(Kit.px(42), Kit.px(42)));
        b.addActionListener(e -> act.run());
        return b;
    }

    /** Açılır menü/panel içindeki dolgu düğmesi (soldan ikonlu). */
    Kit.Btn optBtn(Kit.Ico icon, String label, Runnable act) {
        Kit.Btn b = new Kit.Btn(label, null, new Color(255, 255, 255, 16),
                Color.WHITE, 12);
        if (icon != null) b.setIcon(Kit.icon(icon, 26, Color.WHITE));
        b.setFont(Kit.font(Font.BOLD, 15));
        b.setHorizontalAlignment(SwingConstants.LEFT);
        b.setBorder(new EmptyBorder(Kit.px(10), Kit.px(12), Kit.px(10), Kit.px(14)));
        b.setPreferredSize(new Dimension(Kit.px(170), Kit.px(56)));
        b.addActionListener(e -> act.run());
        return b;
    }

    // --------------------------------------------------------------- çizim aletleri

    void selectTool(Tool t) {
        closePopup();
        if (mouseMode) setMouseMode(false);
        tool = t;
        boolean isShape = Arrays.asList(SHAPES).contains(t);
        if (isShape) {
            lastShape = t;
            if (shapeBtn != null) shapeBtn.setIcon(Kit.icon(
                    SHAPE_ICONS[Arrays.asList(SHAPES).indexOf(t)], 28, Color.WHITE));
        }
        // The eraser gets the normal cursor because the canvas paints its own eraser ring.
        canvas.setCursor(Cursor.getPredefinedCursor(t == Tool.ERASER
                ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
        // Only Tool keys are recoloured here; Bg keys belong to markBgButtons. Enum keys compare
        // safely with ==.
        for (Map.Entry<Object, Kit.Btn> e : toolButtons.entrySet())
            if (e.getKey() instanceof Tool)
                e.getValue().colors(e.getKey() == t ? Kit.RED : new Color(0, 0, 0, 0),
                        Color.WHITE);
        // The shape button stays red for any of the four shapes, since they share one button.
        if (shapeBtn != null)
            shapeBtn.colors(isShape ? Kit.RED : new Color(0, 0, 0, 0), Color.WHITE);
        if (colorBtn != null) colorBtn.repaint();
    }

    /**
     * Reflects the effective background of the current page on the board button and on any
     * board-menu buttons currently in toolButtons.
     */
    void markBgButtons() {
        Bg b = effectiveBg();
        if (boardBtn != null) {
            boardBtn.setText(bgName(b));
            boardBtn.setIcon(Kit.icon(bgIcon(b), 28, Color.WHITE));
        }
        for (Map.Entry<Object, Kit.Btn> e : toolButtons.entrySet())
            if (e.getKey() instanceof Bg)
                e.getValue().setSelectedLook(e.getKey() == b, Kit.GOLD);
    }

    /**
     * The button's label, icon and colours show the mode it switches to. In mouse mode it offers
     * "Yaz" in gold; otherwise it offers "Fare".
     */
    void refreshMouseBtn() {
        if (mouseBtn == null) return;
        if (mouseMode) {
            mouseBtn.setText("Yaz");
            mouseBtn.setIcon(Kit.icon(Kit.Ico.PEN, 28, Kit.NAVY));
            mouseBtn.colors(Kit.GOLD, Kit.NAVY);
            mouseBtn.setToolTipText("Yeniden ekranın üstüne yaz");
        } else {
            mouseBtn.setText("Fare");
            mouseBtn.setIcon(Kit.icon(Kit.Ico.MOUSE, 28, Color.WHITE));
            mouseBtn.colors(new Color(0, 0, 0, 0), Color.WHITE);
            mouseBtn.setToolTipText("Masaüstünü kullan, çizimler kalır (Esc)");
        }
    }

    /** Renk düğmesinin üzerindeki "seçili renk + kalınlık" göstergesi. */
    Icon colorIcon() {
        return new Icon() {
            public int getIconWidth() { return Kit.px(28); }
            public int getIconHeight() { return Kit.px(28); }
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                float s = getIconWidth();
                float dot = Kit.px(14 + widthIx * 6);
                g2.setColor(new Color(255, 255, 255, 60));
                g2.fill(new Ellipse2D.Float(x, y, s, s));
                g2.setColor(COLORS[colorIx]);
                g2.fill(new Ellipse2D.Float(x + (s - dot) / 2, y + (s - dot) / 2, dot, dot));
                g2.setColor(new Color(255, 255, 255, 200));
                g2.setStroke(new BasicStroke(Kit.px(1.5)));
                g2.draw(new Ellipse2D.Float(x + (s - dot) / 2, y + (s - dot) / 2, dot, dot));
                g2.dispose();
            }
        };
    }

    /** Renk seçme düğmesi (renkli daire; seçiliyse beyaz halka). */
    JComponent swatch(int ix) {
        // The fill is a circle 16 pixels smaller than the button's shorter side. The current
        // colour gets an extra white ring 4 pixels outside it.
        Kit.Btn b = new Kit.Btn(null, null, new Color(0, 0, 0, 0), Color.WHITE, 24) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                int d = Math.min(getWidth(), getHeight()) - Kit.px(16);
                int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
                g2.setColor(COLORS[ix]);
                g2.fillOval(x, y, d, d);
                g2.setColor(new Color(255, 255, 255, 120));
                g2.drawOval(x, y, d, d);
                if (colorIx == ix) {
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(Kit.px(3)));
                    g2.drawOval(x - Kit.px(4), y - Kit.px(4), d + Kit.px(8), d + Kit.px(8));
                }
                g2.dispose();
            }
        };
        b.setToolTipText(COLOR_NAMES[ix]);
        b.setPreferredSize(new Dimension(Kit.px(60), Kit.px(60)));
        // Picking a colour while the eraser or laser is active switches to the pen, because those
        // tools ignore colour. The popup closes after the pick.
        b.addActionListener(e -> {
            colorIx = ix;
            if (tool == Tool.ERASER || tool == Tool.LASER) selectTool(Tool.PEN);
            if (colorBtn != null) colorBtn.repaint();
            closePopup();
        });
        colorButtons.add(b);
        return b;
    }

    /**
     * The preview dot size is WIDTHS × 1.3 + 4, giving 7.9, 11.8 and 19.6 before Kit.px, drawn
     * gold when selected. A click repaints every width button and leaves the popup open.
     */
    JComponent widthBtn(int ix) {
        Kit.Btn b = new Kit.Btn(WIDTH_NAMES[ix], null, new Color(255, 255, 255, 16),
                Color.WHITE, 12) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                float d = Kit.px(WIDTHS[ix] * 1.3f + 4);
                g2.setColor(widthIx == ix ? Kit.GOLD : Color.WHITE);
                g2.fill(new Ellipse2D.Float((getWidth() - d) / 2, Kit.px(12), d, d));
                g2.dispose();
            }
        };
        b.setFont(Kit.font(Font.BOLD, 13));
        b.setVerticalAlignment(SwingConstants.BOTTOM);
        b.setBorder(new EmptyBorder(0, 0, Kit.px(6), 0));
        b.setPreferredSize(new Dimension(Kit.px(80), Kit.px(64)));
        b.addActionListener(e -> {
            widthIx = ix;
            for (Kit.Btn w : widthButtons) w.repaint();
            if (colorBtn != null) colorBtn.repaint();
        });
        widthButtons.add(b);
        return b;
    }

    /** Bölüm ayırıcısı: ince yatay bir çizgi. */
    JComponent sep() {
        JComponent s = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                g.setColor(new Color(255, 255, 255, 40));
                g.fillRect(Kit.px(8), getHeight() / 2, getWidth() - Kit.px(16),
                        Math.max(1, Kit.px(1)));
            }
        };
        s.setPreferredSize(new Dimension(Kit.px(84), Kit.px(10)));
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, Kit.px(10)));
        return s;
    }

    /**
     * Zero rows lets GridLayout add as many rows as the children need.
     */
    JPanel grid(int cols, JComponent... kids) {
        JPanel g = new JPanel(new GridLayout(0, cols, Kit.px(4), Kit.px(4)));
        g.setOpaque(false);
        for (JComponent c : kids) g.add(c);
        return g;
    }
    JPanel grid(JComponent... kids) { return grid(twoCol ? 2 : 1, kids); }

    /**
     * Non-opaque and painted as a rounded gradient, so the corners of a transparent window stay
     * clear. redStrip adds the red strip at the top, used only by the bar.
     */
    JPanel navyPanel(boolean redStrip) {
        JPanel p = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                g2.setPaint(new GradientPaint(0, 0, Kit.NAVY2, 0, getHeight(), Kit.NAVY));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(),
                        Kit.px(30), Kit.px(30)));
                if (redStrip) {
                    g2.setColor(Kit.RED);
                    g2.fill(new RoundRectangle2D.Float(Kit.px(24), Kit.px(8),
                            getWidth() - Kit.px(48), Kit.px(5), Kit.px(5), Kit.px(5)));
                }
                g2.dispose();
            }
        };
        p.setOpaque(false);
        return p;
    }

    // ------------------------------------------------------------ açılır menüler

    /** Aynı düğmeye tekrar basınca anında kapanan açılır panel. */
    void togglePopup(Kit.Btn owner, JComponent content) {
        if (popup != null && popupOwner == owner) { closePopup(); return; }
        closePopup();
        JWindow p = new JWindow(bar);
        p.setAlwaysOnTop(true);
        p.setFocusableWindowState(false);
        JPanel panel = navyPanel(false);
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(Kit.px(12), Kit.px(12), Kit.px(12), Kit.px(12)));
        panel.add(content);
        p.setContentPane(panel);
        // A transparent window background can throw where it is unsupported. The panel then turns
        // opaque navy instead of rounded.
        try { p.setBackground(new Color(0, 0, 0, 0)); }
        catch (Exception e) { panel.setOpaque(true); panel.setBackground(Kit.NAVY); }
        p.pack();
        Dimension ps = p.getSize();
        Point bp = owner.getLocationOnScreen();
        // Çubuk ekranın sağındaysa panel sola açılır, değilse sağa.
        boolean left = bar.getX() + bar.getWidth() / 2 > screen.x + screen.width / 2;
        int x = left ? bar.getX() - ps.width - Kit.px(10) : bar.getX() + bar.getWidth() + Kit.px(10);
        int y = bp.y + owner.getHeight() / 2 - ps.height / 2;
        // Centred on the owner, then clamped to stay 8 pixels inside the screen. For example, with
        // screen height 1080, popup height 400 and owner centre 1000, y = 800 is clamped to 1080 -
        // 400 - 8 = 672.
        y = Math.max(screen.y + Kit.px(8),
                Math.min(y, screen.y + screen.height - ps.height - Kit.px(8)));
        p.setLocation(x, y);
        p.setVisible(true);
        popup = p;
        popupOwner = owner;
        owner.setSelectedLook(true, Kit.GOLD);
    }

    /**
     * Returns whether a popup was actually open. The canvas uses this to swallow a click, and Esc
     * uses it to decide whether to enter mouse mode.
     */
    boolean closePopup() {
        if (popup == null) return false;
        popup.dispose();
        popup = null;
        if (popupOwner != null) popupOwner.setSelectedLook(false, null);
        popupOwner = null;
        return true;
    }

    // -------------------------------------------------------- açılır menü içerikleri

    JComponent shapeMenu() {
        List<JComponent> opts = new ArrayList<>();
        for (int i = 0; i < SHAPES.length; i++) {
            final Tool t = SHAPES[i];
            Kit.Btn b = optBtn(SHAPE_ICONS[i], SHAPE_NAMES[i], () -> selectTool(t));
            if (t == tool) b.colors(Kit.RED, Color.WHITE);
            opts.add(b);
        }
        return grid(2, opts.toArray(new JComponent[0]));
    }

    /**
     * The lists are cleared before swatch and widthBtn add to them, so they hold only the buttons
     * of the popup being built.
     */
    JComponent colorMenu() {
        colorButtons.clear();
        widthButtons.clear();
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        List<JComponent> sw = new ArrayList<>();
        for (int i = 0; i < COLORS.length; i++) sw.add(swatch(i));
        p.add(grid(4, sw.toArray(new JComponent[0])));
        p.add(Box.createVerticalStrut(Kit.px(8)));
        p.add(grid(3, widthBtn(0), widthBtn(1), widthBtn(2)));
        return p;
    }

    /**
     * OVERLAY is offered only on translucent windows, as the second entry. Old Bg buttons are
     * removed from toolButtons first, so markBgButtons only restyles buttons that are currently
     * shown.
     */
    JComponent boardMenu() {
        List<Bg> bd = new ArrayList<>(Arrays.asList(Bg.FREEZE, Bg.WHITE, Bg.BLACK, Bg.GRID,
                Bg.LINES, Bg.DOTS));
        if (translucent) bd.add(1, Bg.OVERLAY);
        String[] names = new String[Bg.values().length];
        names[Bg.FREEZE.ordinal()] = "Ekranın üstü";
        names[Bg.OVERLAY.ordinal()] = "Canlı ekran";
        names[Bg.WHITE.ordinal()] = "Beyaz tahta";
        names[Bg.BLACK.ordinal()] = "Kara tahta";
        names[Bg.GRID.ordinal()] = "Kareli";
        names[Bg.LINES.ordinal()] = "Çizgili";
        names[Bg.DOTS.ordinal()] = "Noktalı";
        toolButtons.keySet().removeIf(k -> k instanceof Bg);
        List<Kit.Btn> btns = new ArrayList<>();
        for (Bg b : bd) {
            // The popup is closed before setBg, which may hide windows to capture the screen.
            Kit.Btn btn = optBtn(bgIcon(b), names[b.ordinal()], () -> { closePopup(); setBg(b); });
            if (b == Bg.FREEZE)
                btn.setToolTipText("Ekranın o anki görüntüsünün üstüne yaz "
                        + "(dokununca görüntü yenilenir)");
            if (b == Bg.OVERLAY)
                btn.setToolTipText("Arkadaki ekran canlı kalır (video vb.); "
                        + "bazı tahtalarda yavaş olabilir");
            toolButtons.put(b, btn);
            btns.add(btn);
        }
        JPanel g = grid(2, btns.toArray(new JComponent[0]));
        markBgButtons();
        return g;
    }

    /**
     * Each opening replaces pageLabel and redoBtn with new instances, and refreshHistory then
     * fills in the label text and enabled state. The previous and next buttons rely on goPage's
     * bounds check.
     */
    JComponent pageMenu() {
        JPanel p = new JPanel(new BorderLayout(0, Kit.px(8)));
        p.setOpaque(false);
        JPanel nav = new JPanel(new BorderLayout(Kit.px(6), 0));
        nav.setOpaque(false);
        Kit.Btn prev = optBtn(Kit.Ico.PREV, "", () -> goPage(pageIx - 1));
        Kit.Btn next = optBtn(Kit.Ico.NEXT, "", () -> goPage(pageIx + 1));
        for (Kit.Btn b : new Kit.Btn[]{prev, next}) {
            b.setHorizontalAlignment(SwingConstants.CENTER);
            b.setPreferredSize(new Dimension(Kit.px(64), Kit.px(56)));
        }
        prev.setToolTipText("Önceki sayfa");
        next.setToolTipText("Sonraki sayfa");
        pageLabel = Kit.label("", Font.BOLD, 18, Color.WHITE);
        pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pageLabel.setPreferredSize(new Dimension(Kit.px(110), Kit.px(56)));
        nav.add(prev, BorderLayout.WEST);
        nav.add(pageLabel, BorderLayout.CENTER);
        nav.add(next, BorderLayout.EAST);
        p.add(nav, BorderLayout.NORTH);
        // From here on, redoBtn refers to this popup's button. The undo button lives on the bar
        // itself.
        redoBtn = optBtn(Kit.Ico.REDO, "Yinele", this::redo);
        p.add(grid(2,
                optBtn(Kit.Ico.PAGE_ADD, "Yeni sayfa", () -> { closePopup(); addPage(); }),
                redoBtn), BorderLayout.CENTER);
        refreshHistory();
        return p;
    }

    // ---------------------------------------------------------------- araç çubuğu

    void buildBar() {
        twoCol = screen.height < Kit.px(1000);
        bar = new JWindow();
        bar.setAlwaysOnTop(true);
        bar.setFocusableWindowState(false);

        JPanel panel = navyPanel(true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(Kit.px(18), Kit.px(8), Kit.px(10), Kit.px(8)));

        // Küçük sürükleme + küçültme düğmeleri (başlık çubuğu yerine)
        Kit.Btn drag = handleBtn(Kit.Ico.MENU, "Çubuğu taşımak için sürükleyin", () -> {});
        // This button only serves as a drag handle; its action does nothing.
        dragMoves(drag, bar);
        Kit.Btn shrink = handleBtn(Kit.Ico.MINIMIZE, "Küçült (masaüstüne dön)",
                () -> collapse(true));
        JPanel handleRow = new JPanel(new GridLayout(1, 2, Kit.px(4), 0));
        handleRow.setOpaque(false);
        handleRow.add(drag);
        handleRow.add(shrink);
        panel.add(handleRow);
        panel.add(sep());

        // Çizim araçları
        Kit.Btn pen = big(Kit.Ico.PEN, "Kalem", "Kalem (P)",
                () -> selectTool(Tool.PEN));
        Kit.Btn marker = big(Kit.Ico.MARKER, "Fosforlu", "Fosforlu kalem (H)",
                () -> selectTool(Tool.MARKER));
        Kit.Btn eraser = big(Kit.Ico.ERASER, "Silgi", "Silgi (E)",
                () -> selectTool(Tool.ERASER));
        Kit.Btn laser = big(Kit.Ico.LASER, "Lazer", "Lazer işaretçi, iz bırakmaz (L)",
                () -> selectTool(Tool.LASER));
        toolButtons.put(Tool.PEN, pen); toolButtons.put(Tool.MARKER, marker);
        toolButtons.put(Tool.ERASER, eraser); toolButtons.put(Tool.LASER, laser);
        shapeBtn = big(new MenuBtn("Şekil"), Kit.Ico.ARROW, "Çizgi, ok, dikdörtgen, daire", null);
        // Each press rebuilds the popup content, so it reflects the current tool.
        shapeBtn.addActionListener(e -> togglePopup(shapeBtn, shapeMenu()));
        colorBtn = big(new MenuBtn("Renk"), null, "Renk ve kalınlık", null);
        colorBtn.setIcon(colorIcon());
        colorBtn.addActionListener(e -> togglePopup(colorBtn, colorMenu()));

        panel.add(grid(pen, marker, eraser, shapeBtn, colorBtn, laser));
        panel.add(sep());
        undoBtn = big(Kit.Ico.UNDO, "Geri al", "Son çizimi geri al (Ctrl+Z)", this::undo);
        Kit.Btn clear = big(Kit.Ico.TRASH, "Temizle", "Sayfadaki tüm çizimleri sil (geri alınabilir)",
                this::clearPage);
        panel.add(grid(undoBtn, clear));

        panel.add(sep());
        boardBtn = big(new MenuBtn("Ekran"), Kit.Ico.FREEZE,
                "Zemin: ekranın üstü, beyaz, kara, kareli…", null);
        boardBtn.addActionListener(e -> togglePopup(boardBtn, boardMenu()));
        pageBtn = big(new MenuBtn("Sayfa 1/1"), Kit.Ico.PAGE_ADD, "Sayfalar: yeni, önceki, sonraki", null);
        pageBtn.addActionListener(e -> togglePopup(pageBtn, pageMenu()));
        panel.add(grid(boardBtn, pageBtn));

        panel.add(sep());
        mouseBtn = big(Kit.Ico.MOUSE, "Fare", "", () -> setMouseMode(!mouseMode));
        // Saving shows the output folder's absolute path in a toast.
        Kit.Btn save = big(Kit.Ico.SAVE, "Kaydet", "Tüm sayfaları resim olarak kaydet", () -> {
            closePopup();
            File dir = saveAll();
            if (dir != null) canvas.showToast("Kaydedildi: " + dir.getAbsolutePath());
        });
        Kit.Btn close = big(Kit.Ico.CLOSE, "Kapat", "Kalemi kapat", this::askClose);
        close.colors(new Color(255, 255, 255, 18), Color.WHITE);
        panel.add(grid(mouseBtn, save, close));
        refreshMouseBtn();

        bar.setContentPane(panel);
        // Same transparency fallback as for popups.
        try { bar.setBackground(new Color(0, 0, 0, 0)); }
        catch (Exception e) { panel.setOpaque(true); panel.setBackground(Kit.NAVY); }
        bar.pack();
        Dimension s = bar.getSize();
        bar.setLocation(screen.x + screen.width - s.width - Kit.px(12),
                screen.y + Math.max(Kit.px(8), (screen.height - s.height) / 2));
        // Besides the handle button, dragging the panel itself moves the bar.
        dragMoves(panel, bar);
    }

    /**
     * A round, red, draggable button shown while the bar is collapsed, drawn with a soft shadow
     * offset below it.
     */
    void buildFab() {
        fab = new JWindow();
        fab.setAlwaysOnTop(true);
        fab.setFocusableWindowState(false);
        final int sz = Kit.px(64);
        JComponent c = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Kit.aa(g2);
                g2.setColor(new Color(0, 0, 0, 50));
                g2.fillOval(Kit.px(2), Kit.px(4), getWidth() - Kit.px(4), getHeight() - Kit.px(4));
                g2.setColor(Kit.RED);
                g2.fillOval(0, 0, getWidth() - Kit.px(4), getHeight() - Kit.px(4));
                Kit.icon(Kit.Ico.PEN, 28, Color.WHITE).paintIcon(this, g2,
                        (getWidth() - Kit.px(4) - Kit.px(28)) / 2,
                        (getHeight() - Kit.px(4) - Kit.px(28)) / 2);
                g2.dispose();
            }
        };
        c.setToolTipText("Dalsara Pencil Pro'yu aç");
        c.setPreferredSize(new Dimension(sz, sz));
        fab.setContentPane(c);
        try { fab.setBackground(new Color(0, 0, 0, 0)); } catch (Exception ignored) {}
        fab.pack();
        // Sürükleme ya da tıklama olarak ayır: hareket etmediyse aç.
        final Point[] press = new Point[1];
        final boolean[] dragged = new boolean[1];
        c.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { press[0] = e.getLocationOnScreen(); dragged[0] = false; }
            public void mouseReleased(MouseEvent e) { if (!dragged[0]) collapse(false); }
        });
        c.addMouseMotionListener(new MouseAdapter() {
            public void mouseDragged(MouseEvent e) {
                Point p = e.getLocationOnScreen();
                if (press[0] != null && (Math.abs(p.x - press[0].x) > 6
                        || Math.abs(p.y - press[0].y) > 6)) dragged[0] = true;
                // While dragging, the button stays centred under the pointer.
                if (dragged[0]) fab.setLocation(p.x - sz / 2, p.y - sz / 2);
            }
        });
    }

    /** Verilen bileşen sürüklenince hedef pencereyi taşır. */
    void dragMoves(Component grip, Window target) {
        final Point[] off = new Point[1];
        grip.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { off[0] = e.getPoint(); closePopup(); }
        });
        grip.addMouseMotionListener(new MouseAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (off[0] == null) return;
                Point p = e.getLocationOnScreen();
                Point o = SwingUtilities.convertPoint(grip, 0, 0, target);
                target.setLocation(p.x - off[0].x - o.x, p.y - off[0].y - o.y);
            }
        });
    }

    // ------------------------------------------------------------ ekran durumu

    void setMouseMode(boolean on) {
        closePopup();
        if (mouseMode != on) {
            mouseMode = on;
            if (on) {
                canvasFrame.setVisible(false); // tuvali gizle
            } else {
                // Donmuş zeminde geri dönerken ekran görüntüsü, çubuk gizlenerek tazelenir.
                if (effectiveBg() == Bg.FREEZE) {
                    boolean wasBar = bar.isVisible();
                    bar.setVisible(false);
                    try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                    BufferedImage img = captureScreen();
                    if (img != null) frozen = img;
                    if (wasBar) bar.setVisible(true);
                }
                canvasFrame.setVisible(true);
                canvasFrame.toFront();
                canvas.repaint();
            }
        }
        refreshMouseBtn();
        barOrFabToFront();
    }

    /**
     * Keeps whichever of the bar and the floating button is showing above the canvas window.
     */
    void barOrFabToFront() {
        if (bar.isVisible()) bar.toFront();
        if (fab.isVisible()) fab.toFront();
    }

    /** fab=true: çubuğu gizleyip yüzen düğmeyi gösterir; false: çubuğu geri getirir. */
    void collapse(boolean fab) {
        closePopup();
        if (fab) {
            setMouseMode(true);
            bar.setVisible(false);
            this.fab.setLocation(bar.getX() + bar.getWidth() - this.fab.getWidth(),
                    bar.getY() + Kit.px(12));
            this.fab.setVisible(true);
        } else {
            this.fab.setVisible(false);
            bar.setVisible(true);
            setMouseMode(false);
        }
    }

    /**
     * With no strokes on any page the program exits at once. Option 0 saves and exits only when
     * every page was written, option 1 exits, and "Vazgeç" or closing the dialog returns without
     * change.
     */
    void askClose() {
        boolean any = pages.stream().anyMatch(p -> !p.strokes.isEmpty());
        if (!any) { System.exit(0); return; }
        Object[] options = {"Kaydet ve kapat", "Kaydetmeden kapat", "Vazgeç"};
        // Soru penceresi açıkken çubuk geçici olarak her zaman üstte tutulmaz.
        bar.setAlwaysOnTop(false);
        int c = JOptionPane.showOptionDialog(canvasFrame, "Çizimleriniz kaydedilsin mi?",
                "Dalsara Pencil Pro", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
        bar.setAlwaysOnTop(true);
        if (c == 0) { if (saveAll() != null) System.exit(0); }
        else if (c == 1) System.exit(0);
    }

    // --------------------------------------------------------------------- tuval

    final class Canvas extends JComponent {
        /**
         * Start at 2048 entries, are doubled by addPoint, and are reused for every stroke by
         * resetting n.
         */
        float[] xs = new float[2048], ys = new float[2048];
        int n = 0;
        boolean drawing = false;
        // Lazer izi
        final List<float[]> laser = new ArrayList<>();
        // Trail times are milliseconds since t0: a float cannot hold the epoch time to the
        // millisecond.
        final long t0 = System.currentTimeMillis();
        final Timer laserTimer;
        String toast;
        long toastUntil;
        Point eraserAt;

        Canvas() {
            setOpaque(false);
            setFocusable(true);
            // Every 16 ms it drops trail points older than 900 ms and repaints. It stops itself
            // once the trail is empty and the button is up; beginAt starts it again.
            laserTimer = new Timer(16, e -> {
                long now = System.currentTimeMillis() - t0;
                laser.removeIf(p -> now - (long) p[2] > 900);
                repaint();
                if (laser.isEmpty() && !drawing) ((Timer) e.getSource()).stop();
            });
            MouseAdapter ma = new MouseAdapter() {
                // Set by a press that closed a popup. It is held through the drag and cleared on
                // release, so that gesture draws nothing.
                boolean swallow; // bu basış açık bir açılır menüyü kapattıysa çizme
                public void mousePressed(MouseEvent e) {
                    if (closePopup()) { swallow = true; return; }
                    beginAt(e.getX(), e.getY());
                }
                public void mouseDragged(MouseEvent e) {
                    if (!swallow) dragTo(e.getX(), e.getY());
                }
                public void mouseReleased(MouseEvent e) {
                    if (swallow) { swallow = false; return; }
                    endAt(e.getX(), e.getY());
                }
                // The eraser ring follows the pointer, and only the old and new ring areas are
                // repainted.
                public void mouseMoved(MouseEvent e) {
                    if (tool == Tool.ERASER) {
                        Point old = eraserAt;
                        eraserAt = e.getPoint();
                        repaintAround(old);
                        repaintAround(eraserAt);
                    }
                }

                public void mouseExited(MouseEvent e) {
                    Point old = eraserAt;
                    eraserAt = null;
                    repaintAround(old);
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        /**
         * The radius is half the eraser width plus 4 pixels, for the ring's outline and
         * antialiasing.
         */
        void repaintAround(Point p) {
            if (p == null) return;
            int r = (int) (eraserWidth() / 2) + 4;
            repaint(p.x - r, p.y - r, 2 * r, 2 * r);
        }

        /**
         * WIDTHS × 6 + 18 before Kit.px: 36, 54 or 90.
         */
        float eraserWidth() { return Kit.px(WIDTHS[widthIx] * 6f + 18); }
        float currentWidth() {
            float w = Kit.px(WIDTHS[widthIx]);
            // The marker is 4.5 times the base width: 13.5, 27 or 54 before Kit.px.
            if (tool == Tool.MARKER) return w * 4.5f;
            return tool == Tool.ERASER ? eraserWidth() : w;
        }

        /**
         * The laser only adds a trail point and starts the fade timer; drawing is set so drags
         * keep extending the trail. Every other tool restarts the point buffer. The pen repaints
         * around the first point so a single click shows at once.
         */
        void beginAt(float x, float y) {
            if (tool == Tool.LASER) {
                laser.add(new float[]{x, y, System.currentTimeMillis() - t0});
                if (!laserTimer.isRunning()) laserTimer.start();
                drawing = true;
                return;
            }
            n = 0;
            drawing = true;
            addPoint(x, y);
            if (tool == Tool.PEN) { float r = currentWidth();
                repaint((int) (x - r), (int) (y - r), (int) (2 * r) + 2, (int) (2 * r) + 2); }
        }

        void addPoint(float x, float y) {
            // A full buffer doubles its capacity, for example from 2048 to 4096.
            if (n == xs.length) { xs = Arrays.copyOf(xs, n * 2); ys = Arrays.copyOf(ys, n * 2); }
            xs[n] = x; ys[n] = y; n++;
        }

        /**
         * Ignores drags that were not preceded by a handled press.
         */
        void dragTo(float x, float y) {
            if (!drawing) return;
            if (tool == Tool.LASER) {
                laser.add(new float[]{x, y, System.currentTimeMillis() - t0});
                return;
            }
            // Şekillerde yalnızca uç nokta güncellenir (canlı önizleme)
            boolean isShape = tool == Tool.LINE || tool == Tool.ARROW
                    || tool == Tool.RECT || tool == Tool.ELLIPSE;
            if (isShape) {
                Rectangle before = shapeBounds();
                // Shapes keep exactly two points: the first drag adds index 1 and later drags
                // overwrite it. Repainting the union of the old and new bounds wipes the previous
                // preview.
                if (n < 2) addPoint(x, y);
                else { xs[1] = x; ys[1] = y; }
                repaint(before.union(shapeBounds()));
                return;
            }
            // Serbest çizgi: çok yakın örnekleri atla
            float lx = xs[n - 1], ly = ys[n - 1];
            float dx = x - lx, dy = y - ly;
            // Skips samples closer than 1.5 pixels to the last kept point (1.5² = 2.25), which
            // keeps the path small and the curve steady.
            if (dx * dx + dy * dy < 2.25f) return;
            addPoint(x, y);
            // Yalnızca yeni parçanın çevresini boya
            int from = Math.max(0, n - 4);
            float minx = x, maxx = x, miny = y, maxy = y;
            for (int i = from; i < n; i++) {
                minx = Math.min(minx, xs[i]); maxx = Math.max(maxx, xs[i]);
                miny = Math.min(miny, ys[i]); maxy = Math.max(maxy, ys[i]);
            }
            int pad = (int) Math.ceil(currentWidth()) + 4;
            if (tool == Tool.MARKER) {
                // fosforluda tüm çizginin sınırı yeniden boyanır
                repaint(liveBounds());
            } else {
                repaint((int) minx - pad, (int) miny - pad,
                        (int) (maxx - minx) + 2 * pad, (int) (maxy - miny) + 2 * pad);
            }
            // mouseMoved does not fire during a drag, so the ring position is updated here. The
            // new ring area lies inside the segment repaint above, so only the old area needs its
            // own repaint.
            if (tool == Tool.ERASER) {
                Point old = eraserAt;
                eraserAt = new Point((int) x, (int) y);
                repaintAround(old);
            }
        }

        /**
         * The padding of 5 × width + 12 covers an arrow head, whose length is max(16, 4.5 ×
         * width). For example, width 6 gives a pad of 42.
         */
        Rectangle shapeBounds() {
            if (n == 0) return new Rectangle();
            float x2 = n > 1 ? xs[1] : xs[0], y2 = n > 1 ? ys[1] : ys[0];
            int pad = (int) Math.ceil(currentWidth() * 5) + 12;
            return new Rectangle((int) Math.min(xs[0], x2) - pad, (int) Math.min(ys[0], y2) - pad,
                    (int) Math.abs(x2 - xs[0]) + 2 * pad, (int) Math.abs(y2 - ys[0]) + 2 * pad);
        }

        /**
         * A temporary Stroke over the live arrays, used only to measure its bounds.
         */
        Rectangle liveBounds() {
            return new Stroke(tool, color(), currentWidth(), xs, ys, n).bounds();
        }

        /**
         * The release position is not added; the last drag point ends the stroke. A shape with no
         * drag (n < 2) is dropped. The arrays are copied to length n because the canvas keeps
         * reusing its buffers.
         */
        void endAt(float x, float y) {
            if (!drawing) return;
            drawing = false;
            if (tool == Tool.LASER) return;
            boolean isShape = tool == Tool.LINE || tool == Tool.ARROW
                    || tool == Tool.RECT || tool == Tool.ELLIPSE;
            if (isShape && n < 2) { n = 0; return; }
            Stroke s = new Stroke(tool, color(), currentWidth(),
                    Arrays.copyOf(xs, n), Arrays.copyOf(ys, n), n);
            n = 0;
            commit(s);
        }

        // ----------------------------------------------------------- boyama

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Rectangle clip = g.getClipBounds();
            if (clip == null) clip = new Rectangle(0, 0, getWidth(), getHeight());
            paintBackground(g, effectiveBg(), clip, getWidth(), getHeight());

            Page p = page();
            // Creates the cache on the first paint and rebuilds it after a resize.
            ensureCache(p, getWidth(), getHeight());
            g.drawImage(p.cache, 0, 0, null);

            Kit.aa(g);
            if (drawing && n > 0 && tool != Tool.LASER) {
                // Yeni yapılan çizgi henüz önbellekte yok → şimdiden boya
                Stroke live = new Stroke(tool, color(), currentWidth(), xs, ys, n);
                // The eraser in progress is previewed as a translucent grey path. Drawing it with
                // Clear on this window would wipe the painted background as well, so the real
                // erase only shows after commit.
                if (tool == Tool.ERASER) {
                    g.setColor(new Color(128, 128, 128, 70));
                    g.setStroke(new BasicStroke(currentWidth(), BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g.draw(smooth(xs, ys, n));
                } else {
                    live.paint(g);
                }
            }
            // Silgi imleci
            if (tool == Tool.ERASER && eraserAt != null) {
                float r = eraserWidth() / 2;
                g.setColor(new Color(255, 255, 255, 140));
                g.fill(new Ellipse2D.Float(eraserAt.x - r, eraserAt.y - r, 2 * r, 2 * r));
                g.setColor(new Color(20, 30, 50, 200));
                g.setStroke(new BasicStroke(1.5f));
                g.draw(new Ellipse2D.Float(eraserAt.x - r, eraserAt.y - r, 2 * r, 2 * r));
            }
            // Lazer iz ve başı
            if (!laser.isEmpty()) {
                long now = System.currentTimeMillis() - t0;
                float w = Kit.px(9);
                // Each segment fades by the age of its newer point, with t = age / 900. Alpha is
                // 230 × (1 − t) and the width shrinks to 40 % at t = 1. For example, an age of 450
                // ms gives alpha 115 and 0.7 × w. The newest point gets a white dot.
                for (int i = 1; i < laser.size(); i++) {
                    float[] a = laser.get(i - 1), b = laser.get(i);
                    float t = (now - b[2]) / 900f;
                    int alpha = (int) Math.max(0, 230 * (1 - t));
                    g.setColor(new Color(0xFF, 0x28, 0x3C, alpha));
                    g.setStroke(new BasicStroke(w * (1 - t * 0.6f),
                            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
                }
                float[] head = laser.get(laser.size() - 1);
                g.setColor(new Color(255, 255, 255, 220));
                g.fill(new Ellipse2D.Float(head[0] - w * 0.35f, head[1] - w * 0.35f, w * 0.7f, w * 0.7f));
            }
            // Kısa bildirim
            if (toast != null && System.currentTimeMillis() < toastUntil) {
                g.setFont(Kit.font(Font.BOLD, 17));
                FontMetrics fm = g.getFontMetrics();
                int w = fm.stringWidth(toast) + Kit.px(40), h = Kit.px(48);
                int x = (getWidth() - w) / 2, y = getHeight() - h - Kit.px(48);
                g.setColor(Kit.alpha(Kit.NAVY, 235));
                g.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
                g.setColor(Color.WHITE);
                // The baseline is placed so the text's ascent and descent sit centred in the pill.
                g.drawString(toast, x + Kit.px(20), y + (h + fm.getAscent() - fm.getDescent()) / 2);
            }
            g.dispose();
        }

        void showToast(String s) { showToast(s, 2600); }
        /**
         * A one-shot timer repaints 100 ms after the expiry, so the toast disappears even when
         * nothing else repaints. A newer toast replaces the text and deadline, and the older
         * timer's repaint does no harm.
         */
        void showToast(String s, int millis) {
            toast = s;
            toastUntil = System.currentTimeMillis() + millis;
            repaint();
            Timer t = new Timer(millis + 100, e -> repaint());
            t.setRepeats(false);
            t.start();
        }
    }

    // --------------------------------------------------------------------- start

    void show() {
        canvasFrame = new JFrame("Dalsara Pencil Pro");
        canvasFrame.setUndecorated(true);
        canvasFrame.setAlwaysOnTop(true);
        canvasFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Kit.decorate(canvasFrame, Kit.Ico.PEN);

        canvas = new Canvas();
        canvasFrame.setContentPane(canvas);
        canvasFrame.setBounds(screen);
        if (translucent) canvasFrame.setBackground(new Color(0, 0, 0, 0));

        // Same fallback order as setBg. The first capture runs before any window is visible, so
        // nothing needs hiding.
        if (!translucent && bg == Bg.OVERLAY) bg = Bg.FREEZE;
        if (bg == Bg.FREEZE) {
            frozen = captureScreen();
            if (frozen == null) {
                // Ekran yakalanamazsa canlı ekran ya da beyaz tahtayla başlanır.
                bg = translucent ? Bg.OVERLAY : Bg.WHITE;
                startMsg = "Ekran görüntüsü alınamadı; "
                        + (translucent ? "canlı ekran" : "beyaz tahta") + " açıldı.";
            }
        }

        // The bar and floating button must exist before the shortcuts and selectTool, which use
        // bar buttons and hide or show these windows.
        buildBar();
        buildFab();

        // Kısayollar
        JRootPane rp = canvasFrame.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW bindings act while the canvas frame has focus. The bar and popups
        // are non-focusable, so clicking them leaves focus here.
        bind(rp, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, this::undo);
        bind(rp, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, this::redo);
        bind(rp, KeyEvent.VK_P, 0, () -> selectTool(Tool.PEN));
        bind(rp, KeyEvent.VK_H, 0, () -> selectTool(Tool.MARKER));
        bind(rp, KeyEvent.VK_E, 0, () -> selectTool(Tool.ERASER));
        bind(rp, KeyEvent.VK_L, 0, () -> selectTool(Tool.LASER));
        // Esc closes an open popup first; only when none is open does it switch to mouse mode.
        bind(rp, KeyEvent.VK_ESCAPE, 0, () -> {
            if (!closePopup()) setMouseMode(true);
        });
        bind(rp, KeyEvent.VK_RIGHT, 0, () -> goPage(pageIx + 1));
        bind(rp, KeyEvent.VK_LEFT, 0, () -> goPage(pageIx - 1));

        applyWindowBackground();
        canvasFrame.setVisible(true);
        bar.setVisible(true);
        // Sets the crosshair cursor and highlights the pen button, now that the buttons exist.
        selectTool(Tool.PEN);
        markBgButtons();
        refreshHistory();
        canvas.showToast(startMsg != null ? startMsg
                : bg == Bg.FREEZE ? "Ekranın üstüne yazabilirsiniz. Masaüstünü kullanmak "
                + "için «Fare»ye dokunun." : "Yazmaya başlayabilirsiniz.", 4500);
        canvas.requestFocusInWindow();
    }

    /**
     * Wraps a Runnable as a keyboard action on the root pane for the given key and modifiers.
     */
    void bind(JRootPane rp, int key, int mods, Runnable r) {
        rp.registerKeyboardAction(e -> r.run(), KeyStroke.getKeyStroke(key, mods),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Stops when Kit.singleInstance reports another instance. Among the flags, the last recognised
     * one wins and unknown arguments are ignored. With no flag, the constructor's FREEZE default
     * applies. The UI is built on the event thread.
     */
    public static void main(String[] args) {
        Kit.init();
        if (!Kit.singleInstance("pencil")) {
            System.err.println("Dalsara Pencil Pro zaten açık.");
            return;
        }
        Bg start = null;
        for (String a : args) switch (a) {
            case "--dondur": start = Bg.FREEZE; break;
            case "--ekran": start = Bg.OVERLAY; break;
            case "--tahta": start = Bg.WHITE; break;
            case "--kara": start = Bg.BLACK; break;
            case "--kareli": start = Bg.GRID; break;
        }
        final Bg initial = start;
        SwingUtilities.invokeLater(() -> new PencilPro(initial).show());
    }
}
