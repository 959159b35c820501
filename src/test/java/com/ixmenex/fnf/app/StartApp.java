package com.ixmenex.fnf.app;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.ixmenex.common.app.AdminMenuActivity;
import com.ixmenex.common.app.MenuActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the backend stand-in of stubs/backend and runs the app under
 * Robolectric from its launcher (intro and version check) through login with a seeded user to the
 * menu (an admin-menu user takes the first menu of the list), writing a PNG of each screen and
 * dialog to target/start and printing where:
 * mvn -B test -Dtest=StartApp -Dstart.user=shop01 -Dstart.password=1234
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun run = new AppRun(new File("target/start")).start()
                .login(System.getProperty("start.user", "shop01"), System.getProperty("start.password", "1234"))
                .next();
        if (run.screen instanceof AdminMenuActivity) {
            ((ListView) ((ViewGroup) run.screen.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
            run.next();
        }
        assertTrue(run.screen instanceof MenuActivity);
    }
}
