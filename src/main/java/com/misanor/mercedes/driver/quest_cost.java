/*
 * Collects an amount in poso and sends it through send_poso, along with the pay_by_pos checkbox as
 * a 0/1 flag. Neither Back nor a touch outside the window closes the screen; only a sent amount
 * calls finish(). Amounts above 50 or below 3.20 first go through a yes/no confirmation dialog.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class quest_cost extends Activity {

    Button send_pay;
    CheckBox pay_by_pos;
    EditText poso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_quest_cost);
        // Stops a touch outside the window from dismissing the screen when it is shown as a
        // dialog.
        setFinishOnTouchOutside(false);
        poso=(EditText)findViewById(R.id.poso);
        pay_by_pos = (CheckBox)findViewById(R.id.pay_by_pos);
        send_pay=(Button)findViewById(R.id.send_pay);
        // MoneyTextWatcher is given the same field it watches.
        poso.addTextChangedListener(new MoneyTextWatcher(poso));
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen
    }
    /**
     * Does nothing while the field is empty. For example, 60 is above 50 and 2.50 is below 3.20,
     * so both ask for confirmation, while 10 is sent at once with finish().
     */
    public void poso_yes(View v) {
        String pay_by_poss = "0";
        if (poso.getText().length() > 0) {
            if (pay_by_pos.isChecked()) {
                pay_by_poss = "1";
            }
            // Amounts outside the usual range need confirmation before sending
            if ((Double.parseDouble(poso.getText().toString()) > 50) || (Double.parseDouble(poso.getText().toString()) < 3.20)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Επιβεβαίωση");
                builder.setMessage("Είναι σωστό το ποσό " + poso.getText().toString() + "€");
                // Copied into a final local so the anonymous listener can capture it.
                final String finalPay_by_poss = pay_by_poss;
                builder.setPositiveButton("NAI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MercedesMain.send_poso(poso.getText().toString(), finalPay_by_poss);
                        dialog.dismiss();
                        finish();
                    }
                });

                // Declining only closes the dialog; the amount stays in the field for editing, and
                // the screen stays open.
                builder.setNegativeButton("OXI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                MercedesMain.send_poso(poso.getText().toString(), pay_by_poss);
                finish();
            }


        }
    }

}
