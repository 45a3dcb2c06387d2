// Host start: runs the app under Robolectric as a phone would start it (IpvxApp, then the
// launcher activity MainActivity, both from the manifest) and prints what the first screen shows.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package local.ipvx.android.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import local.ipvx.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " (" + activity.getApplication().getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() > 0) System.out.println(v.getClass().getSimpleName() + ": " + text);
		} else if (v.getContentDescription() != null) {
			System.out.println(v.getClass().getSimpleName() + ": " + v.getContentDescription());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}
}
