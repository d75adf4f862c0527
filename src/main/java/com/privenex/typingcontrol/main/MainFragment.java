/*
 * Main screen: shows the saved target apps, lets the user add more from a multi-select dialog of
 * installed apps, and holds two switches that start or stop the server and turn global activation
 * on or off through ServerManager. Three things re-read the list through refreshList and a fresh
 * ReadAppsTask: server-state changes from the ServerState prefs listener, a sticky
 * PerAppListChangeddEvent on the EventBus, and dialog selections. The nested listener and factory
 * classes hold only weak references to the fragment and return early once it is gone. When the ad
 * feature is on and the user is not pro, an ad is shown in the footer once the ad client has ads.
 * The host activity must implement AppController, because onCreate casts it.
 */
package com.privenex.typingcontrol.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.MainActivity;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.ad.AdHelper;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.events.PerAppListChangeddEvent;
import com.privenex.typingcontrol.logic.AppController;
import com.privenex.typingcontrol.model.TargetAppEntry;
import com.privenex.typingcontrol.permission.PermissionManager;
import com.privenex.typingcontrol.pro.ProConfig;
import com.privenex.typingcontrol.pro.ProHelper;
import com.privenex.typingcontrol.server.ServerManager;
import com.privenex.typingcontrol.server.ServerState;
import com.privenex.typingcontrol.shared.DividerItemDecoration;
import com.privenex.typingcontrol.ui.listDialog.DefaultListDialog;
import com.privenex.typingcontrol.ui.listDialog.Entry;
import com.privenex.typingcontrol.utils.FeatureUtil;
import com.privenex.typingcontrol.utils.UiUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements ReadAppsTask.Listener so that a finished task can hand its list back through
 * onReadAppsCompleted.
 */
public class MainFragment extends Fragment  implements ReadAppsTask.Listener {
    /**
     * Static so that the static nested listener classes can log under the same tag.
     */
    public static String TAG  = "MainFragment";
    protected static final int LOADER_ID = 1;

