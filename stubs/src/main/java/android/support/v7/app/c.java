/*
 * Stand-in for the support library's (obfuscated) AlertDialog android.support.v7.app.c and its
 * Builder c.a: only the members this app calls, handing on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Builder: records the values; b() creates the dialog with them. */
    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Returns the builder unchanged (no title). */
        public a a() {
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton with the framework's "OK" text. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        /** setNegativeButton with the framework's "Cancel" text. */
        public a b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** create */
        public c b() {
            c dialog = new c(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
