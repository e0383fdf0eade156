package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir Path dir;

    @Test
    void enablesWritesItsFilesAndDisablesOnStop() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            assertTrue(s.printed("GlobalMarketplace enabled. Economy=VaultUnlocked"), String.join("\n", s.out()));
            assertTrue(Files.exists(s.data("messages.yml")));
            assertTrue(Files.exists(s.data("gui/default.yml")));
            s.run("stop");
            assertTrue(s.printed("GlobalMarketplace disabled."));
        }
    }
}
