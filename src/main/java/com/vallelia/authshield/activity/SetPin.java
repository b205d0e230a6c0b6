/*
 * Collects a four-digit passcode in one of two modes, chosen by the boolean SETPIN_KEY extra. In
 * set mode two PinViews must hold the same number; its SHA256 hash from CryptLib is stored under
 * PASS_KEY before the activity returns RESULT_OK. In check mode one PinView is hashed and compared
 * with the stored hash, wrong entries are counted in the preferences, and a lockout blocks further
 * tries for a while. Typing the fourth digit triggers the hidden btn_one through performClick, so
 * onClick runs validatePin and then the save or the check. Each result Intent carries the mode
 * back under SETPIN_KEY.
 */
package com.vallelia.authshield.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaos.view.PinView;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

public class SetPin extends AppCompatActivity implements View.OnClickListener
{
	public static final int SETPINREQUESTCODE=454;
	public static final int CHECKPINREQUESTCODE=455;
	public static final int FINGASKREQUESTCODE=75;
	public static final int CHECKPINREQUESTCODEFORFINGER=111;
	public static final int CHECKPINTOSET=145;
	/**
	 * Serves both as the Intent extra that picks the mode and as the preference that records that
	 * a passcode exists.
	 */
	public static String SETPIN_KEY = "setPin";
	/**
	 * Preference key under which the hash of the passcode is stored, not the digits themselves.
	 */
	public static String PASS_KEY = "passkey";
	/**
	 * Check mode refuses entries for WAITMILLIS once MAXTRY wrong passcodes were entered. The count
	 * and the time the limit was reached are kept in the preferences, so recreating the activity
	 * does not reset them; a correct passcode clears them.
	 */
	public static int MAXTRY=5;
	/**
	 * 30 000 ms, measured with SystemClock.elapsedRealtime().
	 */
	public static long WAITMILLIS=30*1000;
	/**
	 * Both values are kept as strings; an empty string means no count or no lock.
	 */
	private static final String TRIES_KEY="pinTries", LOCKED_AT_KEY="pinLockedAt";
	/**
	 * Mode flag, true for set and false for check, taken from the intent in bundleLogic.
	 */
	boolean showsetPin=false;
	/**
	 * Reloaded from TRIES_KEY on every check, so this field only carries the count within a single
	 * click.
	 */
	int tryPin=0;
   
	private PinView mSetPinView;
	private TextView mTxtIncorrectPin;
	private TextView mTxtNotMatch;

	private  PinView mCnfPinView;
	private Animation mShakeAnim;

