/*
 * Builds the launcher screen in code, then, on one background thread, copies the runtime tree out
 * of the APK, checks the installed game files and downloads them when a problem is reported. Both
 * buttons start disabled, and only show() enables them, posting to the UI thread. A picked data
 * pack comes back through onActivityResult, whose import job queues behind preparation on the same
 * single-thread executor. onDestroy raises the flag that the download and import progress
 * callbacks poll, then shuts the executor down.
 */
package com.calrinix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: prepares the runtime tree from the APK, checks the game files, downloads them
 * from the CDN or imports a data pack the user picks, and starts the game screen. File work runs
 * on one background thread.
 */
public final class LauncherActivity extends Activity {
    /**
     * Request code that links the document picker's result back to onActivityResult.
     */
    private static final int PICK_PACK = 1;

    /**
     * With one thread, preparation, download and import never overlap and run in the order they
     * are submitted.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onDestroy writes it on the UI thread while progress callbacks read it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    TextView status;
    View gauge;
    Button pick, start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // dp(24) on a density of 2.0 gives 48 pixels.
        int padding = dp(24);
        panel.setPadding(padding, padding, padding, padding);
        Metin2Skin.decorate(panel, 0);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setGravity(Gravity.CENTER);
        Metin2Skin.decorate(title, 4);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout params.
        panel.addView(title, new LinearLayout.LayoutParams(-1, dp(32)));
        status = new TextView(this);
        status.setText(R.string.launcher_preparing);
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        Metin2Skin.decorate(status, 2);
        panel.addView(status, new LinearLayout.LayoutParams(-1, -2));
        gauge = new View(this);
        Metin2Skin.decorate(gauge, 3);
        panel.addView(gauge, new LinearLayout.LayoutParams(-1, dp(24)));
        pick = button(R.string.launcher_pick, view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), PICK_PACK));
        // finish() takes the launcher off the back stack once the game screen is started.
        start = button(R.string.launcher_start, view -> {
            startActivity(new Intent(this, NativeActivity.class));
            finish();
        });
        panel.addView(pick, new LinearLayout.LayoutParams(-1, dp(40)));
        panel.addView(start, new LinearLayout.LayoutParams(-1, dp(40)));
        FrameLayout root = new FrameLayout(this);
        // The panel has a fixed width of 360dp and is centred in the frame.
        root.addView(panel, new FrameLayout.LayoutParams(dp(360), -2, Gravity.CENTER));
        setContentView(root);
        // The first job on the executor, so a pack import queued later waits until preparation
        // ends.
        work.execute(() -> {
            try {
                prepareRuntime();
            } catch (Exception error) {
                // A preparation failure enables neither button, so the user cannot import or
                // start.
                show(message(error), false, false);
                return;
            }
            // The download runs only when installedProblem reports something; its failure text, or
            // null, goes to check(), which reads the state again.
            check(GameContent.installedProblem(getFilesDir()) != null ? download() : null);
        });
    }

    /** Downloads the game from the configured CDN; returns the failure's message, or null. */
    private String download() {
        // Posted to the UI thread because download() runs on the worker.
        runOnUiThread(() -> status.setText(R.string.launcher_downloading));
        // Declared outside the try so the catch can ask whether the failure was a network one.
        CdnLauncher cdn = null;
        try {
            cdn = new CdnLauncher(getString(R.string.cdn_base), new CdnLauncher.Progress() {
                @Override public void update(String path, long complete, long total) {
                    level(complete, total);
                }

                @Override public boolean cancelled() {
                    return cancelled;
                }

                @Override public void reconnecting(int attempt) {
                    runOnUiThread(() -> status.setText(getString(R.string.launcher_reconnecting, attempt)));
                }
            });
            cdn.update(new File(getFilesDir(), "game"));
            return null;
        } catch (Exception error) {
            // A network failure shows the generic network text; any other failure shows the
            // exception's own message.
            return cdn != null && cdn.networkFailed() ? getString(R.string.launcher_network) : message(error);
        }
    }

