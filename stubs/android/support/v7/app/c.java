// Stand-in for the support library's alert dialog (android.support.v7.app.AlertDialog, shipped in
// shrunk form as `c`, its builder as `c.a`). Here it is a framework android.app.AlertDialog; the
// builder collects the called settings and applies them to it in b(), as AlertDialog.Builder's
// create() does.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog
{
	c(Context context)
	{
		super(context);
	}

	/**
	 * The dialog builder. Its shrunk names, read from the callers: b(CharSequence) message,
	 * a(View) content view, a(OnClickListener) OK button, b(OnClickListener) Cancel button,
	 * a(OnCancelListener) cancel listener, a() cancelable, b() create.
	 */
	public static class a
	{
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context)
		{
			this.context = context;
		}

		/** Makes the dialog cancelable (setCancelable(true)); a dialog is cancelable by default. */
		public a a()
		{
			return this;
		}

		/** Sets the message. */
		public a b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		/** Sets the content view. */
		public a a(View view)
		{
			this.view = view;
			return this;
		}

		/** Adds the positive button, labelled with the platform's OK text. */
		public a a(DialogInterface.OnClickListener listener)
		{
			positiveListener = listener;
			return this;
		}

		/** Adds the negative button, labelled with the platform's Cancel text. */
		public a b(DialogInterface.OnClickListener listener)
		{
			negativeListener = listener;
			return this;
		}

		/** Sets the listener called when the dialog is cancelled. */
		public a a(DialogInterface.OnCancelListener listener)
		{
			cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public c b()
		{
			c dialog = new c(context);
			if (message != null)
			{
				dialog.setMessage(message);
			}
			if (view != null)
			{
				dialog.setView(view);
			}
			if (positiveListener != null)
			{
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null)
			{
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			// The dialog is cancelable, so a touch outside cancels it too, as AlertDialog.Builder sets it.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
