/*
 * Fills a vertical panel that describes one sleep stage: optional intro text, an icon, a title and
 * numbered bullet rows, all looked up through SleepStageMapper from the stage name. The
 * constructor builds the reusable child views once. setBulletPointsText clears the layout and adds
 * them back with new content, plus newly inflated bullet rows, so each call replaces the previous
 * stage.
 */
package com.torbetec.android.basis.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.SleepStageMapper;

public class SleepModalLayout extends LinearLayout {

    private BasisTextView introView;
    private ImageView iconView;
    private BasisTextView titleView;
    private ShapeDrawable circleDrawable;
    /**
     * One LayoutParams instance is shared by the intro, icon and title views, so a margin change
     * here affects all three.
     */
    private LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

    public SleepModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Margins are in pixels: 14 above and 14 below each of those three views.
        params.setMargins(0, 14, 0, 14);

        // The layout's own attributes are passed on, so the text views load their font from the
        // same XML.
        introView = new BasisTextView(context, attrs);
        introView.setLayoutParams(params);
        introView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        float introSize = getResources().getDimension(R.dimen.sleep_textsize);
        introView.setTextSize(TypedValue.COMPLEX_UNIT_PX, introSize);
        introView.setTextColor(getResources().getColor(R.color.brown_text));

        // Create the icon view
        iconView = new ImageView(context);
        iconView.setLayoutParams(params);

        // Create the title text shown below the icon
        titleView = new BasisTextView(context, attrs);
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        float titleSize = getResources().getDimension(R.dimen.sleep_textsize);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleView.setTextColor(getResources().getColor(R.color.grey_text));

        // A single oval drawable serves as the background of every bullet number, so all circles
        // share one color.
        circleDrawable = new ShapeDrawable(new OvalShape());
    }

    public void setBulletPointsText(String sleepType) {
        // Removing all children first lets the same view objects be added again without failing
        // because they already have a parent.
        this.removeAllViews();

        // Add the intro text
        if (!sleepType.equals("interruption")) {
            // The interruption stage gets no intro text; every other stage shows its summary,
            // rendered as HTML.
            String introHtml = getResources().getString(SleepStageMapper.getSleepSummary(sleepType));
            introView.setText(Html.fromHtml(introHtml));

            this.addView(introView);
        }

        // Add in the sleep icon
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), SleepStageMapper.getSleepIcon(sleepType));
        iconView.setImageBitmap(iconBitmap);
        this.addView(iconView);

        // Add the title text
        titleView.setText(getResources().getString(SleepStageMapper.getSleepBulletTitle(sleepType)));
        this.addView(titleView);

        // Set the background color
        int bgColor = SleepStageMapper.getSleepColor(sleepType);
        // Set up drawables
        circleDrawable.getPaint().setColor(getResources().getColor(bgColor));

        // Add the bullets
        String[] bullets = getResources().getStringArray(SleepStageMapper.getSleepBulletsArray(sleepType));
        // Rows are inflated with this layout as parent for their layout params but are not
        // attached; each is then added explicitly.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Bullets are numbered from 1 in array order, so the third string gets 3.
        for (int i = 0; i < bullets.length; i++) {
            // Add the views about the selected item to the list
            View view = inflater.inflate(R.layout.sleep_modal_bullet, this, false);
            // Add a corresponding number in a circle
            BasisTextView circleNumber = (BasisTextView) view.findViewById(R.id.circle_number);
            circleNumber.setText(String.valueOf(i + 1));
            // Each circle uses the shared drawable, colored above for this stage.
            circleNumber.setBackground(circleDrawable);
            // Update the text
            BasisTextView bulletText = (BasisTextView) view.findViewById(R.id.bullet_text);
            bulletText.setText(bullets[i]);
            // Add the view to the layout
            this.addView(view);
        }

    }
}
