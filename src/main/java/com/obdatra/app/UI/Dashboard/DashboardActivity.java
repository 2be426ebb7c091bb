/*
 * Runs the main book-browsing screen and picks one of two layouts from BuildConfig: a single
 * paginated list of all books, or a dashboard with two five-book previews, a category drawer and
 * options for language, feedback, sharing and issue reports. Each list is loaded through a
 * VolleyGet request whose listener turns the JSON "data" array into BookObjects with
 * parseListOfBooks and then fills a DashboardBooksAdapter or an AllBooksAdapter. The popular, new,
 * category and search lists all share one recycler, one adapter field, the page counter and
 * visibleList, so onLoadMore, updateLists and the connectivity receiver read visibleList to decide
 * which endpoint to call next. Each switch of mode resets page to 0 and builds a new adapter
 * before the first request, and the responses then move page forward. A small audio card is
 * attached in onPostResume while playback runs and is removed in onPause.
 */
package com.obdatra.app.UI.Dashboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.BuildConfig;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.GoogleAds.InterstitialAdManager;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.CategoryObject;
import com.obdatra.app.Model.CustomObjects.LanguageObject;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Dashboard.Language.LanguageAdapter;
import com.obdatra.app.UI.Dashboard.Language.LanguageCallback;
import com.obdatra.app.UI.Dashboard.NavDrawer.CategoryCallback;
import com.obdatra.app.UI.Dashboard.NavDrawer.NavDrawerAdapter;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Player.AudioFrag;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.obdatra.app.Utils.ValidationUtils;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;
import com.calbetra.recyclerextended.OnLoadMoreListener;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLoadMoreListener so the full-list adapters can ask here for their next page. It
 * also implements CategoryCallback and LanguageCallback so the drawer and language adapters can
 * report a selection back. Every one of those adapters is built with this activity as its
 * callback, and the callbacks change the shared list state held in the fields below.
 */
