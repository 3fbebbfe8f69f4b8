package com.calrinix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class GameContentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    private static GameContent.Progress progress(long cancelAfter) {
        return new GameContent.Progress() {
            long done;
            @Override public void update(long done, long total) { this.done = done; }
            @Override public boolean cancelled() { return done >= cancelAfter; }
        };
    }

    private static void install(File root, String manifest, Map<String, byte[]> entries) throws Exception {
        GameContent.install(root, new ByteArrayInputStream(GamePack.zip(manifest, entries)), progress(Long.MAX_VALUE));
    }

    private static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void manifestAndPathRules() throws Exception {
        Map<String, byte[]> files = GamePack.files();
        String manifest = GamePack.manifest(files);
        assertEquals(4, new GameContent.Plan(manifest.getBytes(UTF_8)).records.size());
        String record = manifest.split("\n")[1];
        for (String bad : new String[]{
                manifest + record.toUpperCase().replace("PACK/INDEX", "pack/x.eix") + "\n",
                manifest + record.replaceFirst("\t", "\t0") + "\n",
                manifest + record + "\textra\n"}) {
            fails("Oyun paketi listesi geçersiz.", () -> new GameContent.Plan(bad.getBytes(UTF_8)));
        }
        fails("Oyun paketi biçimi geçersiz.", () -> new GameContent.Plan("OLDSCHOOL_CONTENT_V2\n\n".getBytes(UTF_8)));
        fails("Oyun paketi sınırları geçersiz.", () -> new GameContent.Plan((manifest
                + record.replace("pack/Index", "overlay/A") + "\n" + record.replace("pack/Index", "overlay/a") + "\n")
                .getBytes(UTF_8)));
        files.remove("overlay/granny_overlay_index.tsv");
        fails("Oyun paketinin temel dosyaları eksik.",
                () -> new GameContent.Plan(GamePack.manifest(files).getBytes(UTF_8)));
        files.put("pack/xpk.manifest", new byte[]{1});
        files.put("pack/root.xpk", new byte[]{1});
        fails("Oyun paketinin temel dosyaları eksik.",
                () -> new GameContent.Plan(GamePack.manifest(files).getBytes(UTF_8)));

        for (String good : new String[]{"bgm/Main theme.mp3", "runtime/mobile_hud/a_b.tga", "overlay/x/y.tsv",
                "pack/xpk.manifest"}) {
            GameContent.validPath(good);
        }
        for (String bad : new String[]{"", "/pack/Index", "pack/Index/", "pack\\Index", "c:pack", "pack//Index",
                "overlay/./a", "overlay/../a", "overlay/a.", "overlay/a ", "overlay/a.part", "overlay/a\u0001"}) {
            fails("Geçersiz oyun dosyası yolu.", () -> GameContent.validPath(bad));
        }
        for (String bad : new String[]{"pack/a.b.epk", "other/file", "runtime/other.bin"}) {
            fails("Oyun paketi dışında dosya bulundu.", () -> GameContent.validPath(bad));
        }

        GameContent.runtimePath("lib/os.py", true);
        GameContent.runtimePath("launcher_skin/a.png", false);
        GameContent.runtimePath("m2classic_scripts/ui.py", true);
        for (String bad : new String[]{"lib/", "lib/../x", "/lib/x", "lib\\x", "lib/a:b"}) {
            fails("Invalid runtime path", () -> GameContent.runtimePath(bad, false));
        }
        fails("Runtime scope requires APK update", () -> GameContent.runtimePath("launcher_skin/a.png", true));
        fails("Runtime scope requires APK update", () -> GameContent.runtimePath("m2classic_scripts/ui.py", false));
        fails("Runtime scope requires APK update", () -> GameContent.runtimePath("lib/m2classic_interface.json", true));
    }

    @Test
    public void installRefusesPacksThatDoNotMatchTheirManifest() throws Exception {
        File root = folder.getRoot();
        Map<String, byte[]> files = GamePack.files();
        String manifest = GamePack.manifest(files);
        fails("Bu dosya oldSchool veri paketi değil.",
                () -> GameContent.install(root, new ByteArrayInputStream(new byte[0]), progress(Long.MAX_VALUE)));
        Map<String, byte[]> extra = new LinkedHashMap<>(files);
        extra.put("overlay/other.tsv", new byte[]{1});
        fails("Oyun paketinde beklenmeyen veya yinelenen dosya var.", () -> install(root, manifest, extra));
        Map<String, byte[]> missing = new LinkedHashMap<>(files);
        missing.remove("pack/common.epk");
        fails("Oyun paketi tamamlanmadan bitti.", () -> install(root, manifest, missing));

        install(root, manifest, files);
        assertNull(GameContent.installedProblem(root));
        Map<String, byte[]> changed = new LinkedHashMap<>(files);
        changed.put("pack/common.eix", "new eix".getBytes(UTF_8));
        fails("Oyun paketi bozuk veya eksik. Paketi yeniden aktar.",
                () -> install(root, GamePack.manifest(changed), files));
        assertArrayEquals("eix".getBytes(UTF_8), Files.readAllBytes(new File(root, "game/pack/common.eix").toPath()));
        assertNull(GameContent.installedProblem(root));
    }

    @Test
    public void resumedImportKeepsTheFilesAlreadyVerified() throws Exception {
        File root = folder.getRoot();
        Map<String, byte[]> files = GamePack.files();
        String manifest = GamePack.manifest(files);
        byte[] pack = GamePack.zip(manifest, files);
        assertThrows(InterruptedIOException.class,
                () -> GameContent.install(root, new ByteArrayInputStream(pack), progress(1)));
        File verified = new File(root, "game.import/pack/Index");
        assertTrue(verified.setLastModified(1_000_000L));
        assertFalse(new File(root, "game.import/pack/common.eix").exists());
        GameContent.install(root, new ByteArrayInputStream(pack), progress(Long.MAX_VALUE));
        assertEquals(1_000_000L, new File(root, "game/pack/Index").lastModified());
        assertNull(GameContent.installedProblem(root));
    }

    @Test
    public void recoverRestoresTheGameAfterAnInterruptedSwap() throws Exception {
        File root = folder.getRoot();
        install(root, GamePack.manifest(GamePack.files()), GamePack.files());
        assertTrue(new File(root, "game").renameTo(new File(root, "game.previous")));
        assertNull(GameContent.installedProblem(root));
        assertFalse(new File(root, "game.previous").exists());

        write(root, "game.previous/pack/Index", "old");
        GameContent.recover(root);
        assertEquals("old", Files.readString(new File(root, "game.previous/pack/Index").toPath()));
        write(root, "game/" + GameContent.MANIFEST, Files.readString(new File(root, "game/" + GameContent.MANIFEST)
                .toPath()).replace("\t3\tpack/common.eix", "\t4\tpack/common.eix"));
        assertEquals("Oyun dosyaları eksik veya yarım kalmış. Veri paketini yeniden seç.",
                GameContent.installedProblem(root));
    }

    @Test
    public void validateArchivesForBothLayouts() throws Exception {
        File game = folder.newFolder("game");
        write(game, "pack/Index", "PACK\n*\ncommon\n");
        write(game, "pack/common.eix", "e");
        fails("Oyun arşivleri eksik.", () -> GameContent.validateArchives(game, null));
        write(game, "pack/common.epk", "p");
        fails("Oyun dosyalarının listesi eksik.", () -> GameContent.validateArchives(game, null));
        write(game, "overlay/granny_overlay_index.tsv", "o");
        GameContent.validateArchives(game, null);
        Map<String, byte[]> listed = GamePack.files();
        listed.remove("pack/common.epk");
        listed.put("overlay/extra.tsv", new byte[]{1});
        GameContent.Plan plan = new GameContent.Plan(GamePack.manifest(listed).getBytes(UTF_8));
        fails("Oyun arşivleri eksik.", () -> GameContent.validateArchives(game, plan));
        write(game, "pack/Index", "common\n");
        fails("Pack listesi geçersiz.", () -> GameContent.validateArchives(game, null));
        write(game, "pack/Index", "PACK\ncom/mon\n");
        fails("Pack adı geçersiz.", () -> GameContent.validateArchives(game, null));

        write(game, "pack/xpk.manifest", "x");
        write(game, "pack/root.xpk", "");
        fails("Oyun arşivleri eksik.", () -> GameContent.validateArchives(game, null));
        write(game, "pack/root.xpk", "r");
        GameContent.validateArchives(game, null);
    }

    private File runtime() throws IOException {
        File runtime = folder.newFolder("runtime");
        for (String path : new String[]{"lib/os.py", "lib/m2classic_native_hud.py", "m2classic_scripts/manifest.txt",
                "m2classic_scripts/snapshot.json", "m2classic_scripts/realm_bootstrap.py", "m2classic_scripts/ui.py"}) {
            write(runtime, path, path);
        }
        for (String tree : GameContent.BOOT_TREES) new File(runtime, tree).mkdirs();
        return runtime;
    }

    @Test
    public void runtimeReadyTurnsFalseWhenAnIndexedFileChanges() throws Exception {
        File runtime = runtime();
        assertFalse(GameContent.runtimeReady(runtime, "1:1"));
        GameContent.commitRuntime(runtime, "1:1");
        assertTrue(GameContent.runtimeReady(runtime, "1:1"));
        assertFalse(GameContent.runtimeReady(runtime, "2:1"));
        write(runtime, "lib/os.py", "changed size");
        assertFalse(GameContent.runtimeReady(runtime, "1:1"));
        GameContent.commitRuntime(runtime, "1:1");
        assertTrue(new File(runtime, "m2classic_scripts/ui.py").delete());
        assertFalse(GameContent.runtimeReady(runtime, "1:1"));
    }

    @Test
    public void applyDevelopmentRefusals() throws Exception {
        File runtime = runtime();
        GameContent.commitRuntime(runtime, "1:1");
        String header = "OLDSCHOOL_DEV_ASSETS_V1\n" + GameContent.runtimeHeader("1:1") + "\n";
        String payload = GamePack.sha256("new".getBytes(UTF_8)) + "\t3\tlib/os.py\n";
        write(runtime, "development/payload/lib/os.py", "new");
        write(runtime, "development/next-state.tsv", "next");
        assertEquals(0, GameContent.applyDevelopment(runtime, "1:1", true));

        write(runtime, GameContent.DEV_PLAN, header + payload);
        fails("Development assets require a debug build", () -> GameContent.applyDevelopment(runtime, "1:1", false));
        fails("Development APK changed; restage assets", () -> GameContent.applyDevelopment(runtime, "2:1", true));
        write(runtime, GameContent.DEV_PLAN, header + payload + "-\t0\tm2classic_scripts/ui.py\n");
        fails("Cannot remove required runtime asset", () -> GameContent.applyDevelopment(runtime, "1:1", true));
        write(runtime, GameContent.DEV_PLAN, header + payload + payload);
        fails("Duplicate development path", () -> GameContent.applyDevelopment(runtime, "1:1", true));
        write(runtime, "development/payload/lib/os.py", "NEW");
        write(runtime, GameContent.DEV_PLAN, header + payload);
        fails("Development asset hash mismatch", () -> GameContent.applyDevelopment(runtime, "1:1", true));
        assertEquals("lib/os.py", Files.readString(new File(runtime, "lib/os.py").toPath()));
        assertTrue(GameContent.runtimeReady(runtime, "1:1"));

        write(runtime, "development/payload/lib/os.py", "new");
        assertEquals(1, GameContent.applyDevelopment(runtime, "1:1", true));
        assertEquals("new", Files.readString(new File(runtime, "lib/os.py").toPath()));
        assertTrue(GameContent.runtimeReady(runtime, "1:1"));
    }
}
