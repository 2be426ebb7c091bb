/*
 * Shows the user's purchased books from the local database in a list, keeps their server versions
 * and affiliate link, text and icon details current, and lets the user filter the list by author,
 * ISBN or title. On each resume the list is reloaded from the database first and then a version
 * request is sent built from that list's server ids; the response writes changes to the database,
 * resolves local icon files and rebuilds the list. Four broadcast receivers registered in onStart
 * and removed in onStop reload the list or refresh it when downloads start, finish, progress or
 * fetch an icon. A small audio card is added in onPostResume while playback runs and removed again
 * in onPause.
 */
package com.obdatra.app.UI.MyBooks;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Business.Downloader.AffiliatedIconDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.Player.AudioFrag;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBooksActivity extends AppCompatActivity {
    //<editor-fold defaultstate="collapsed" desc="Global Variables">
    private RecyclerViewExtended recyclerPurchasedBooks;
    /**
     * Replaced by a new adapter on every full reload and every search filter, so anything holding
     * an older adapter stops seeing updates.
     */
    private MyBooksAdapter purchasedBooksAdapter;
    private Context context;
    /**
     * Shared working list: replaced by each database reload, and read by the version request,
     * updateBookVersion and both search filters, which always filter this full list rather than
     * the last filtered one.
     */
    private ArrayList<PurchasedBookObject> purchasedBooksList;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu is built; onBackPressed
     * handles that case through its catch.
     */
    private SearchView searchView;
    private AudioFrag audioFrag;
    private CardView cardAudioFrag;
    /**
     * The search menu item, used to collapse the search view from the close button and from
     * onBackPressed.
     */
    private MenuItem menuItem;
    private int page = 0;
    /**
     * The four receivers are created in onStart and nulled in onStop, so a null field means the
     * receiver is not currently registered.
     */
    private BroadcastReceiver downloadStartReceiver;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver affiliatedDownloadReceiver;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Overridden Methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init looks up the recycler view in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_books_activity);
        init();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Init Setup Methods">
    private void init() {
        // Kept as a field so anonymous listeners and receivers can pass the activity where a
        // Context is needed.
        context = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerPurchasedBooks = (RecyclerViewExtended) findViewById(R.id.recyclerMyBooks);
        RecyclerView.LayoutManager layoutManagerPurchasedBooks = new LinearLayoutManager(context);
        recyclerPurchasedBooks.setLayoutManager(layoutManagerPurchasedBooks);

        // Called again before every adapter swap elsewhere, after the empty-list text has been
        // changed.
        recyclerPurchasedBooks.setupHandlers();

        // A change duration of zero makes item change updates redraw at once instead of playing
        // the default crossfade on every refresh.
        recyclerPurchasedBooks.getItemAnimator().setChangeDuration(0);

        // The extra defaults to false, so the share dialog only appears when the launching intent
        // sets it to true.
        Boolean isFromPurchase = getIntent().getBooleanExtra("isFromPurchase", false);
        if (isFromPurchase) {
            showShareDialog();
        }
        // Starts empty rather than null so code that runs before the first database load finds no
        // books instead of failing.
        purchasedBooksList = new ArrayList<>();
    }

    /**
     * Builds a dialog with no title bar whose single button closes it and offers to share the app
     * link as plain text through a chooser.
     */
    private void showShareDialog() {
        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "showShareDialog",
                "Showing share dialog");
        final Dialog dialogShare = new Dialog(context);
        dialogShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogShare.setContentView(R.layout.share_dialog);
        Button btnOk = (Button) dialogShare.findViewById(R.id.btnShare);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShare.dismiss();

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_activity_app_link));
                // resolveActivity returns null when no installed app accepts ACTION_SEND, and in
                // that case a toast is shown instead of starting an activity that cannot be found.
                if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.dashboard_activity_share)));
                } else
                    ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));


            }
        });
        dialogShare.show();
        dialogShare.setCanceledOnTouchOutside(true);

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="API Call">
    public void makeRequestForVersionsOfDownloadedBooks() {

        // Asks the server for the current version and affiliate details of every book in
        // purchasedBooksList, so the list must already be loaded; onResume runs
        // populateListOfPurchasedBooks just before this for that reason.
        final Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "makeRequestForVersionsOfDownloadedBooks",
                        "Success of makeRequestForVersionsOfDownloadedBooks");


                // Entries that are not JSON objects are skipped; missing fields come back from the
                // opt getters as 0 or an empty string.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonBookVersion = jsonArray.optJSONObject(i);
                    if (jsonBookVersion != null) {
                        Long id = jsonBookVersion.optLong("id");
                        Integer version = jsonBookVersion.optInt("version");
                        updateBookVersion(id, version);

                        String affiliatedLink = jsonBookVersion.optString("affiliatedLink");
                        String affiliatedText = jsonBookVersion.optString("affiliateText");
                        String affiliatedIconServerUrl = jsonBookVersion.optString("affiliateIconPath");

                        // An empty string from optString is turned into the literal "null" by
                        // checkAndUpdateAffiliatedDetails before it is compared or stored.
                        checkAndUpdateAffiliatedDetails(id,affiliatedLink,affiliatedText,affiliatedIconServerUrl);

                    }
                }

                // Runs after every entry has been written, so it sees the icon server urls stored
                // by this response.
                checkForLocalIconUrls();
                // Rebuilds the list and a new adapter from the database, replacing the in-memory
                // objects changed above.
                populateListOfPurchasedBooks();

            }
        };


        // Both branches write the same log entry; the error is then passed to VolleyErrorHandler
        // together with the context.
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null)
                    Logger.getInstance().write(Logger.LogLevel.Error,
                            "MyBooksActivity", "makeRequestForVersionsOfDownloadedBooks",
                            "error Response" + volleyError.getMessage(), volleyError.getStackTrace());
                else
                    Logger.getInstance().write(Logger.LogLevel.Error,
                            "MyBooksActivity", "makeRequestForVersionsOfDownloadedBooks",
                            "error Response" + volleyError.getMessage(), volleyError.getStackTrace());
                VolleyErrorHandler.getVolleyErrorType(volleyError, context);
            }
        };
        // Joins the server ids with commas; for books with ids 12 and 7 the loop builds "12,7,"
        // and the trim below leaves "12,7", which is appended to the endpoint. With no books the
        // string stays empty and only the base endpoint is requested.
        String ids = "";
        for (PurchasedBookObject bookObject : purchasedBooksList) {

            ids += bookObject.getServerId() + ",";

        }
        // Drop the trailing comma
        if (!purchasedBooksList.isEmpty())
            ids = ids.substring(0, ids.length() - 1);

        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "makeRequestForVersionsOfDownloadedBooks", "Getting updates or versions of my books");
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(
                Request.Method.GET,
                APIConstants.GET_VERSIONS_FOR_BOOKS + ids,
                null,
                responseHandler,
                errorHandler);
    }


    /**
     * For each distinct icon server url in the database, reuses a stored local file path when one
     * exists, and otherwise starts a download for that url.
     */
    private void checkForLocalIconUrls() {
        ArrayList<String> distinctAffiliatedIconServerUrls = PurchasedBooksDataManager.getInstance().getDistinctServerUrls(context);
        for (String affiliatedIconServerUrl:
             distinctAffiliatedIconServerUrls) {

            String affiliatedIconLocalUrl = PurchasedBooksDataManager.getInstance().
                                            getAffiliatedIconLocalUrlByServerUrl(context,affiliatedIconServerUrl);

            // A local path counts as usable only when it is not null, not empty and not the text
            // "null", the same placeholder the affiliate fields use.
            if(affiliatedIconLocalUrl != null && !affiliatedIconLocalUrl.equalsIgnoreCase("null")&&
                    !affiliatedIconLocalUrl.isEmpty())
            {
                // Writes the found local path for this server url back to the database, so every
                // book sharing that icon url gets the same path.
                PurchasedBooksDataManager.getInstance().updateAffiliatedIconLocalUrls(context,affiliatedIconServerUrl,affiliatedIconLocalUrl);
                refreshIconOnUI(affiliatedIconServerUrl,affiliatedIconLocalUrl);
            }
            else
            {
                AffiliatedIconDownloadTask task = new AffiliatedIconDownloadTask(context);
                // THREAD_POOL_EXECUTOR lets several icon downloads run in parallel instead of one
                // after another on the default serial executor; the resulting path is stored by
                // affiliatedDownloadReceiver.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, affiliatedIconServerUrl);
            }


        }
    }

    /**
     * Both arguments are unused: the whole list is reloaded from the database and handed to the
     * current adapter, so any stored icon change shows up.
     */
    private void refreshIconOnUI(String affiliatedIconServerUrl, String affiliatedIconLocalUrl) {
        purchasedBooksList = PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context);
        purchasedBooksAdapter.updateList(purchasedBooksList);
    }

    private void checkAndUpdateAffiliatedDetails(Long id, String affiliatedLink, String affiliatedText, String affiliatedIconServerUrl) {
        if(affiliatedIconServerUrl != null && !affiliatedIconServerUrl.equalsIgnoreCase("null") &&
                !affiliatedIconServerUrl.isEmpty())
        {
            if(!(affiliatedIconServerUrl.startsWith("https://") || affiliatedIconServerUrl.startsWith("http://"))) {

                affiliatedIconServerUrl = "http://" + affiliatedIconServerUrl;
            }
        }
        else
        {
            affiliatedIconServerUrl = "null";
        }

        if(affiliatedLink != null && !affiliatedLink.equalsIgnoreCase("null") &&
                !affiliatedLink.isEmpty())
        {
            if(!(affiliatedLink.startsWith("https://") || affiliatedLink.startsWith("http://"))) {

                affiliatedLink = "http://" + affiliatedLink;
            }
        }
        else
        {
            affiliatedLink = "null";
        }

        // After the normalisation above the icon server url is never null, so the equalsIgnoreCase
        // call in the next method is always made on a real string.
        CompareAndUpdateDetailsInDB(id,affiliatedLink,affiliatedText,affiliatedIconServerUrl);
    }

    /**
     * Decides how much to write for one book by comparing the incoming icon server url with the
     * one stored for that id, and checking whether the stored local icon file is still on disk.
     */
    private void CompareAndUpdateDetailsInDB(Long id, String affiliatedLink, String affiliatedText, String affiliatedIconServerUrl) {

        // The local path is looked up by the stored server url, before any update below changes
        // it.
        String affiliatedIconUrl = PurchasedBooksDataManager.getInstance().getAffiliatedIconServerUrlById(context,id);
        String affiliatedIconLocalUrl = PurchasedBooksDataManager.getInstance().getAffiliatedIconLocalUrlByServerUrl(context,affiliatedIconUrl);

        // equalsIgnoreCase returns false for a null argument, so a book with no stored icon url is
        // treated as changed.
        if(!affiliatedIconServerUrl.equalsIgnoreCase(affiliatedIconUrl))
        {
            //Update All the values with blank Local URL
            PurchasedBooksDataManager.getInstance().updateAffiliatedDetails(context,id,affiliatedLink,affiliatedText,affiliatedIconServerUrl,"");
            //Delete Local File

            checkAffiliatedIconLocalUrlForDeletion(affiliatedIconLocalUrl);
        }
        else
        {

            String path = "file://"+ affiliatedIconLocalUrl;
            // Only the existence of the file on disk is checked; when it is gone, the blank local
            // path written below lets a later download fill it in.
            File imageFile = new File(affiliatedIconLocalUrl);
            if (!imageFile.exists())
            {
                PurchasedBooksDataManager.getInstance().updateAffiliatedDetails(context,id,affiliatedLink,affiliatedText,affiliatedIconServerUrl,"");

                //When it downloads there will be a broadcast which will update the local path in DB and UI
            }
            else
            {
                // This overload writes the link and text only, leaving the stored server and local
                // icon urls as they are.
                PurchasedBooksDataManager.getInstance().updateAffiliatedDetails(context,id,affiliatedLink,affiliatedText);

                //We don't need to update affiliated icon server url as it will be same and unchanged,
                // so we dont need to change the Local Url as it will be same
                // we will just update affiliated text and details

            }


        }
    }

    /**
     * Removes an old icon file, but only when the path is a real one and
     * checkIfAffiliatedIconLocalUrlExists returns false for it; because the caller blanks this
     * book's local url first, other books that still share the icon keep it.
     */
    private void checkAffiliatedIconLocalUrlForDeletion(String affiliatedIconLocalUrl) {
        if(affiliatedIconLocalUrl != null && !affiliatedIconLocalUrl.equalsIgnoreCase("null") &&
                !affiliatedIconLocalUrl.isEmpty())
        {
            if(!PurchasedBooksDataManager.getInstance().checkIfAffiliatedIconLocalUrlExists(context,affiliatedIconLocalUrl))
            {
                //Delete the file
                FileHandler.getInstance().deleteFile(affiliatedIconLocalUrl);
            }
        }
    }

    /**
     * Records the server version on the matching in-memory book, and writes it to the database
     * only when the local version is non-zero and lower; local 2 and server 3 is written, while
     * local 0 or local 3 is skipped.
     */
    private void updateBookVersion(long id, Integer version) {
        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "updateBookVersion", "Updating versions of my books");
        for (PurchasedBookObject bookObject : purchasedBooksList) {
            if (bookObject.getServerId() == id) {
                bookObject.setServerVersion(version);

                if (bookObject.getVersion() != 0 && bookObject.getVersion() < bookObject.getServerVersion())
                    PurchasedBooksDataManager.getInstance().updateBookServerVersion(context, bookObject.getServerId(), bookObject.getServerVersion());
                // Stops at the first book with this server id.
                break;
            }
        }
    }

    //</editor-fold>

    @Override
    protected void onResume() {
        // Reloads from the database before the version request, because the request takes its ids
        // from the freshly loaded list.
        super.onResume();
        populateListOfPurchasedBooks();
        makeRequestForVersionsOfDownloadedBooks();


    }


    /**
     * Rebuilds the bottom audio card on every resume: while MediaPlaybackService.running is true a
     * new AudioFrag is added and tapping the card opens PlayerActivity; otherwise the card is
     * hidden. onPause removes the fragment again, so one resume adds at most one.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity",
                "onPostResume", "Setting bottom audio fragment");

        // Looked up on every call and kept in the field because onPause reads it when removing the
        // card.
        cardAudioFrag = (CardView) findViewById(R.id.fragAudio);

        if (MediaPlaybackService.running) {
            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
            }
            cardAudioFrag.setVisibility(View.VISIBLE);
            // Clears any views left in the card before the new fragment is added to it.
            cardAudioFrag.removeAllViews();
            audioFrag = new AudioFrag();
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragAudio, audioFrag).commit();

            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, PlayerActivity.class));

                }
            });
        } else {
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }

    }


    /**
     * Reads every purchased book from the database, replaces purchasedBooksList with the result
     * and attaches a new adapter built from it.
     */
    private void populateListOfPurchasedBooks() {
        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "populateListOfPurchasedBooks",
                "Getting list of my books from database");
        purchasedBooksList = PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context);
        recyclerPurchasedBooks.setVisibility(View.VISIBLE);
        purchasedBooksAdapter = new MyBooksAdapter(context, purchasedBooksList, recyclerPurchasedBooks);
        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);


    }

    //<editor-fold defaultstate="collapsed" desc="Options Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_books, menu);


        // Wires up the search action: both submit and typing filter the full purchasedBooksList by
        // author, ISBN or title into a new adapter, and an empty query or the close button
        // restores the full list.
        menuItem = menu.findItem(R.id.myBooksSearch);
        searchView = (SearchView) menuItem.getActionView();
        // Any failure while setting up the search view is caught below and logged as critical, so
        // the menu is still returned.
        recyclerPurchasedBooks.setVisibility(View.VISIBLE);

        try {

            searchView.setIconifiedByDefault(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (purchasedBooksAdapter != null) {
                        ArrayList<PurchasedBookObject> filterList = new ArrayList<>();
                        for (PurchasedBookObject purchaseBookObject : purchasedBooksList) {
                            // Submit matching ignores case in all three fields, so the query "tol"
                            // matches an author "Tolstoy".
                            if (purchaseBookObject.getAuthorName().toLowerCase().contains(query.toLowerCase()) ||
                                    purchaseBookObject.getIsbn().toLowerCase().contains(query.toLowerCase()) ||
                                    purchaseBookObject.getBookName().toLowerCase().contains(query.toLowerCase())) {
                                filterList.add(purchaseBookObject);
                            }
                        }
                        recyclerPurchasedBooks.setEmptyLayoutData(getString(R.string.search_no_books), null, null);
                        recyclerPurchasedBooks.setupHandlers();
                        purchasedBooksAdapter = new MyBooksAdapter(context, filterList, recyclerPurchasedBooks);
                        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
                    }
                    // Returning false leaves the search view to run its default submit handling
                    // after filtering.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    // Clearing the text restores the full list with the empty-library message
                    // instead of the no-results one.
                    if (TextUtils.isEmpty(text)) {
                        setDefaultList();
                    } else {
                        ArrayList<PurchasedBookObject> filterList = new ArrayList<>();
                        for (PurchasedBookObject purchaseBookObject : purchasedBooksList) {
                            // Unlike submit, the ISBN here is matched case-sensitively; author and
                            // title still ignore case.
                            if (purchaseBookObject.getAuthorName().toLowerCase().contains(text.toString().toLowerCase()) ||
                                    purchaseBookObject.getIsbn().contains(text) ||
                                    purchaseBookObject.getBookName().toLowerCase().contains(text.toString().toLowerCase())) {
                                filterList.add(purchaseBookObject);
                            }
                        }

                        recyclerPurchasedBooks.setEmptyLayoutData(getString(R.string.search_no_books), null, null);
                        recyclerPurchasedBooks.setupHandlers();
                        purchasedBooksAdapter = new MyBooksAdapter(context, filterList, recyclerPurchasedBooks);
                        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
                    }
                    // Returning true marks the text change as handled by this listener.
                    return true;
                }
            });
            // Adding search close listener
            View closeButton = searchView.findViewById(R.id.search_close_btn);

            // Replaces the default close action, so closing also restores the full list and
            // collapses the search item.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setDefaultList();
                    menuItem.collapseActionView();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Critical,
                    "MyBooksActivity", "onCreateOptionsMenu", e.getMessage(), e.getStackTrace());
        }
        // The search item is set up but then hidden from the action bar.
        menuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation leaves the screen; when online and the isFromDashBoard extra is false it first
     * opens DashboardActivity with CLEAR_TOP and NEW_TASK. The extra defaults to true, so a
     * missing extra counts as coming from the dashboard and the activity only finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (DeviceUtils.isOnline(context))
                    if (!getIntent().getBooleanExtra("isFromDashBoard", true)) {
                        Intent intent = new Intent(MyBooksActivity.this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    //</editor-fold>

    private void setDefaultList() {
        // Restores the unfiltered purchasedBooksList with the empty-library title and description
        // in a new adapter.
        recyclerPurchasedBooks.setEmptyLayoutData(getString(R.string.my_books_empty_title_books_list),
                getString(R.string.my_books_empty_desc_books), null);
        recyclerPurchasedBooks.setupHandlers();

        recyclerPurchasedBooks.setVisibility(View.VISIBLE);

        purchasedBooksAdapter = new MyBooksAdapter(context, purchasedBooksList, recyclerPurchasedBooks);
        recyclerPurchasedBooks.setAdapter(purchasedBooksAdapter);
    }

    /**
     * With the search view expanded, back only resets the list and collapses search; otherwise it
     * leaves the same way as up navigation. If searchView is still null because the menu was never
     * built, the call below throws and the catch block takes the same leave path.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!searchView.isIconified()) {
                setDefaultList();

                searchView.clearFocus();
                menuItem.collapseActionView();
            } else {
                if (DeviceUtils.isOnline(context))
                    if (!getIntent().getBooleanExtra("isFromDashBoard", true)) {
                        Intent intent = new Intent(MyBooksActivity.this, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Critical,
                    "MyBooksActivity", "onBackPressed", e.getMessage(), e.getStackTrace());
            if (DeviceUtils.isOnline(context))
                if (!getIntent().getBooleanExtra("isFromDashBoard", true)) {
                    Intent intent = new Intent(MyBooksActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            finish();
        }

    }

    //<editor-fold defaultstate="collapsed" desc="Broadcast Receiver">
    @Override
    protected void onStart() {
        // The four receivers are registered here and unregistered in onStop, so they only react
        // while the activity is visible.
        super.onStart();

        Logger.getInstance().write(Logger.LogLevel.Info,
                "MyBooksActivity", "onStart",
                "Registering broadcast receiver");

        IntentFilter intentFilterDownloadStart = new IntentFilter(GeneralConstants.BROADCAST_DOWNLOAD_START);
        this.downloadStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToastUtils.showToastCenter(context, context.getString(R.string.download_start));
                // A new download changes the stored books, so the list is rebuilt from the
                // database.
                populateListOfPurchasedBooks();

            }
        };
        registerReceiver(downloadStartReceiver, intentFilterDownloadStart);

        IntentFilter intentFilter = new IntentFilter(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "onReceive",
                        "Receiving broadcast receiver");
                // A missing REQUEST_ID extra reads as -1, which is treated as a failed download.
                long requestID = intent.getLongExtra(GeneralConstants.REQUEST_ID, -1);
                if (requestID != -1) {
                    // The flag only picks which success toast is shown; the list is reloaded in
                    // either case.
                    Boolean isForUpdate = intent.getBooleanExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, false);
                    if (!isForUpdate)
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_download));
                    else
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_update));
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.purchasedBook_download_fail));
                }
                populateListOfPurchasedBooks();
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);

        IntentFilter intentFilterDownloadProgress = new IntentFilter(GeneralConstants.BROADCAST_DOWNLOAD_PROGRESS);

        this.downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "Download Progress onReceive",
                        "Receiving broadcast receiver for downlaod progress update");
                // Progress only refreshes the current adapter and does not reload from the
                // database.
                purchasedBooksAdapter.updateDownloadProgress();

            }
        };
        registerReceiver(downloadProgressReceiver, intentFilterDownloadProgress);

        IntentFilter intentFilterAffiliatedDownload = new IntentFilter(GeneralConstants.BROADCAST_AFFILIATED_DOWNLOAD);

        this.affiliatedDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "Download Progress onReceive",
                        "Receiving broadcast receiver for Affiliated Download");

                String affiliatedIconsServerUrl = intent.getExtras().getString(GeneralConstants.AFFILIATED_ICON_SERVER_URL);
                String affiliatedIconLocalUrl = intent.getExtras().getString(GeneralConstants.AFFILIATED_ICON_LOCAL_URL);

                // Only an icon saved inside the app's affiliated folder is taken.
                try {
                    // getCanonicalPath resolves ".." segments and symbolic links, and the added
                    // separator stops a sibling folder with the same prefix, such as a name ending
                    // in "affiliated2" beside "affiliated", from passing.
                    if (affiliatedIconLocalUrl == null || !new File(affiliatedIconLocalUrl).getCanonicalPath().startsWith(
                            new File(AppConfig.getAffiliatedDirectory(context)).getCanonicalPath() + File.separator)) {
                        return;
                    }
                } catch (IOException e) {
                    return;
                }

                // Stores the downloaded path against every book using this server url, then
                // reloads the list so the icon appears.
                PurchasedBooksDataManager.getInstance().updateAffiliatedIconLocalUrls(context,affiliatedIconsServerUrl,affiliatedIconLocalUrl);
                refreshIconOnUI(affiliatedIconsServerUrl,affiliatedIconLocalUrl);

            }
        };
        registerReceiver(affiliatedDownloadReceiver, intentFilterAffiliatedDownload);
    }

    /**
     * Each receiver is unregistered only if its field is set and then nulled, so a second onStop
     * does not unregister it twice, which would throw IllegalArgumentException.
     */
    @Override
    protected void onStop() {
        if (downloadStartReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop",
                    "Unregister broadcast receiver");
            unregisterReceiver(downloadStartReceiver);


            downloadStartReceiver = null;
        }
        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop",
                    "Unregister broadcast receiver");
            unregisterReceiver(broadcastReceiver);


            broadcastReceiver = null;
        }
        if (downloadProgressReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop",
                    "Unregister broadcast receiver for download progress");
            unregisterReceiver(downloadProgressReceiver);


            downloadProgressReceiver = null;
        }

        if (affiliatedDownloadReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onStop",
                    "Unregister broadcast receiver for download progress");
            unregisterReceiver(affiliatedDownloadReceiver);


            affiliatedDownloadReceiver = null;
        }

        // Called last, after all receivers have been removed.
        super.onStop();
    }
    //</editor-fold>

    @Override
    protected void onPause() {
        super.onPause();
        // audioFrag is only set in onPostResume, which also sets cardAudioFrag, so the card is
        // never null inside this block.
        if (audioFrag != null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "MyBooksActivity", "onPause",
                    "Un-registering broadcast receiver");
            audioFrag.unregisterBroadcast();
            // Removing the fragment here keeps the next onPostResume from adding a second one on
            // top of it.
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            // The card is emptied and hidden, so it stays hidden unless the next resume finds
            // playback running.
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "MyBooksActivity", "onPause",
                        "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }
}
