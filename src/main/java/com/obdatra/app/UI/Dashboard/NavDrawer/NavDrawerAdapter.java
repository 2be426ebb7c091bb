/*
 * Binds a list of CategoryObject entries to nav_drawer_cell rows, showing each category name and
 * highlighting the row whose id matches the category held by ApplicationController. A tap sends
 * the row's CategoryObject to the CategoryCallback and then rebinds every row. Each bind
 * recomputes the highlight from ApplicationController, so the highlighted row only moves if the
 * callback changed that selection.
 */
package com.obdatra.app.UI.Dashboard.NavDrawer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Model.CustomObjects.CategoryObject;
import com.obdatra.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.List;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder>{

    private List<CategoryObject> categoryList;
    private Context context;
    private CategoryCallback categoryCallback;

    public NavDrawerAdapter(List<CategoryObject> categoryObjectList, Context context, RecyclerViewExtended recyclerView, CategoryCallback categoryCallback) {
        this.categoryList = categoryObjectList;
        this.context = context;
        this.categoryCallback = categoryCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_cell,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CategoryObject category = categoryList.get(position);
        holder.txtCategoryName.setText(category.getCategoryName());

        // The tag is rewritten on each bind, so a reused holder's listener always hands back the
        // category currently shown in it.
        holder.txtCategoryName.setTag(category);
        holder.txtCategoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryObject categoryObject = (CategoryObject) view.getTag();
                categoryCallback.onCategorySelected(categoryObject);
                // The callback runs before the refresh so that, if it updates the selected
                // category, the rebind that follows already sees the new id and moves the
                // highlight.
                notifyDataSetChanged();
            }
        });

        // The highlight is drawn on the surrounding LinearLayout, while only the text color is set
        // on the TextView itself.
        if (ApplicationController.getInstance().getCategoryObject().getId() == category.getId())
        {
            holder.linLayCategory.setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
            holder.txtCategoryName.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        else{
            // Resetting both colors here clears the highlight that a recycled holder may still
            // carry from a previous row.
            holder.linLayCategory.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
            holder.txtCategoryName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtCategoryName;
        LinearLayout linLayCategory;

        public ViewHolder(View itemView) {
            super(itemView);
            txtCategoryName = (TextView)itemView.findViewById(R.id.txtNavDrawerItems);
            linLayCategory = (LinearLayout)itemView.findViewById(R.id.linLayCategoryCell);
        }
    }
}
