/*
 * Three-way selector for gallery, photo and video modes, inflated from a layout with one TextView
 * per mode. A tap restyles the views and then passes the mode's index to the registered callback.
 * The chosen view gets black text on the round background, and the others get white text on a
 * transparent one. The first selection comes from the shared device info rather than from a tap,
 * so no callback fires for it.
 */
package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.qualetor.kycamera.R;
import io.qualetor.kycamera.Utils.CommonUtil;

public class ButtonGroup extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "ButtonGroup";

    public interface ButtonClickCallBack {
        void clickButtonWithIndex(int index);
    }

    private TextView mGalleryTextView;
    private TextView mPhotoTextView;
    private TextView mVideoTextView;

    private Context mContext;

    private ButtonClickCallBack callBack;

    public ButtonGroup(Context context) {
        super(context);
    }

    public ButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor inflates the layout and looks up the three views. The one- and
        // three-argument constructors leave them null, so the styling methods and clicks need this
        // constructor.
        LayoutInflater.from(context).inflate(R.layout.button_group, this);
        mGalleryTextView = findViewById(R.id.button_group_gallery);
        mPhotoTextView = findViewById(R.id.button_group_photo);
        mVideoTextView = findViewById(R.id.button_group_video);
        mGalleryTextView.setOnClickListener(this);
        mVideoTextView.setOnClickListener(this);
        mPhotoTextView.setOnClickListener(this);
        // equals(1) compares against a boxed Integer, so only an Integer value of 1 selects photo.
        // Any other value, including a String "1" or a Long 1, selects video.
        if (CommonUtil.getInstance().deviceInfo.get("mediaType").equals(1)) {
            photoClick();
        } else {
            videoClick();
        }
    }

    public ButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Index: 0 = gallery, 1 = photo, 2 = video
        if (id == R.id.button_group_gallery) {
            galleryClick();
            // callBack is used without a null check, so setButtonGroupClickCallBack must run
            // before the first tap.
            callBack.clickButtonWithIndex(0);
        } else if (id == R.id.button_group_photo) {
            photoClick();
            callBack.clickButtonWithIndex(1);
        } else if (id == R.id.button_group_video) {
            videoClick();
            callBack.clickButtonWithIndex(2);
        }
    }

    public void galleryClick() {
        mGalleryTextView.setTextColor(Color.BLACK);
        mPhotoTextView.setTextColor(Color.WHITE);
        mVideoTextView.setTextColor(Color.WHITE);
        mGalleryTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mPhotoTextView.setBackgroundColor(Color.BLACK);
        mVideoTextView.setBackgroundColor(Color.BLACK);

        // setBackgroundColor has already replaced any round drawable left from an earlier
        // selection with a plain color drawable. Alpha 0 makes that drawable fully transparent, so
        // only the selected view shows a visible background.
        mPhotoTextView.getBackground().setAlpha(0);
        mVideoTextView.getBackground().setAlpha(0);
    }

    /**
     * Same restyling as galleryClick, with photo as the selected view. videoClick below does the
     * same for video.
     */
    public void photoClick() {
        mPhotoTextView.setTextColor(Color.BLACK);
        mGalleryTextView.setTextColor(Color.WHITE);
        mVideoTextView.setTextColor(Color.WHITE);
        mPhotoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mGalleryTextView.setBackgroundColor(Color.BLACK);
        mVideoTextView.setBackgroundColor(Color.BLACK);

        mGalleryTextView.getBackground().setAlpha(0);
        mVideoTextView.getBackground().setAlpha(0);
    }

    public void videoClick() {
        mVideoTextView.setTextColor(Color.BLACK);
        mGalleryTextView.setTextColor(Color.WHITE);
        mPhotoTextView.setTextColor(Color.WHITE);
        mVideoTextView.setBackground(getResources().getDrawable(R.drawable.round_backgroud, null));
        mGalleryTextView.setBackgroundColor(Color.BLACK);
        mPhotoTextView.setBackgroundColor(Color.BLACK);

        mGalleryTextView.getBackground().setAlpha(0);
        mPhotoTextView.getBackground().setAlpha(0);
    }

    public void setButtonGroupClickCallBack(ButtonClickCallBack callback) {
        this.callBack = callback;
    }
}