	LinearLayout ll_one,ll_two;
	Button btn_one;
	TextView tv_one,tv_two,tv_head;
	EditText et_four,et_three,et_two,et_one;
	EditText et_four_confirm,et_three_confirm,et_two_confirm,et_one_confirm;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pinview);
        tv_one=findViewById(R.id.tv_one);
        tv_two=findViewById(R.id.tv_two);
        ll_one=findViewById(R.id.ll_one);
        ll_two=findViewById(R.id.ll_two);
        
        tv_head=findViewById(R.id.txt_head_text);

        mShakeAnim= AnimationUtils.loadAnimation(this,R.anim.shake);

        mSetPinView=findViewById(R.id.pinView_set);
        mCnfPinView=findViewById(R.id.pinView_cinfirm);

        mTxtIncorrectPin=findViewById(R.id.txt_inccorect);
        mTxtNotMatch=findViewById(R.id.txt_not_match);

        // In set mode, four digits in the first view move focus to the confirmation view; in check
        // mode, four digits submit at once. btn_one is looked up further down in onCreate, before
        // the user can type.
        mSetPinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(showsetPin)
            {
                if(s.length()==4)
                {
                    mCnfPinView.requestFocus();
                }
            }
            else
            {
                if(s.length()==4)
                {
                    mCnfPinView.requestFocus();
                    btn_one.performClick();
                }
            }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Submits on the fourth confirmation digit; in check mode this view's row is hidden.
        mCnfPinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()==4)
                {
                    btn_one.performClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_one=findViewById(R.id.btn_one);
        btn_one.setOnClickListener(this);
        bundleLogic();
    }

    /**
     * Only set mode is checked: each view needs at least three characters that parse as an
     * integer, and the two must be equal; check mode always passes. Example: "1234" and "1243"
     * fail the last test, which clears the confirmation view and shows the mismatch text.
     */
    private boolean validatePin()
    {
        if(showsetPin)
        {
            if(mSetPinView.getText().toString().isEmpty() || mSetPinView.getText().length()<3)
            {
                mSetPinView.setAnimation(mShakeAnim);
                mSetPinView.requestFocus();
                return false;
            }
            if(!isInteger(mSetPinView.getText().toString()))
            {
                Toast.makeText(SetPin.this,"Set Integer Pin",Toast.LENGTH_SHORT).show();
                mSetPinView.requestFocus();

                return false;
            }
            if(mCnfPinView.getText().toString().isEmpty() || mCnfPinView.getText().length()<3)
            {
                mCnfPinView.requestFocus();
                mCnfPinView.setAnimation(mShakeAnim);
                return false;
            }
            if(!isInteger(mCnfPinView.getText().toString()))
            {
                mCnfPinView.setAnimation(mShakeAnim);
                mCnfPinView.requestFocus();
                return false;
            }
            if(!mSetPinView.getText().toString().equals(mCnfPinView.getText().toString()))
            {
                mCnfPinView.setAnimation(mShakeAnim);
                mCnfPinView.setText("");
                mTxtNotMatch.setVisibility(View.VISIBLE);
                return false;
            }
        }
                return true;
    }

    /**
     * Integer.parseInt decides: "0123" passes and "12a4" fails, since any parse exception yields
     * false.
     */
    private boolean isInteger(String integer)
    {
        try
        {
            Integer.parseInt(integer);
            return true;
        }catch (Exception e){}
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_one)
        {
            if(validatePin())
            {
                // Both modes read the first view; in set mode it was just shown to equal the
                // confirmation.
                String pin=mSetPinView.getText().toString();
                if(showsetPin)
                {
                    try
                    {
                        // Stores the hash, marks a passcode as set and switches the scanner
                        // preferences the same way MainActivity does after SETPINREQUESTCODE.
                        String hash = CryptLib.SHA256(pin, 32);
                        MyApplication.getInstance().saveSharedPrefString(SetPin.PASS_KEY, hash, SetPin.this);
                        MyApplication.getInstance().saveSharedPrefBool(SetPin.SETPIN_KEY, true,SetPin.this);
                        getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_btn_option), false).commit();
                        getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_popup), true).commit();
                        Intent pinI = new Intent();
                        pinI.putExtra(SETPIN_KEY, showsetPin);
                        setResult(RESULT_OK, pinI);
                        // finish() only schedules the close, so the keyboard can still be hidden
                        // afterwards.
                        finish();
                        hideKeyboard(this);
                    }catch (Exception e)
                    {
                        if(MyConstant.isPrintException)
                            e.printStackTrace();
                    }
                }
                else
                {
                    // A lock is active when LOCKED_AT_KEY holds a time and less than WAITMILLIS
                    // has passed since then. Example: locked at 100 000 ms and now 110 000 ms
                    // gives waited 10 000, so the entry is refused; from 130 000 ms on it is
                    // allowed.
                    String lockedAt=MyApplication.getInstance().getSharedPrefString(LOCKED_AT_KEY, SetPin.this);
                    // Time since boot; it restarts with the device, and a restart outlasts the wait.
                    long waited=lockedAt.isEmpty() ? WAITMILLIS : SystemClock.elapsedRealtime()-Long.parseLong(lockedAt);
                    // waited is negative when the stored time comes from before a restart, and the
                    // >= 0 test lets the entry through in that case.
                    if(waited>=0 && waited<WAITMILLIS)
                    {
                        MyApplication.getInstance().showToast(SetPin.this, "exceeded try limit! please try after some time.");
                        mSetPinView.setText("");
                        return;
                    }
                    String tries=MyApplication.getInstance().getSharedPrefString(TRIES_KEY, SetPin.this);
                    // After the wait the count starts again.
                    tryPin=lockedAt.isEmpty() && !tries.isEmpty() ? Integer.parseInt(tries) : 0;
                    try
                    {
                        String hash = CryptLib.SHA256(pin, 32);
                        String oldpin=MyApplication.getInstance().getSharedPrefString(SetPin.PASS_KEY, SetPin.this);
                        if(hash.equalsIgnoreCase(oldpin))
                        {
                            // A correct passcode clears both the count and the lock.
                            saveTries("", "");
                            mTxtIncorrectPin.setVisibility(View.GONE);
                            Intent pinI=new Intent();
                            pinI.putExtra(SETPIN_KEY, showsetPin);
                            setResult(RESULT_OK, pinI);
                            finish();
                            hideKeyboard(this);
                        }
                        else
                        {
                            tryPin++;
                            // Example: TRIES_KEY "4" with no lock loads tryPin 4; a wrong entry
                            // makes it 5, which reaches MAXTRY and stores the current time as the
                            // lock. The first wrong entry after the wait saves "1" and clears the
                            // lock.
                            saveTries(String.valueOf(tryPin), tryPin>=MAXTRY ? String.valueOf(SystemClock.elapsedRealtime()) : "");
                            mTxtIncorrectPin.setVisibility(View.VISIBLE);
                            mSetPinView.setAnimation(mShakeAnim);
                            mSetPinView.requestFocus();
                            mSetPinView.setText("");
                        }
                    }catch (Exception e)
                    {
                        if(MyConstant.isPrintException)
                            e.printStackTrace();
                    }
                }

            }
        }

    }



    /**
     * Writes the count and the lock time as a pair; an empty string clears either one.
     */
    private void saveTries(String tries, String lockedAt)
    {
        MyApplication.getInstance().saveSharedPrefString(TRIES_KEY, tries, SetPin.this);
        MyApplication.getInstance().saveSharedPrefString(LOCKED_AT_KEY, lockedAt, SetPin.this);
    }

    /**
     * Reached when SetPin is restarted with SINGLE_TOP while already in the task, as
     * MainActivity.setPinLaunch does; the new intent replaces the old one so that bundleLogic
     * reads the new mode.
     */
    @Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent); 
		setIntent(intent);
		bundleLogic();
	}	
    
	/**
	 * Hides both rows and the button before reading the mode; an intent without SETPIN_KEY leaves
	 * everything hidden and showsetPin at its previous value.
	 */
	private void bundleLogic()
	{
	      ll_one.setVisibility(View.GONE);
	      ll_two.setVisibility(View.GONE);
	      btn_one.setVisibility(View.GONE);

		if(getIntent().hasExtra(SETPIN_KEY))
		{
			showsetPin=getIntent().getBooleanExtra(SETPIN_KEY, false);
			if(showsetPin)
			{
				showSetPin(true);
			}
			else
			{
				showSetPin(false);
			}
		}
	}
	/**
	 * true shows both rows, with a heading of Update or Set depending on whether a passcode is
	 * already stored; false shows only the first row. btn_one stays hidden in both cases because
	 * the text watchers click it.
	 */
	private void showSetPin(boolean flag) 
	{
		if(flag)
		{
            ll_one.setVisibility(View.VISIBLE);
            ll_two.setVisibility(View.VISIBLE);
            btn_one.setVisibility(View.GONE);
			if(MyApplication.getInstance().getSharedPrefBool(SETPIN_KEY, SetPin.this))
			{
				tv_head.setText("Update your passcode");
			}
			else
			{
				tv_head.setText("Set your passcode");
			}
            tv_one.setText("Enter your new passcode");
            tv_two.setText("Re-enter your new passcode");
		}
		else
		{
			ll_one.setVisibility(View.VISIBLE);
            ll_two.setVisibility(View.GONE);
            btn_one.setVisibility(View.GONE);
            // In check mode the heading is the same whichever way this test goes.
            if(MyApplication.getInstance().getSharedPrefBool(SETPIN_KEY, SetPin.this))
            {
                tv_head.setText("Confirm  passcode");
            }
            else
            {
                tv_head.setText("Confirm  passcode");
            }
            tv_one.setText("Enter your passcode");
            tv_two.setText("Re-enter your new passcode");
		}
	}
    
    private boolean checkValidation()
    {
    	if(showsetPin)
    	{
    		if((et_one.getText().toString().isEmpty() || et_two.getText().toString().isEmpty() || et_three.getText().toString().isEmpty() || et_four.getText().toString().isEmpty()))
    		{
    			MyApplication.getInstance().showToast(SetPin.this, "Please set pin first!");
    			return false;
    		}
    		if((et_one_confirm.getText().toString().isEmpty() || et_two_confirm.getText().toString().isEmpty() || et_three_confirm.getText().toString().isEmpty() || et_four_confirm.getText().toString().isEmpty()))
    		{
    			MyApplication.getInstance().showToast(SetPin.this, "Please confirm pin first!");
    			return false;
    		}
    		if((!et_one.getText().toString().equalsIgnoreCase(et_one_confirm.getText().toString()) || !et_two.getText().toString().equalsIgnoreCase(et_two_confirm.getText().toString()) || !et_three.getText().toString().equalsIgnoreCase(et_three_confirm.getText().toString()) || !et_four.getText().toString().equalsIgnoreCase(et_four_confirm.getText().toString())))
    		{
    			MyApplication.getInstance().showToast(SetPin.this, "Pin mismatch!");
    			return false;
    		}
    	    		
    	}
    	else
    	{
    		if(et_one.getText().toString().isEmpty() || et_two.getText().toString().isEmpty() || et_three.getText().toString().isEmpty() || et_four.getText().toString().isEmpty())
    		{
    			MyApplication.getInstance().showToast(SetPin.this, "Please enter pin!");
    			return false;
    		}
    	}
		return true;
    	
    }   
    /**
     * Leaving by back returns RESULT_CANCELED with the mode; MainActivity's onActivityResult acts
     * only on RESULT_OK.
     */
    @Override
    public void onBackPressed()
    {
    	Intent pinI=new Intent();
    	pinI.putExtra(SETPIN_KEY, showsetPin);
    	setResult(RESULT_CANCELED,pinI);
    	finish();
        hideKeyboard(this);
    }

    /**
     * Hides the soft keyboard using the focused view's window token, falling back to a new
     * unattached View when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();

        if (v == null) {
            v = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
}
