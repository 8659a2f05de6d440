/*
 * Checks that linuxCompositing looks at the names of running processes: a copy of sleep renamed
 * picom counts while it runs and stops counting once it is destroyed.
 */
package dalsara.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KitTest {
    /** A process named like a compositing manager counts only while it runs. */
    @Test void compositingFollowsARunningCompositor(@TempDir Path dir) throws Exception {
        // Skipped where compositing is already detected, since the check needs false to start
        // from.
        assumeFalse(Kit.linuxCompositing());
        Path picom = Files.copy(Path.of("/bin/sleep"), dir.resolve("picom"), StandardCopyOption.COPY_ATTRIBUTES);
        Process p = new ProcessBuilder(picom.toString(), "30").start();
        try { assertTrue(Kit.linuxCompositing()); }
        finally { p.destroy(); p.waitFor(); }
        assertFalse(Kit.linuxCompositing());
    }
}
