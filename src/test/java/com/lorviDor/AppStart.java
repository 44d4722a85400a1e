/*
 * Starts an activity in Robolectric: either the one the launcher intent resolves to or the one
 * named by -Dscreen. It builds the activity through create, start and resume, then sleeps and
 * pumps the harness for about five seconds so that background work can finish. Afterwards it
 * prints the visible texts of the window's view tree and writes a PNG of the drawn decor view into
 * target.
 */
package com.lorviDor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: the stand-in media host, then the launcher activity (or the
 * screen named by -Dscreen=AudioNNNNNN) with the services it starts; prints what it shows and
 * saves target/<name>.png.
 * Run: mvn -q test -Dtest=AppStart [-Dscreen=Audio602405]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        ScreenHarness harness = new ScreenHarness();
        // An empty property selects the launcher activity.
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0);
            intent = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        } else {
            // The property is a simple class name in com.lorviDor; Audio602405 becomes
            // com.lorviDor.Audio602405.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.lorviDor." + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Fifty rounds of a 100 ms sleep and a harness pump give work running in real time about 5
        // s to post results, which each pump then delivers.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            harness.pump();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "");
        // The bitmap has the laid-out size of the decor view, sized by the 360dp by 640dp
        // qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    private static void print(View view, String indent) {
        // A view that is hidden or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of adapter views get "- " added so that list rows print as items;
                // children of other groups keep their parent's indent.
                print(((ViewGroup) view).getChildAt(i), view instanceof AdapterView ? indent + "- " : indent);
            }
        }
    }
}
