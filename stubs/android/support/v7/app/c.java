// Stand-in for the Android Support Library's appcompat AlertDialog (obfuscated as c) and its Builder (c.a), over android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Holds the alert dialog builder; the dialogs are the framework's AlertDialog. */
public final class c {

    private c() {
    }

    /** Alert dialog builder with the called members. */
    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        /** Changes nothing. */
        public a a() {
            return this;
        }

        /** Sets the message. */
        public a b(String message) {
            setMessage(message);
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            setView(view);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return create();
        }
    }
}
