/*
 * Shows toasts only on the main thread and keeps at most one on screen: each show call cancels the
 * toast held in the shared static field, then builds and shows a new one. The text variant centres
 * the platform's message view, and the icon variant inflates the app's own toast layout with text
 * and an image. Calls from any other thread do nothing, and any error raised while building or
 * showing the toast is swallowed.
 */
package com.torsaza.manager;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.comic.R;

public class ToastHelper {
    /**
     * The toast from the latest show call; null before the first show and after cancel.
     */
    private static Toast curToast = null;

    /**
     * Hides the current toast and clears the field, so a second call does nothing until another
     * toast is shown.
     */
    public static void cancel() {
        if (ToastHelper.curToast != null) {
            ToastHelper.curToast.cancel();
            ToastHelper.curToast = null;
        }
    }

    /**
     * 显示Toats,默认Toast.LENGTH_SHORT
     *
     * @param act
     * @param info
     */
    public static void show(final Context act, final String info) {
        // Gravity 0 keeps the platform's default position.
        ToastHelper.show(act, info, Toast.LENGTH_SHORT, 0);
    }

    /**
     * 显示自定义位置的Toast
     *
     * @param act
     * @param info
     * @param duration
     */
    public static void show(final Context act, final String info, int duration, int gravity) {
        try {
            // Comparing the two loopers limits the work to the main thread; a call from a worker
            // thread is dropped, not queued.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                ToastHelper.cancel();
                curToast = Toast.makeText(act, info, duration);
                // getView can return null, and then the message keeps its default alignment.
                View view = curToast.getView();
                if (view != null) {
                    TextView tv = view.findViewById(android.R.id.message);
                    tv.setGravity(Gravity.CENTER);
                }
                // A gravity of 0 leaves the platform position alone; any other value places the
                // toast there with zero x and y offsets.
                if (gravity != 0) {
                    curToast.setGravity(gravity, 0, 0);
                }
                ToastHelper.curToast.show();
            }
        } catch (Error | Exception e) {
        }
    }

    /**
     * strId is set as literal text despite its name; icon is a drawable resource id for the
     * layout's image view.
     */
    public static void show(final Context act, String strId, int icon, int duration, int gravity) {
        try {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                ToastHelper.cancel();
                // The text is empty because the inflated view set below supplies the content.
                ToastHelper.curToast = Toast.makeText(act, "", duration);
                LayoutInflater inflater = LayoutInflater.from(act);
                ViewGroup view = (ViewGroup) inflater.inflate(R.layout.toast, null);
                TextView tv = view.findViewById(R.id.message);
                tv.setText(strId);
                ImageView imageView = view.findViewById(R.id.icon);
                imageView.setImageResource(icon);
                ToastHelper.curToast.setView(view);
                if (gravity != 0)
                    ToastHelper.curToast.setGravity(gravity, 0, 0);
                ToastHelper.curToast.show();
            }
        } catch (Error | Exception e) {
        }
    }
}
