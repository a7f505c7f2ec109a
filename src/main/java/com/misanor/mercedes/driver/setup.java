/*
 * Lets the driver pick one of three routing choices from checkboxes that behave like a radio
 * group. onCreate ticks the box that matches the static Routing_App. Ticking any box clears the
 * other two, saves the choice under the Routing_App key through the shared editor, updates the
 * static field and closes the screen.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class setup extends Activity {
    CheckBox chkGoogle, chkSygic, chkDontPanic;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setups);

        chkGoogle = (CheckBox) findViewById(R.id.chkGoogle);
        chkSygic = (CheckBox) findViewById(R.id.chkSygic);
        chkDontPanic = (CheckBox) findViewById(R.id.chkDontPanic);

        // Listeners are attached before the boxes are ticked, but setChecked does not fire an
        // OnClickListener. Restoring the saved choice therefore neither saves again nor closes the
        // screen.
        addListenerOnChkSygic();
        addListenerOnChkGoogle();
        addListenerOnChkDontPanic();
        // A stored value that matches none of the three leaves all boxes clear.
        if (MercedesMain.Routing_App.equals("Google")) {
            chkGoogle.setChecked(true);
        }
        if (MercedesMain.Routing_App.equals("Sygic")) {
            chkSygic.setChecked(true);
        }
        if (MercedesMain.Routing_App.equals("DontPanic")) {
            chkDontPanic.setChecked(true);
        }
    }

    public void addListenerOnChkDontPanic(){
        chkDontPanic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unticking a box does nothing, so the stored choice stays until another box is
                // ticked.
                if(((CheckBox)v).isChecked()){
                    Toast.makeText(setup.this, "DontPanic", Toast.LENGTH_LONG).show();
                    chkGoogle.setChecked(false);
                    chkSygic.setChecked(false);
                    MercedesMain.editor.putString("Routing_App","DontPanic");
                    // commit() writes the preference synchronously before the static field is
                    // changed and the screen closes.
                    MercedesMain.editor.commit();
                    MercedesMain.Routing_App="DontPanic";
                    finish();
                }
            }
        });

    }
    public void addListenerOnChkSygic(){
        chkSygic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the other two listeners, using this box's value.
                if(((CheckBox)v).isChecked()){
                    Toast.makeText(setup.this, "Sygic", Toast.LENGTH_LONG).show();
                    chkGoogle.setChecked(false);
                    chkDontPanic.setChecked(false);
                    MercedesMain.editor.putString("Routing_App","Sygic");
                    MercedesMain.editor.commit();
                    MercedesMain.Routing_App="Sygic";
                    finish();
                }
            }
        });

    }

    public void addListenerOnChkGoogle() {
        chkGoogle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the other two listeners, using this box's value.
                if(((CheckBox)v).isChecked()){
                    Toast.makeText(setup.this, "Google", Toast.LENGTH_LONG).show();
                    chkSygic.setChecked(false);
                    chkDontPanic.setChecked(false);
                    MercedesMain.editor.putString("Routing_App","Google");
                    MercedesMain.editor.commit();
                    MercedesMain.Routing_App="Google";
                    finish();
                }

            }
        });

    }
}
