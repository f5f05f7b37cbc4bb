/*
 * Builds a single-column screen in code with a title, a description naming the expected archive,
 * status text, a spinner and buttons to start, import and open the archive source page, plus a
 * control-scheme choice when the title requests it. The import button opens the system document
 * picker. onActivityResult checks that the chosen name ends in ".7z", then runs ChihiroImport on a
 * background thread and relays progress and the final message to the status text. update() enables
 * buttons from the importing flag and ready().
 */
package org.cydavia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/** First activity of the launcher APKs: imports a user-supplied Chihiro .7z archive and
 *  launches the game (GameActivity) afterwards. */
public class LauncherActivity extends Activity {
    private ProgressBar progress;
    private TextView status;
    private Button start, choose;
    /**
     * True from dispatching an import until its completion runnable; read and written only on the
     * UI thread.
     */
    private boolean importing;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels, e.g. 48 px at density 2.0.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF063A59);

        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextSize(28);
        title.setTextColor(0xFFFFFFFF);
        root.addView(title);
        TextView description = new TextView(this);
        description.setText("Import " + PortConfig.archive(this) +
                " once, then start the game.\nKeep the original .7z as your source. Connect a controller for gamepad controls.");
        description.setTextColor(0xFFDBEFF5);
        description.setGravity(Gravity.CENTER);
        root.addView(description);
        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(status);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress);
        start = new Button(this);
        start.setText("Start game");
        start.setOnClickListener(view -> launch());
        root.addView(start);
        choose = new Button(this);
        choose.setText("Import Chihiro .7z");
        choose.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Offers every MIME type; the .7z check is made on the display name in
            // onActivityResult.
            intent.setType("*/*");
            // Request code 1 is the only one onActivityResult handles.
            startActivityForResult(intent, 1);
        });
        root.addView(choose);

        // input selection screen for split-input games (CONTROLS=gun-vcop3): pick the
        // control scheme before starting; the choice is saved in the "game" preferences.
        if (PortConfig.controls(this).equals("gun-vcop3")) {
            RadioGroup controls = new RadioGroup(this);
            controls.setOrientation(LinearLayout.HORIZONTAL);
            // Defaults to "mouse-controller", so the first option starts checked when nothing is
            // saved.
            String saved = getSharedPreferences("game", MODE_PRIVATE)
                    .getString("controls", "mouse-controller");
            for (int i = 0; i < 2; i++) {
                final String value = i == 0 ? "mouse-controller" : "controllers";
                RadioButton option = new RadioButton(this);
                option.setText(i == 0 ? "Touch/mouse + P2 controller" : "Two controllers");
                option.setTextColor(0xFFFFFFFF);
                // Fixed ids 100 and 101 let check() select the saved option.
                option.setId(100 + i);
                controls.addView(option);
                if (saved.equals(value)) controls.check(option.getId());
                // Saves as soon as an option is tapped; apply() writes asynchronously.
                option.setOnClickListener(view -> getSharedPreferences("game", MODE_PRIVATE)
                        .edit().putString("controls", value).apply());
            }
            root.addView(controls);
        }
        Button source = new Button(this);
        source.setText("Chihiro .7z source");
        source.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://archive.org/download/extracted-sega-chihiro-roms"))));
        root.addView(source);
        setContentView(root);
        // Sets the initial button and status state from the stored flag and files.
        update();
    }

    /**
     * Needs both the saved flag and assets/<executable> on disk, so deleted files disable Start
     * despite the flag.
     */
    private boolean ready() {
        return getSharedPreferences("game", MODE_PRIVATE).getBoolean("verified7z", false) &&
                new File(getFilesDir(), "assets/" + PortConfig.executable(this)).isFile();
    }

    private void update() {
        // An import in progress disables both Start and Import.
        start.setEnabled(!importing && ready());
        choose.setEnabled(!importing);
        if (!importing) status.setText(ready() ?
                "Files verified — experimental build" : "Choose the supported .7z archive");
    }

    private void launch() {
        // Rechecks readiness at tap time, since the files can change after update() last ran.
        if (!ready()) return;
        // resolved by name at runtime: the per-title package supplies <package>.GameActivity
        try {
            startActivity(new Intent(this,
                    Class.forName(getPackageName() + ".GameActivity")));
        } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignored while this screen's import runs; one from a recreated screen waits in run().
        if (request != 1 || result != RESULT_OK || data == null || data.getData() == null ||
                importing) return;
        Uri source = data.getData();
        String name;
        try (Cursor cursor = getContentResolver().query(source,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // A missing cursor or empty row gives "", which then fails the .7z check.
            name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception error) {
            status.setText("Cannot read the selected file");
            return;
        }
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".7z")) {
            status.setText("Choose a .7z archive");
            return;
        }
        // Set before the thread starts, so any later picker result on this screen is dropped until
        // completion.
        importing = true;
        update();
        progress.setVisibility(View.VISIBLE);
        status.setText("Preparing import…");
        // Runs off the UI thread because the import copies, extracts and hashes large files.
        new Thread(() -> {
            String message;
            try {
                ChihiroImport.run(this, source, progressMessage ->
                        runOnUiThread(() -> {
                            // Progress posted after the screen is destroyed is discarded.
                            if (!isDestroyed()) status.setText(progressMessage);
                        }));
                message = "Game files imported and verified. Experimental build.";
            } catch (Exception error) {
                message = "Import failed: " + error.getMessage();
            }
            final String finalMessage = message;
            runOnUiThread(() -> {
                // Cleared before the destroyed check so the flag never stays set on this instance.
                importing = false;
                if (isDestroyed()) return;
                progress.setVisibility(View.GONE);
                update();
                status.setText(finalMessage);
            });
        }, "Chihiro-import").start();
    }
}
