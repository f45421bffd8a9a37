/*
 * Shows an error as a dialog with a summary line, a details area and an OK button that dismisses
 * it. The constructor sets the content view first, because the setters look up their text views in
 * that layout.
 */
package com.torbetec.android.basis;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialog extends Dialog {
    private class DismissListener implements View.OnClickListener {
        public void onClick(View v) {
            dismiss();
        }
    }

    /**
     * Resolves the string resource through the dialog's context, then shares the text setter
     * below.
     */
    public void setSummary (int resId) {
        setSummary(getContext().getResources().getString(resId));
    }

    public void setSummary (CharSequence summary) {
        ((TextView)findViewById(R.id.error_summary)).setText(summary);
    }

    public void setDetails (int resId) {
        setDetails(getContext().getResources().getString(resId));
    }

    public void setDetails (CharSequence details) {
        ((TextView)findViewById(R.id.error_details)).setText(details);
    }

    public ErrorDialog (Context context) {
        super(context);
        setContentView(R.layout.error_dialog);
        ((Button)findViewById(R.id.error_button_ok)).setOnClickListener(new DismissListener());
    }
}