    /**
     * Sorts dialog entries by title with the default-locale Collator, which orders titles by the
     * locale's rules rather than by raw character codes; InstalledAppsFactory sorts each app group
     * with it.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };
    /**
     * Set in onCreate before the nested factory and listener are built, because their constructors
     * copy this field.
     */
    Context mContext;
    protected RecyclerView mListView;
    protected FloatingActionButton mAddBtn;
    protected SwitchCompat mStartBtn;
    protected SwitchCompat mGlobalActivationBtn;
    protected TargetAppsAdapter mAdapter;
    protected InstalledAppsFactory mInstalledAppsFactory;
    protected DefaultListDialog mInstalledAppsDialog;
    protected ItemSelectionListenerImp mItemSelectionListener;
    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    /**
     * Created in onCreate, so it posts to the main thread's looper; callbacks use it to run view
     * and adapter changes there.
     */
    protected Handler mUiHandler;
    protected ServerStateListener mServerStateListener;
    AppController mAppController;
    AdHelper mAdHelper;
    AdClientListener mAdClientListener;
    AdsViewer mAdViewer;
    View mGlobalActivationPanel;
    /**
     * The one task whose result is accepted; readApps cancels and detaches the previous task
     * before it starts a new one.
     */
    ReadAppsTask mReadAppsTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        mContext = getActivity();
        mUiHandler= new Handler();
        // Must follow the mContext assignment, because both of these constructors read
        // fragment.mContext.
        mInstalledAppsFactory =  new InstalledAppsFactory(this);
        mItemSelectionListener  = new ItemSelectionListenerImp(this);
        // Built once per fragment; onPause only hides it and onDestroy dismisses it.
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());
        mServerStateListener = new ServerStateListener(this);
        // Paired with removePrefsListener in onDestroy; the listener keeps only a weak reference,
        // so it cannot hold the fragment alive.
        ServerState.i().addPrefsListener(mServerStateListener);

        // Throws ClassCastException if the host activity does not implement AppController.
        mAppController = ((AppController)getActivity());


        mAdClientListener = new AdClientListener(this);

        mAdHelper =  mAppController.adHelper();
        // The viewer is created even when ads are off or the user is pro, because setupAds in
        // onCreateView always configures it.
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());
        // Only free users on builds with ads get the callback, so only they receive asynchronous
        // ad delivery through onAdsReady.
        if(FeatureUtil.hasAds() && !App.isPro()) {
            mAdHelper.client().addListener(mAdClientListener);
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.log(TAG,"onCreateView");
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        initView(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG,"onActivityCreated");

        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        activity.getSupportActionBar().setTitle(ProHelper.getAppTitle(mContext));

        ViewHelper.fixViewGroupRtl(mContext, getView());
        // First load of the target list once the view exists; later loads come from events and
        // selections.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG,"onResume");

        // A dialog opened before a pause gets the selection listener attached again, so picks made
        // after resume still reach addApp.
        if(mInstalledAppsDialog != null){
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }

        // Sticky registration delivers a PerAppListChangeddEvent that was posted while the
        // fragment was paused; onEvent then removes it so the next resume does not replay it.
        EventBus.getDefault().registerSticky(this);


        if(FeatureUtil.hasAds()
                && !App.isPro()) {

            // Covers ads that were already loaded; if the client is not ready yet,
            // AdClientListener.onAdsReady calls showAds later.
            if (mAdHelper.client().isReady() && mAdHelper.client().areAdsAvailable()) {
                showAds();
            }
        }

        // Re-syncs both switches with server state that may have changed while paused. The change
        // listeners return at once when the value already matches ServerManager, so this never
        // starts or stops anything.
        if(mStartBtn.isEnabled()) {
            mStartBtn.setChecked(ServerManager.isStarted());
            mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG,"onPause");

        // Pairs with registerSticky in onResume, so no events reach the fragment while it is
        // paused.
        EventBus.getDefault().unregister(this);

        // Hidden rather than dismissed, so the same dialog instance can be shown again.
        if (mRequestAccessibilityPermissionDialog.isShowing()) {
            mRequestAccessibilityPermissionDialog.hide();
        }
        if(mInstalledAppsDialog != null && mInstalledAppsDialog.isShowing()){
            mInstalledAppsDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        // Clears the listener so that a task still running cannot call onReadAppsCompleted on a
        // destroyed fragment; the task itself is not cancelled here.
        if(mReadAppsTask != null) {
            mReadAppsTask.setListener(null);
        }

        if( mAdViewer != null) {
            mAdViewer.release();
        }
        ServerState.i().removePrefsListener(mServerStateListener);
        mRequestAccessibilityPermissionDialog.dismiss();
    }

    /**
     * Starts a fresh read of the target apps. The previous task is cancelled and loses its
     * listener first, so a slower stale result cannot overwrite the newer list.
     */
    private void readApps() {
        LogHelper.log(TAG, "readApps ");
        mUiHandler.post(new Runnable() {
            public void run() {

            }
        });

        if( mReadAppsTask != null) {
            mReadAppsTask.cancel(true);
            mReadAppsTask.setListener(null);
        }
        mReadAppsTask = new ReadAppsTask(mUiHandler);
        mReadAppsTask.setListener(this);
        mReadAppsTask.execute();
    }
    /**
     * Posts to the UI handler, so the adapter is updated on the main thread whichever thread
     * completes the task.
     */
    @Override public void onReadAppsCompleted(final List<TargetAppEntry> list){
        mUiHandler.post(new Runnable() {
            public void run() {
                mAdapter.setData(list);
            }
        });
    }
    /**
     * Binds views, sets up the list, and wires the add button and both switches; it runs from
     * onCreateView and depends on objects built in onCreate.
     */
    protected void initView(View root) {

        mListView = root.findViewById(R.id.list);
        mAddBtn = root.findViewById(R.id.add);
        mStartBtn = root.findViewById(R.id.start_server);
        mGlobalActivationBtn = root.findViewById(R.id.global_activation);

        mGlobalActivationPanel= root.findViewById(R.id.global_activation_panel);

        mAdapter = new TargetAppsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // Tells RecyclerView that adapter changes never resize the list view, which saves layout
        // passes.
        mListView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(llm);

        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));


        registerForContextMenu(mListView);


        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });

        // The initial state is set before the listeners are attached, so these two calls trigger
        // no server actions.
        mStartBtn.setChecked(ServerManager.isStarted());
        mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());
        // Global activation rules, checked in order: non-pro users get the upgrade alert and the
        // switch snaps back; the server must be running; only then is activation started or
        // stopped. For example, a non-pro user switches it on, the alert shows and
        // setChecked(false) re-enters this listener; false equals isGloballyActivated(), so that
        // call returns early.
        mGlobalActivationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == ServerManager.isGloballyActivated())
                    return;

                if(isChecked &&
                        !App.isPro()){
                    ProHelper.alertMaxAppsRestriction(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            mAppController.upgrader().upgrade();
                        }
                    });
                    mGlobalActivationBtn.setChecked(false);
                    return;
                }

                // Global activation requires the server to be running, so turning it on while
                // stopped just reverts the switch.
                if(isChecked &&
                        !ServerManager.isStarted()) {
                    mGlobalActivationBtn.setChecked(false);
                    return;
                }

                if(isChecked != ServerManager.isGloballyActivated()) {
                    if (isChecked) {
                        ServerManager.startGlobalActivation();

                    } else {
                        ServerManager.stopGlobalActivation();
                    }
                }

            }
        });
        // Starting needs the accessibility service; stopping also turns global activation off.
        mStartBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == ServerManager.isStarted())
                    return;

                if(isChecked) {
                    LogHelper.log(TAG,"mStartBtn  onCheckedChanged "+isChecked);

                    if(!ServerManager.isStarted()){
                        // Without the accessibility service the permission dialog is shown and the
                        // switch reverts; the re-entrant call sees false equal to isStarted() and
                        // returns.
                        if(!FeatureUtil.isAccessibilityServiceEnabled()){
                            mRequestAccessibilityPermissionDialog.show();
                            mStartBtn.setChecked(false);
                            return;
                        }
                        ServerManager.start();
                    }
                }else{
                    ServerManager.stop();
                    // Unchecking fires the global listener; if global activation was on, that
                    // listener calls stopGlobalActivation.
                    mGlobalActivationBtn.setChecked(false);
                }
            }
        });

        // Needs mAdViewer, which onCreate has already built.
        setupAds(root);

        mGlobalActivationPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Single entry point for reloading the list; used by onActivityCreated, onEvent, server-state
     * changes and dialog selections.
     */
    protected void refreshList() {
        readApps();
    }

    /**
     * Builds a new multi-select dialog on every call; its entries come from mInstalledAppsFactory
     * and picks go to mItemSelectionListener. It is shown only while the UI is available, so a
     * call after detaching does nothing visible.
     */
    protected void selectApp() {
        int theme = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);
        String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);

        mInstalledAppsDialog = new DefaultListDialog(title, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(theme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);

        FragmentManager fm = getFragmentManager();
        if(isUiAvailable()) {
            mInstalledAppsDialog.show(fm, null);
        }
    }

    /**
     * True only when the fragment is added, not detached or being removed, and its activity exists
     * and is not finishing. Posted runnables check this before touching views.
     */
    boolean isUiAvailable() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return false;

        return !isDetached() && !isRemoving() && isAdded();
    }

    /**
     * Returns false only when the free-tier limit stops the add, which tells onItemsSelected to
     * stop adding. A null or already-listed package still returns true. The count covers rows of
     * every list type; with a limit of 3 and 3 saved rows, a free user gets the alert and nothing
     * is saved.
     */
    protected boolean addApp(String appPackage) {
        int adsCount = TargetAppDB.getAll().size();
        if (adsCount >= ProConfig.RESTRICTION_MAX_APPS
                && !App.isPro()) {
            MainActivity activity = (MainActivity) getActivity();
            // A null activity returns false without showing the alert, which also ends a
            // multi-select batch.
            if (activity == null)  return false;

             ProHelper.alertMaxAppsRestriction(activity, new Runnable() {
                 @Override
                 public void run() {
                     mAppController.upgrader().upgrade();
                 }
             });
            return false;
        }

        int listType;
        // While global activation is on, new apps go to the exception list; otherwise they go to
        // the activation list.
        if(ServerManager.isGloballyActivated())
            listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
        else
            listType = TargetAppEntity.LIST_TYPE_ACTIVATION;

        if (appPackage != null ) {
            // Duplicates are checked per list type, so the same package is never saved twice in
            // one list.
            if(!TargetAppDB.exists(listType, appPackage)) {
                // activation entries are added as enabled,
                // exceptions are disabled by default
                boolean enabled = listType == TargetAppEntity.LIST_TYPE_ACTIVATION;
                TargetAppDB.add(new TargetAppEntity(appPackage, listType, enabled));
            }
        }

        return true;
    }

    /**
     * EventBus finds this handler by its onEvent name. Removing the sticky event keeps the next
     * registerSticky from delivering it again.
     */
    public void onEvent(PerAppListChangeddEvent event){
        EventBus.getDefault().removeStickyEvent(event);
        refreshList();
    }

    /**
     * Forwards every ServerState pref change, whatever the key, to the fragment. The weak
     * reference lets the fragment be collected even if the ServerState singleton still holds this
     * listener.
     */
    protected static class ServerStateListener implements BasePrefsHelperMultiProcess.PrefsListener{
        WeakReference<MainFragment> outerPtr;

        public ServerStateListener(MainFragment outer){
            outerPtr = new WeakReference<>(outer);
        }
        public void onPrefChanged(String key) {
            LogHelper.log(TAG, "onPrefChanged  " + key);
            MainFragment outer = outerPtr.get();
            if(outer == null)  return;

            outer.onServerStateChanged();
        }
    }

    /**
     * Runs the update through the UI handler and rechecks isUiAvailable there. The fragment may be
     * gone by the time the runnable runs. Setting the switches to the server's values triggers no
     * actions, because the listeners return when the values match.
     */
    public void onServerStateChanged(){
        LogHelper.log(TAG, "onServerStateChanged");
        mUiHandler.post(new Runnable() {
            public void run() {
                if(!isUiAvailable())
                    return;

                mStartBtn.setChecked(ServerManager.isStarted());
                mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());
                refreshList();
            }
        });
    }

    /**
     * Supplies the add-app dialog: a user-apps heading followed by user apps sorted by title, then
     * a system-apps heading followed by system apps. Packages already saved in any list are left
     * out. It returns null once the fragment is gone or no longer added.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {

        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public InstalledAppsFactory(MainFragment fragment){
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<MainFragment>(fragment);
        }
        public List<Entry> buildEntries() {

            MainFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded()){
                return null;
            }

            Entry entry;

            List<Entry> list = new ArrayList<>();

            List<Entry> listUserApps = new ArrayList<>();
            List<Entry> listSystemApps = new ArrayList<>();


            List<String> userApps = PackageHelper.getUserApps(mContext, true);
            List<String> systemApps = PackageHelper.getLaunchableSystemApps(mContext, true);

            // Includes both activation and exception rows, so an app already in either list is not
            // offered again.
            List<TargetAppEntity> addedApps = TargetAppDB.getAll();
            List<String> addedAppsStringIds = new ArrayList<>();
            for(TargetAppEntity app: addedApps) {
                addedAppsStringIds.add(app.getPackage());
            }



            entry = new Entry(mContext.getString(R.string.uiApps_cat_user));
            list.add(entry);

            for(int i=0; i<userApps.size(); i++) {

                // Skips null package names and packages that are already saved.
                if(userApps.get(i)== null || addedAppsStringIds.contains(userApps.get(i)))
                    continue;

                String appName = PackageHelper.getAppLabel(mContext, userApps.get(i));
                // An app with an empty label is shown under its package name.
                if(appName.isEmpty())
                    appName = userApps.get(i);

                entry = new Entry(userApps.get(i), appName);
                listUserApps.add(entry);
            }

            // Sorting happens only within each group, so the headings stay above their own apps.
            Collections.sort(listUserApps,ALPHA_COMPARATOR);
            list.addAll(listUserApps);


            entry = new Entry(mContext.getString(R.string.uiApps_cat_system));
            list.add(entry);

            for(int i=0; i<systemApps.size(); i++) {

                if(systemApps.get(i)== null || addedAppsStringIds.contains(systemApps.get(i)))
                    continue;

                String appName = PackageHelper.getAppLabel(mContext, systemApps.get(i));
                if(appName.isEmpty())
                    appName = systemApps.get(i);

                entry = new Entry(systemApps.get(i), appName);
                listSystemApps.add(entry);
            }

            Collections.sort(listSystemApps,ALPHA_COMPARATOR);
            list.addAll(listSystemApps);

            return list;
        }

        /**
         * Looks up the icon by the entry's id, which buildEntries sets to the package name for app
         * rows.
         */
        public Drawable buildIcon(Entry entry) {
            MainFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded()){
                return null;
            }

            String appPackage = entry.getId();
            Drawable icon = PackageHelper.getAppIcon(outer.mContext, appPackage);
            return icon;
        }
        public Drawable buildEndIcon(final Entry entry){
            return null;
        }
    }

    /**
     * Routes dialog picks into addApp and then reloads the list; like the other helpers it holds
     * only a weak reference to the fragment.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public ItemSelectionListenerImp(MainFragment fragment){
            mContext = fragment.mContext;
            mOuterPtr = new WeakReference<MainFragment>(fragment);
        }
        /**
         * Single pick: addApp's result is ignored because no further apps follow it.
         */
        public void onItemSelected(Entry e) {
            String appPackage =  e.getId();
            LogHelper.log("onItemSelected "+appPackage);
            MainFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded()){
                return;
            }

            outer.addApp(appPackage);
            outer.refreshList();
        }

        /**
         * Multiple picks stop at the first false from addApp, so the limit alert appears only
         * once, and the list reloads once at the end. For example, with a limit of 3, 2 saved apps
         * and 3 picks, the first pick is saved, the second hits the limit, and the third is never
         * tried.
         */
        public void onItemsSelected(List<Entry> list) {
            LogHelper.log("onItemsSelected ");
            MainFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded())
                return;


            for(Entry item : list){
                boolean toContinue = outer.addApp(item.getId());
                if (!toContinue) {
                    break;
                }
            }

            outer.refreshList();
        }
    }

    ///////
    ///
    /// ADS
    ////////
    private void setupAds(View root) {

        // Releases a viewer that is still showing from an earlier view, then binds it to the new
        // footer views and keeps it hidden until showAds has an ad.
        ViewGroup adContainerView = root.findViewById(R.id.footer);
        ViewGroup adContentView = root.findViewById(R.id.ad_content);
        View adAttachedView = root.findViewById(R.id.ad_shadow);
        if(mAdViewer.isShowing()) {
            mAdViewer.release();
        }

        mAdViewer.setAdContainer(adContainerView);
        mAdViewer.setAdContent(adContentView);
        mAdViewer.setAttachedView(adAttachedView);
        mAdViewer.hide();
    }

   /**
    * Shows an ad as soon as the client delivers a non-empty list; the weak reference keeps the
    * client from holding the fragment alive.
    */
   static class AdClientListener implements AdsClient.Listener {

       WeakReference<MainFragment> outerPtr;
       public AdClientListener(MainFragment outer){
           outerPtr = new WeakReference<>(outer);
       }

        @Override
        public void onAdsReady(List<AdResource> adList) {

            MainFragment outer = outerPtr.get();
            if( outer == null)
                return;

            LogHelper.log(TAG,"onAdsReady "+adList.size());

            if(adList.size() > 0) {

                outer.showAds();
            }

        }
        @Override
        public void onClientReady() {

        }
    }

    /**
     * Requests one ad from the client; if none is returned, the footer stays hidden. The view
     * building is posted to the UI handler, and availability is checked again there because the
     * fragment may have detached in between.
     */
    protected void showAds(){
        LogHelper.log(TAG, "showAds");

        if(!isUiAvailable())
            return;

        final AdResource ad  = mAdHelper.client().requestAd();

        if( ad != null){
            mUiHandler.post(new Runnable() {
                public void run() {
                        if(!isUiAvailable())
                            return;

                        // Recycles the previous ad view before a new layout is inflated into the
                        // same container.
                        mAdViewer.recycle();

                        LayoutInflater li = getActivity().getLayoutInflater();
                        // Inflate custom layout
                        View v = li.inflate(R.layout.ads_layout, null);
                        TextView adTitleEv = v.findViewById(R.id.ad_title);
                        ImageView adIconEv = v.findViewById(R.id.ad_icon);
                        ImageView adCallToActionEv = v.findViewById(R.id.ad_call_to_action);

                        mAdViewer.setAdView(v);
                        mAdViewer.setTitleView(adTitleEv);
                        mAdViewer.setIconView(adIconEv);
                        mAdViewer.setActionButton(adCallToActionEv);


                        // The call-to-action button gets a tinted download icon and a background
                        // taken from the current theme's highlight attribute.
                        Drawable downloadIcon = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
                        int backColorId = ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground);
                        ViewHelper.setBackground(mContext,adCallToActionEv, backColorId);
                        adCallToActionEv.setImageDrawable(downloadIcon);

                        // Binds the ad data first, then reveals the footer that setupAds left
                        // hidden.
                        mAdViewer.showAd(ad);
                        mAdViewer.show();


                }
            });

        }

    }


}
