/*
 * Shows one category's content list, taking the category name from the "CAT" preference and the
 * chosen sub-category and language from further preferences. A tapped item opens in a body pane on
 * the same screen or in a new activity. onCreate builds everything in a fixed order: layout,
 * toolbar with a custom title view, fragments, language picker, sliding drawer listeners,
 * sub-category list, and a four-tab pager inside the drawer. The pager adapter stores the Post,
 * Profile and GOTO fragments in activity fields, which the drawer-open listener then refreshes.
 * Language and sub-category changes write preferences first and then ask the list fragment to
 * reload, passing the previous values.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class CategoryExplorer extends ActionBarActivity implements ContentListFragment.OnContentSelectedListener, View.OnClickListener, AddContent.OnContentUpdateListener {
	
	/**
	 * Preference key for this category's selected sub-category, built in onCreate as "TAG_" plus
	 * the category name (e.g. "TAG_Sports"), so every read or write of it must come after onCreate
	 * has set it.
	 */
	private static String TAG;
	/**
	 * Used to post and cancel the delayed ad and error-hiding runnables.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Preference key caching the user id read from the database; a stored value below 1 means it
	 * is not cached yet.
	 */
	private static String USER_ID_PREF = "USER_ID";
	/**
	 * Preference key for the selected language; reads fall back to defLang when nothing is stored.
	 */
	private String lang = "LANGUAGE";
	private String defLang = "English";

	// The content list fragment
	ContentListFragment mContentListFragment;
	ContentBodyFragment mContentBodyFragment;

	// Whether or not we're showing the content body (two-pane view)
	boolean mIsDualPane = false;
	/**
	 * Scale from dp to pixels, densityDpi / 160, e.g. 320 dpi gives 2.0; set in onCreate and used
	 * by getImage.
	 */
	float logicalDensity = 1.0f;

	ActionBar bar;

	/**
	 * Sliding drawer that holds the tabs; its mExpanded flag decides how back, pause, menu and
	 * keyboard handling behave.
	 */
	MultiDirectionSlidingDrawer mDrawer;
	
	LanguagePicker picker;
	/**
	 * The tab fragments are assigned by TabsAdapter when it creates or restores pages, so they
	 * stay null until the pager has built them.
	 */
	GoToPage goToPageFrag;
	AddContent addContent;
	ProfileFrag profileFrag;
	
	/**
	 * Kept so onPause can cancel them while they are still pending.
	 */
	Runnable adDelayRunnable,showErrorRunnable;
	
	/**
	 * Title shows the category, subtitle the selected sub-category.
	 */
	TextView BarTitle,BarSubtitle;
	
	TabHost mTabHost;
	ViewPager  mViewPager;
	TabsAdapter mTabsAdapter;
	
	/**
	 * Titles offered by the sub-category popup: "All" first, then rows from the database.
	 */
	ArrayList<String> sub_categories;
	
	/**
	 * Sub-category stored before the latest popup choice; handed to the list refresh.
	 */
	private String oldTag;
	
	View error_msg;
	
	final DisplayMetrics displayMetrics = new DisplayMetrics();
	
	/**
	 * Rotations for the drawer arrow: opening turns it from 0 to -180 degrees about its centre,
	 * closing turns it back, and fillAfter keeps the end angle.
	 */
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	
	TextView handle_text;
	ImageView drawerArrow;
	
	/**
	 * Makes DBLoader.db usable: constructs a DBLoader when no shared instance exists, otherwise
	 * reopens the existing one and ignores any failure; called before each database query in this
	 * class.
	 */
	void checkDB(){
		if(DBLoader.db == null)
			new DBLoader(getApplicationContext());
		else{
			try {
				DBLoader.db.open();
			} catch (Exception e) {
				
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// On every resume the ad is attached one second later, the database is reopened, the list
		// redraws, and the user id is copied into preferences if it isn't stored yet.
		super.onResume();
		if(findViewById(R.id.ad_container)!=null){
			// The ad view is shared, so getAdLayout detaches it from any earlier parent before it
			// is added here.
			adDelayRunnable=new Runnable(){
				@Override
				public void run() {
					((FrameLayout) findViewById(R.id.ad_container)).addView(CommonAdFooter.getAdLayout(CategoryExplorer.this));	
				}
			};
			mHandler.postDelayed( adDelayRunnable,1000);
		}
		checkDB();
		((BaseAdapter)mContentListFragment.getListAdapter()).notifyDataSetChanged();
		// Queries only while the cached id is missing; a cursor with rows stores its first column
		// as the id, and the cursor is closed either way.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(USER_ID_PREF, 0)<1){
			Cursor user_id=DBLoader.db.getUserID();
			if(user_id!=null && user_id.getCount()>0)
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(CategoryExplorer.USER_ID_PREF, user_id.getInt(0)).commit();
			if(user_id!=null)
				user_id.close();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    		super.onCreate(savedInstanceState);
	    		   // Metrics must be filled before logicalDensity is derived from them below.
	    		   getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    		    	
	    			    
	    		     // Window features must be requested before setContentView below.
	    		     supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);


	    		    // Single-pane layout is chosen only on platforms below API 13 whose display
	    		    // width lies strictly between 550 and 700 pixels; e.g. width 600 on API 10
	    		    // picks onepane, while width 800 or any newer platform picks main_layout.
	    		    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 && getWindowManager().getDefaultDisplay().getWidth() > 550 && getWindowManager().getDefaultDisplay().getWidth() < 700 ){
        			      setContentView(R.layout.onepane);
        			  }else{
        			      setContentView(R.layout.main_layout);

		             }

	    		    
	    		    error_msg=findViewById(R.id.footer_layout);
	    		    
	    		    logicalDensity = displayMetrics.densityDpi / 160.0f;

	    		    mFlipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
	    		            Animation.RELATIVE_TO_SELF, 0.5f);
	    		    mFlipAnimation.setInterpolator(new LinearInterpolator());
	    		    mFlipAnimation.setDuration(250);
	    		    mFlipAnimation.setFillAfter(true);

	    		    mReverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
	    		            Animation.RELATIVE_TO_SELF, 0.5f);
	    		    mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
	    		    mReverseFlipAnimation.setDuration(250);
	    		    mReverseFlipAnimation.setFillAfter(true);
	    		    
	    		    handle_text=(TextView)findViewById(R.id.handle_text);
	    		    
	    		    drawerArrow=(ImageView)findViewById(R.id.iv);
	    			
	    		    
	    		    // The toolbar becomes the action bar, so getSupportActionBar returns it only
	    		    // after this call.
	    		    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	        
	    			bar = getSupportActionBar();
	    				    		    
	    			mContentListFragment = (ContentListFragment) getSupportFragmentManager().findFragmentById(R.id.content_list);
	    			 mContentBodyFragment = (ContentBodyFragment) getSupportFragmentManager().findFragmentById(R.id.content_body);
	    			 mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	    			 mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);

	    		    
	    		        String CurrentCategory = getCurrentCategory();
	    		        
	    		        // Keying the sub-category by category brings back the same selection when
	    		        // this category is opened again.
	    		        TAG = "TAG_" + CurrentCategory;
	    			
							
				     // Picking a language in the dialog reloads the list in that language.
				     picker = LanguagePicker.newInstance("Language Picker", 0);
				      picker.setListener(new LanguagePicker.LanguagePickerListener() {
				  		
				  		
						@Override
						public void onSelectLanguage(String name) {
							refreshList(name);
							
						}
				      });

	    
	    		    // Saved sub-category, or "All" when none was chosen, shown as the title bar
	    		    // subtitle.
	    		    String tag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(TAG,"All");
	    		    detectKeyboard();
	    		       
	    		            
	    		       // Closing the drawer turns the arrow back and restores the first handle
	    		       // text.
	    		       mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
	    		       	
	    		       	public void onDrawerClosed() {
	    		       		    

								drawerArrow.clearAnimation();
								drawerArrow.startAnimation(mReverseFlipAnimation);
								handle_text.setText(getResources().getString(R.string.handler_text_1));
	    		       		   
	    		       	}
	    		       });

	    		       mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
	    		       	
	    		       	public void onDrawerOpened() {
	    		       		 
								drawerArrow.clearAnimation();
								drawerArrow.startAnimation(mFlipAnimation);    
	    		       		  
	    		       		  // Each refresh is guarded twice: the fragment is null until the
	    		       		  // pager has created it, and any exception is swallowed so the drawer
	    		       		  // still opens and the handle text still changes.
	    		       		  try{
	    		       			  if(addContent!=null)
	    		       			  addContent.resetValues();
	    		       			  if(profileFrag!=null)
	    		       			  profileFrag.loadActivities();
	    		       		  }catch(Exception e){
	    		       			  
	    		       		  }
	    		       		  try{
	    		       			  if(goToPageFrag!=null)
	    		       			  goToPageFrag.initData();
	    		       		  }catch(Exception e){
	    		       			  
	    		       		  }
	    		       		  
	    		       		handle_text.setText(getResources().getString(R.string.handler_text_2));  
	    		       	}
	    		       });

	    		        
	    		       // setup() must run before tabs are added to a TabHost found by id.
	    		       mTabHost.setup();
	    		       mViewPager = (ViewPager)findViewById(R.id.pager);
	    		       sub_categories=new ArrayList<String>();
	    		       // Needs sub_categories created on the line above, since it appends to it.
	    		       loadSubCategories();  		       
	    		        
	    		       getSupportActionBar().setDisplayShowHomeEnabled(true);
	    		       getSupportActionBar().setDisplayUseLogoEnabled(true);
	    		       // Logo comes from the asset named after the lowercased category, e.g.
	    		       // "Sports" becomes "sports.png".
	    		       bar.setLogo(new BitmapDrawable(getResources(),getImage(CurrentCategory.toLowerCase(Locale.ENGLISH)+".png")));   
	    		       LayoutInflater inflater = LayoutInflater.from(this);
				// Custom title view; taps on RelativeLayout1 reach onClick and open the
				// sub-category popup.
				View v = inflater.inflate(R.layout.navigation_item, (ViewGroup) findViewById(R.id.root), false);
				 BarTitle = (TextView) v.findViewById(R.id.TextView1);
				 BarSubtitle= (TextView) v.findViewById(R.id.text1);
				 v.findViewById(R.id.RelativeLayout1).setOnClickListener(this);
				 bar.setDisplayShowTitleEnabled(false);
				 bar.setCustomView(v);
				 bar.setDisplayShowCustomEnabled(true);
	    		       BarTitle.setText(CurrentCategory);
	    		       BarSubtitle.setText(tag);
	    		        handle_text.setText(getResources().getString(R.string.handler_text_1)); 	
	    		        handle_text.setSelected(true);
	    		        // Tab order fixes the positions TabsAdapter.instantiateItem relies on: 0
	    		        // Post, 1 Profile, 2 Toppers, 3 GOTO.
	    		        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
	    		        mTabsAdapter.addTab(mTabHost.newTabSpec("Post"), AddContent.class,null);
	    		        mTabsAdapter.addTab(mTabHost.newTabSpec("Profile"), ProfileFrag.class, null);
	    		        mTabsAdapter.addTab(mTabHost.newTabSpec("Toppers"), TopperListFragment.class, null);
	    		        mTabsAdapter.addTab(mTabHost.newTabSpec("GOTO"), GoToPage.class, null);

	    		        
	    		        // Reselects the tab whose tag onSaveInstanceState stored.
	    		        if (savedInstanceState != null) {
	    		            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
	    		        }
	    		        
	    		        // check if the detail pane has appeared
	    		        View articleView = findViewById(R.id.content_body);
	    		        // Dual-pane mode holds only when the layout contains content_body and it
	    		        // is visible.
	    		        mIsDualPane = articleView != null &&
	    		                articleView.getVisibility() == View.VISIBLE;

	    		        // In two-pane mode, refresh the list when ratings change in the body pane
	    		        if (mIsDualPane) {
	    		        	
	    		            mContentBodyFragment.setOnContentRatingsUpdateListener(new ContentBodyFragment.OnContentRatingsUpdateListener() {
	    									@Override
	    									public void onContentRatingsUpdate() {
	    										((BaseAdapter)mContentListFragment.getListAdapter()).notifyDataSetChanged();
	    										
	    									}
	    								});
	    		        }
	    		        
	    		        // pass up events to our parent activity
	    		        mContentListFragment.setOnContentSelectedListener(this);
	    		    
	}
