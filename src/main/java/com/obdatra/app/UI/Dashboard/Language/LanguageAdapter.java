/*
 * Binds a list of LanguageObject entries to language_cell rows, showing each language name and
 * highlighting the row whose id matches the language currently held by ApplicationController.
 * Tapping a row's text passes that row's LanguageObject to the LanguageCallback given at
 * construction. The list is stored by reference, so getItemCount and every bind read it as it
 * stands at that moment.
 */
package com.obdatra.app.UI.Dashboard.Language;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Model.CustomObjects.LanguageObject;
import com.obdatra.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder>{

    private ArrayList<LanguageObject> languageObjectList;
    private LanguageCallback languageCallback;
    private Context context;

    public LanguageAdapter(ArrayList<LanguageObject> languageObjectList, Context context, RecyclerViewExtended recyclerView, LanguageCallback languageCallback) {
        this.languageObjectList = languageObjectList;
        this.context = context;
        this.languageCallback = languageCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the cell the parent's layout
        // params while leaving RecyclerView to attach the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.language_cell,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LanguageObject languageObject = languageObjectList.get(position);
        holder.txtLanguageName.setText(languageObject.getLanguageName());

        // The click listener reads the object from the tag rather than capturing it, so a recycled
        // holder reports whichever language was bound to it most recently.
        holder.txtLanguageName.setTag(languageObject);
        holder.txtLanguageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanguageObject languageObject = (LanguageObject) view.getTag();
                languageCallback.onLanguageSelected(languageObject);
            }
        });

        // This expects ApplicationController to already hold a language object, because its id is
        // read on every bind.
        if (ApplicationController.getInstance().getLanguageObject().getLanguageId() == languageObject.getLanguageId())
        {
            holder.txtLanguageName.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPlayBackGround));
            holder.txtLanguageName.setTextColor(ContextCompat.getColor(context,R.color.white));
        }

        else
        {
            // Both branches set both colors because holders are reused; without this reset, a row
            // that once showed the current language would keep its highlight.
            holder.txtLanguageName.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.txtLanguageName.setTextColor(ContextCompat.getColor(context,R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero rows, so onBindViewHolder is never called.
        return languageObjectList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtLanguageName;

        public ViewHolder(View itemView) {
            super(itemView);
            txtLanguageName = (TextView)itemView.findViewById(R.id.txtLanguageName);
        }
    }
}
