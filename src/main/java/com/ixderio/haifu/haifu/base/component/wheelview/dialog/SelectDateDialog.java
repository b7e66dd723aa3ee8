/*
 * Wraps a Dialog with eight NumberPickers, four for the start and four for the end of a range, and
 * reports the pressed button to an OnClickListener. show sets ranges and values before display.
 * Each picker change re-clamps the day picker of one half. Every click dismisses the dialog before
 * calling back with millisecond bounds.
 */
package com.ixderio.haifu.haifu.base.component.wheelview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.ixderio.haifu.haifu.R;

import java.util.Calendar;

/**
 * 时间段选择对话框：开始与结束的年、月、日、时，以及近3天、近7天、近1月的快捷按钮。
 * 月份对外为 0 起（与 Calendar 一致），界面上显示 1-12。点击任一按钮后对话框关闭。
 */
public class SelectDateDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    /**
     * Order matters: indexes 0-3 are start year, month, day and hour, and 4-7 are the same for the
     * end, so a base of 0 or 4 plus an offset picks a field.
     */
    private static final int[] PICKER_IDS = {R.id.np_start_year, R.id.np_start_month, R.id.np_start_day, R.id.np_start_hour,
            R.id.np_end_year, R.id.np_end_month, R.id.np_end_day, R.id.np_end_hour};
    private final Dialog dialog;
    private final NumberPicker[] pickers = new NumberPicker[8];
    private OnClickListener onClickListener;

    public interface OnClickListener {
        boolean onSure(int year, int month, int day, int hour, int yearEnd, int monthEnd, int dayEnd, int hourEnd,
                       long start, long end);

        boolean onCancel();

        boolean onThreeDay(long start, long end);

        boolean onSevenDay(long start, long end);

        boolean onOneMonth(long start, long end);
    }

    public SelectDateDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setTitle("选择时间");
        dialog.setContentView(R.layout.dialog_select_date);
        for (int i = 0; i < 8; i++) {
            pickers[i] = (NumberPicker) dialog.findViewById(PICKER_IDS[i]);
            // Blocking descendant focus keeps each picker's text field from taking focus and
            // opening the keyboard.
            pickers[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            pickers[i].setOnValueChangedListener(this);
        }
        for (int id : new int[]{R.id.bt_date_sure, R.id.bt_date_cancel, R.id.bt_three_day, R.id.bt_seven_day, R.id.bt_one_month}) {
            dialog.findViewById(id).setOnClickListener(this);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void show(int year, int month, int day, int hour, int yearEnd, int monthEnd, int dayEnd, int hourEnd) {
        int[] values = {year, month + 1, day, hour, yearEnd, monthEnd + 1, dayEnd, hourEnd};
        // One set of limits serves both halves through i % 4; the day maximum of 31 is narrowed by
        // fixDays below.
        int[] min = {2000, 1, 1, 0};
        int[] max = {2100, 12, 31, 23};
        for (int i = 0; i < 8; i++) {
            pickers[i].setMinValue(min[i % 4]);
            pickers[i].setMaxValue(max[i % 4]);
            pickers[i].setValue(values[i]);
        }
        // fixDays lowers the day maximum to the real month length, and NumberPicker clamps a
        // larger day; for example, 31 in April becomes 30.
        fixDays(0);
        fixDays(4);
        dialog.show();
    }

    //年或月变化时，日的上限跟着当月天数走
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only pickers 0 and 1 map to the start half; every other picker re-clamps the end half,
        // which only resets a maximum.
        fixDays(picker == pickers[0] || picker == pickers[1] ? 0 : 4);
    }

    private void fixDays(int base) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The picker month is 1-12 while Calendar counts from 0, hence the minus one; for example,
        // year 2024 and month 2 give 29 days.
        calendar.set(pickers[base].getValue(), pickers[base + 1].getValue() - 1, 1);
        pickers[base + 2].setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private long millis(int base) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the minutes, seconds and milliseconds of the current time, so the result
        // falls exactly on the hour in the default time zone.
        calendar.clear();
        calendar.set(pickers[base].getValue(), pickers[base + 1].getValue() - 1, pickers[base + 2].getValue(),
                pickers[base + 3].getValue(), 0, 0);
        return calendar.getTimeInMillis();
    }

    //结束为现在，开始为现在往前推 amount 个 field
    private long before(long now, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Calendar.add keeps the month lengths; for example, one month back from March 31 gives
        // the last day of February.
        calendar.add(field, -amount);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog on every button, even when no listener is set.
        dialog.dismiss();
        if (onClickListener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        int id = v.getId();
        if (id == R.id.bt_date_sure) {
            // Months go back to 0-based for the listener; an end earlier than the start is passed
            // on as it is.
            onClickListener.onSure(pickers[0].getValue(), pickers[1].getValue() - 1, pickers[2].getValue(), pickers[3].getValue(),
                    pickers[4].getValue(), pickers[5].getValue() - 1, pickers[6].getValue(), pickers[7].getValue(),
                    millis(0), millis(4));
        } else if (id == R.id.bt_date_cancel) {
            onClickListener.onCancel();
        } else if (id == R.id.bt_three_day) {
            onClickListener.onThreeDay(before(now, Calendar.DAY_OF_MONTH, 3), now);
        } else if (id == R.id.bt_seven_day) {
            onClickListener.onSevenDay(before(now, Calendar.DAY_OF_MONTH, 7), now);
        } else {
            // Any other id reaching this branch is taken as the one-month button.
            onClickListener.onOneMonth(before(now, Calendar.MONTH, 1), now);
        }
    }
}
