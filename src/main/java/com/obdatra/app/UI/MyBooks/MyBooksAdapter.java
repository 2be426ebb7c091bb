/*
 * Shows the user's purchased books as recycler rows, each with a cover, title, author and action
 * icons for playing, downloading, updating, deleting and an optional shop link. Download, update,
 * and play of a book that is not yet downloaded all fetch the chapter list through
 * makeRequestForChapters. That call then either starts the cover task and the chapter download in
 * initializeDownload, or opens the player. The adapter keeps one shared reference to the progress
 * label of the row bound to the download manager's current book, and updateDownloadProgress writes
 * into that label. onImageDownload records the saved cover path, and updateList swaps the backing
 * list and redraws every row.
 */
package com.obdatra.app.UI.MyBooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.NetworkRoundedImageView;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.Downloader.ImageDownloadCallback;
import com.obdatra.app.Business.Downloader.ImageDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ImageDownloadCallback so the cover task started in initializeDownload can report back
 * through onImageDownload, using the list position as the request id.
 */
public class MyBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageDownloadCallback
{
    /**
     * Holds the views of one my_books_cell row, looked up once here so that each later bind only
     * sets values and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtBookName;
        TextView txtAuthorName;
        LinearLayout linLayActions;
        /**
         * nImgBook and imgBook are alternative cover views; each bind makes exactly one visible,
         * imgBook for a local file and nImgBook for the server URL.
         */
        NetworkImageView nImgBook;
        ImageView imgPlay;
        ImageView imgDownload;
        ImageView imgUpdate;
        ImageView imgDelete;
        CardView cardMyBook;
        ImageView imgBook;
        NetworkRoundedImageView nImgShop;

        /**
         * The spinner and its label are shown only while this row's book is the one the download
         * manager is downloading.
         */
        ProgressBar progressDownload;
        TextView txtDownloadProgress;

