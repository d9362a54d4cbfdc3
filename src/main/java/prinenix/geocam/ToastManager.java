package prinenix.geocam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread: each one is posted to the main looper as a toast of its own, so
 * two shown back to back are both queued instead of the second replacing the first.
 */
public class ToastManager {

	public static void showToast(final Context context, final int textId, final int duration) {
		// The string is resolved on the calling thread; only the toast itself waits for the main
		// looper.
		showToast(context, context.getResources().getString(textId), duration);
	}

	public static void showToast(final Context context, final String text, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}
}
