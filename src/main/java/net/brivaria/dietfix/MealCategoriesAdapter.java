/*
 * Shows a meal's categories as chips and marks the one whose id equals curCategoryId. A tap moves
 * curCategoryId to the tapped category, rebinds every chip so only that one is marked, and then
 * calls the listener with the view, the position and the category.
 */
package net.brivaria.dietfix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A meal's strip of category chips. The chip of the current category is marked; a tap marks the
 * tapped chip and hands its category to the listener.
 */
public class MealCategoriesAdapter extends RecyclerView.Adapter<MealCategoriesAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position, MealCategories category);
    }

    private final Context ctx;
    private final List<MealCategories> categories;
    /**
     * Not final, because the click handler replaces it; a null id, or one that matches no
     * category, leaves every chip unmarked.
     */
    private String curCategoryId;
    private final OnItemClickListener listener;

    public MealCategoriesAdapter(Context ctx, List<MealCategories> categories, String curCategoryId, OnItemClickListener listener) {
        this.ctx = ctx;
        this.categories = categories;
        this.curCategoryId = curCategoryId;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_category;

        ViewHolder(View view) {
            super(view);
            tv_category = (TextView) view;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.category_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MealCategories category = categories.get(position);
        holder.tv_category.setText(AppHelper.isAr(ctx) ? category.titleAr : category.titleEn);
        // equals is called on the category's id, so every category must have a non-null id.
        boolean current = category.getId().equals(curCategoryId);
        holder.tv_category.setBackgroundResource(current ? R.drawable.border_blue_fill : R.drawable.border_white_fill);
        holder.tv_category.setTextColor(ctx.getResources().getColor(current ? R.color.white : R.color.colorPrimary));
        holder.itemView.setOnClickListener(v -> {
            curCategoryId = category.getId();
            // Rebinding all chips is needed because the chip that was marked before may sit
            // anywhere in the list and must lose its style.
            notifyDataSetChanged();
            // The position may be NO_POSITION (-1) if the chip is being removed, while category is
            // the one captured at bind time.
            listener.onItemClick(v, holder.getAdapterPosition(), category);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
