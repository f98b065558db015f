/*
 * Title bar holding a back button, a rotate button and a title text, all inflated from a layout.
 * Its setters only forward listeners and text to those child views.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.qualetor.kycamera.R;

public class HeaderView extends RelativeLayout{
    private static final String TAG = "HeaderView";

    private TextView mTitle;
    private ImageView mBackBtn;
    private ImageView mRotaBtn;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The setters rely on the views found here. The one- and three-argument constructors do
        // not inflate the layout, so they leave these fields null.
        LayoutInflater.from(context).inflate(R.layout.header_view, this);
        mTitle = findViewById(R.id.headerView_title);
        mBackBtn = findViewById(R.id.headerView_back);
        mRotaBtn = findViewById(R.id.rotaBtn);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    public void setBackBtnClickListener(View.OnClickListener listener) {
        mBackBtn.setOnClickListener(listener);
    }

    public void setRotaButtonClickListener(View.OnClickListener listener) {
        mRotaBtn.setOnClickListener(listener);
    }

    public void setHeaderTitle(String title) {
        mTitle.setText(title);
    }
}
