/*
 * Binds each CalendarDayCell to a day cell view and styles it from MealsSelection's shared static
 * state (current date, frozen days, meals-chosen map, chosen days), read at bind time, so a change
 * to that state shows only after the adapter is notified. Taps on a cell and on its cancel icon
 * reach the two listeners with the holder's position at tap time. A scroll listener added on
 * attach keeps the month-and-year header in step with the first visible cell.
 */
package net.brivaria.dietfix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The meals calendar's strip of day cells. A cell shows, in this order of precedence, the current
 * day, a frozen day, a day with meals chosen, a chosen day or a free day; chosen days carry a
 * cancel control. monthYearText follows the first cell in view.
 */
public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

    /**
     * Receives a tap on a day cell: its position when tapped, the cell's day-of-month text and the
     * cell view.
     */
    public interface OnItemListener {
        void onItemClick(int position, String dayText, View ll_day);
    }

    /**
     * Receives a tap on a chosen day's cancel icon, with its position and the cell view.
     */
    public interface OnCancelListener {
        void onCancelClick(int pos, View ll_day);
    }

    private final Context ctx;
    /**
     * days and daysDisplayName are read by the same position, so the second list must be at least
     * as long as the first.
     */
    private final ArrayList<CalendarDayCell> days;
    private final ArrayList<String> daysDisplayName;
    private final OnItemListener onItemListener;
    /**
     * Must be a LinearLayoutManager, because the scroll listener casts it to find the first
     * visible cell.
     */
    private final RecyclerView.LayoutManager layoutManager;
    private final TextView monthYearText;
    private final OnCancelListener onCancelListener;

    public CalendarAdapter(Context ctx, ArrayList<CalendarDayCell> days, ArrayList<String> daysDisplayName,
                           OnItemListener onItemListener, RecyclerView.LayoutManager layoutManager, String monthYear,
                           TextView monthYearText, OnCancelListener onCancelListener, String context) {
        this.ctx = ctx;
        this.days = days;
        this.daysDisplayName = daysDisplayName;
        this.onItemListener = onItemListener;
        this.layoutManager = layoutManager;
        this.monthYearText = monthYearText;
        this.onCancelListener = onCancelListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View ll_day;
        final ImageView iv_cancel;
        final TextView tv_day_name, tv_day, tv_month;

        ViewHolder(View view) {
            super(view);
            ll_day = view;
            iv_cancel = view.findViewById(R.id.iv_cancel);
            tv_day_name = view.findViewById(R.id.tv_day_name);
            tv_day = view.findViewById(R.id.tv_day);
            tv_month = view.findViewById(R.id.tv_month);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.calendar_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CalendarDayCell cell = days.get(position);
        holder.tv_day_name.setText(cell.dayName);
        holder.tv_day.setText(cell.day);
        // In Arabic the month text comes from the cell itself; otherwise the display-name list at
        // the same position supplies it.
        holder.tv_month.setText(AppHelper.isAr(ctx) ? cell.monthAr : daysDisplayName.get(position));

        // A day counts as chosen when the cell was built selected or its date is in the shared
        // chosen-days list; this decides both the white style and the cancel icon.
        boolean chosen = cell.isSelected || MealsSelection.arr_selectedDays.contains(cell.date);
        // Every bind sets the background and colours again because holders are reused; a free day
        // gets resource 0 and gray3 text, which clears any earlier style.
        int background = 0;
        int textColor = R.color.gray3;
        // The first matching branch wins: a frozen day that is also curSelectedDate is drawn blue,
        // and a frozen day that also has meals chosen is drawn gray.
        if (cell.date.equals(MealsSelection.curSelectedDate)) {
            background = R.drawable.border_blue_fill;
            textColor = R.color.white;
        } else if (MealsSelection.arr_freezedDays.contains(cell.date)) {
            background = R.drawable.gray_rounded_button;
            textColor = R.color.white;
        } else if ("1".equals(MealsSelection.hashMap_isMealSelected.get(cell.date))) {
            background = R.drawable.green_rounded_button;
            textColor = R.color.white;
        } else if (chosen) {
            background = R.drawable.border_white_fill;
            textColor = R.color.colorPrimary;
        }
        holder.ll_day.setBackgroundResource(background);
        int color = ctx.getResources().getColor(textColor);
        holder.tv_day_name.setTextColor(color);
        holder.tv_day.setTextColor(color);
        holder.tv_month.setTextColor(color);

        // INVISIBLE keeps the icon's space, so chosen and free cells are laid out alike.
        holder.iv_cancel.setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
        // The position is read when the tap happens, not when the cell was bound, so it stays
        // right after items move; it is NO_POSITION (-1) while the holder is being removed.
        holder.iv_cancel.setOnClickListener(v -> onCancelListener.onCancelClick(holder.getAdapterPosition(), holder.ll_day));
        holder.ll_day.setOnClickListener(v -> onItemListener.onItemClick(holder.getAdapterPosition(), cell.day, holder.ll_day));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step; NO_POSITION (-1), returned when no cell is laid out,
                // as on an empty strip, leaves the header unchanged.
                int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                if (first != RecyclerView.NO_POSITION) {
                    CalendarDayCell cell = days.get(first);
                    // The header is the month text, a space and the year of the first visible
                    // cell.
                    monthYearText.setText((AppHelper.isAr(ctx) ? cell.monthAr : cell.month) + " " + cell.year);
                }
            }
        });
    }
}
