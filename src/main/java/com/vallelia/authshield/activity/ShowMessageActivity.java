/*
 * Displays a notification's title and body, taken from the "Notification_Details" extra, a JSON
 * string with "title" and "body" keys. onCreate and onNewIntent both hand off to bundleLogic, so a
 * repeated launch with a new intent replaces the text.
 */
package com.vallelia.authshield.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;

public class ShowMessageActivity extends AppCompatActivity
{
	TextView tv_showMesasage,tv_title;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showmessage);
        tv_showMesasage=findViewById(R.id.tv_showmessage);
        tv_title=findViewById(R.id.tv_showmessage_title);
        bundleLogic();
    }
    
    @Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent); 
		setIntent(intent);
		bundleLogic();
	}	
	/**
	 * Missing or non-JSON details throw inside the try and leave the text views as they were; the
	 * stack trace prints only when MyConstant.isPrintException is set.
	 */
	private void bundleLogic()
	{
		if(getIntent().hasExtra("Notification_Details"))
		{
			try {
				String Notification_Details = getIntent().getStringExtra("Notification_Details");
				JSONObject jsonObject=new JSONObject(Notification_Details);
				String title=jsonObject.getString("title");
				String body=jsonObject.getString("body");
				if(Notification_Details!=null)
				{
					tv_showMesasage.setText(body);
					tv_title.setText(title);
				}
			}catch (Exception e)
			{
				if(MyConstant.isPrintException)
				e.printStackTrace();
			}
		}
	}
	
    
}
