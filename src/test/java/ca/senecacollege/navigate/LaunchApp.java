package ca.senecacollege.navigate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: Android's part only. It launches the app from its launcher intent against
 * the local server, starts each activity the app asks for, then prints the texts on the screen
 * and writes a picture of it to target/screen.png. Run: mvn -q test -Dtest=LaunchApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = launch(intent);
        // Follows each activity the app starts in turn, and stops when none starts within the
        // wait.
        for (Intent next; (next = waitForStart()) != null; ) {
            screen = launch(next);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        print(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The next activity the app starts within a few seconds, if any. */
    private static Intent waitForStart() throws InterruptedException {
        try {
            return nextStartedActivity();
        } catch (AssertionError noneStarted) {
            return null;
        }
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
