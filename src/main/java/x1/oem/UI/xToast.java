/*
 * Wraps Toast.makeText with LENGTH_SHORT; the caller still has to show the toast.
 */
package x1.oem.UI;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short toast for a string resource.
 */
public class xToast {
	public static Toast makeText(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}
}
