/*
 * A simple title-and-message dialog with one OK button that closes it. Constructing the dialog
 * also shows it, so callers do not call show().
 */
package com.obdatra.app.UI.General.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdatra.app.R;

/**
 * The custom class to display dialogs
 */
public class GeneralDialog extends Dialog{
    private Context context;
    private TextView txtTitle, txtMessage;
    private Button btnOk;

    public GeneralDialog(Context context, String title, String message){
        super(context);
        this.context = context;
        // Android requires window features to be requested before content is set, so this call
        // must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_dialog);

        this.txtTitle = (TextView)findViewById(R.id.txtDialogGeneralTitle);
        this.txtMessage = (TextView)findViewById(R.id.txtDialogGeneralMessage);
        this.btnOk = (Button)findViewById(R.id.btnDialogGeneralOk);

        // Tapping outside the dialog does not close it, so the user has to press OK or use the
        // back key.
        setCanceledOnTouchOutside(false);

        txtTitle.setText(title);
        txtMessage.setText(message);

        // The dialog is shown before the OK listener is attached, which works because the click
        // can only be handled after the constructor returns.
        show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
