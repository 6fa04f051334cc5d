/*
 * Renders the main window off-screen under Robolectric's native graphics mode, so the layout can
 * be checked in the printed view tree and in the saved image.
 */
package kpn.soft.dev.kpntunnel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kpn.soft.dev.kpntunnel.activities.AppTest;

// Starts the app from its launcher intent, prints its views and saves target/screen.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        View root = AppTest.open().getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first, indenting two more spaces per level, and adds the quoted text of
     * any TextView, which includes Buttons.
     */
    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
