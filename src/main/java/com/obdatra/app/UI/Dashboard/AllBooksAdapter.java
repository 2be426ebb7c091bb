/*
 * Shows book covers in cells sized to half the screen width, with paging and the loading row
 * handled by the RecyclerViewExtended base adapter and its OnLoadMoreListener. The constructor
 * computes the cell size once. onCreateViewHolder inflates either a cover cell or a loading row,
 * depending on the base adapter's view type. onBindViewHolder loads each cover through the shared
 * Volley image loader and wires a click that opens the purchased-book screen or the purchase
 * screen, depending on the book's purchased flag. New pages arrive through addItems, which appends
 * them to the shared list.
 */
package com.obdatra.app.UI.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.calbetra.recyclerextended.OnLoadMoreListener;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

/**
 * Adapter for displaying books
 */
public class AllBooksAdapter extends RecyclerViewExtended.ContinueFetchRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Backing list shared with the caller; addItems appends into this same list, and the positions
     * given to bind and click handlers index into it.
     */
    private ArrayList<BookObject> bookList;
    private Context context;
    private int width = 0;
    private int margin = 0;
    private boolean isLoading;

    public int ITEM_TYPE_AD = 99;
    /**
     * Category value fixed at construction; addItems compares against it so that a page fetched
     * for a different category is dropped.
     */
    private int type;


    AllBooksAdapter(Context context, ArrayList<BookObject> bookList, RecyclerViewExtended recyclerView, OnLoadMoreListener onLoadMoreListener, int type) {
        super(recyclerView, bookList.size(), 1, onLoadMoreListener);
        this.context = context;
        this.bookList = bookList;
        this.type = type;
        isLoading = false;
        // Cell width is half of the screen width minus 20 dp, truncated to an int; e.g. 1080 px at
        // density 3 gives (1080 - 60) / 2 = 510 px, and the margin becomes 15 px.
        width = (int) ((context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().density * 20) / 2);
        margin = (int) (context.getResources().getDisplayMetrics().density * 5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder baseViewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_books_cell, parent, false);
            // Height is 76% of the width, so the 510 px example gives a 387 px tall cell with a 15
            // px margin on every side.
            FrameLayout.LayoutParams lytParams = new FrameLayout.LayoutParams(width, (int) (width * .76));
            lytParams.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(lytParams);
            baseViewHolder = new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_loader, parent, false);
            baseViewHolder = new LoadingHolder(view);
        }
        return baseViewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, final int position) {
        if (baseViewHolder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) baseViewHolder;

            final BookObject bookObject = bookList.get(position);
            viewHolder.nImgCover.setDefaultImageResId(R.drawable.app_icon_default);
            viewHolder.nImgCover.setErrorImageResId(R.drawable.app_icon_error);
            viewHolder.nImgCover.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());

            // The click handler reads the book index back from this tag.
            viewHolder.nImgCover.setTag(position);

            viewHolder.nImgCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookObject bookObject = bookList.get((int) view.getTag());
                    // The purchased-book record is loaded from the local data manager before the
                    // branch, but only the purchased path puts it in the intent, under "Object";
                    // the other path passes the BookObject under "bookObject".
                    PurchasedBookObject purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookObject.getBookId());
                    if (bookObject.isPurchased()) {
                        Intent intent = new Intent(context, PurchasedBooksActivity.class);
                        intent.putExtra("Object", purchasedBookObject);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, BookActivity.class);
                        intent.putExtra("bookObject", bookObject);
                        context.startActivity(intent);
                    }
                }
            });

        } else if (baseViewHolder instanceof RecyclerViewExtended.ContinueFetchRecyclerAdapter.LoadingViewHolder) {
            // Loading rows are bound by the base adapter.
            super.bindLoadingView(baseViewHolder);
        }
    }


    /**
     * Appends a fetched page only when its type matches this adapter's type, then passes the new
     * total size to the base adapter's notifyDataSetChanged(int).
     */
    public void addItems(ArrayList<BookObject> bookList, int type) {
        if (this.type == type) {
            this.bookList.addAll(bookList);
            notifyDataSetChanged(this.bookList.size());
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView nImgCover;

        ViewHolder(View itemView) {
            super(itemView);
            nImgCover = itemView.findViewById(R.id.nImgBookCell);

        }
    }

    public static class LoadingHolder extends RecyclerViewExtended.ContinueFetchRecyclerAdapter.LoadingViewHolder {

        LoadingHolder(View itemView) {
            super(itemView);
        }
    }
}
