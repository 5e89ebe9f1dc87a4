/*
 * Starts the app's launcher activity under Robolectric, answers its folder-tree pick request with
 * the folder from the "folder" property, runs the main looper, then draws the window into the PNG
 * that "shot" names. The provider is registered first so that the returned tree Uri reads real
 * files.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host here: starts its launcher activity as a device would, answers the system's
 * folder picker with the folder that -Dfolder names, and writes what the screen shows to the PNG
 * that -Dshot names. Run only on demand (README), not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        File shot = new File(System.getProperty("shot", "gallery.png"));
        // Registration and permissions come before the activity starts, so its first storage calls
        // find both in place.
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the package's own launch intent, so none is named here.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Only a folder-tree request gets an answer; any other request, or none, is left alone.
        if (pick != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.intent.getAction()))
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(LocalDocumentsProvider.treeUri(folder)));
        // 200 passes with 10 ms sleeps give work posted from other threads about two seconds to
        // reach the main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        View root = a.getWindow().getDecorView();
        // A zero width or height here would make createBitmap throw.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream os = new FileOutputStream(shot)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