public class DashboardActivity extends AppCompatActivity implements OnLoadMoreListener, CategoryCallback,
        LanguageCallback {

    private static final String TAG = "DashboardActivity";
    private static final String BASE_URL = APIConstants.BASE_URL;
    private static final String URL_ALL_CATEGORIES = BASE_URL + "Category";
    private static final String URL_ALL_LANGUAGES = BASE_URL + "Language";
    /**
     * The paged endpoints end in "PageIndex=", so callers append the page number and then the
     * other query parameters. For example, page 2 with a pageSize of 10 and language 3 gives
     * PopularBooks/?PageIndex=2&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=3 after
     * BASE_URL.
     */
    private static final String URL_ALL_POPULAR_BOOKS = BASE_URL + "PopularBooks/?PageIndex=";
    private static final String URL_ALL_NEW_BOOKS = BASE_URL + "NewBooks/?PageIndex=";
    private static final String URL_ALL_BOOKS_BY_CATEGORY = BASE_URL + "BooksByCategory/?PageIndex=";
    private static final String URL_SEARCH_BOOK_BY_CATEGORY = BASE_URL + "SearchBooksByCategory/?PageIndex=";
    private static final String URL_SEARCH_BOOKS = BASE_URL + "SearchBookForMobile/?PageIndex=";
    private static final String URL_SEND_FEEDBACK = BASE_URL + "Feedback";
    private static final String URL_PLAYER_LINK = BASE_URL + "PlayerLink";

    private RecyclerView.LayoutManager layoutManagerNew;
    private ProgressDialog progressDashboard;
    /**
     * Zero-based index of the next page to request for the full list. Mode switches and language
     * changes set it back to 0. The popular, new and category responses set it to the server's
     * currentIndex + 1, and search adds one to it. The error handlers check page == 0 to tell a
     * failed first load, which gets the whole-list error view, from a failed later page, which
     * gets an inline retry row.
     */
    private int page = 0;
    /**
     * Category sent as the ID parameter of the books-by-category request in builds that are not
     * category builds. It stays -1 until a drawer category is picked;
     * proceedOnAdClosedForCategories then sets it from the category's long id cast to int.
     */
    private int categoryId = -1;
    /**
     * Number of books requested per page for full lists. A page that returns fewer books than this
     * is treated as the last one and stops load-more. The dashboard previews ignore this value and
     * ask for a fixed length of 5.
     */
    private int pageSize = 10;
    /**
     * Set to true once the popular preview has answered, whether it succeeded or failed; the
     * matching flag below does the same for the new preview. The progress dialog is hidden when
     * both are true. Neither flag is cleared after onCreate, so once both are set, any later
     * preview answer hides the dialog by itself.
     */
    private boolean arePopularBooksLoaded;
    private boolean areNewBookLoaded;
    /**
     * Counts preview answers since the dashboard was last revealed. onDashboardListAnswered shows
     * relLayDashboard when the count reaches 2 and then sets it back to 0. A refresh that fires
     * both previews therefore reveals the dashboard again after both have answered.
     */
    private int answeredDashboardLists = 0;
    private TextView txtCategoryList;
    private RelativeLayout relLayAllBooks;
    private RelativeLayout relLayNavDrawer;
    private RelativeLayout relLayDashboard;
    private LinearLayout linLayRate;
    private Toolbar toolbar;
    private NavDrawerAdapter navDrawerAdapter;
    private RecyclerViewExtended recyclerNavDrawer;
    private TextView txtLanguageName;
    private LinearLayout linLayDown;
    private LinearLayout linLayLanguage;
    private LinearLayout linLayShare;
    private LinearLayout linLayFeedback;
    private LinearLayout linLayIssueReport;
    private LinearLayout linLayBuyAdFree;
    private LinearLayout linLayBookSummaries;
    private TextView txtPopularMore;
    private TextView txtNewMore;
    private ScrollView scrollPopular;
    /**
     * Holds the list now on screen as one of the GeneralConstants DASHBOARD_LIST_* values. It
     * chooses the fetch in onLoadMore and updateLists, and it is passed to each new
     * AllBooksAdapter that is not given an explicit mode.
     */
    private int visibleList;
    private SearchView searchView;
    private DrawerLayout drawerLayout;
    private MenuItem mMenuItem;
    private RecyclerViewExtended recyclerLanguage;
    private Dialog languageDialog;
    private LanguageAdapter languageAdapter;
    /**
     * Blocks the submit button while a feedback POST is in flight. A valid submit sets it, and
     * both sendFeedback listeners clear it, so further taps do nothing until the server answers.
     */
    private boolean isClickedFeedback = false;
    private TextInputEditText etxtEmail;
    private TextInputEditText etxtMobile;
    private TextInputEditText etxtFeedback;
    private Button btnSubmit;
    private Dialog dialogFeedback;
    private ProgressBar progressFeedback;
    private RecyclerViewExtended recyclerAllBooks;
    private DashboardBooksAdapter dashboardPopularAdapter;
    private RecyclerViewExtended recyclerPopular;
    private RecyclerViewExtended recyclerNew;
    private DashboardBooksAdapter dashboardNewAdapter;
    private AllBooksAdapter allBooksAdapter;
    /**
     * The last submitted search query. It is reused when search loads further pages, when a failed
     * page is retried, and when the search is fetched again after connectivity returns.
     */
    private String textSearch;
    /**
     * True while a full list (popular, new, category or search) replaces the dashboard previews.
     * In non-category builds, onBackPressed then goes back to the previews instead of counting the
     * press toward exit.
     */
    private boolean isDashboardScreen;
    /**
     * The value of visibleList saved when the search item is selected. When the query text is
     * cleared it is restored, so updateLists reloads the list that was shown before the search.
     */
    private int listBeforeSearch;
    private boolean isFirstSearch = true;
    /**
     * Arms the two-press exit. The first back press sets it and posts a reset after
     * GeneralConstants.BACK_PRESS milliseconds; a second press before that reset finishes the
     * activity through super.onBackPressed.
     */
    private boolean isBackPressed;
    private Context context;
    private CardView cardAudioFrag;
    /**
     * Small player fragment hosted in cardAudioFrag while MediaPlaybackService reports that it is
     * running. onPostResume adds it, and onPause removes it and sets this field to null.
     */
    private AudioFrag audioFrag;
    /**
     * Connectivity receiver registered after a NoConnectionError. It is non-null only while
     * registered, which lets setupConnectivityCallback skip a second registration and lets onStop
     * unregister it.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        context = this;
        // The screen starts on the previews rather than on a full list, so the first back press is
        // treated as an attempt to exit.
        isDashboardScreen = false;
        page = 0;
        textSearch = "";
        arePopularBooksLoaded = false;
        areNewBookLoaded = false;
        // The dialog is created here but is shown only through ToastUtils.showProgress, in
        // setupPage and in the SELECTIVE case of updateLists. It is hidden once both previews have
        // answered.
        progressDashboard = new ProgressDialog(context);
        txtCategoryList = findViewById(R.id.txtNavDrawerTitle);
        scrollPopular = findViewById(R.id.scrollDashboardPopular);
        relLayAllBooks = findViewById(R.id.relLayDashboardCategory);
        relLayNavDrawer = findViewById(R.id.relLayNavDrawer);
        relLayDashboard = findViewById(R.id.relLayDashboard);
        txtPopularMore = findViewById(R.id.imgDashboardPopularMore);
        txtNewMore = findViewById(R.id.imgDashboardNewMore);
        txtLanguageName = findViewById(R.id.txtNavDrawerLanguageName);
        linLayDown = findViewById(R.id.linLayNavDownloaded);
        linLayLanguage = findViewById(R.id.linLayNavLanguage);
        linLayBuyAdFree = findViewById(R.id.linLayBuyAdFree);
        linLayRate = findViewById(R.id.linLayNavRate);
        linLayShare = findViewById(R.id.linLayNavShare);
        linLayFeedback = findViewById(R.id.linLayFeedback);
        linLayBookSummaries = findViewById(R.id.linLaySummariesLink);
        linLayIssueReport = findViewById(R.id.linLayIssueReport);
        recyclerPopular = findViewById(R.id.recyclerExtPopularBooks);
        recyclerNew = findViewById(R.id.recyclerExtNewBooks);
        recyclerAllBooks = findViewById(R.id.recyclerExtDashboardBooksList);
        recyclerNavDrawer = findViewById(R.id.recyclerExtNavCategoryList);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The full-list grid has two columns. The lookup below decides for each position whether
        // an item takes one column or the whole row. The lookup reads the allBooksAdapter field at
        // layout time, so it follows whichever adapter the field holds at that moment, even after
        // the field is replaced.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 and ads take the full row, books share it
                int viewType = allBooksAdapter.getItemViewType(position);
                // Loading rows and ad rows return span 2 and fill the row; every other view type
                // returns 1. For example, if the adapter reports book, book, book, loading, the
                // spans are 1, 1, 1, 2: two books share the first row, the third sits alone, and
                // the loading item spans the row below.
                return (viewType != allBooksAdapter.VIEW_TYPE_LOADING && viewType !=
                        allBooksAdapter.ITEM_TYPE_AD) ? 1 : 2;
            }
        });
        recyclerAllBooks.setLayoutManager(gridLayoutManager);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.dashboard_title));
        // The three recyclers get layout managers and empty adapters before any request is sent.
        // The response handlers can then swap adapters on views that are already set up.
        setPopularBooks();
        setNewBooks();
        setMoreBooks();
        // Category builds skip the drawer and previews and go straight to one paginated list of
        // all books. Other builds set up the dashboard and its drawer.
        if (BuildConfig.IS_CATEGORY) {
            setupPageForCategory();
        } else {
            setupPage();
        }
        //checking for free or paid version of app
        if (BuildConfig.IS_FREE) {
            // Free builds show the ad-free purchase entry in the drawer and hide rating; paid
            // builds show the rate entry instead.
            linLayRate.setVisibility(View.GONE);
            linLayBuyAdFree.setVisibility(View.VISIBLE);
        } else {
            linLayRate.setVisibility(View.VISIBLE);
            linLayBuyAdFree.setVisibility(View.GONE);
        }
        //showing like dialog
        if (SharedPreferenceManager.getInstance().getDialogCount(context) == GeneralConstants.LIKE_DIALOG_COUNT) {
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showLikeDialog", "App open count-" +
                    SharedPreferenceManager.getInstance().getDialogCount(context));
            showLikeDialog();
        }
        //checking if free books or only category books
        if (!BuildConfig.IS_CATEGORY) {
            //setting click listeners for dashboard and drawer items
            txtPopularMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Free builds first show an interstitial ad and then open the full popular
                    // list after a 256 ms delay. The delay is posted on a Handler created on the
                    // main thread, so the switch runs there. Paid builds open the list at once.
                    if (BuildConfig.IS_FREE) {
                        InterstitialAdManager.getInstance().showInterstitialAd();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                proceedOnAdClosedForPopularBooks();
                            }
                        }, 256);
                    } else {
                        proceedOnAdClosedForPopularBooks();
                    }
                }
            });
            txtNewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (BuildConfig.IS_FREE) {
                        InterstitialAdManager.getInstance().showInterstitialAd();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                proceedOnAdClosedForNewBooks();
                            }
                        }, 256);
                    } else {
                        proceedOnAdClosedForNewBooks();
                    }
                }
            });
            // Tapping the drawer title goes back to the previews without reloading them. It stores
            // an empty CategoryObject as the current category and redraws the drawer list so it
            // reflects that cleared selection.
            txtCategoryList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                    isDashboardScreen = false;
                    visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
                    scrollPopular.setVisibility(View.VISIBLE);
                    relLayAllBooks.setVisibility(View.GONE);
                    toolbar.setTitle(getString(R.string.dashboard_title));
                    ApplicationController.getInstance().setCategoryObject(new CategoryObject());
                    navDrawerAdapter.notifyDataSetChanged();
                }
            });
            linLayDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                    Intent intent = new Intent(context, MyBooksActivity.class);
                    intent.putExtra("isFromDashBoard", true);
                    startActivity(intent);
                }
            });
            linLayLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                    // A new language dialog and adapter are built on every tap, and the adapter
                    // starts empty. getAllLanguages later replaces the adapter on this same
                    // recyclerLanguage, and onLanguageSelected dismisses this languageDialog, so
                    // both fields must be set before the request below.
                    languageDialog = new Dialog(context);
                    languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    languageDialog.setContentView(R.layout.language_dialog);
                    recyclerLanguage = languageDialog.findViewById(R.id.recyclerExtLanguageList);
                    RecyclerView.LayoutManager layoutManagerLanguage = new LinearLayoutManager(context);
                    recyclerLanguage.setLayoutManager(layoutManagerLanguage);
                    recyclerLanguage.setupHandlers();
                    languageAdapter = new LanguageAdapter(new ArrayList<LanguageObject>(), context, recyclerLanguage,
                            DashboardActivity.this);
                    recyclerLanguage.setAdapter(languageAdapter);
                    // The request must follow the recyclerLanguage assignment, because the method
                    // calls showLoadingView on that field right away and its listener sets the
                    // parsed adapter there.
                    getAllLanguages();
                    languageDialog.show();
                }
            });
            linLayRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    rateApp();
                }
            });
            linLayShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.dashboard_activity_app_link));
                    // resolveActivity checks that some app can handle the intent before
                    // startActivity. Without a handler, startActivity throws
                    // ActivityNotFoundException, so a toast is shown instead. The rate, purchase
                    // and summaries links follow the same pattern.
                    if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sharingIntent,
                                getString(R.string.dashboard_activity_share)));
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                    }
                }
            });
            // A click listener, even an empty one, makes the drawer panel clickable, so taps on
            // its blank areas are consumed by the panel and do not reach the views behind the
            // drawer.
            relLayNavDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // empty listener
                }
            });
            linLayFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                    showFeedbackDialog();
                }
            });
            linLayIssueReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();
                    // Sends the logs through LoggerEmailTask with the argument "log". On success
                    // it closes the drawer again and shows a toast. On failure it shows a toast
                    // and writes an error entry to the Logger.
                    new LoggerEmailTask(context, new LoggerEmailCallbacks() {
                        @Override
                        public void onSuccessListener() {
                            drawerLayout.closeDrawers();
                            ToastUtils.showToast(context, "Issue reported Successfully.");
                        }

                        @Override
                        public void onErrorListener(String errorMessage) {
                            ToastUtils.showToast(context, "Sorry, the issue could not be reported.");
                            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "onCreate", null);
                        }
                    }).execute("log");
                }
            });
            linLayBuyAdFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AppConfig.BUY_ADD_FREE_VERSION));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                    }
                }
            });
            linLayBookSummaries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AppConfig.BUY_BOOK_SUMMARIES));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                    }
                }
            });
        }
        // Runs in every build, after the UI is set up. Its result only updates stored preferences,
        // so nothing on this screen waits for it.
        makeRequestForPlayerLink();
    }

    /**
     * Builds the target URI by appending BuildConfig.APPLICATION_ID to AppConfig.RATE_US. It is
     * reached from the drawer's rate entry and from the rate dialog's Rate button.
     */
    private void rateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppConfig.RATE_US + BuildConfig.APPLICATION_ID));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
        }
    }

    /* shows like dialog */
    private void showLikeDialog() {
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showLikeDialog", "Showing like dialog");
        final Dialog dialogLike = new Dialog(context);
        dialogLike.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLike.setContentView(R.layout.like_dialog);
        Button btnYes = dialogLike.findViewById(R.id.btnLikeDialogYes);
        // Yes leads on to the rate dialog. No raises the stored dialog count, so the exact-match
        // check in onCreate no longer holds for the same value, and then opens the feedback form.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateDialog();
                dialogLike.dismiss();
            }
        });
        Button btnNo = dialogLike.findViewById(R.id.btnLikeDialogNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                showFeedbackDialog();
                dialogLike.dismiss();
            }
        });
        dialogLike.show();
        // Touches outside the dialog do not dismiss it, so the user has to pick a button or use
        // the back key.
        dialogLike.setCanceledOnTouchOutside(false);
    }

    /* shows rate dialog */
    private void showRateDialog() {
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showRateDialog", "Showing rate dialog");
        final Dialog dialogRate = new Dialog(context);
        dialogRate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRate.setContentView(R.layout.like_thanks_dialog);
        Button btnRate = dialogRate.findViewById(R.id.btnThanksDialogRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
                dialogRate.dismiss();
            }
        });
        // Remind me resets the stored count so it can climb back to LIKE_DIALOG_COUNT. No thanks
        // raises it instead, in the same way as the No button of the like dialog.
        Button btnRemind = dialogRate.findViewById(R.id.btnThanksDialogRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferenceManager.getInstance().resetDialogCount(context);
                dialogRate.dismiss();
            }
        });
        Button btnNever = dialogRate.findViewById(R.id.btnThanksDialogNoThanks);
        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                dialogRate.dismiss();
            }
        });
        dialogRate.show();
        dialogRate.setCanceledOnTouchOutside(false);
    }

    /* shows feedback dialog */
    private void showFeedbackDialog() {
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showFeedbackDialog", "Showing feedback dialog");
        // Each call builds a new dialog and rebinds the etxt, btnSubmit and progressFeedback
        // fields to it. sendFeedback and its listeners read those fields, so they always act on
        // the dialog opened most recently.
        dialogFeedback = new Dialog(context);
        dialogFeedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFeedback.setContentView(R.layout.feedback_dialog);
        etxtEmail = dialogFeedback.findViewById(R.id.etxtFeedbackName);
        etxtMobile = dialogFeedback.findViewById(R.id.etxtFeedbackMobileNumber);
        etxtFeedback = dialogFeedback.findViewById(R.id.etxtFeedbackDescription);
        btnSubmit = dialogFeedback.findViewById(R.id.btnFeedbackSubmit);
        progressFeedback = dialogFeedback.findViewById(R.id.progressFeedback);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isValid = true;
                // Validation runs only while no submission is pending. The email must be non-empty
                // and pass ValidationUtils.isValidEmail after trimming, and the feedback must be
                // non-empty after trimming. Both checks always run, so both fields can show errors
                // together. For example, an empty email plus feedback of only spaces marks both
                // fields and sends nothing.
                if (!isClickedFeedback) {
                    if (TextUtils.isEmpty(etxtEmail.getText())) {
                        etxtEmail.setError(getString(R.string.reg_enter_email_id));
                        isValid = false;
                    } else if (!ValidationUtils.isValidEmail(etxtEmail.getText().toString().trim())) {
                        etxtEmail.setError(getString(R.string.reg_valid_email_id));
                        isValid = false;
                    }
                    if (TextUtils.isEmpty(etxtFeedback.getText().toString().trim())) {
                        etxtFeedback.setError(getString(R.string.enter_feedback));
                        isValid = false;
                    }
                    if (isValid) {
                        // The flag is set before sending so that a second tap cannot submit again
                        // until a sendFeedback listener clears it.
                        isClickedFeedback = true;
                        sendFeedback();
                        progressFeedback.setVisibility(View.VISIBLE);
                        // Besides the POST, the same email and comments go to LoggerEmailTask as
                        // one text, "Email Id: …" followed by a newline and "Comments: …". Its
                        // result only writes a log entry on error and does not change the dialog.
                        new LoggerEmailTask(context, new LoggerEmailCallbacks() {
                            @Override
                            public void onSuccessListener() {

                            }

                            @Override
                            public void onErrorListener(String errorMessage) {
                                Logger.getInstance().write(Logger.LogLevel.Error, TAG, "onCreate", null);
                            }
                        }).execute("Email Id: " + etxtEmail.getText().toString() + "\nComments: " + etxtFeedback.getText().toString());
                    }
                }
            }
        });
        dialogFeedback.show();
    }

    /* setsup screen for category*/
    private void setupPageForCategory() {
        // Locks the drawer closed and removes the toolbar navigation icon, because this layout has
        // only the single full list.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        relLayDashboard.setVisibility(View.VISIBLE);
        relLayNavDrawer.setVisibility(View.GONE);
        toolbar.setNavigationIcon(null);
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        // DASHBOARD_LIST_ALL makes onLoadMore fetch further pages through getAllBooksFromServer,
        // which sends ID=-1 in category builds.
        visibleList = GeneralConstants.DASHBOARD_LIST_ALL;
        page = 0;
        // This adapter is not attached to the recycler here. The one attached by setMoreBooks
        // stays in place until the first response, at currentIndex 0, builds and attaches a new
        // one.
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_ALL);
        // The loading view stays visible until the first page answers or fails.
        recyclerAllBooks.showLoadingView();
        getAllBooksFromServer();
    }

    /* screen setup for dashboard screen*/
    private void setupPage() {
        // The drawer is built before categories are requested, because the categories response
        // puts its new adapter onto recyclerNavDrawer.
        setNavigationDrawer();
        relLayNavDrawer.setVisibility(View.VISIBLE);
        scrollPopular.setVisibility(View.VISIBLE);
        visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
        page = 0;
        getAllCategories();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, visibleList);
        // Both previews are requested together. Each answer counts toward onDashboardListAnswered,
        // which reveals relLayDashboard after the second answer.
        getAllPopularBooksForDashboard();
        getAllNewBooksForDashboard();
        /* The progress stays shown until both dashboard api calls have completed */
        ToastUtils.showProgress(progressDashboard, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the small player when leaving the screen. Its broadcast is unregistered before
        // the fragment transaction removes it, and the field is set to null so that onPostResume
        // creates a new one.
        if (audioFrag != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "onPause", "Unregister broadcast receiver for audio fragment");
            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            // The card is emptied and hidden only if it is not already gone.
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "onPause", "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "onPostResume", "Setting bottom audio fragment");
        // The card is looked up again on every resume. When MediaPlaybackService reports that it
        // is running, old child views are cleared, the card is shown and the fragment is added to
        // it; a tap on the card then opens PlayerActivity. Otherwise the card is hidden.
        cardAudioFrag = findViewById(R.id.fragAudio);
        if (MediaPlaybackService.running) {
            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
            }
            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();
            // Reuses the existing fragment if one is still held, and creates a new one otherwise,
            // which is always the case after onPause.
            if (audioFrag == null) {
                audioFrag = new AudioFrag();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragAudio, audioFrag).commit();
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, PlayerActivity.class));
                }
            });

        } else {
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }
    }

    private void setNavigationDrawer() {
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "setNavigationDrawer", "Setting nav drawer data");
        // Builds the drawer's category list with an empty adapter first. getAllCategories later
        // replaces it with the server's categories, and onCategorySelected receives the user's
        // pick because this activity is passed as the callback.
        RecyclerView.LayoutManager layoutManagerNav = new LinearLayoutManager(getApplicationContext());
        recyclerNavDrawer.setLayoutManager(layoutManagerNav);
        recyclerNavDrawer.setupHandlers();
        navDrawerAdapter = new NavDrawerAdapter(new ArrayList<CategoryObject>(), context, recyclerNavDrawer,
                DashboardActivity.this);
        recyclerNavDrawer.setAdapter(navDrawerAdapter);
        // The toggle links the toolbar's navigation icon to the drawer. syncState afterwards sets
        // the icon to match whether the drawer is now open or closed.
        ActionBarDrawerToggle actionBarDrawer = new ActionBarDrawerToggle(DashboardActivity.this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawer);
        actionBarDrawer.syncState();
        // Shows the language currently stored in ApplicationController; onLanguageSelected changes
        // this label when the user picks another language.
        txtLanguageName.setText(ApplicationController.getInstance().getLanguageObject().getLanguageName());
    }

    /* Setting popular book recycler view*/
    private void setPopularBooks() {
        // Two-column grid for the popular preview. With the 5 books the preview asks for, this
        // gives three rows with the last one half full.
        RecyclerView.LayoutManager layoutManagerPopular = new GridLayoutManager(context, 2);
        recyclerPopular.setLayoutManager(layoutManagerPopular);
        recyclerPopular.setupHandlers();
        dashboardPopularAdapter = new DashboardBooksAdapter(context, new ArrayList<BookObject>(), recyclerPopular);
        recyclerPopular.setAdapter(dashboardPopularAdapter);
    }

    /* Setting new book recycler view*/
    private void setNewBooks() {
        // Same two-column grid for the new-books preview. The layout manager is kept in a field,
        // unlike the popular preview's.
        layoutManagerNew = new GridLayoutManager(context, 2);
        recyclerNew.setLayoutManager(layoutManagerNew);
        recyclerNew.setupHandlers();
        dashboardNewAdapter = new DashboardBooksAdapter(context, new ArrayList<BookObject>(), recyclerNew);
        recyclerNew.setAdapter(dashboardNewAdapter);
    }

    /* Sets up the adapter for the all books recycler view*/
    private void setMoreBooks() {
        // Gives recyclerAllBooks an empty adapter at start. onCreate calls this before setupPage
        // or setupPageForCategory, so visibleList still holds its default value when it is passed
        // in here.
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, visibleList);
        recyclerAllBooks.setAdapter(allBooksAdapter);
    }

    /* Switches back to the dashboard list*/
    private void setList() {
        // Goes back to the preview layout without reloading anything. onBackPressed, its caller,
        // also collapses the search view and clears the category.
        visibleList = GeneralConstants.DASHBOARD_LIST_SELECTIVE;
        relLayAllBooks.setVisibility(View.GONE);
        scrollPopular.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_title));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present. The menu is prepared again on
        // each open, so its earlier items are cleared first.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_general, menu);
        // The search item's action view is the SearchView. Its close button is rewired so that it
        // collapses the whole action view rather than only clearing the text.
        mMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) mMenuItem.getActionView();
        recyclerAllBooks.setVisibility(View.VISIBLE);
        searchView.setIconifiedByDefault(true);
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMenuItem.collapseActionView();
            }
        });
        mMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                // The SearchView is fetched again from the stored menu item, because
                // onPrepareOptionsMenu inflates a new menu each time it runs.
                searchView = (SearchView) mMenuItem.getActionView();
                if (recyclerAllBooks.getVisibility() == View.GONE) {
                    recyclerAllBooks.setVisibility(View.VISIBLE);
                }
                searchView.setIconifiedByDefault(true);
                listBeforeSearch = visibleList;
                isFirstSearch = true;
                // The query listener is installed again each time the item is selected. Submitting
                // starts a new search at page 0, and clearing the text goes back to
                // listBeforeSearch.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // An empty submission only shows a toast. A non-empty query hides the
                        // keyboard and drops focus so the results are visible, then builds a new
                        // search adapter, shows the loading view and requests page 0.
                        if (!TextUtils.isEmpty(query)) {
                            textSearch = query;
                            hideKeyboard();
                            searchView.clearFocus();
                            searchView.setFocusable(false);
                            page = 0;
                            // The switch to search happens only when an adapter already exists,
                            // which setMoreBooks ensures from onCreate onward.
                            if (allBooksAdapter != null) {
                                visibleList = GeneralConstants.DASHBOARD_LIST_SEARCH;
                                recyclerAllBooks.setEmptyLayoutData(getString(R.string.search_no_books),
                                        null, null);
                                recyclerAllBooks.setupHandlers();
                                allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(),
                                        recyclerAllBooks, DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_SEARCH);
                                recyclerAllBooks.setAdapter(allBooksAdapter);
                                recyclerAllBooks.showLoadingView();
                                getSearchBooks(query);
                                isDashboardScreen = true;
                                scrollPopular.setVisibility(View.GONE);
                                relLayAllBooks.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_search_text));
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (TextUtils.isEmpty(newText)) {
                            // Clearing the text restores the earlier list only while a search is
                            // showing, and updateLists then reloads it from page 0. For example,
                            // searching from the new-books list and then clearing the text
                            // restores DASHBOARD_LIST_NEW and fetches new books again, along with
                            // both previews.
                            if (visibleList == GeneralConstants.DASHBOARD_LIST_SEARCH) {
                                visibleList = listBeforeSearch;
                                updateLists();
                            }
                        }
                        return true;
                    }
                });
                break;
            case R.id.myBooks:
                Intent intent = new Intent(context, MyBooksActivity.class);
                intent.putExtra("isFromDashBoard", true);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* gets all categories*/
    private void getAllCategories() {
        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllCategories", "Success of getAllCategories");
                JSONObject jsonCategory;
                ArrayList<CategoryObject> categoriesList = new ArrayList<>();
                // Builds a CategoryObject from each element's id and name, skipping elements that
                // are not JSON objects. The drawer then gets a new adapter holding the result,
                // replacing the empty one from setNavigationDrawer.
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        jsonCategory = response.optJSONObject(i);
                        if (jsonCategory != null) {
                            categoriesList.add(new CategoryObject(jsonCategory.optLong("id"),
                                    jsonCategory.optString("name")));
                        }
                    }
                    navDrawerAdapter = new NavDrawerAdapter(categoriesList, context, recyclerNavDrawer,
                            DashboardActivity.this);
                    recyclerNavDrawer.setAdapter(navDrawerAdapter);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure shows the drawer list's error view. A NoConnectionError registers the
                // connectivity receiver; any other error is logged and passed to
                // VolleyErrorHandler with this context.
                recyclerNavDrawer.showErrorView();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllCategories", APIConstants.API_ERROR_RESPONSE + error.getMessage(),
                                error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllCategories", APIConstants.API_ERROR_RESPONSE + error.getMessage(),
                                error.getStackTrace());
                    }
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                    error.printStackTrace();
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllCategories", "Getting categories list");
        // The loading view is shown before the request is sent, so the drawer displays progress
        // until one of the two listeners replaces it.
        recyclerNavDrawer.showLoadingView();
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(
                Request.Method.GET, URL_ALL_CATEGORIES, null, responseHandler, errorListener);
    }

    /* gets popular books of dashboardd for free books*/
    private void getAllPopularBooksForDashboard() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllPopularBooksForDashboard", "Success of getAllPopularBooksForDashboard");
                // The answer is recorded first: the progress dialog is hidden once both previews
                // have answered, and onDashboardListAnswered counts this answer toward revealing
                // the dashboard.
                arePopularBooksLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                onDashboardListAnswered();
                jsonBasic.optString("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                // The "more" link appears only when the preview has more than 4 books. For
                // example, 5 books show it, while 4 or none hide it.
                if (bookObjectList.size() > 4 && bookObjectList.size() != 0) {
                    txtPopularMore.setVisibility(View.VISIBLE);
                } else {
                    txtPopularMore.setVisibility(View.GONE);
                }
                // A new adapter replaces the old one instead of adding items to it, so a refresh
                // after a language change shows only books in the new language.
                dashboardPopularAdapter = new DashboardBooksAdapter(context, bookObjectList, recyclerPopular);
                recyclerPopular.setAdapter(dashboardPopularAdapter);
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the preview shows its error view, and it still counts as answered just
                // as on success, so the progress dialog and the dashboard are still released.
                recyclerPopular.showErrorView();
                txtPopularMore.setVisibility(View.GONE);
                arePopularBooksLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                onDashboardListAnswered();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllPopularBooksForDashboard", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllPopularBooksForDashboard", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllPopularBooksForDashboard", "Getting popular books for dashboard");
        // Always asks for page 0 with PageLength=5, sorted by ID in descending order and filtered
        // by the current language.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                Request.Method.GET, URL_ALL_POPULAR_BOOKS + "0" +
                        "&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=" +
                        ApplicationController.getInstance().getLanguageObject().getLanguageId(),
                null, responseHandler, errorHandler);
    }

    /*gets all popular books from server*/
    private void getAllPopularBooks() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllPopularBooks", "Success of getAllPopularBooks" +
                        page);
                // currentIndex is the page number the server says it returned; optInt gives 0 when
                // the field is missing.
                int currentIndex = jsonBasic.optInt("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                // Page 0 starts a new adapter so that books from an earlier mode or language are
                // not mixed into this list.
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                            DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_POPULAR);
                }
                // Answers are applied only for the expected page or a later one; an answer for an
                // earlier index is not added. After the block, page is set from currentIndex in
                // either case.
                if (currentIndex >= page) {
                    isDashboardScreen = true;
                    allBooksAdapter.setLoaded();
                    // With a pageSize of 10: a full page of 10 is added and paging continues; 7
                    // books are added and stopLoading ends paging; 0 books go to the empty branch,
                    // which also stops.
                    if (bookObjectList.size() > 0) {
                        allBooksAdapter.addItems(bookObjectList, GeneralConstants.DASHBOARD_LIST_POPULAR);
                        if (bookObjectList.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null) {
                            // On an empty answer while the adapter holds exactly one item, as
                            // counted by getItemCount, an empty list is passed to addItems before
                            // loading stops.
                            if (allBooksAdapter.getItemCount() == 1) {
                                allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_POPULAR);
                            }
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    // The adapter is attached on page 0 or when the recycler has none. Later pages
                    // are added to the adapter that is already attached.
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                // The next request asks for the page after the one just answered; for example,
                // currentIndex 0 sets page to 1.
                page = currentIndex + 1;
            }
        };
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure on the first page replaces the list with the error view. A failure on
                // a later page shows an inline error; tapping it resets the error and requests the
                // same page again, since page was not moved forward.
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllPopularBooks();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllPopularBooks", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllPopularBooks", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllPopularBooks", "Getting popular books from server");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                Request.Method.GET, URL_ALL_POPULAR_BOOKS + page + "&PageLength=" + pageSize +
                        "&ColumnName=ID&Ascending=false&LanguageId=" +
                        ApplicationController.getInstance().getLanguageObject().getLanguageId(),
                null, responseHandler, errorHandler);
    }

    /*gets the new books for dasboard*/
    private void getAllNewBooksForDashboard() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllNewBooksForDashboard", "Success of getAllNewBooksForDashboard");
                // Same answer handling as the popular preview: the flag is set, the dialog is
                // hidden when both flags are set, and the answer is counted.
                areNewBookLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                onDashboardListAnswered();
                jsonBasic.optString("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                // The "more" link for new books follows the same rule: shown for 5 or more books
                // and hidden for 4 or fewer.
                if (bookObjectList.size() > 4 && bookObjectList.size() != 0) {
                    txtNewMore.setVisibility(View.VISIBLE);
                } else {
                    txtNewMore.setVisibility(View.GONE);
                }
                dashboardNewAdapter = new DashboardBooksAdapter(context, bookObjectList, recyclerNew);
                recyclerNew.setAdapter(dashboardNewAdapter);
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the new preview, like the popular one, still counts as answered so the
                // dashboard can appear.
                recyclerNew.showErrorView();
                txtNewMore.setVisibility(View.GONE);
                areNewBookLoaded = true;
                if (arePopularBooksLoaded && areNewBookLoaded) {
                    ToastUtils.hideProgress(progressDashboard);
                }
                onDashboardListAnswered();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllNewBooksForDashboard", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllNewBooksForDashboard", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllNewBooksForDashboard", "Getting new books for dashboard");
        // Requests page 0 of 5 new books, sorted by ID in descending order, for the current
        // language.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                Request.Method.GET, URL_ALL_NEW_BOOKS + "0&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=" +
                        ApplicationController.getInstance().getLanguageObject().getLanguageId(),
                null, responseHandler, errorHandler);
    }

    /* gets all new book for more new books*/
    private void getAllNewBooks() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllNewBooks", "Success of getAllNewBooks" + page);
                // Same paging rules as getAllPopularBooks, but the adapter is built in
                // DASHBOARD_LIST_NEW mode.
                int currentIndex = jsonBasic.optInt("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                            DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_NEW);
                }
                // A stale answer for an earlier page adds nothing, but the assignment after the
                // block still moves page to currentIndex + 1.
                if (currentIndex >= page) {
                    isDashboardScreen = true;
                    allBooksAdapter.setLoaded();
                    if (bookObjectList.size() > 0) {
                        allBooksAdapter.addItems(bookObjectList, GeneralConstants.DASHBOARD_LIST_NEW);
                        if (bookObjectList.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null) {
                            if (allBooksAdapter.getItemCount() == 1) {
                                allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_NEW);
                            }
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                page = currentIndex + 1;
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure on the first page shows the whole-list error view; a failure on a
                // later page offers an inline retry that calls getAllNewBooks for the same page.
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllNewBooks();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllNewBooks", "error Response" +
                                error.getMessage(), error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllNewBooks", "error Response" +
                                error.getMessage(), error.getStackTrace());
                    }

                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllNewBooks", "Getting new books from server");
        // The URL is built from the current page, pageSize and language, so page must be set
        // before this call; each mode switch sets it to 0 first.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                Request.Method.GET, URL_ALL_NEW_BOOKS + page + "&PageLength=" + pageSize +
                        "&ColumnName=ID&Ascending=false&LanguageId=" +
                        ApplicationController.getInstance().getLanguageObject().getLanguageId(),
                null, responseHandler, errorHandler);
    }

    /*gets books forom server for category screen and each category in free version*/
    private void getAllBooksFromServer() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllBooksFromServer", "Success of getAllBooksFromServer" +
                        page);
                // Handles answers for the category list in both builds, with the same currentIndex
                // rules as the popular and new lists.
                int currentIndex = jsonBasic.optInt("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                            DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_ALL);
                }
                // Unlike the popular and new handlers, this one leaves isDashboardScreen
                // unchanged; proceedOnAdClosedForCategories sets it before requesting.
                if (currentIndex >= page) {
                    allBooksAdapter.setLoaded();
                    if (bookObjectList.size() > 0) {
                        allBooksAdapter.addItems(bookObjectList, GeneralConstants.DASHBOARD_LIST_ALL);
                        if (bookObjectList.size() < pageSize) {
                            allBooksAdapter.stopLoading("");
                        }
                    } else {
                        if (allBooksAdapter != null) {
                            if (allBooksAdapter.getItemCount() == 1) {
                                allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_ALL);
                            }
                        }
                        allBooksAdapter.stopLoading("");
                    }
                    // Page 0 attaches the adapter built in this handler; later pages add to the
                    // adapter already attached.
                    if (recyclerAllBooks.getAdapter() == null || page == 0) {
                        recyclerAllBooks.setAdapter(allBooksAdapter);
                    }
                }
                page = currentIndex + 1;
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The inline retry calls this method again, which reads page and categoryId when
                // the retry is tapped.
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getAllBooksFromServer();
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllBooksFromServer", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllBooksFromServer", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllBooksFromServer", "Getting all books from server");
        // Category builds send ID=-1, and other builds send the categoryId of the drawer
        // selection. The paging parameters are the same in both. For example, page 1, pageSize 10,
        // language 3 and category 7 give
        // BooksByCategory/?PageIndex=1&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=3&ID=7.
        if (BuildConfig.IS_CATEGORY) {
            VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                    Request.Method.GET, URL_ALL_BOOKS_BY_CATEGORY + page + "&PageLength=" + pageSize +
                            "&ColumnName=ID&Ascending=false&LanguageId=" +
                            ApplicationController.getInstance().getLanguageObject().getLanguageId() + "&ID=-1", null,
                    responseHandler, errorHandler);
        } else {
            VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                    Request.Method.GET, URL_ALL_BOOKS_BY_CATEGORY + page + "&PageLength=" + pageSize +
                            "&ColumnName=ID&Ascending=false&LanguageId=" +
                            ApplicationController.getInstance().getLanguageObject().getLanguageId() + "&ID=" + categoryId,
                    null, responseHandler, errorHandler);
        }
    }

    /*called when loading more books*/
    @Override
    public void onLoadMore() {
        // Chooses the fetch from visibleList. DASHBOARD_LIST_SELECTIVE has no case, so a load-more
        // request while the previews are shown fetches nothing.
        switch (visibleList) {
            case GeneralConstants.DASHBOARD_LIST_POPULAR:
                getAllPopularBooks();
                break;
            case GeneralConstants.DASHBOARD_LIST_NEW:
                getAllNewBooks();
                break;
            case GeneralConstants.DASHBOARD_LIST_SEARCH:
                getSearchBooks(textSearch);
                break;
            case GeneralConstants.DASHBOARD_LIST_ALL:
                getAllBooksFromServer();
                break;
        }
    }

    @Override
    public void onCategorySelected(final CategoryObject categoryObject) {
        // The selection is stored before any ad is shown, so it is already set when the delayed
        // switch runs. Going back to the dashboard replaces it with an empty CategoryObject.
        ApplicationController.getInstance().setCategoryObject(categoryObject);
        // Free builds show the interstitial and switch lists after a 256 ms delay; paid builds
        // switch at once.
        if (BuildConfig.IS_FREE) {
            InterstitialAdManager.getInstance().showInterstitialAd();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedOnAdClosedForCategories(categoryObject);
                }
            }, 256);
        } else {
            proceedOnAdClosedForCategories(categoryObject);
        }
    }

    /*gets languages list from the server*/
    private void getAllLanguages() {
        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllLanguages", "Success of getAllLanguages");
                JSONObject jsonLanguage;
                // Builds a LanguageObject from each element's name and id, skipping elements that
                // are not JSON objects.
                ArrayList<LanguageObject> languageList = new ArrayList<>();
                if (response != null) {
                    for (int i = 0; i < response.length(); i++) {
                        jsonLanguage = response.optJSONObject(i);
                        if (jsonLanguage != null) {
                            languageList.add(new LanguageObject(jsonLanguage.optString("name"),
                                    jsonLanguage.optInt("id")));
                        }
                    }
                    // An "All languages" entry with id 0 is put in front of the parsed languages,
                    // so it is always at position 0.
                    languageList.add(0, new LanguageObject("All languages", 0));
                    languageAdapter = new LanguageAdapter(languageList, context, recyclerLanguage,
                            DashboardActivity.this);
                    recyclerLanguage.setAdapter(languageAdapter);
                    // Scrolls to the first entry whose id matches the current language. For
                    // example, if the server sends ids 4 and 9 and the current id is 9, the list
                    // reads All languages, 4, 9 and scrolls to position 2.
                    for (int i = 0; i < languageList.size(); i++) {
                        if (languageList.get(i).getLanguageId() == ApplicationController.getInstance().getLanguageObject().getLanguageId()) {
                            recyclerLanguage.getLayoutManager().scrollToPosition(i);
                            break;
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure shows the error view inside the language dialog. A NoConnectionError
                // registers the connectivity receiver; other errors are logged and passed to
                // VolleyErrorHandler.
                recyclerLanguage.showErrorView();
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else {
                    if (error.getMessage() != null) {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllLanguages", APIConstants.API_ERROR_RESPONSE + error.getMessage(),
                                error.getStackTrace());
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getAllLanguages", APIConstants.API_ERROR_RESPONSE + error.getMessage(),
                                error.getStackTrace());
                    }
                    VolleyErrorHandler.getVolleyErrorType(error, context);
                    error.printStackTrace();
                }
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getAllLanguages", "Getting language list");
        recyclerLanguage.showLoadingView();
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(
                Request.Method.GET, URL_ALL_LANGUAGES, null, responseHandler, errorListener);
    }

    @Override
    public void onBackPressed() {
        // Non-category builds handle back presses in this order: close an open drawer first, then
        // leave a full list for the previews, and finally use the two-press exit.
        if (!BuildConfig.IS_CATEGORY) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                isBackPressed = false;
                drawerLayout.closeDrawers();
            } else if (isDashboardScreen) {
                isBackPressed = false;
                // Going back from a full list makes the search view focusable again, collapses it,
                // shows the previews and clears the category. No list is reloaded.
                searchView.setFocusable(true);
                setList();
                mMenuItem.collapseActionView();
                relLayAllBooks.setVisibility(View.GONE);
                scrollPopular.setVisibility(View.VISIBLE);
                isDashboardScreen = false;
                toolbar.setTitle(getString(R.string.dashboard_title));
                ApplicationController.getInstance().setCategoryObject(new CategoryObject());
                navDrawerAdapter.notifyDataSetChanged();
            } else {
                // A second press within GeneralConstants.BACK_PRESS milliseconds of the first
                // exits. Otherwise the posted runnable disarms the flag and the next press shows
                // the toast again.
                if (isBackPressed) {
                    super.onBackPressed();
                } else {
                    isBackPressed = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isBackPressed = false;
                        }
                    }, GeneralConstants.BACK_PRESS);
                    ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_press_backto_exit));
                }
            }
        } else {
            // Category builds have no drawer and no previews, so only the two-press exit applies.
            if (isBackPressed) {
                super.onBackPressed();
            } else {
                isBackPressed = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBackPressed = false;
                    }
                }, GeneralConstants.BACK_PRESS);
                ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_press_backto_exit));
            }
        }
    }

    @Override
    public void onLanguageSelected(LanguageObject languageObject) {
        // Stores the language in ApplicationController, so the LanguageId of every later request
        // uses it, and updates the drawer label. It then rebuilds the full-list adapter and
        // reloads through updateLists.
        page = 0;
        ApplicationController.getInstance().setLanguageObject(languageObject);
        txtLanguageName.setText(languageObject.getLanguageName());
        // languageDialog is the dialog opened by the drawer's language entry, the only place where
        // it is created.
        languageDialog.dismiss();
        // The adapter attached here is later replaced in the field by updateLists and, for paged
        // lists, by the response for page 0.
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, visibleList);
        recyclerAllBooks.setAdapter(allBooksAdapter);
        updateLists();
    }

    /*update the corresponding list with new language*/
    public void updateLists() {
        // Restarts whatever list visibleList names from page 0 with a new adapter, and also
        // refreshes both previews so they match the current language.
        page = 0;
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, visibleList);
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "updateLists", "Checked conditions to update book list");
        switch (visibleList) {
            // For the paged lists, the recycler shows its loading view and the first page of that
            // list is requested, while the previews are reloaded behind it.
            case GeneralConstants.DASHBOARD_LIST_POPULAR:
                recyclerAllBooks.showLoadingView();
                getAllPopularBooks();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            case GeneralConstants.DASHBOARD_LIST_NEW:
                recyclerAllBooks.showLoadingView();
                getAllNewBooks();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            // The ALL case hides the progress dialog before reloading and shows only the
            // recycler's loading view.
            case GeneralConstants.DASHBOARD_LIST_ALL:
                ToastUtils.hideProgress(progressDashboard);
                recyclerAllBooks.showLoadingView();
                getAllBooksFromServer();
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
            // SELECTIVE shows the progress dialog, switches back to the preview layout and fetches
            // only the two previews; the dialog is hidden once both have answered.
            // DASHBOARD_LIST_SEARCH has no case here, so only the page and adapter are reset, and
            // the connectivity receiver requests the search itself.
            case GeneralConstants.DASHBOARD_LIST_SELECTIVE:
                ToastUtils.showProgress(progressDashboard, false);
                relLayAllBooks.setVisibility(View.GONE);
                scrollPopular.setVisibility(View.VISIBLE);
                isDashboardScreen = false;
                getAllNewBooksForDashboard();
                getAllPopularBooksForDashboard();
                break;
        }
    }

    /*gets the searched books from server*/
    private void getSearchBooks(String search) {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonBasic) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getSearchBooks", "Success of getSearchBooks-" +
                        page);
                int currentIndex = jsonBasic.optInt("currentIndex");
                jsonBasic.optString("totalPage");
                jsonBasic.optString("totalRecords");
                ArrayList<BookObject> bookObjectList = parseListOfBooks(jsonBasic);
                // Page 0 starts a new search adapter, so results from an earlier query are not
                // kept.
                if (currentIndex == 0) {
                    allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                            DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_SEARCH);
                }
                // Unlike the other paged handlers, every answer is applied without comparing
                // currentIndex to page.
                isDashboardScreen = true;
                allBooksAdapter.setLoaded();
                if (bookObjectList.size() > 0) {
                    allBooksAdapter.addItems(bookObjectList, GeneralConstants.DASHBOARD_LIST_SEARCH);
                    if (bookObjectList.size() < pageSize) {
                        allBooksAdapter.stopLoading("");
                    }
                } else {
                    if (allBooksAdapter != null) {
                        if (allBooksAdapter.getItemCount() == 1) {
                            allBooksAdapter.addItems(new ArrayList<BookObject>(), GeneralConstants.DASHBOARD_LIST_SEARCH);
                        }
                    }
                    allBooksAdapter.stopLoading("");
                }
                // The adapter is attached on the first page; later pages add to the adapter
                // already attached.
                if (recyclerAllBooks.getAdapter() == null || page == 0) {
                    recyclerAllBooks.setAdapter(allBooksAdapter);
                }
                // page is moved forward by one instead of being taken from currentIndex; for
                // example, after answers for 0 and 1 it holds 2.
                page++;
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure on the first page shows the error view. A later failure offers an
                // inline retry with textSearch, for the same page.
                if (page == 0) {
                    recyclerAllBooks.showErrorView();
                } else {
                    allBooksAdapter.showError("", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            allBooksAdapter.resetError();
                            getSearchBooks(textSearch);
                        }
                    });
                }
                if (error instanceof NoConnectionError) {
                    setupConnectivityCallback();
                } else if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getSearchBooks", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getSearchBooks", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getSearchBooks", "Getting searched books");
            // Category builds search by Name with ID=-1 and no language filter. Other builds
            // search by ID within the current language. The query is URL-encoded as UTF-8; for
            // example, "war & peace" becomes war+%26+peace.
            if (BuildConfig.IS_CATEGORY) {
                VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                        Request.Method.GET, URL_SEARCH_BOOK_BY_CATEGORY + page + "&PageLength=" + pageSize +
                                "&ColumnName=Name&Ascending=false&ID=-1&filter=" + URLEncoder.encode(search, "UTF-8"),
                        null, responseHandler, errorHandler);
            } else {
                VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(
                        Request.Method.GET, URL_SEARCH_BOOKS + page + "&PageLength=" + pageSize +
                                "&ColumnName=ID&Ascending=false&LanguageId=" +
                                ApplicationController.getInstance().getLanguageObject().getLanguageId() +
                                "&filter=" + URLEncoder.encode(search, "UTF-8"),
                        null, responseHandler, errorHandler);
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform is required to support UTF-8, so this branch only satisfies the
            // checked exception and just writes a log entry.
            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getSearchBooks", e.getMessage(), e.getStackTrace());
        }
    }

    public void sendFeedback() {
        Response.Listener<Integer> responseHandler = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "sendFeedback", "Success of sendFeedback");
                // Both outcomes re-enable submitting and hide the spinner. Only success dismisses
                // the dialog, so after a failure the typed text stays for another try.
                isClickedFeedback = false;
                progressFeedback.setVisibility(View.GONE);
                ToastUtils.showToastCenterShort(context, getString(R.string.feedback_sent));
                dialogFeedback.dismiss();
            }
        };
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the dialog stays open. The error is logged and passed to
                // VolleyErrorHandler with this context.
                isClickedFeedback = false;
                progressFeedback.setVisibility(View.GONE);
                if (volleyError.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "sendFeedback", APIConstants.API_ERROR_RESPONSE + volleyError.getMessage(),
                            volleyError.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "sendFeedback", APIConstants.API_ERROR_RESPONSE + volleyError.getMessage(),
                            volleyError.getStackTrace());
                }
                VolleyErrorHandler.getVolleyErrorType(volleyError, context);
                volleyError.printStackTrace();
            }
        };
        // The body is a JSON object with EmailId and Description taken as typed from the current
        // dialog's fields, without trimming.
        JSONObject feedbackJson = new JSONObject();
        try {
            feedbackJson.put("EmailId", etxtEmail.getText().toString());
            feedbackJson.put("Description", etxtFeedback.getText().toString());

        } catch (JSONException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "sendFeedback", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "sendFeedback", "Sending feedback");
        // Sent as an authorized POST to the Feedback endpoint; its success listener receives an
        // Integer.
        VolleyGet.getInstance().makeStatusCodeRequestAuthorized(
                Request.Method.POST, URL_SEND_FEEDBACK, feedbackJson.toString(), responseHandler, errorHandler);
    }

    public void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus. The catch absorbs that case and any
        // other failure and writes it to the log, so a failure to hide the keyboard never stops
        // the search.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "hideKeyboard", e.getMessage(),
                    e.getStackTrace());
        }
    }

    /*broadcast receiver when connectivity fails and depending on visible list updates teh lists*/
    private void setupConnectivityCallback() {
        // Registers at most one CONNECTIVITY_ACTION receiver. Further NoConnectionErrors while it
        // is registered reuse it.
        if (broadcastReceiver == null) {
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "setupConnectivityCallback", "Registering broadcast receiver");
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.getInstance().write(Logger.LogLevel.Info, TAG, "onReceive", "Receiving broadcast receiver");
                    // Broadcasts also arrive while the device is still offline. Only when
                    // DeviceUtils reports that it is online are the lists refreshed and the
                    // receiver removed, so a later outage can register a new one.
                    if (DeviceUtils.isOnline(context)) {
                        updateLists();
                        // updateLists has no case for search, so the search is requested here,
                        // after updateLists has set page back to 0.
                        if (visibleList == GeneralConstants.DASHBOARD_LIST_SEARCH) {
                            getSearchBooks(textSearch);
                        }
                        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "setupConnectivityCallback", "Unregistered broadcast receiver");
                        // The receiver removes itself and sets the field to null, so
                        // setupConnectivityCallback can register again later.
                        unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                    }
                }
            };
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /*unregisters the receiver*/
    @Override
    protected void onStop() {
        // Unregisters a pending receiver when the activity stops. Nothing registers it again on
        // restart until another NoConnectionError occurs.
        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "onStop", "Unregistered broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    /* shows the dashboard once both dashboard lists have answered */
    private void onDashboardListAnswered() {
        // For example, the popular preview answers and the count becomes 1, so nothing is shown;
        // the new preview answers, the count becomes 2, the dashboard is shown and the count goes
        // back to 0.
        answeredDashboardLists++;
        if (answeredDashboardLists == 2) {
            relLayDashboard.setVisibility(View.VISIBLE);
            answeredDashboardLists = 0;
        }
    }

    private void proceedOnAdClosedForNewBooks() {
        // Switches to the full new-books list. The mode and page 0 are set before the adapter is
        // built and the request is sent, because getAllNewBooks reads page for its URL and
        // onLoadMore reads visibleList.
        isDashboardScreen = true;
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_NEW;
        // The empty-state text of the shared recycler is set again on every switch, because search
        // sets a different message.
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books),
                getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_NEW);
        recyclerAllBooks.showLoadingView();
        getAllNewBooks();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_activity_new_books));
    }

    private void proceedOnAdClosedForPopularBooks() {
        // Same switch as for new books, but for the popular list. Popular-specific results then
        // come from getAllPopularBooks, with the toolbar title set to match.
        isDashboardScreen = true;
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_POPULAR;
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books),
                getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_POPULAR);
        recyclerAllBooks.showLoadingView();
        getAllPopularBooks();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.dashboard_activity_popular_books));
    }

    private void proceedOnAdClosedForCategories(CategoryObject categoryObject) {
        // Marks a full list as showing, so back returns to the previews, and closes the drawer the
        // category was picked from.
        isDashboardScreen = true;
        drawerLayout.closeDrawers();
        page = 0;
        visibleList = GeneralConstants.DASHBOARD_LIST_ALL;
        recyclerAllBooks.setEmptyLayoutData(getString(R.string.all_books_empty_title_books),
                getString(R.string.all_books_empty_desc_books), null);
        recyclerAllBooks.setupHandlers();
        allBooksAdapter = new AllBooksAdapter(context, new ArrayList<BookObject>(), recyclerAllBooks,
                DashboardActivity.this, GeneralConstants.DASHBOARD_LIST_ALL);
        // The long id is cast to int for the URL. categoryId must be set before
        // getAllBooksFromServer builds its request.
        categoryId = (int) categoryObject.getId();
        recyclerAllBooks.showLoadingView();
        getAllBooksFromServer();
        scrollPopular.setVisibility(View.GONE);
        relLayAllBooks.setVisibility(View.VISIBLE);
        toolbar.setTitle(categoryObject.getCategoryName());
    }

    private ArrayList<BookObject> parseListOfBooks(JSONObject jsonBasic) {
        // Reads the "data" array. A missing array gives an empty list, and elements that are not
        // objects are skipped.
        JSONArray jsonArrayList = jsonBasic.optJSONArray("data");
        JSONObject jsonBook;
        JSONObject json;
        ArrayList<BookObject> bookObjectList = new ArrayList<>();
        if (jsonArrayList != null) {
            for (int i = 0; i < jsonArrayList.length(); i++) {
                jsonBook = jsonArrayList.optJSONObject(i);
                if (jsonBook != null) {
                    // Most fields come from the nested "bookDetails" object of each element.
                    // isPurchased is read from the element itself.
                    json = jsonBook.optJSONObject("bookDetails");
                    BookObject book = new BookObject();
                    book.setBookName(json.optString("name"));
                    book.setAuthorName(json.optString("authorName"));
                    book.setIsbn(json.optString("isbn"));
                    // price comes from "price", the final price from "discount" and the discount
                    // value from "discountPercentage". optDouble gives NaN for a missing number.
                    book.setPrice(json.optDouble("price"));
                    book.setBookImage(json.optString("coverPhotoLink"));
                    book.setPreviewLink(json.optString("previewLink"));
                    book.setAffiliatedLink(json.optString("affiliatedLink"));
                    book.setBookId(json.optLong("id"));
                    book.setDescription(json.optString("description"));
                    book.setDiscount(json.optString("discountPercentage"));
                    book.setFinalPrice(json.optDouble("discount"));
                    book.setNarratedBy(json.optString("narratedBy"));
                    book.setDuration(json.optString("duration"));
                    book.setVersion(json.optInt("version"));
                    book.setPurchased(jsonBook.optBoolean("isPurchased"));
                    book.setAffiliatedIconServerUrl(json.optString("affiliateIconPath"));
                    book.setAffiliatedLinkText(json.optString("affiliateText"));
                    // A bookTypeId equal to GeneralConstants.PUBLIC_DOMAIN_BOOK marks the book as
                    // public domain; any other value clears the mark.
                    int bookType = json.optInt("bookTypeId");
                    if (bookType == GeneralConstants.PUBLIC_DOMAIN_BOOK) {
                        book.setPublicDomain(true);
                    } else {
                        book.setPublicDomain(false);
                    }
                    bookObjectList.add(book);
                }
            }
        }
        return bookObjectList;
    }

    private void makeRequestForPlayerLink() {
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, TAG, "makeRequestForPlayerLink", "Success of makeRequestForPlayerLink");
                // A JSON null read through optString can come back as the text "null", which is
                // why the checks below also compare against that string.
                String playerLink = response.optString("link");
                String playerText = response.optString("text");
                // If the link or the text is missing, empty or "null", both stored values are
                // cleared, so the two are only ever saved together.
                if (playerLink == null || playerLink.equalsIgnoreCase("null") || playerLink.isEmpty()
                        || playerText == null || playerText.equalsIgnoreCase("null") || playerText.isEmpty()) {
                    SharedPreferenceManager.getInstance().setPlayerLinkText(context, "");
                    SharedPreferenceManager.getInstance().setPlayerLink(context, "");
                } else {
                    if (playerLink.startsWith("https://") || playerLink.startsWith("http://")) {
                        SharedPreferenceManager.getInstance().setPlayerLink(context, playerLink);
                    } else {
                        SharedPreferenceManager.getInstance().setPlayerLink(context, "http://" + playerLink);
                    }
                    SharedPreferenceManager.getInstance().setPlayerLinkText(context, playerText);
                }
            }
        };
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged, and the link and text stored earlier stay as they
                // were.
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "makeRequestForPlayerLink", "error Response" +
                            error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "makeRequestForPlayerLink", "error Response" +
                            error.getMessage(), error.getStackTrace());
                }
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "makeRequestForPlayerLink", "Getting book details");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, URL_PLAYER_LINK,
                null, responseHandler, errorHandler);
    }
}