/**
 * Fills sub_categories with "All" followed by the first column of each row from the table named
 * after the current category plus "_Sub", e.g. "Sports_Sub". Rows are read with do/while starting
 * from the cursor's current row, and the list is appended to, not cleared.
 */
void loadSubCategories(){
		
		checkDB();

		Cursor cSub = DBLoader.db.get_Sub_Categories(getCurrentCategory()+"_Sub");
		sub_categories.add("All");
		if(cSub!=null && cSub.getCount()>0){
			do{
				sub_categories.add(cSub.getString(0));
			}while(cSub.moveToNext());
		}
		if(cSub!=null)
			cSub.close();
		
	}

/**
 * Registers a layout listener on the root view that, unless the use_handler boolean resource is
 * true, hides the drawer's handle views while the keyboard is up and the drawer is open, and shows
 * them in every other case; a missing resource counts as false.
 */
public void detectKeyboard() {
    final View activityRootView = findViewById(R.id.root);
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	boolean useHandler=false;
                	try{
                	    useHandler =	getResources().getBoolean(R.bool.use_handler);
                	   }catch(Resources.NotFoundException e){
                		  
                	   }
                	if(!useHandler){
	                Rect r = new Rect();
	                activityRootView.getWindowVisibleDisplayFrame(r);
	
	                // Height hidden from the visible window; e.g. root 1920 px with a 1000 px
	                // visible frame gives 920, above 1920 / 3 = 640.
	                int heightDiff = activityRootView.getRootView()
	                        .getHeight() - (r.bottom - r.top);
	                if (heightDiff > activityRootView.getRootView().getHeight() / 3) { // more than a third of the screen hidden means the soft keyboard is shown
	                    if(mDrawer.mExpanded){
	        				
	        				findViewById(R.id.handle_in).setVisibility(View.GONE);
	        				findViewById(R.id.handle_bar).setVisibility(View.GONE);	
	        			}else{
	        				findViewById(R.id.handle_in).setVisibility(View.VISIBLE);
	        				findViewById(R.id.handle_bar).setVisibility(View.VISIBLE);
	        			}
	                }else{
	                	
	                	findViewById(R.id.handle_in).setVisibility(View.VISIBLE);
	        			findViewById(R.id.handle_bar).setVisibility(View.VISIBLE);
	                }
                	}
                }
            });

}


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu choice first closes an open drawer.
		if(mDrawer.mExpanded){
			
				mDrawer.animateClose();
		}
    switch (item.getItemId()) {
		case R.id.action_help:
			HelpDialog frag = new HelpDialog();
			frag.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
			frag.show(getSupportFragmentManager(), "help");
			break;
		case R.id.map:
			// Stored language, English by default, is preselected in the picker before it is
			// shown.
			String co= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(lang, defLang);
			picker.itemSelected(co);
			picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");	
			break;

		default:
			break;
		}
	    // Handled items still fall through to the superclass.
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Loads an asset image as a small logo bitmap, falling back to place_holder.png.
	 */
	private Bitmap getImage(String categoryName){
	AssetManager assetManager = this.getAssets();
	InputStream inputStream;
	Bitmap bitmap = null;
	try {
		// A missing asset makes open throw, so the placeholder is opened instead.
		try{
			inputStream = assetManager.open(categoryName);
		}catch(Exception e){
			inputStream = assetManager.open("place_holder.png");
		}
		
		// A stream reporting no available bytes also falls back to the placeholder.
		if(inputStream==null || inputStream.available()==0){
			if(inputStream!=null)
				inputStream.close();
			inputStream = assetManager.open("place_holder.png");
		}
		// Scaled to a 36 dp square, e.g. 72 by 72 pixels at density 2.0; any IOException leaves
		// the result null.
		bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inputStream), (int)(36*logicalDensity), (int)(36*logicalDensity), true);
		inputStream.close();
	} catch (IOException e) {
		
	}
	return bitmap;
	}
	
	/**
	 * Shows the error footer and hides it 3.5 seconds later; onClickClose hides it at once, and
	 * onPause cancels the pending hide.
	 */
	void show_Error(){
		error_msg.setVisibility(View.VISIBLE);
		showErrorRunnable=new Runnable(){
			@Override
			public void run() {
				error_msg.setVisibility(View.GONE);
			}
		};
		mHandler.postDelayed( showErrorRunnable,3500);
		
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag is read back in onCreate to reselect the same tab.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }
	
	@Override
	public void onContentSelected(int index) {
		// If we should show a dual pane arrangement, just update
		// the article in the second pane, otherwise launch a new
		// activity to display the article contents
		if (mIsDualPane) {
			// In dual-pane mode the index goes straight to the body pane; otherwise it travels as
			// the "index" extra.
			mContentBodyFragment.displayPage(index);

		} else {
			Intent i = new Intent(this, ContentBodyActivity.class);
			i.putExtra("index", index);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the drawer open, back closes it and restores the handle views instead of leaving
		// the activity.
		if(mDrawer.mExpanded){
			
				findViewById(R.id.handle_in).setVisibility(View.VISIBLE);
				findViewById(R.id.handle_bar).setVisibility(View.VISIBLE);	
				mDrawer.animateClose();
		}
		else
	        super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// With the drawer open, pausing closes it without animation and restores the handle views;
		// otherwise it hides the error footer and drops any pending ad or error runnables.
		if(mDrawer.mExpanded){
    		
    			findViewById(R.id.handle_in).setVisibility(View.VISIBLE);
    			findViewById(R.id.handle_bar).setVisibility(View.VISIBLE);
    			mDrawer.close();
		}else{
			error_msg.setVisibility(View.GONE);
			if(showErrorRunnable!=null)
				mHandler.removeCallbacks(showErrorRunnable);
			
			if(adDelayRunnable!=null)
				mHandler.removeCallbacks( adDelayRunnable);
		}
	}
	
	/**
	 * Ties the TabHost to the ViewPager: each tab is backed by a fragment page built from its
	 * class and arguments, and tab clicks and page swipes update each other by index.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter
    	implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
	    private final TabHost mTabHost;

	    private final ViewPager mViewPager;
	    /**
	     * Index i here matches tab i in the TabHost, because addTab adds to both in step.
	     */
	    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	    
	    
	    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
	        super(activity.getSupportFragmentManager());
	       
	        mContext = activity;
	        mTabHost = tabHost;
	        mViewPager = pager;
	        // Registers itself as tab listener, pager adapter and page listener, so tab and page
	        // changes come back to this object.
	        mTabHost.setOnTabChangedListener(this);
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }

	    final class TabInfo {
	        private final String tag;
	        private final Class<?> clss;
	        private final Bundle args;

	        TabInfo(String _tag, Class<?> _class, Bundle _args) {
	            tag = _tag;
	            clss = _class;
	            args = _args;
	        }
	    }

	    /**
	     * TabHost needs content for every tab; an empty zero-size view is supplied because the
	     * visible content lives in the ViewPager.
	     */
	    class DummyTabFactory implements TabHost.TabContentFactory {
	        private final Context mContext;

	        public DummyTabFactory(Context context) {
	            mContext = context;
	        }

	        @Override
	        public View createTabContent(String tag) {
	            View v = new View(mContext);
	            v.setMinimumWidth(0);
	            v.setMinimumHeight(0);
	            return v;
	        }
	    }
	    
	    
	    /**
	     * Inflates a tab_layout indicator titled with the tag, adds the record and the tab in the
	     * same order so indexes match, then tells the pager that its count changed.
	     */
	    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
	        String tag = tabSpec.getTag();

	        View tabIndicator = LayoutInflater.from(mContext).inflate(R.layout.tab_layout, mTabHost.getTabWidget(), false);
	        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
	        title.setText(tag);

	        tabSpec.setContent(new DummyTabFactory(mContext));
	        tabSpec.setIndicator(tabIndicator);
	        TabInfo info = new TabInfo(tag, clss, args);
	        mTabs.add(info);
	        mTabHost.addTab(tabSpec);
	        notifyDataSetChanged();
	    }

	    /**
	     * FragmentStatePagerAdapter calls getItem only when it holds no fragment for a position,
	     * e.g. after restoring saved state, so the fields are also captured here by position,
	     * matching the tab order set in onCreate.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Fragment fr = (Fragment) super.instantiateItem(container, position);
	        if(position==0){
	        	addContent = (AddContent) fr;
	        	addContent.setOnContentUpdateListener(CategoryExplorer.this);
	        }
	        if(position==1)
	        	profileFrag=( ProfileFrag)fr;
	        if(position==3)
	        	goToPageFrag = (GoToPage)fr;
			return fr;
	    }
	    
	    @Override
	    public int getCount() {
	        return mTabs.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Builds the fragment from the stored class name and arguments and identifies it by
	        // tag, ignoring case.
	        TabInfo info = mTabs.get(position);
	        
	        Fragment f=Fragment.instantiate(mContext, info.clss.getName(), info.args);
	        if(info.tag.equalsIgnoreCase("Post")) {
	        	addContent = (AddContent) f;
	        	addContent.setOnContentUpdateListener(CategoryExplorer.this);
	        }
	        if(info.tag.equalsIgnoreCase("Profile"))
	        	profileFrag=(ProfileFrag) f;
	        if(info.tag.equalsIgnoreCase("GOTO"))
	        	goToPageFrag=(GoToPage) f;
	        return f;
	    }

	    @Override
	    public void onTabChanged(String tabId) {
	        // Moves the pager to the index of the tab just chosen.
	        int position = mTabHost.getCurrentTab();
	        
	        mViewPager.setCurrentItem(position);
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    }

	    @Override
	    public void onPageSelected(int position) {
	        // When TabHost changes the current tab it also moves focus to it
	        // when not in touch mode; blocking descendant focus keeps focus
	        // in the ViewPager.
	        TabWidget widget = mTabHost.getTabWidget();
	        // The old focus setting is restored right after, so only this tab change is affected.
	        int oldFocusability = widget.getDescendantFocusability();
	        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	        mTabHost.setCurrentTab(position);
	        widget.setDescendantFocusability(oldFocusability);

	    }

	    @Override
	    public void onPageScrollStateChanged(int state) {
	    }
	}
	
	@Override
	public void onContentUpdated(String langu) {
		System.out.println("laang "+langu);
		if(picker!=null)
			picker.updateAvail(langu);
		refreshList(langu);
		
	}
	
	/**
	 * Reads the old language before saving the new one, resets the sub-category to "All", and
	 * reloads with the old values; e.g. stored English/News and new French leave preferences at
	 * French/All while refresh_list receives ("English", "News").
	 */
	void refreshList(String language){
		
		String co = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(lang,defLang);
		String previousTag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(TAG,"All");
		// The subtitle only changes when it showed something other than "All".
		if(!previousTag.equalsIgnoreCase("All"))
		BarSubtitle.setText("All");
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(TAG, "All").commit();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(lang,language).commit();
		mContentListFragment.refresh_list(co,previousTag);
	}
	
	/**
	 * Closes an open drawer, then reloads the list with no previous language or sub-category.
	 */
	void refreshList(){
		if(mDrawer.mExpanded){
			
			mDrawer.animateClose();
	}
		mContentListFragment.refresh_list(null,null);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.RelativeLayout1:
			subCategoriesPopup(v);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Builds a popup of sub-category titles under the title bar. A choice saves its title as this
	 * category's sub-category, or "All" when the title is blank or only spaces, updates the
	 * subtitle, and reloads the list with the previous selection.
	 */
	public void subCategoriesPopup(View v){
		PopupMenu popupMenu = new PopupMenu(this, v);
 
        // MenuItem Click Listener.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
 
              
              switch (item.getItemId()){
              case 0:
            	
            		 
            	  break;
              }
         	 oldTag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(TAG,"All");
             String title_n=item.getTitle().toString();
          	  if(title_n!=null && !title_n.replaceAll(" ", "").equalsIgnoreCase("")){				                    	   
        		  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(TAG, title_n).commit();
        		  BarSubtitle.setText(title_n);
        		  
        	  }else{
        		  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(TAG, "All").commit();
        		  BarSubtitle.setText("All");
        	  }
        	  
        	 
        	  mContentListFragment.refresh_list(null,oldTag);
              return false;
          }
        });
 
        for(String title:sub_categories){
           
            // Every item gets id Menu.NONE, so the title, not the id, identifies the choice.
            popupMenu.getMenu().add(Menu.NONE,Menu.NONE,Menu.NONE, title);
            
        }

        popupMenu.show();
		
	}
	
	/**
	 * Hides the error footer at once; a pending hide from show_Error still runs later and sets the
	 * same state.
	 */
	public void onClickClose(View view){
		error_msg.setVisibility(View.GONE);
	}
	
	
	/**
	 * Holds the activity only through a WeakReference; handleMessage does nothing, so only posted
	 * runnables run.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CategoryExplorer> mActivity;

		public MyHandler(CategoryExplorer dactivity) {
			mActivity = new WeakReference<CategoryExplorer>(dactivity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}

	String getCurrentCategory(){
		// An empty category makes TAG "TAG_" and the sub-category table "_Sub".
		return PreferenceManager.getDefaultSharedPreferences(this).getString("CAT", "");
	}


	
}
