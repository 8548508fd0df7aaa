/*
 * Shows a text overlay on top of an activity. It is built from a full-screen layout added in the
 * constructor and stays hidden until setTextViewVisible(true). All views live in static fields, so
 * the activity of the most recently constructed instance owns them. setTextViewMargins builds the
 * scroll view and text views on first use, and the text setters use those views, so the margins
 * call has to come first. Every view change runs through runOnUiThread.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressLint("InlinedApi")
public class GSLogView
{
    private static Context mContext;
    
    private static ScrollView mScrollView;
    private static TextView mTextView;
    private static EditText mEditText;
    private static RelativeLayout mRelativeLayout;

    public GSLogView(final Activity activity)
    {
        mContext = activity;
        // A new instance starts from no views, so the first text call builds them in this activity.
        mScrollView = null;
        mTextView = null;
        mEditText = null;
        
        mRelativeLayout = new RelativeLayout(mContext);
        // The layout is added over the existing content and matches the parent, so the margins set
        // later place the scroll view relative to the whole content area. GONE keeps it from
        // taking space or touches until it is shown.
        activity.addContentView(mRelativeLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.setVisibility(View.GONE);
    }
    
    private static void setTextViewMargins(final int left, final int top, final int right, final int bottom)
    {
        // Each of these methods returns early if no constructor has run, because the layout is
        // still null then.
        if(mRelativeLayout == null)
            return;
        
        Activity origContext = (Activity)mContext;
        origContext.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                if(mTextView == null)
                {
                    mScrollView = new ScrollView(mContext);
                    mTextView = new TextView(mContext);
                    mTextView.setTextColor(0xFFFFFFFF);
                    mTextView.setTextSize(12);
                    mRelativeLayout.addView(mScrollView);
                }
                if(mEditText == null)
                {
                    mEditText = new EditText(mContext);
                    mEditText.setBackgroundColor(0x00000000);
                    mEditText.setTextColor(0xFFFFFFFF);
                    mEditText.setTextSize(12);
                    // The EditText is the child placed in the scroll view. It has a transparent
                    // background, with white text at size 12 to match the TextView settings.
                    mScrollView.addView(mEditText);
                }
                // The scroll view was added to a RelativeLayout, so its layout params are
                // RelativeLayout params and the cast holds. Setting them again applies the new
                // margins.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mScrollView.getLayoutParams();
                rlp.setMargins(left, top, right, bottom);
                mScrollView.setLayoutParams(rlp);
            }
        });
            
    }
    private static void setTextViewText(final String textString)
    {
        if(mRelativeLayout == null)
            return;
        Activity origContext = (Activity)mContext;
        origContext.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                mTextView.setText(textString);
                mEditText.setText(textString);
            }
        });
    }
    private static void setTextViewAppendText(final String textString)
    {
        if(mRelativeLayout == null)
            return;
        Activity origContext = (Activity)mContext;
        origContext.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                mTextView.append(textString);
                mEditText.append(textString);
            }
        });
    }
    private static void setTextViewVisible(final boolean visible)
    {
        if(mRelativeLayout == null)
            return;
        Activity origContext = (Activity)mContext;
        origContext.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                mRelativeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
