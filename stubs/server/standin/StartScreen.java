/*
 * The start command (README): opens one screen of the app under Robolectric, the Android host
 * here, with the stand-in server running on a seed file, saves a PNG of the window under target/
 * and prints the texts on screen. Not part of the test run (no "Test" in its name).
 *   mvn -B test -Dtest=StartScreen -Dscreen=FinishOrderActivity -Dseed=stubs/seed.json \
 *       -Dsettings=payments_feature_enabled=true,payment_enabled=true,payment_required=true,wallet_enabled=true
 * -Dsettings sets app settings first (true/false as booleans, digits as numbers, else text);
 * the app's start steps then run again over them, as in an app started with those settings.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.news.NewsManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "FinishOrderActivity");
        StandInServer server = new StandInServer(0, System.getProperty("seed", "stubs/seed.json"));
        TaxophoneApplication.preferences().edit()
                .putString("server_url", server.url() + "backend/")
                .putString("payment_api_url", server.url() + "aggregator/")
                .putString("session_token", System.getProperty("token", "t-1"))
                .commit();
        for (String setting : System.getProperty("settings", "").split(",")) {
            String[] pair = setting.split("=", 2);
            if (pair.length == 2) {
                android.content.SharedPreferences.Editor editor = TaxophoneApplication.preferences().edit();
                if (pair[1].matches("true|false")) {
                    editor.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
                } else if (pair[1].matches("\\d+")) {
                    editor.putInt(pair[0], Integer.parseInt(pair[1]));
                } else {
                    editor.putString(pair[0], pair[1]);
                }
                editor.commit();
            }
        }
        TaxophoneApplication.instance().start();
        // the app starts well before this screen opens: its news load gets time to end
        for (int i = 0; i < 100 && NewsManager.getInstance().getNews().size() == 0; i++) {
            Thread.sleep(20);
        }
        Class<? extends Activity> type = Class.forName("ru.zenrenix.taxophone.view.activities." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/" + screen + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + " saved to " + png + "; texts on screen:");
        printTexts(root);
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