        ViewHolder(View view)
        {
            super(view);
            txtBookName = (TextView) itemView.findViewById(R.id.txtMyBooksBookName);
            txtAuthorName = (TextView) itemView.findViewById(R.id.txtMyBooksAuthorName);
            linLayActions = (LinearLayout) itemView.findViewById(R.id.linLayActions);
            nImgBook = (NetworkImageView) itemView.findViewById(R.id.nImgMyBook);
            imgPlay = (ImageView) itemView.findViewById(R.id.circleImgPlay);
            imgDownload = (ImageView) itemView.findViewById(R.id.circleImgDownload);
            imgDelete = (ImageView) itemView.findViewById(R.id.circleImgDelete);
            imgUpdate = (ImageView) itemView.findViewById(R.id.circleImgUpdate);
            cardMyBook = (CardView) itemView.findViewById(R.id.cardMyBooks);
            imgBook = (ImageView) itemView.findViewById(R.id.imgMyBook);
            nImgShop = (NetworkRoundedImageView) itemView.findViewById(R.id.circleImgShop);

            progressDownload = (ProgressBar) itemView.findViewById(R.id.progressDownload);
            txtDownloadProgress = (TextView) itemView.findViewById(R.id.txtMyBooksDownloadProgress);
        }
    }
    private static final int AD_INTERVAL = 4;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_AD = 2;

    private Context context;
    private ArrayList<PurchasedBookObject> purchasedBooksList;
    /**
     * Label of the row currently showing the downloading book, or null when no bound row shows it;
     * updateDownloadProgress writes to nothing else.
     */
    private TextView txtDownloadProgress;

    /**
     * The list is kept as the same object, so flags changed on its items, such as setDownloaded,
     * appear on the next bind.
     */
    MyBooksAdapter(Context context, ArrayList<PurchasedBookObject> purchasedBooksList, RecyclerViewExtended mRecyclerView)
    {
        this.context = context;
        this.purchasedBooksList = purchasedBooksList;
        txtDownloadProgress = null;
    }

    /**
     * Every row uses the same layout whatever the viewType; attachToRoot is false because the
     * RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_books_cell, parent, false);

        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    /**
     * Fills the texts, picks the cover source, wires the click listeners and sets icon visibility
     * from the download state. The visibility steps at the end depend on their order.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position)
    {

                // The cast holds because onCreateViewHolder only ever returns this ViewHolder
                // type.
                final ViewHolder holder = (ViewHolder) baseHolder;
                final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);
                holder.txtBookName.setText(purchasedBookObject.getBookName());
                holder.txtAuthorName.setText("By " + purchasedBookObject.getAuthorName());

                // Tints the spinner white on every bind; SRC_IN keeps the drawable's shape and
                // replaces its color.
                holder.progressDownload.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);


                // A saved cover file is preferred and drawn downscaled in imgBook; otherwise
                // NetworkImageView loads the server URL, with a default placeholder while loading
                // and an error image if that fails.
                File imgFile = new File(purchasedBookObject.getLocalImageUrl());
                if (imgFile.exists())
                {
                    try
                    {
                        holder.nImgBook.setVisibility(View.GONE);
                        holder.imgBook.setVisibility(View.VISIBLE);
                        Bitmap bitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + purchasedBookObject.getLocalImageUrl()), 200);
                        holder.imgBook.setImageBitmap(bitmap);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "onBindViewHolder", e.getMessage(), e.getStackTrace());

                        // Reached if the file disappears between the exists check and the read;
                        // the row falls back to the server image exactly as in the else branch.
                        holder.nImgBook.setVisibility(View.VISIBLE);
                        holder.imgBook.setVisibility(View.GONE);
                        holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                        holder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                        holder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
                    }
                }
                else
                {
                    holder.nImgBook.setVisibility(View.VISIBLE);
                    holder.imgBook.setVisibility(View.GONE);
                    holder.nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                    holder.nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                    holder.nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
                }

                // The book is read back from the card's tag on click, so the listener gets
                // whichever book the latest bind placed on this recycled card.
                holder.cardMyBook.setTag(purchasedBookObject);
                // Opens the purchased book detail screen with the book passed under the "Object"
                // extra.
                holder.cardMyBook.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        PurchasedBookObject book = (PurchasedBookObject) view.getTag();
                        Intent intent = new Intent(context, PurchasedBooksActivity.class);
                        intent.putExtra("Object", book);
                        context.startActivity(intent);
                    }
                });


                // Each action icon stores the bind-time position in its tag, and its listener
                // reads it back on click to find the book in purchasedBooksList.
                holder.imgDownload.setTag(Integer.valueOf(position));
                holder.imgDownload
                        .setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                int position = (Integer) v.getTag();
                                // A download needs a network connection and no other download
                                // flagged in shared preferences. The book folder is created before
                                // the chapter request so the downloaded files have a destination.
                                if (DeviceUtils.isOnline(context))
                                {
                                    if (!SharedPreferenceManager.getInstance().isDownloading(context))
                                    {
                                        PurchasedBookObject bookObject = purchasedBooksList.get(position);
                                        FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, bookObject.getServerId()));
                                        makeRequestForChapters(position, GeneralConstants.MYBOOKS_DOWNLOAD);
                                    }
                                    else
                                    {
                                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                                    }
                                }
                                else
                                {
                                    ToastUtils.showToastCenter(context, context.getString(R.string.download_unable));
                                }
                            }
                        });

                holder.imgUpdate.setTag(Integer.valueOf(position));
                holder.imgUpdate
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike download, this checks the download flag before the
                                // network. It also refuses while this book, compared by server id,
                                // is the one loaded in the playback service.
                                int position = (Integer) v.getTag();
                                if(!SharedPreferenceManager.getInstance().isDownloading(context))
                                {
                                    if (DeviceUtils.isOnline(context))
                                    {
                                        // The null check comes first so the second getCurrentBook
                                        // call is only dereferenced when a current book exists.
                                        if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null
                                                && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(position).getServerId())
                                        {
                                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_update));
                                        }
                                        else
                                        {
                                            PurchasedBookObject bookObject = purchasedBooksList.get(position);
                                            FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, bookObject.getServerId()));
                                            makeRequestForChapters(position, GeneralConstants.MYBOOKS_DOWNLOAD);
                                        }
                                    }
                                    else
                                    {
                                        ToastUtils.showToastCenter(context, context.getString(R.string.update_unable));
                                    }
                                }
                                else
                                {
                                    ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                                }
                            }
                        });
                holder.imgDelete.setTag(Integer.valueOf(position));

                holder.imgDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The position is final because the dialog's positive-button listener
                        // reads it later.
                        final int position = (Integer) v.getTag();
                        // Deleting the book that the playback service holds is refused; any other
                        // book first needs confirmation in a dialog.
                        if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null
                                && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBooksList.get(position).getServerId())
                        {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_book_cant_delete));
                        }
                        else
                        {

                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.mybooks_delete_title))
                                    .setMessage(context.getString(R.string.mybooks_delete_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            PurchasedBookObject bookObject = purchasedBooksList.get(position);

                                            // Files are removed only when neither the item's own
                                            // flag nor the download manager marks this book as
                                            // downloading. That covers both a download started
                                            // from this list and one started elsewhere.
                                            if (!bookObject.isDownloadInProgress() && DownloadManager.getInstance().getDownloadingBookId() != bookObject.getServerId())
                                            {
                                                // Removes the book folder and its chapter rows, then
                                                // marks it not downloaded. notifyDataSetChanged
                                                // redraws every row, so this one shows the download
                                                // icon again and hides play.
                                                FileHandler.getInstance().deleteDirectory(AppConfig.getBookPath(context, bookObject.getServerId()));
                                                PurchasedBooksDataManager.getInstance().deleteChaptersForBook(context, bookObject.getServerId());
                                                ToastUtils.showToastCenter(context, context.getString(R.string.MyBooks_remove_success));
                                                bookObject.setDownloaded(false);
                                                notifyDataSetChanged();
                                            } else
                                            {
                                                ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_download_progress));
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    }
                });

                // Download icon visibility is set here first and may be overridden just below for
                // the book being downloaded, so these two blocks must stay in this order.
                if (purchasedBookObject.isDownloaded())
                {
                    holder.imgDownload.setVisibility(View.GONE);
                }
                else
                {
                    holder.imgDownload.setVisibility(View.VISIBLE);

                }

                // The row bound to the download manager's current book id shows the spinner and
                // label and hides the download icon, whatever its downloaded flag says.
                if (DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId())
                {
                    holder.progressDownload.setVisibility(View.VISIBLE);
                    holder.imgDownload.setVisibility(View.GONE);
                    holder.txtDownloadProgress.setVisibility(View.VISIBLE);
                    // Each bind of the downloading row stores its progress label, so
                    // updateDownloadProgress writes to the row that shows that book now.
                    txtDownloadProgress = holder.txtDownloadProgress;
                    updateDownloadProgress();
                }
                else
                {
                    holder.progressDownload.setVisibility(View.GONE);
                    holder.txtDownloadProgress.setVisibility(View.GONE);
                    // A recycled row that held the progress label no longer gets the progress.
                    if (txtDownloadProgress == holder.txtDownloadProgress)
                    {
                        txtDownloadProgress = null;
                    }
                }


                // Play refuses while this book is downloading. A downloaded book opens the player,
                // and a book that is not downloaded fetches chapters with MYBOOKS_PLAY.
                holder.imgPlay.setTag(Integer.valueOf(position));
                holder.imgPlay.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);

                        if (DownloadManager.getInstance().getDownloadingBookId() != purchasedBookObject.getServerId())
                        {
                            if (purchasedBookObject.isDownloaded())
                            {
                                // A downloaded book that differs from the stored current book id
                                // is sent with "reset" true and the book itself. The current book
                                // opens the player with no extras.
                                if (purchasedBookObject.getServerId() != SharedPreferenceManager.getInstance().getCurrentBook(context))
                                {
                                    Intent intent = new Intent(context, PlayerActivity.class);
                                    intent.putExtra("reset", true);
                                    intent.putExtra("book", purchasedBookObject);
                                    context.startActivity(intent);
                                }
                                else
                                {
                                    context.startActivity(new Intent(context, PlayerActivity.class));
                                }
                            }
                            else
                            {
                                makeRequestForChapters(position, GeneralConstants.MYBOOKS_PLAY);
                            }
                        } else
                        {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_activity_book_downloading));
                        }
                    }
                });

        // Shows or hides the shop icon from the book's affiliate details.
        showAffiliatedIcon(holder.nImgShop, purchasedBookObject);

        holder.nImgShop.setTag(Integer.valueOf(position));
        holder.nImgShop
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);
                        // The link must pass URLUtil.isValidUrl, and resolveActivity must find an
                        // app for it, so startActivity is only called when some activity can
                        // handle the URL; otherwise a toast explains why nothing opened.
                        if (URLUtil.isValidUrl(purchasedBookObject.getAffiliatedLink()))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(purchasedBookObject.getAffiliatedLink()));
                            if (intent.resolveActivity(context.getPackageManager()) != null)
                            {
                                context.startActivity(intent);
                            }
                            else
                            {
                                ToastUtils.showToastCenter(context, context.getString(R.string.handle_no_application));
                            }
                        }
                        else
                        {
                            ToastUtils.showToastCenter(context, context.getString(R.string.url_not_valid));
                        }
                    }
                });

                // Play is visible only for downloaded books; the card and the other icons stay
                // clickable either way.
                if (purchasedBookObject.isDownloaded())
                {
                    holder.imgPlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.imgPlay.setVisibility(View.GONE);
                }
    }

    /**
     * One row per purchased book, with no extra rows.
     */
    @Override
    public int getItemCount()
    {
        return purchasedBooksList.size();
    }

    /**
     * requestId is the list position that initializeDownload gave ImageDownloadTask; a value of -1
     * is ignored. The path rebuilt here, bookPath/serverId.png, must match the one the task wrote
     * to.
     */
    @Override
    public void onImageDownload(long requestId)
    {
        if (requestId != -1)
        {
            final PurchasedBookObject purchasedBookObject = purchasedBooksList.get((int) requestId);
            // The new cover path is stored in the database and on the list item. It is also stored
            // on the playback service's current book when that has the same server id, so the
            // player shows the same cover.
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBookObject.getServerId(), AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBookObject.setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBooksList.get((int)requestId).setLocalImageUrl(purchasedBookObject.getLocalImageUrl());
            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId())
            {
                MediaPlaybackServiceManager.getInstance().getCurrentBook(context).setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            }
        }
    }

    /**
     * Shows a progress dialog and requests the chapter list with an unauthorized GET to
     * GET_CHAPTER_LIST followed by the book's server id. callFrom picks what happens after
     * parsing: MYBOOKS_DOWNLOAD starts the download, any other value opens the player.
     */
    private void makeRequestForChapters(final int position, final int callFrom)
    {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        ToastUtils.showProgress(progressDialog, false);

        final PurchasedBookObject purchasedBookObject = purchasedBooksList.get(position);

        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // The dialog is hidden before anything else, so even a null array, which otherwise
                // does nothing, leaves no dialog on screen.
                ToastUtils.hideProgress(progressDialog);
                ArrayList<ChapterObject> chapterList = new ArrayList<>();
                if (jsonArray != null)
                {
                    // An empty list just warns for a book that is not flagged updated. For an
                    // updated book, it clears the flag, stores the server version as the book
                    // version and redraws that row, so the update is treated as applied.
                    if (jsonArray.length() == 0)
                    {
                        if (!purchasedBookObject.isUpdated())
                        {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_download_no_chapters));
                        }
                        else
                        {
                            ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_update_no_chapters));
                            purchasedBookObject.setUpdated(false);
                            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBookObject.getServerId(), purchasedBookObject.getServerVersion());
                            notifyItemChanged(position);
                        }
                    }
                    else
                    {
                        // Entries that are not objects are skipped, and missing fields take the
                        // opt defaults of 0 or an empty string. For example,
                        // [{"id":5,"name":"Intro","fileVersion":2,"order":1}, "x"] yields one
                        // chapter with server id 5, version 2 and order 1.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonChapter = jsonArray.optJSONObject(i);
                            if (jsonChapter != null)
                            {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(jsonChapter.optLong("id"));
                                chapterObject.setChapterName(jsonChapter.optString("name"));
                                chapterObject.setVersion(jsonChapter.optInt("fileVersion"));
                                chapterObject.setOrder(jsonChapter.optInt("order"));
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chapterList.add(chapterObject);
                            }
                        }
                        // The chapter list is attached to the book before either branch, because
                        // both the download manager and the player receive this same object.
                        purchasedBookObject.setChapterList(chapterList);
                        if (callFrom == GeneralConstants.MYBOOKS_DOWNLOAD)
                        {
                            initializeDownload(purchasedBookObject, position);
                        }
                        else
                        {
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.putExtra("reset", true);
                            intent.putExtra("book", purchasedBookObject);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        };


        // A failed request hides the dialog and clears the item's download-in-progress flag, so
        // the delete check no longer treats the book as downloading. It then logs the message, or
        // fixed text when there is none, and passes the error to VolleyErrorHandler.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.hideProgress(progressDialog);
                purchasedBookObject.setDownloadInProgress(false);

                if(volleyError.getMessage() != null){
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", APIConstants.API_ERROR_RESPONSE + volleyError.getMessage(), null);
                }else{
                    Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "makeRequestForChapters", "Api Error ResponseUnknown Error", null);
                }
                VolleyErrorHandler.getVolleyErrorType(volleyError, context);
                volleyError.printStackTrace();
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksAdapter", "makeRequestForChapters", "Getting chapters list");

        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(
                Request.Method.GET,
                APIConstants.GET_CHAPTER_LIST +purchasedBookObject.getServerId(),
                null,
                responseHandler,
                errorListener);


    }

    /**
     * Starts the cover image task, which saves the image to bookPath/serverId.png and reports back
     * with the position. It then hands the book and its chapter list to DownloadManager. Both rely
     * on the folder created in the click handler.
     */
    private void initializeDownload(PurchasedBookObject purchasedBookObject, int position)
    {
        new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png", position, this).execute(purchasedBookObject.getServerImageUrl());
        DownloadManager.getInstance().downloadChapters(context, purchasedBookObject);
    }

    /**
     * downloadCount is the current index plus one, so an index of -1 gives 0 and shows the
     * initializing text. A progress of 0 shows the processing text with count and total. Otherwise
     * the percentage is added: index 2, progress 37.8 and 10 items give "3/10 - 37%", since the
     * int cast truncates.
     */
    public void updateDownloadProgress()
    {
        DownloadManager downloadManager = DownloadManager.getInstance();
        int downloadCount = downloadManager.getCurrentDownloadingIndex() + 1;
        int progress = (int) downloadManager.getCurrentProgress();
        // With no bound row showing the downloading book, the label is null and the values are
        // read but not shown.
        if (txtDownloadProgress != null)
        {
            if (downloadCount == 0)
            {
                txtDownloadProgress.setText(context.getString(R.string.download_init));
            }
            else if (progress == 0)
            {
                txtDownloadProgress.setText(context.getString(R.string.processing_chapter) + " " + downloadCount + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload());
            }
            else
            {
                txtDownloadProgress.setText(context.getString(R.string.download_chapter) + " " + downloadCount + "/" + DownloadManager.getInstance().getNumberOfItemsForDownload() + " - " + progress + "%");
            }
        }
    }

    /**
     * The shop icon stays hidden unless the book has valid affiliate details. Otherwise it shows a
     * progress placeholder and then the locally stored icon. If that file cannot be opened, the
     * icon is hidden again and the error is logged.
     */
    private void showAffiliatedIcon(NetworkRoundedImageView nImgShop, PurchasedBookObject purchasedBookObject)
    {
        if (!purchasedBookObject.hasValidAffiliatedDetails())
        {
            nImgShop.setVisibility(View.GONE);
        }
        else
        {
            nImgShop.setVisibility(View.VISIBLE);
            nImgShop.setDefaultImageResId(R.drawable.my_books_shop_progress);

            try
            {
                Bitmap bitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + purchasedBookObject.getAffiliatedIconLocalUrl()), 200);
                nImgShop.setLocalImageBitmap(bitmap);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                nImgShop.setVisibility(View.GONE);
                Logger.getInstance().write(Logger.LogLevel.Error, "MyBooksAdapter", "showAffiliatedIcon", e.getMessage(), e.getStackTrace());
            }
        }
    }

    /**
     * Replaces the backing list and redraws every row, which also rewrites the position tags that
     * the click listeners depend on.
     */
    public void updateList(ArrayList<PurchasedBookObject> purchasedBookObjects)
    {
        this.purchasedBooksList = purchasedBookObjects;
        notifyDataSetChanged();
    }

}
