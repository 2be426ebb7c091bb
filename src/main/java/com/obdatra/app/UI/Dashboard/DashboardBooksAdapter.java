/*
 * Shows a short preview of at most four book covers, using the same cell sizing as the paged list
 * but with no load-more support. The constructor computes the cell width and margin once from
 * display metrics, and onCreateViewHolder applies them to each inflated cover cell.
 * onBindViewHolder loads the cover through the shared Volley image loader and wires a click that
 * opens either the purchased-book screen or the purchase screen, depending on the book's purchased
 * flag.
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
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.util.ArrayList;

/**
 * Adapter for displaying books
 */
public class DashboardBooksAdapter extends RecyclerView.Adapter<DashboardBooksAdapter.ViewHolder> {

    private ArrayList<BookObject> bookList;
    private Context context;
    private int width = 0;
    private int margin = 0;


    DashboardBooksAdapter(Context context, ArrayList<BookObject> bookList, RecyclerViewExtended recyclerView) {
        this.context = context;
        this.bookList = bookList;
        // Example: a 720 px screen at density 2 gives (720 - 40) / 2 = 340 px width and a 10 px
        // margin; the height below becomes 258 px.
        width = (int) ((context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDisplayMetrics().density * 20) / 2);
        margin = (int) (context.getResources().getDisplayMetrics().density * 5);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context rather than the parent's, then resized to the
        // precomputed cell dimensions.
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_books_cell, parent, false);
        FrameLayout.LayoutParams lytParams = new FrameLayout.LayoutParams(width, (int) (width * .76));
        lytParams.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(lytParams);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final BookObject bookObject = bookList.get(position);
        viewHolder.nImgCover.setDefaultImageResId(R.drawable.app_icon_default);
        viewHolder.nImgCover.setErrorImageResId(R.drawable.app_icon_error);
        viewHolder.nImgCover.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());
        // The position is stored on the cover so that the click handler looks up the book from the
        // tag.
        viewHolder.nImgCover.setTag(position);

        viewHolder.nImgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookObject bookObject = bookList.get((int) view.getTag());
                // Looked up on every click, but only the purchased branch sends it, under the key
                // "Object".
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

    }


    @Override
    public int getItemCount() {
        // Caps the preview at four rows: 7 books show 4, 2 books show 2, and an empty list shows
        // nothing.
        return bookList.size() < 4 ? bookList.size() : 4;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView nImgCover;

        public ViewHolder(View itemView) {
            super(itemView);
            nImgCover = itemView.findViewById(R.id.nImgBookCell);

        }
    }
}
