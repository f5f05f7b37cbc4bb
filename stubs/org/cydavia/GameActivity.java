package org.cydavia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/** Stand-in for the emulator's game screen, which this project does not rebuild: it only names
 *  the executable that the emulator would boot from the imported assets. */
public class GameActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Would boot " +
                new File(getFilesDir(), "assets/" + PortConfig.executable(this)));
        setContentView(text);
    }
}
