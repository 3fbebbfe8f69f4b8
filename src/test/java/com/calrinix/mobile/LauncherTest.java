/*
 * Runs LauncherActivity under Robolectric through its start-up flow. The flow covers preparing the
 * runtime folder under the files dir, reporting missing game data, installing a picked data pack,
 * opening NativeActivity and, in a debuggable build, applying a staged development plan. settle()
 * follows anything that starts launcher work, so background results and the screen updates they
 * post are in place before assertions.
 */
package com.calrinix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private LauncherActivity launcher;

    private void launch() throws Exception {
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        settle();
    }

    /** Waits for the launcher's background work, then runs what it posted to the screen. */
    private void settle() throws Exception {
        // The empty task's get() returns once the work executor has run it; idling the main looper
        // then runs the updates posted to the screen.
        launcher.work.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File runtime() {
        return new File(launcher.getFilesDir(), "runtime");
    }

    private String stamp() throws Exception {
        // Reads the stamp file the launcher writes into the runtime; runtimeReady and
        // runtimeHeader are checked against it.
        return Files.readString(new File(runtime(), GameContent.BOOT_STAMP).toPath());
    }

    @Test
    public void firstStartPreparesTheRuntimeAndTellsWhyTheGameIsMissing() throws Exception {
        launch();
        // On a first start the runtime is prepared and HUD art is unpacked, yet with no download
        // address and no data pack only pick is enabled.
        assertTrue(GameContent.runtimeReady(runtime(), stamp()));
        assertTrue(new File(runtime(), "m2classic_hud/attack.png").isFile());
        assertEquals("Oyun indirme adresi henüz yapılandırılmadı.\n"
                + "Oyun dosyaları kurulmamış veya eksik. oldSchool veri paketini seç.",
                launcher.status.getText().toString());
        assertTrue(launcher.pick.isEnabled());
        assertFalse(launcher.start.isEnabled());
    }

    @Test
    public void pickedDataPackInstallsAndStartOpensTheGame() throws Exception {
        launch();
        File pack = new File(launcher.getCacheDir(), "pack.zip");
        // The pack holds the GamePack entries with a matching manifest.
        Files.write(pack.toPath(), GamePack.zip(GamePack.manifest(GamePack.files()), GamePack.files()));
        launcher.pick.performClick();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The picked document comes back as a file URI in an OK result.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
        settle();
        // Level 10000, the top of Drawable's level range, shows the gauge full.
        assertEquals(10000, launcher.gauge.getBackground().getLevel());
        assertEquals("Oyun hazır.", launcher.status.getText().toString());
        assertFalse(launcher.pick.isEnabled());
        launcher.start.performClick();
        assertEquals(NativeActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Start opens NativeActivity and finishes the launcher.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void debugBuildAppliesAStagedDevelopmentPlan() throws Exception {
        launch();
        byte[] payload = "print('dev')\n".getBytes(UTF_8);
        File development = new File(runtime(), "development");
        Files.createDirectories(new File(development, "payload/lib").toPath());
        Files.write(new File(development, "payload/lib/extra.py").toPath(), payload);
        Files.writeString(new File(development, "next-state.tsv").toPath(), "next");
        // The plan is a format line, the runtime header for the current stamp, then one hash, size
        // and path line per payload file, like a pack manifest.
        Files.writeString(new File(runtime(), GameContent.DEV_PLAN).toPath(), "OLDSCHOOL_DEV_ASSETS_V1\n"
                + GameContent.runtimeHeader(stamp()) + "\n" + GamePack.sha256(payload) + "\t" + payload.length
                + "\tlib/extra.py\n");
        // Setting FLAG_DEBUGGABLE before the second launch turns on the development step.
        launcher.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        // The payload lands at its path in the runtime, next-state.tsv becomes DEV_STATE, the plan
        // is deleted, and the runtime still counts as ready.
        assertEquals("print('dev')\n", Files.readString(new File(runtime(), "lib/extra.py").toPath()));
        assertEquals("next", Files.readString(new File(runtime(), GameContent.DEV_STATE).toPath()));
        assertFalse(new File(runtime(), GameContent.DEV_PLAN).exists());
        assertTrue(GameContent.runtimeReady(runtime(), stamp()));
    }
}
