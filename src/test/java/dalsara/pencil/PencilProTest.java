/*
 * Drives PencilPro end to end as a user would: each test builds an app on the event thread,
 * presses and drags, clicks buttons by their text or tooltip and fires key bindings, then checks
 * stroke lists, pixels of the page's cache image, page order and which windows show. Every action
 * and most reads go through on or run, which wait for the event thread. Kit.init runs first, so px
 * values here match the app's. The last tests check the smoothing, bounds, blank and undo rules
 * directly.
 */
package dalsara.pencil;

import static org.junit.jupiter.api.Assertions.*;

import dalsara.pencil.PencilPro.Bg;
import dalsara.pencil.PencilPro.Tool;
import dalsara.ui.Kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the shown program on the event thread, as main does, and drives what the user drives. */
class PencilProTest {
    /**
     * ARGB of COLORS[2], the colour a fresh app draws with, as the first drawing test expects; the
     * tests compare whole opaque ARGB ints.
     */
    static final int RED = PencilPro.COLORS[2].getRGB();
    PencilPro app;

    @BeforeAll static void init() { Kit.init(); }

    @AfterEach void close() {
        if (app != null) run(() -> { app.closePopup(); for (Window w : new Window[]{app.canvasFrame, app.bar, app.fab}) w.dispose(); });
    }

