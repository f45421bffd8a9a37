/*
 * Builds a title-less dialog that explains one sleep metric and how it compares with a trend
 * average. The constructor inflates the layout and wires the close button, and bind then fills
 * every view, so bind must run after construction and before the dialog is shown. bind styles the
 * header and texts through SleepStageMapper, then calls updateTrendRows. updateTrendRows rounds
 * the matching trend value and shows it in either the main or the sub-metric trend row, with an
 * arrow chosen by comparing it to the passed integer value.
 */
package com.torbetec.android.basis;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.SleepStageMapper;
import com.torbetec.android.basis.view.SleepModalLayout;
import com.torbetec.android.basis.web.data.WebSleepTrend;

import java.text.DecimalFormat;

/** Explain a sleep metric used in the sleep modals. */
public class SleepMetricDialog extends Dialog {

    /**
     * requestWindowFeature has to run before setContentView, because Android rejects window
     * feature requests once content has been added.
     */
    public SleepMetricDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sleep_metric_description);

        final ImageButton btnClose = (ImageButton) findViewById(R.id.sleep_description_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Picks the trend field from the key, rounds it, and shows at most one trend row. If trend,
     * its content or its sleep block is null, every trend view stays hidden.
     */
    private void updateTrendRows(final WebSleepTrend trend, final String sleepMetricInfoKey, final int sleepMetricInfoValue) {
        final ImageView arrowImage = (ImageView) this.findViewById(R.id.trend_metric_arrow);
        final TextView modalTextView = (TextView) this.findViewById(R.id.trend_metric_text);
        ImageView arrowTrendImage = (ImageView) this.findViewById(R.id.trend_submetric_arrow);
        TextView trendTextView = (TextView) this.findViewById(R.id.trend_submetric_text);

        // Initially hide all the views. Each metric has its own trend row.
        arrowImage.setVisibility(View.GONE);
        modalTextView.setVisibility(View.GONE);
        arrowTrendImage.setVisibility(View.GONE);
        trendTextView.setVisibility(View.GONE);
        // Resetting all rows, including this extra line, on each call keeps a later bind with a
        // different key from leaving an earlier row visible.
        this.findViewById(R.id.sleep_interruptions_bottom_text).setVisibility(View.GONE);

        // At most one fraction digit, and no trailing zero, so 2.0 prints as "2".
        final DecimalFormat df = new DecimalFormat("#.#");
        String value = null;
        // Stays 0 and value stays null when no key branch matches, but then both row references
        // are nulled so nothing is shown.
        float metric = 0;
        if (trend != null && trend.content != null && trend.content.sleep != null) {
            // equals is called on the key, so it must be non-null once sleep trend data is
            // present.
            if (sleepMetricInfoKey.equals("modal_quality") && trend.content.sleep.quality != null) {
                // Rounds to a whole number, for example 72.6 becomes 73, and that rounded value is
                // both printed and compared.
                metric = Math.round(trend.content.sleep.quality.floatValue());
                value = String.format(this.getContext().getResources()
                        .getString(R.string.sleep_benchmark_quality), (int)metric);
                // Quality and duration use the main trend row.
                arrowTrendImage = arrowImage;
                trendTextView = modalTextView;
            } else if (sleepMetricInfoKey.equals("modal_duration") && trend.content.sleep.minutes != null) {
                metric = Math.round(trend.content.sleep.minutes.floatValue());
                value = String.format(this.getContext().getResources()
                        .getString(R.string.sleep_benchmark_duration), DateUtils.formatDurationMinutes((int)metric));
                arrowTrendImage = arrowImage;
                trendTextView = modalTextView;
            } else if (sleepMetricInfoKey.equals("toss_and_turn") && trend.content.sleep.toss_and_turn != null) {
                // Rounds to one decimal: 3.46 becomes 34.6, then 35, then 3.5. The text formats
                // the raw value with df instead, and these two figures may disagree at half-way
                // values. This row keeps the sub-metric views, as does interruption.
                metric = (float) (Math.round(trend.content.sleep.toss_and_turn.floatValue() * 10.0f) / 10.0);
                value = String.format(this.getContext().getResources()
                        .getString(R.string.sleep_benchmark_toss_turn), df.format(trend.content.sleep.toss_and_turn));
            } else if (sleepMetricInfoKey.equals("interruption") && trend.content.sleep.interruptions != null) {
                metric = (float) (Math.round(trend.content.sleep.interruptions.floatValue() * 10.0f) / 10.0);
                value = String.format(this.getContext().getResources()
                        .getString(R.string.sleep_benchmark_interruptions), df.format(trend.content.sleep.interruptions));
                // Show an extra line below the metric explanation.
                View interruptionsText = this.findViewById(R.id.sleep_interruptions_bottom_text);
                interruptionsText.setVisibility(View.VISIBLE);
            } else {
                // No trend data for this metric.
                arrowTrendImage = null;
                trendTextView = null;
            }

            // Trend arrow icon and description (ignored if no data).
            if (arrowTrendImage != null && trendTextView != null) {
                // Against an info value of 80, a quality of 73 shows the up arrow and a quality of
                // 85 the down arrow. For one-decimal metrics, equality needs a tenths digit of 0.
                if (metric < sleepMetricInfoValue) {
                    arrowTrendImage.setVisibility(View.VISIBLE);
                    arrowTrendImage.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
                    trendTextView.setVisibility(View.VISIBLE);
                    trendTextView.setText(value);
                } else if (metric > sleepMetricInfoValue) {
                    arrowTrendImage.setVisibility(View.VISIBLE);
                    arrowTrendImage.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
                    trendTextView.setVisibility(View.VISIBLE);
                    trendTextView.setText(value);
                } else {
                    // The arrow stays hidden here, because it was set to GONE at the start.
                    trendTextView.setVisibility(View.VISIBLE);
                    trendTextView.setText(this.getContext().getResources().getString(R.string.sleep_benchmark_same_as_average));
                }
            }
        }
    }

    /**
     * keyMetric and subMetric are shown as given and hidden when null. sleepMetricKey selects the
     * colour, titles, bullet points and trend field.
     */
    public void bind(String keyMetric, String subMetric, String sleepMetricKey, WebSleepTrend sleepTrend, int sleepMetricInfoValue) {
        // Transparent background.
        final Window window = this.getWindow();
        // With a transparent window background, only the inflated layout's own backgrounds are
        // drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // getSleepColor returns a colour resource id, which getColor turns into the colour used
        // for the bar, subtitle and key metric.
        final int color = this.getContext().getResources().getColor(SleepStageMapper.getSleepColor(sleepMetricKey));

        // Colour bar for title and subtitle.
        View colorBar = this.findViewById(R.id.sleep_metric_colorbar);
        colorBar.setBackgroundColor(color);

        // Sleep metric title.
        final TextView titleText = (TextView) this.findViewById(R.id.sleep_metric_title);
        titleText.setText(SleepStageMapper.getSleepModalTitle(sleepMetricKey));

        // Sleep metric subtitle.
        final TextView subtitleText = (TextView) this.findViewById(R.id.sleep_metric_subtitle);
        // The subtitle appears only for keys that isRestorative accepts, and it takes the metric
        // colour.
        if (SleepStageMapper.isRestorative(sleepMetricKey)) {
            subtitleText.setText(SleepStageMapper.getSleepRefreshTitle(sleepMetricKey));
            subtitleText.setTextColor(color);
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        // Sleep metric explanation.
        final TextView metricExplain = (TextView) this.findViewById(R.id.sleep_metric_info);
        if (SleepStageMapper.showsMetricInfo(sleepMetricKey)) {
            metricExplain.setText(SleepStageMapper.getSleepMetricInfo(sleepMetricKey));
            metricExplain.setVisibility(View.VISIBLE);
        } else {
            metricExplain.setVisibility(View.GONE);
        }

        // Main and minor sleep metric values.
        final TextView keyMetricText = (TextView) this.findViewById(R.id.sleep_keymetric);
        if (keyMetric != null) {
            keyMetricText.setTextColor(color);
            keyMetricText.setText(keyMetric);
            keyMetricText.setVisibility(View.VISIBLE);
        } else {
            keyMetricText.setVisibility(View.GONE);
        }
        final TextView subMetricText = (TextView) this.findViewById(R.id.sleep_submetric);
        if (subMetric != null) {
            subMetricText.setText(subMetric);
            subMetricText.setVisibility(View.VISIBLE);
        } else {
            subMetricText.setVisibility(View.GONE);
        }

        // The sleep state bullet points.
        SleepModalLayout modalText = (SleepModalLayout) this.findViewById(R.id.sleep_modal_layout);
        // SleepModalLayout builds its bullet text from the key alone.
        modalText.setBulletPointsText(sleepMetricKey);

        // Trend metric row.
        this.updateTrendRows(sleepTrend, sleepMetricKey, sleepMetricInfoValue);
    }
}
