/*
 * Edits a weekly schedule with one row per WorkingHour: a day checkbox plus start and end time
 * fields. Each day's label comes from the working_hour_days string array by row position, so that
 * array needs at least as many entries as there are items. The checkbox sets the item's enabled
 * flag and shows or hides the time fields. Each time field opens a 24-hour TimePickerDialog seeded
 * from the item or from resource defaults, and the chosen time is written straight into that
 * WorkingHour. The caller's array is changed in place and holds the edited schedule.
 */
package com.valdaZa.goblockkingdomCAR.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.valdaZa.goblockkingdomCAR.R;
import com.valdaZa.goblockkingdomCAR.model.WorkingHour;

import java.util.Locale;

public class WorkingHoursAdapter extends ArrayAdapter<WorkingHour> {
    int layoutId;
    WorkingHour[] items;

    public WorkingHoursAdapter(Context context, int layoutId, WorkingHour[] items) {
        // The same array goes to the superclass, so getItem(position) and items[position] are the
        // same object.
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden time fields' space, so rows keep the same height
     * whether the day is on or off.
     */
    private void onDayCheckChanged(DayRowHolder holder, int index) {
        items[index].enabled = holder.dayCheck.isChecked();

        holder.timeLayout.setVisibility(holder.dayCheck.isChecked() ?
                View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        }

        final DayRowHolder holder = new DayRowHolder(convertView);
        convertView.setTag(holder);

        holder.dayCheck.setText(getContext().getResources().getStringArray(R.array.working_hour_days)[position]);

        final WorkingHour item = getItem(position);

        // The listener is replaced before setChecked() below. When a recycled checkbox changes
        // state, the change then goes to this row's item and not to the item the view showed
        // before.
        holder.dayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onDayCheckChanged(holder, position);
            }
        });

        holder.dayCheck.setChecked(item.enabled);

        // -1 marks an unset time and clears the field. For example, 9 and 5 show as "09:05".
        if (item.startHour >= 0 && item.startMinute >=0) {
            holder.startTime.setText(String.format(Locale.getDefault(),
                    "%02d:%02d", item.startHour, item.startMinute));
        } else {
            holder.startTime.setText(null);
        }

        if (item.endHour >= 0 && item.endMinute >= 0) {
            holder.endTime.setText(String.format(Locale.getDefault(),
                    "%02d:%02d", item.endHour, item.endMinute));
        } else {
            holder.endTime.setText(null);
        }

        holder.startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An hour or minute of -1 is unset, and the picker opens at the default from
                // resources instead. For example, startHour 8 with startMinute -1 opens at 8 and
                // the default start minute.
                int hour = item.startHour != -1 ? item.startHour :
                        getContext().getResources().getInteger(R.integer.my_list_form_service_initial_start_hour);

                int minute = item.startMinute != -1 ? item.startMinute :
                        getContext().getResources().getInteger(R.integer.my_list_form_service_initial_start_minute);

                // The final true selects the 24-hour picker, matching the %02d:%02d display, so
                // hours run from 0 to 23.
                TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked time replaces any -1 markers, so the next opening starts from
                        // it and the row shows it when rebuilt; 17 and 30 show as "17:30".
                        item.startHour = hourOfDay;
                        item.startMinute = minute;

                        holder.startTime.setText(String.format(Locale.getDefault(),
                                "%02d:%02d", item.startHour, item.startMinute));
                    }
                }, hour, minute, true);

                dialog.setTitle(getContext().getString(R.string.my_list_form_schedule_working_hour_start_time_picker));
                dialog.show();
            }
        });

        holder.endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fallback as the start time, using the end-hour and end-minute default
                // resources.
                int hour = item.endHour != -1 ? item.endHour :
                        getContext().getResources().getInteger(R.integer.my_list_form_service_initial_end_hour);

                int minute = item.endMinute != -1 ? item.endMinute :
                        getContext().getResources().getInteger(R.integer.my_list_form_service_initial_end_minute);

                TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the end fields change; nothing here checks the end time against the
                        // start time.
                        item.endHour = hourOfDay;
                        item.endMinute = minute;

                        holder.endTime.setText(String.format(Locale.getDefault(),
                                "%02d:%02d", item.endHour, item.endMinute));
                    }
                }, hour, minute, true);

                dialog.setTitle(getContext().getString(R.string.my_list_form_schedule_working_hour_end_time_picker));
                dialog.show();
            }
        });

        return convertView;
    }

    /**
     * Caches one row's checkbox, both time fields and the layout that is hidden while the day is
     * unchecked. It is set as the row's tag.
     */
    public static class DayRowHolder {
        public final CheckBox dayCheck;
        public final EditText startTime;
        public final EditText endTime;
        public final LinearLayout timeLayout;

        public DayRowHolder(View view) {
            this.dayCheck = (CheckBox) view.findViewById(R.id.day_check);
            this.startTime = (EditText) view.findViewById(R.id.start_time);
            this.endTime = (EditText) view.findViewById(R.id.end_time);
            this.timeLayout = (LinearLayout) view.findViewById(R.id.time_layout);
        }
    }
}
