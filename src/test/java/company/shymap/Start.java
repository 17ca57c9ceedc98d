/*
 * Runs the app once from the launcher intent and follows each activity it starts until none
 * follows. It then prints the visible texts of the last screen and renders that screen to a PNG.
 * The loop relies on startNext and waitFor from AppTest, and printTexts walks the view tree depth
 * first.
 */
package company.shymap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here (README's start command): with the server replacement running,
 * launches ActivityMain as Android's launcher does, follows the activities the app starts, prints the
 * screen it reached with its texts and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The loop ends when startNext gives null, leaving the last reached screen in activity.
        for (Activity next = activity; next != null; next = startNext()) {
            activity = next;
            // The pause and the always-true waitFor let pending work run, so a following start is
            // recorded before startNext looks for it.
            Thread.sleep(500);
            waitFor(() -> true);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Reached " + activity.getClass().getSimpleName());
        printTexts(root);
        // Measuring and laying out at exactly 480x800 fixes the decor view's size, so drawing into
        // a bitmap of the same size captures the whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed; buttons and edit fields count too, since
        // they extend TextView.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
