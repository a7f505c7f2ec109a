/*
 * Shows a screen whose text is whatever the static banner_message holds when onCreate runs. Later
 * changes to the string appear only if banner_text is updated directly. Cancel closes the screen.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class banner extends Activity
{
    public static TextView banner_text;
    public static String banner_message = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        banner_text = (TextView) findViewById(R.id.banner_text);
        banner_text.setText(banner_message);

    }
	public void Cancel(View view)
	{
		finish();
	}
    

}
