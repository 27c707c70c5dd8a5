/*
 * Builds the app's alert dialogs and toasts. The four public factories differ only in their title
 * string and fallback icon, and all go through create. create adds a single OK button with no
 * listener, so tapping it just dismisses the dialog. Nothing is shown here, so callers must call
 * show() on the result.
 */
package alberio.game.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import alberio.game.R;

public class DialogFactory {

    public static AlertDialog createInfoDialog(Context context, @StringRes int message, int icon, boolean cancelable) {
        // An icon of 0 means use the default, and resource ids are never 0, so this cannot clash
        // with a real icon. For example, createWarningDialog(ctx, msg, 0, true) gets the warning
        // title and the system alert icon.
        return create(context, R.string.info, message, icon != 0 ? icon : android.R.drawable.ic_dialog_info, cancelable);
    }

    public static AlertDialog createWarningDialog(Context context, @StringRes int message, int icon, boolean cancelable) {
        return create(context, R.string.warning, message, icon != 0 ? icon : android.R.drawable.ic_dialog_alert, cancelable);
    }

    public static AlertDialog createPromptDialog(Context context, @StringRes int message, int icon, boolean cancelable) {
        return create(context, R.string.prompt, message, icon != 0 ? icon : android.R.drawable.ic_menu_help, cancelable);
    }

    public static AlertDialog createNoticeDialog(Context context, @StringRes int message, int icon, boolean cancelable) {
        return create(context, R.string.notice, message, icon != 0 ? icon : android.R.drawable.ic_dialog_email, cancelable);
    }

    public static Toast createMessage(Context context, @StringRes int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    private static AlertDialog create(Context context, @StringRes int title, @StringRes int message, int icon, boolean cancelable) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