    private Button button(int label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setEnabled(false);
        button.setOnClickListener(action);
        Metin2Skin.decorate(button, 1);
        return button;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Copies the runtime files out of the APK when the index does not match this APK, then applies
     * a staged development plan in a debug build.
     */
    private void prepareRuntime() throws Exception {
        File runtime = new File(getFilesDir(), "runtime");
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Version code plus last update time, for example "7:12345", so reinstalling the same
        // version still forces a fresh copy.
        String stamp = info.getLongVersionCode() + ":" + info.lastUpdateTime;
        if (!GameContent.runtimeReady(runtime, stamp)) {
            AssetManager assets = getAssets();
            for (String tree : GameContent.BOOT_TREES) {
                GameContent.mkdir(new File(runtime, tree));
                copyAssets(assets, tree, runtime);
            }
            // The script folder is copied on every runtime copy, while locale_list.txt is copied
            // only when the asset root lists it.
            copyAssets(assets, "m2classic_scripts", runtime);
            if (Arrays.asList(assets.list("")).contains("locale_list.txt")) {
                copyAsset(assets, "locale_list.txt", runtime);
            }
            // The stamp is recorded only after every copy, so a copy cut short leaves no matching
            // index and the next start copies again.
            GameContent.commitRuntime(runtime, stamp);
        }
        // Runs on every start, whether or not a copy happened; the debug flag comes from
        // FLAG_DEBUGGABLE in the app's own info.
        GameContent.applyDevelopment(runtime, stamp,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** Copies an asset folder's files, below it too, to the same paths below target. */
    private static void copyAssets(AssetManager assets, String folder, File target) throws IOException {
        // An asset path with listed children is treated as a folder and recursed into; a path with
        // none is copied as a file.
        for (String name : assets.list(folder)) {
            String path = folder + "/" + name;
            if (assets.list(path).length > 0) copyAssets(assets, path, target);
            else copyAsset(assets, path, target);
        }
    }

    private static void copyAsset(AssetManager assets, String path, File target) throws IOException {
        try (InputStream input = assets.open(path)) {
            // The target path keeps the folder prefix, so the files mirror the asset layout below
            // target.
            GameContent.atomicBytes(new File(target, path), input.readAllBytes());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks and results without data.
        if (requestCode != PICK_PACK || resultCode != RESULT_OK || data == null) return;
        Uri pack = data.getData();
        // Disabling pick stops a second import from being queued while this one runs.
        pick.setEnabled(false);
        status.setText(R.string.launcher_installing);
        work.execute(() -> {
            String failure = null;
            try (InputStream input = getContentResolver().openInputStream(pack)) {
                GameContent.install(getFilesDir(), input, new GameContent.Progress() {
                    @Override public void update(long done, long total) {
                        level(done, total);
                    }

                    @Override public boolean cancelled() {
                        return cancelled;
                    }
                });
            } catch (Exception error) {
                failure = message(error);
            }
            // check() reads the installed state again, so the status shows any failure above the
            // current state.
            check(failure);
        });
    }

    private void level(long done, long total) {
        // Scales progress to the 0 to 10000 range of Drawable levels; 3 of 4 bytes gives 7500, and
        // a total of 0 gives 0.
        int level = total > 0 ? (int) (done * 10000 / total) : 0;
        runOnUiThread(() -> gauge.getBackground().setLevel(level));
    }

    /** Asks for the game files' state and shows it, after a failure's message if there is one. */
    private void check(String failure) {
        String problem = GameContent.installedProblem(getFilesDir());
        String text = problem != null ? problem : getString(R.string.launcher_ready);
        // Pick stays enabled while a problem remains, and start is enabled only when there is
        // none; a failure "x" with no problem shows "x", a newline and the ready text.
        show(failure != null ? failure + "\n" + text : text, problem != null, problem == null);
    }

    private void show(String text, boolean pickable, boolean ready) {
        runOnUiThread(() -> {
            status.setText(text);
            pick.setEnabled(pickable);
            start.setEnabled(ready);
        });
    }

    private static String message(Exception error) {
        // Falls back to toString() when the exception has no message.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before shutdown so a running download or import stops at its next poll;
        // shutdown accepts no new jobs but lets the current one finish.
        cancelled = true;
        work.shutdown();
        super.onDestroy();
    }
}
