/*
 * Lists a book's chapters in a RecyclerView and reports taps through ChapterCallback. The row
 * whose server id matches the chapter held by MediaPlaybackServiceManager is highlighted. Each
 * bound row stores its adapter position in the text view's tag. The click listener reads that tag
 * to pick the chapter from the list passed to the constructor.
 */
package com.obdatra.app.UI.Player;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.R;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ViewHolder> {
    private ArrayList<ChapterObject> chapterList;
    private Context context;
    private ChapterCallback chapterCallback;

    public ChapterAdapter(Context context, ArrayList<ChapterObject> chapterList,
                          RecyclerViewExtended recyclerView, ChapterCallback chapterCallback) {
        this.context = context;
        // The caller's list is kept by reference, so changes the caller makes to it appear once
        // the adapter is notified.
        this.chapterList = chapterList;
        this.chapterCallback = chapterCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chapter_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChapterObject chapterObject = chapterList.get(position);
        holder.txtChapterName.setText(chapterObject.getChapterName());
        // Rows are recycled, and each bind overwrites the tag. A click therefore resolves to the
        // chapter the row currently shows.
        holder.txtChapterName.setTag(position);
        holder.txtChapterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                chapterCallback.onChapterSelected(chapterList.get(pos));

            }
        });

        // The highlight is decided by server id on every bind. Both branches set both colors, so a
        // recycled row never keeps a stale highlight.
        if (MediaPlaybackServiceManager.getInstance().getChapterObject().getServerId() == chapterObject.getServerId()) {
            holder.txtChapterName.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPlayBackGround));
            holder.txtChapterName.setTextColor(ContextCompat.getColor(context, R.color.white));


        } else {
            holder.txtChapterName.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.txtChapterName.setTextColor(ContextCompat.getColor(context, R.color.black));

        }
    }

    @Override
    public int getItemCount() {
        return chapterList.size();
    }

    /**
     * Holds the single text view found once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtChapterName;

        public ViewHolder(View itemView) {
            super(itemView);
            txtChapterName = (TextView) itemView.findViewById(R.id.txtChapterName);
        }
    }
}