    /**
     * Runs c on the event thread and waits; an exception from c is wrapped, rethrown by
     * invokeAndWait and turned into an AssertionError that fails the test. The one-slot array
     * carries the result out of the lambda. It must not be called from the event thread itself,
     * where invokeAndWait refuses to run.
     */
    static <T> T on(Callable<T> c) {
        Object[] out = new Object[1];
        try { SwingUtilities.invokeAndWait(() -> { try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } }); }
        catch (Exception e) { throw new AssertionError(e); }
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }
    static void run(Runnable r) { on(() -> { r.run(); return null; }); }

    void start(Bg bg) { run(() -> { app = new PencilPro(bg); app.show(); }); }
    /**
     * Press, ten evenly spaced moves, release, all in one event-thread task: (100, 100) to (300,
     * 100) moves through x 120, 140 … 300 before the release at (300, 100).
     */
    void drag(int x1, int y1, int x2, int y2) {
        run(() -> {
            app.canvas.beginAt(x1, y1);
            for (int i = 1; i <= 10; i++) app.canvas.dragTo(x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f);
            app.canvas.endAt(x2, y2);
        });
    }
    /**
     * One ARGB pixel of the current page's cache; the tests shift it right by 24 to get the alpha,
     * where 0 means nothing is drawn.
     */
    int cache(int x, int y) { return on(() -> app.page().cache.getRGB(x, y)); }
    int strokes() { return on(() -> app.page().strokes.size()); }
    /** The button with that text or tooltip in the bar or the open popup. */
    AbstractButton find(String label) {
        // The popup is searched before the bar, so a label in both resolves to the popup's button;
        // no match fails the test.
        return on(() -> {
            for (Window w : new Window[]{app.popup, app.bar}) {
                AbstractButton b = w == null ? null : find(w, label);
                if (b != null) return b;
            }
            throw new AssertionError("no button " + label);
        });
    }
    static AbstractButton find(Container c, String label) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && (label.equals(((AbstractButton) k).getText())
                    || label.equals(((AbstractButton) k).getToolTipText()))) return (AbstractButton) k;
            AbstractButton b = k instanceof Container ? find((Container) k, label) : null;
            if (b != null) return b;
        }
        return null;
    }
    void click(String label) { AbstractButton b = find(label); run(b::doClick); }
    void key(int code, int mods) {
        // Calls the action bound to the keystroke on the canvas frame's root pane instead of
        // sending a key event; an unbound keystroke yields null, and the call then fails with
        // NullPointerException.
        run(() -> app.canvasFrame.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(code, mods))
                .actionPerformed(new ActionEvent(app.canvas, ActionEvent.ACTION_PERFORMED, "")));
    }
    static void mouse(Component c, int id, int x, int y) {
        // A synthetic primary-button event dispatched to c; its screen coordinates add c's
        // on-screen position, so c must be showing: (10, 10) on a component at (500, 40) reports
        // (510, 50).
        Point s = c.getLocationOnScreen();
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                x, y, s.x + x, s.y + y, 1, false, MouseEvent.BUTTON1));
    }

    // ------------------------------------------------------------------ one test a job

    @Test void startsOnTheGivenBoardWithThePenAndOneInstance() {
        start(Bg.GRID);
        assertEquals(List.of(Bg.GRID, Tool.PEN, 1, true, true), on(() -> List.of(app.effectiveBg(), app.tool,
                app.pages.size(), app.canvasFrame.isVisible(), app.bar.isVisible())));
        // The pid keeps concurrent test runs from sharing a lock; the second call fails because
        // this process already holds the lock.
        String name = "test-" + ProcessHandle.current().pid();
        assertTrue(Kit.singleInstance(name));
        assertFalse(Kit.singleInstance(name));
    }

    @Test void penDragLeavesAStrokeAndAClickADot() {
        start(Bg.WHITE);
        drag(100, 100, 300, 100);
        assertEquals(1, strokes());
        assertEquals(RED, cache(200, 100));
        assertEquals(0, cache(200, 140) >>> 24);
        // A press and release on one spot with no moves still makes a stroke, painted as a dot.
        run(() -> { app.canvas.beginAt(400, 400); app.canvas.endAt(400, 400); });
        assertEquals(2, strokes());
        assertEquals(RED, cache(400, 400));
    }

    @Test void highlighterIsTranslucentOverWhatIsUnder() {
        start(Bg.WHITE);
        drag(100, 200, 300, 200);
        click("Renk");
        click("Mavi");
        click("Fosforlu");
        drag(200, 100, 200, 300);
        // Alpha 110 where only the highlighter lies; over the red stroke the pixel is opaque and
        // neither plain red nor the opaque highlighter colour, so the two blend.
        assertEquals(110, cache(200, 120) >>> 24);
        int over = cache(200, 200);
        assertEquals(255, over >>> 24);
        assertNotEquals(RED, over);
        assertNotEquals(cache(200, 120) | 0xFF000000, over);
    }

    @Test void eraserClearsEarlierStrokesOnly() {
        start(Bg.WHITE);
        drag(100, 200, 300, 200);
        click("Silgi");
        drag(200, 100, 200, 300);
        assertEquals(0, cache(200, 200) >>> 24);
        assertEquals(RED, cache(120, 200));
        click("Kalem");
        drag(100, 200, 300, 200);
        // rebuild redraws the page from its stroke list; the later pen stroke showing red where
        // the eraser had passed shows that erasing removes only what was drawn before it.
        run(() -> app.rebuild(app.page(), app.canvas.getWidth(), app.canvas.getHeight()));
        assertEquals(RED, cache(200, 200));
    }

    @Test void shapesFromThePopupGoFromPressToRelease() {
        start(Bg.WHITE);
        Tool[] tools = {Tool.LINE, Tool.ARROW, Tool.RECT, Tool.ELLIPSE};
        for (int i = 0; i < tools.length; i++) {
            click("Şekil");
            click(PencilPro.SHAPE_NAMES[i]);
            drag(100, 100, 300, 200);
            PencilPro.Stroke s = on(() -> app.page().strokes.get(app.page().strokes.size() - 1));
            assertEquals(tools[i], s.tool);
            // A shape keeps the press and release as its first and last points, whatever the ten
            // moves in between.
            assertEquals(List.of(100f, 100f, 300f, 200f), List.of(s.xs[0], s.ys[0], s.xs[s.n - 1], s.ys[s.n - 1]));
        }
        assertEquals(RED, cache(200, 100));
        // Under a shape tool, a press and release with no move adds nothing: the count stays at 4.
        run(() -> { app.canvas.beginAt(500, 500); app.canvas.endAt(500, 500); });
        assertEquals(4, strokes());
    }

    @Test void laserLeavesNoStrokeAndItsTrailFades() throws InterruptedException {
        start(Bg.WHITE);
        click("Lazer");
        drag(100, 100, 300, 300);
        assertEquals(0, strokes());
        // Sleeping on the test thread lets the event thread fade the trail: some remains after 300
        // ms, none after 1200 ms.
        Thread.sleep(300);
        assertFalse(on(() -> app.canvas.laser.isEmpty()));
        Thread.sleep(900);
        assertTrue(on(() -> app.canvas.laser.isEmpty()));
    }

    @Test void colourAndWidthChangeTheNextStrokeAndLeaveTheEraser() {
        start(Bg.WHITE);
        click("Renk");
        click("Mavi");
        assertNull(app.popup);
        click("Renk");
        click("Kalın");
        drag(100, 100, 300, 100);
        PencilPro.Stroke s = on(() -> app.page().strokes.get(0));
        assertEquals(List.of(PencilPro.COLORS[3], Kit.px(12f)), List.of(s.color, s.width));
        click("Silgi");
        click("Renk");
        click("Sarı");
        // Picking a colour while the eraser is active returns to the pen.
        assertEquals(Tool.PEN, app.tool);
    }

    @Test void undoAndRedoFromButtonsAndKeys() {
        start(Bg.WHITE);
        drag(100, 100, 300, 100);
        drag(100, 200, 300, 200);
        click("Geri al");
        assertEquals(1, strokes());
        assertEquals(0, cache(200, 200) >>> 24);
        // Ctrl+Z undoes the remaining stroke; Ctrl+Y and the Yinele button then redo both, giving
        // 2.
        key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertEquals(0, strokes());
        key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        click("Sayfa 1/1");
        click("Yinele");
        assertEquals(2, strokes());
        assertEquals(RED, cache(200, 200));
        click("Geri al");
        drag(100, 300, 300, 300);
        // A new stroke after an undo drops the redo history and disables the redo button.
        assertFalse(on(() -> app.redoBtn.isEnabled()));
        assertTrue(app.page().redo.isEmpty());
    }

    @Test void clearPageIsUndoableAndEmptyClearAddsNoHistory() {
        start(Bg.WHITE);
        drag(100, 100, 300, 100);
        click("Temizle");
        assertEquals(0, strokes());
        int history = on(() -> app.page().undo.size());
        // Clearing an already empty page must not add an undo snapshot.
        click("Temizle");
        assertEquals(history, on(() -> app.page().undo.size()));
        click("Geri al");
        assertEquals(1, strokes());
        assertEquals(RED, cache(200, 100));
    }

    @Test void pagesInsertAfterTheCurrentAndKeepTheirStrokes() {
        start(Bg.WHITE);
        drag(100, 100, 300, 100);
        // With the board frozen, the new page must still start on the white board rather than take
        // on the freeze.
        run(() -> app.bg = Bg.FREEZE);
        click("Sayfa 1/1");
        click("Yeni sayfa");
        assertEquals(List.of(1, 2, Bg.WHITE, 0), on(() -> List.of(app.pageIx, app.pages.size(), app.page().bg,
                app.page().strokes.size())));
        key(KeyEvent.VK_LEFT, 0);
        key(KeyEvent.VK_LEFT, 0);
        assertEquals(0, app.pageIx);
        PencilPro.Page first = app.page();
        click("Sayfa 1/2");
        // The page is inserted after the current one: from index 0 the new page becomes index 1.
        click("Yeni sayfa");
        assertEquals(List.of(1, 3), List.of(app.pageIx, app.pages.size()));
        click("Sayfa 2/3");
        click("Sonraki sayfa");
        key(KeyEvent.VK_RIGHT, 0);
        assertEquals(2, app.pageIx);
        assertEquals(0, strokes());
        assertSame(first, app.pages.get(0));
        assertEquals(1, first.strokes.size());
    }

    @Test void boardsChangeWhatTheCanvasPaints() {
        start(Bg.WHITE);
        // s is 40 design pixels, scaled. The expected colours assume lines every s pixels: (s,
        // s/2) lies only on a vertical line, (s/2, s) only on a horizontal one and (s, s) on both,
        // so lined boards tint the last two points and dotted boards only the crossing.
        int s = Kit.px(40), w = Color.WHITE.getRGB(), l = 0xFFC8D7EA, k = 0xFF1E2A27, d = 0xFFA9BDD6;
        Object[][] cases = {{"Kara tahta", Bg.BLACK, k, k, k}, {"Kareli", Bg.GRID, l, l, l},
                {"Çizgili", Bg.LINES, w, l, l}, {"Noktalı", Bg.DOTS, w, w, d}, {"Beyaz tahta", Bg.WHITE, w, w, w}};
        for (Object[] c : cases) {
            click(PencilPro.bgName(app.effectiveBg()));
            click((String) c[0]);
            BufferedImage img = on(() -> {
                BufferedImage i = new BufferedImage(app.canvas.getWidth(), app.canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
                app.canvas.paintComponent(i.createGraphics());
                return i;
            });
            assertEquals(List.of(c[1], c[2], c[3], c[4]), List.of(app.bg, img.getRGB(s, s / 2), img.getRGB(s / 2, s),
                    img.getRGB(s, s)), (String) c[0]);
        }
        click("Beyaz");
        click("Ekranın üstü");
        assertEquals(app.translucent ? Bg.OVERLAY : Bg.WHITE, app.bg);
    }

    @Test void saveWritesEveryPageOverItsBoard(@TempDir Path home) throws Exception {
        String old = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            start(Bg.BLACK);
            drag(100, 100, 300, 100);
            click("Sayfa 1/1");
            click("Yeni sayfa");
            // A plain file where the output folder would go under home makes the first save fail
            // and show a toast.
            Files.createFile(home.resolve("Dalsara Pencil"));
            click("Kaydet");
            assertTrue(on(() -> app.canvas.toast).startsWith("Kaydedilemedi: "));
            // Once a Pictures folder exists, the save goes under Pictures/Dalsara Pencil instead.
            Files.createDirectory(home.resolve("Pictures"));
            click("Kaydet");
            File[] dirs = home.resolve("Pictures/Dalsara Pencil").toFile().listFiles();
            assertEquals(1, dirs.length);
            assertEquals(List.of("Sayfa 01.png", "Sayfa 02.png"), List.of(Objects.requireNonNull(dirs[0].list())).stream().sorted().toList());
            BufferedImage img = ImageIO.read(new File(dirs[0], "Sayfa 01.png"));
            assertEquals(List.of(RED, 0xFF1E2A27), List.of(img.getRGB(200, 100), img.getRGB(200, 300)));
        } finally { System.setProperty("user.home", old); }
    }

    @Test void mouseModeHidesTheCanvasAndEscClosesAPopupFirst() {
        start(Bg.WHITE);
        drag(100, 100, 300, 100);
        click("Fare");
        // Mouse mode hides the canvas but keeps its strokes and relabels the button Yaz.
        assertEquals(List.of(true, false, 1, "Yaz"), on(() -> List.of(app.mouseMode, app.canvasFrame.isVisible(),
                app.page().strokes.size(), app.mouseBtn.getText())));
        click("Yaz");
        assertTrue(app.canvasFrame.isVisible());
        click("Şekil");
        // The first Esc only closes the popup; the second hides the canvas.
        key(KeyEvent.VK_ESCAPE, 0);
        assertEquals(List.of(false, true), List.of(app.popup != null, app.canvasFrame.isVisible()));
        key(KeyEvent.VK_ESCAPE, 0);
        assertFalse(on(() -> app.canvasFrame.isVisible()));
    }

    @Test void collapseShowsTheFloatingButtonAndTheHandleMovesTheBar() {
        start(Bg.WHITE);
        click("Küçült (masaüstüne dön)");
        assertEquals(List.of(false, true, false), on(() -> List.of(app.bar.isVisible(), app.fab.isVisible(),
                app.canvasFrame.isVisible())));
        run(() -> {
            mouse(app.fab.getContentPane(), MouseEvent.MOUSE_PRESSED, 10, 10);
            mouse(app.fab.getContentPane(), MouseEvent.MOUSE_RELEASED, 10, 10);
        });
        assertEquals(List.of(true, false, true), on(() -> List.of(app.bar.isVisible(), app.fab.isVisible(),
                app.canvasFrame.isVisible())));
        AbstractButton grip = find("Çubuğu taşımak için sürükleyin");
        Point before = on(() -> app.bar.getLocation());
        run(() -> {
            mouse(grip, MouseEvent.MOUSE_PRESSED, 5, 5);
            // A drag of 100 left and 50 down on the grip moves the bar by exactly that offset.
            mouse(grip, MouseEvent.MOUSE_DRAGGED, 5 - 100, 5 + 50);
        });
        assertEquals(new Point(before.x - 100, before.y + 50), on(() -> app.bar.getLocation()));
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test void smoothingAndStrokeBounds() {
        float[] xs = {0, 10, 20, 30}, ys = {0, 5, 0, 5};
        List<List<Integer>> kinds = new ArrayList<>();
        for (int n = 0; n <= 4; n++) {
            List<Integer> k = new ArrayList<>();
            for (PathIterator it = PencilPro.smooth(xs, ys, n).getPathIterator(null); !it.isDone(); it.next())
                k.add(it.currentSegment(new float[6]));
            kinds.add(k);
        }
        int m = PathIterator.SEG_MOVETO, l = PathIterator.SEG_LINETO, q = PathIterator.SEG_QUADTO;
        // With n points: none gives an empty path, one a moveTo, two a line, and from three on n -
        // 2 quadratic segments before a final line.
        assertEquals(List.of(List.of(), List.of(m), List.of(m, l), List.of(m, q, l), List.of(m, q, q, l)), kinds);
        Rectangle r = new PencilPro.Stroke(Tool.PEN, Color.RED, 6, new float[]{10, 50}, new float[]{20, 80}, 2).bounds();
        // Points (10, 20) and (50, 80) span 40 by 60; with width 6 the box grows by 36 on each
        // side.
        assertEquals(new Rectangle(10 - 36, 20 - 36, 40 + 72, 60 + 72), r);
    }

    @Test void blankMeansEverySampleIsDark() {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xFFFFFF);
        img.setRGB(30, 20, 0x080808);
        // (3, 3) being white still reads blank, so not every pixel is sampled; 8 per channel
        // counts as dark, while 10 per channel at the centre does not.
        assertTrue(PencilPro.blank(img));
        img.setRGB(100, 50, 0x0A0A0A);
        assertFalse(PencilPro.blank(img));
    }

    @Test void undoKeepsTheNewest200Snapshots() {
        PencilPro.Page p = new PencilPro.Page();
        PencilPro.Stroke s = new PencilPro.Stroke(Tool.PEN, Color.RED, 6, new float[]{1}, new float[]{1}, 1);
        for (int i = 0; i < 205; i++) { p.push(); p.strokes.add(s); }
        assertEquals(200, p.undo.size());
        // Each push snapshots the list before an add, so snapshot i holds i strokes; of 205
        // snapshots the newest 200 remain, from 204 strokes first down to 5 last, so the five
        // oldest were dropped.
        assertEquals(List.of(204, 5), List.of(p.undo.peekFirst().size(), p.undo.peekLast().size()));
    }

    @Test void popupToggleAndACanvasPressThatOnlyCloses() {
        start(Bg.WHITE);
        click("Şekil");
        click("Şekil");
        assertNull(app.popup);
        click("Şekil");
        Window shapes = app.popup;
        click("Renk");
        // Opening another popup disposes the first and records the new owner.
        assertEquals(List.of(false, true), on(() -> List.of(shapes.isDisplayable(), app.popupOwner == app.colorBtn)));
        JComponent c = app.canvas;
        Runnable gesture = () -> {
            mouse(c, MouseEvent.MOUSE_PRESSED, 100, 100);
            mouse(c, MouseEvent.MOUSE_DRAGGED, 200, 100);
            mouse(c, MouseEvent.MOUSE_RELEASED, 200, 100);
        };
        run(gesture);
        // A gesture on the canvas while a popup is open only closes the popup and draws nothing.
        assertEquals(List.of(true, 0), on(() -> List.of(app.popup == null, app.page().strokes.size())));
        run(gesture);
        assertEquals(1, strokes());
    }
}
