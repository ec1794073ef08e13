/*
 * Runs the main screen of a TV-channel app: a ViewPager of category tabs, each page being a
 * DummySectionFragment that fetches a channel list and a banner promo as JSON on background
 * threads, fills a grid and opens a player activity on tap. The activity runs two throttles on its
 * own, both measured in epoch seconds stored in activity preferences. A promo request runs when
 * more than 60 s have passed since the last one. The full-screen ads activity starts after a 3660
 * s gap in onCreate and a 1400 s gap on later resumes. Each request builds its own Apache
 * HttpClient, and replies reach the UI through runOnUiThread or a Handler. The options menu and
 * every tap log screen hits to a shared analytics tracker before opening external pages.
 */
package com.dalvavan.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested fragment class is static, so it reaches shared state only through the static fields
 * here (tracker, iVersion, channelServer) and through its own mActivity.
 */
public class MainActivity extends FragmentActivity { 
	
	/**
	 * Menu item ids that onOptionsItemSelected switches on; the values must stay distinct, since
	 * duplicate case labels would not compile.
	 */
	public static final int IDM_RATE = 103;
	public static final int IDM_VK = 104;
	public static final int IDM_CHECKNEW = 105;
	public static final int IDM_BATTERY = 106;
	public static final int IDM_LAUNCHER = 107;
	public static final int IDM_BROWSER = 108;
	/**
	 * Static so the static nested fragment can log hits on the same tracker; it is assigned in
	 * onCreate, so it is null before the first activity is created.
	 */
	public static Tracker tracker;
	public static GoogleAnalytics analytics; 
	/**
	 * Sent as v= in every server URL and appended to tracker screen names, e.g. "…v1.1" and
	 * "checkupdate.php?v=1".
	 */
	static int iVersion=1;
	/**
	 * Epoch seconds of the last promo request (iShows) and the last ads launch (iShowsFull), saved
	 * under "iShowsN" and "iShowsFull"; both read as 0 when never saved, so a first launch passes
	 * both gap checks.
	 */
	public long iShows, iShowsFull;
	/**
	 * Stays false until the first onResume has run its checks, which is what lets onResume tell
	 * the resume right after onCreate from later ones.
	 */
	boolean resumed;
	static JSONObject jObj1 = null;
	/**
	 * Filled by sendPromoRequest on a worker thread and read by doLoad on the UI thread; they keep
	 * the last reply's values between requests.
	 */
	String pTitle=null, pText=null, pUrl=null, pNo=null, pYes=null, result1=null;
	int server=1;
	/**
	 * Tab titles in page order; SectionsPagerAdapter reads its size and entries, so the list must
	 * be filled before the adapter is attached.
	 */
	public static ArrayList<String> listAll; 
	public int iSelect;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		listAll = new ArrayList<String>();
		listAll.add("основные");
        listAll.add("спорт");
        listAll.add("кино");
        listAll.add("для детей");
        listAll.add("музыка");
        listAll.add("наука и техника");
	    // setAdapter makes the pager call getCount, which reads listAll, so this has to come after
	    // the six titles are added.
	    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mSectionsPagerAdapter);
	    
	    analytics = GoogleAnalytics.getInstance(this);
	    // The period is in seconds: queued hits are sent in batches every 30 minutes instead of
	    // one at a time.
	    analytics.setLocalDispatchPeriod(1800);
	    // The cast requires the application class to be AnalyticsSampleApp; any other class throws
	    // ClassCastException here.
	    tracker = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.GLOBAL_TRACKER);   
	    tracker.setScreenName("ѕривет v1."+iVersion);
	    tracker.send(new HitBuilders.AppViewBuilder().build());
		LoadPreferences();
		// Example: saved iShows = 1000, now = 1061 gives 61 > 60, so 1061 is stored and the promo
		// thread starts; at now = 1050 nothing happens. The stamp is saved before the request, so
		// a failed request still counts.
		if(System.currentTimeMillis() / 1000L-iShows>60) {		    	
	    	iShows=System.currentTimeMillis() / 1000L;		    	
	    	SavePreferences("iShowsN",System.currentTimeMillis() / 1000L);			    
			loadMessage();	
	    }
	    // Same scheme with a 3660 s gap; with iShowsFull = 0 on a first launch the difference is
	    // the whole epoch time, so ads start at once.
	    if(System.currentTimeMillis() / 1000L-iShowsFull>3660) {		    	
		    	iShowsFull=System.currentTimeMillis() / 1000L;		    	
		    	SavePreferences("iShowsFull",System.currentTimeMillis() / 1000L);			    
				showAds();
		}	 
	}
	/** The channel server's address: the system property tvchannels.server, which runs and tests set. */
	static String channelServer() {
		// Without the property the fixed default is returned; both promo requests and the first
		// channel attempt build their URLs on this value.
		return System.getProperty("tvchannels.server", "https://tvchannels.example");
	}
	public void showAds() {
		Intent showAds = new Intent(getBaseContext(),  ShowAds.class);
		startActivity(showAds);
	}
	private void SavePreferences(String key, long value) {	    	    	
		// getPreferences opens a file private to this activity, so these keys are only visible
		// through this activity's getPreferences.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);	  
		SharedPreferences.Editor editor = sharedPreferences.edit();	    
		editor.putLong(key, value);	    	
		// commit writes synchronously and returns only after the write, so the timestamp is stored
		// before the request it guards is started.
		editor.commit();	     	
	}	
	private void LoadPreferences() {				
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);	     
    	iShows =sharedPreferences.getLong("iShowsN", 0);	    	     
    	iShowsFull =sharedPreferences.getLong("iShowsFull", 0);	    	     
    	sharedPreferences.getInt("iSave", 0);	    	   
    }		
	@Override
    public void onStart() {
        super.onStart();
	}
    @Override
    public void onResume() {
        super.onResume(); 
        // onResume runs right after onCreate, which has already refreshed the promo timestamp, so a
        // fresh start does not fire a second promo request here. The ad check skips that first
        // resume, which keeps onCreate's 3660 s gap at start; later resumes use 1400 s. Example:
        // last ads at t, a start at t+2000 skips (2000 ≤ 3660), but a later onResume that still
        // sees that older stamp fires (2000 > 1400).
        if(System.currentTimeMillis() / 1000L-iShows>60) {		    	
	    	iShows=System.currentTimeMillis() / 1000L;		    	
	    	SavePreferences("iShowsN",System.currentTimeMillis() / 1000L);			    
			loadMessage();	
	    }
        if(resumed && System.currentTimeMillis() / 1000L-iShowsFull>1400) {		    	
	    	iShowsFull=System.currentTimeMillis() / 1000L;		    	
	    	SavePreferences("iShowsFull",System.currentTimeMillis() / 1000L);			    
			showAds();
	    }
        resumed=true;
    }
    /**
     * The request runs off the UI thread because network calls on the main thread throw
     * NetworkOnMainThreadException on newer Android; any exception is only logged, so a failure
     * just means no dialog.
     */
    public void loadMessage() {      
        Thread promoThread=new Thread() {
            @Override
            public void run() {
            	try {                         		
                	sendPromoRequest();
            	} catch (Exception e) { 
                	e.printStackTrace();  
                	Log.d("ERRORS", " "+ e); 
            	}
            }
        };
        promoThread.start(); 
    }
    /**
     * Starts the same request and dialog path as loadMessage, on its own thread.
     */
    public void loadFull() {      
        Thread promoThread=new Thread() {
            @Override
            public void run() {
            	try {                         		
                	sendPromoRequest();
            	} catch (Exception e) { 
                	e.printStackTrace();  
                	Log.d("ERRORS", " "+ e); 
            	}
            }
        };
        promoThread.start(); 
    }
	@Override	  
	public boolean onCreateOptionsMenu(Menu menu) {
	        // All items share order 0, so they appear in the order they are added here.
	        menu.add(0, IDM_BATTERY, 0, "прокачать батарею").setIcon(R.drawable.photo_no);
	        menu.add(0, IDM_LAUNCHER, 0, "обновить лаунчер").setIcon(R.drawable.photo_no);
	        menu.add(0, IDM_BROWSER, 0, "скачать браузер").setIcon(R.drawable.photo_no);
	        menu.add(0, IDM_VK, 0, "мы вконтакте").setIcon(R.drawable.photo_no);
	        menu.add(0, IDM_RATE, 0, "поставить нам оценку").setIcon(R.drawable.photo_no);   
	        return true; 
	}
	/**
	 * Builds a fresh client for one request with a thread-safe connection pool, plain http on port
	 * 80 and https on 443 with the default SSL socket factory; if setup throws, a default client
	 * is returned instead. Callers shut its connection manager down afterwards, so no client is
	 * reused.
	 */
	public HttpClient getNewHttpClient() {
	        try {
	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	            HttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, "UTF-8");
	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	            return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	            return new DefaultHttpClient();
	        }
	}
	/**
	 * Sends a POST whose parameters are all in the query string, reads the whole reply as text,
	 * parses {"items":[{title,url,text,yes,no}]} into the p* fields and hands the dialog to the UI
	 * thread. On a network error it returns early and result1 and the p* fields keep their
	 * previous values.
	 */
	public void sendPromoRequest() {
	    	Log.d("LOG1", "send");
	    	HttpClient httpclient = getNewHttpClient();
	    	String deviceModel = Build.MODEL;
	    	try {
	    		// Encoding keeps spaces and symbols valid in the query, e.g. "Nexus 5" becomes
	    		// "Nexus+5"; if encoding fails the raw model name is sent.
	    		deviceModel=URLEncoder.encode(deviceModel, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	HttpPost httppost = new HttpPost( channelServer()+"/apromo.php?i="+"russian"+"&v="+iVersion+"&device="+deviceModel);
	         try {
	             HttpResponse response = httpclient.execute(httppost);
	             HttpEntity entity = response.getEntity();
	             InputStream inputStream = entity.getContent();
	          
	             // readLine strips line ends and the loop adds "\n" back, so result1 ends with a
	             // newline, which the JSON parser accepts as trailing whitespace.
	             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	             StringBuilder stringBuilder = new StringBuilder();
	            
	             String line = null;
	             while ((line = reader.readLine()) != null)
	             {
	                     stringBuilder.append(line + "\n");
	             }
	             
	             result1 = stringBuilder.toString();
	            
	             Log.d("LOG1", result1);
	        }
	        catch(Exception e)
	        {
	        	Log.d("LOG1", ""+e.toString());
	        	return;
	        }
	        finally {
	        	// The finally block also runs after the return in the catch, so the connection
	        	// manager is shut down on every path.
	        	httpclient.getConnectionManager().shutdown();
	        }
	        try {
		        // A reply that is not a JSON object is logged and ends the method; no dialog is
		        // shown and the p* fields are unchanged.
		        jObj1 = new JSONObject(result1);
		        } catch(JSONException e) {
		            Log.d("LOG1", "Error parsing data " + e.toString());
		            Log.d("LOG1", "Error converting result " + e.toString());
		            return;
		        }
		        try {
		        	JSONArray items = jObj1.getJSONArray("items");
		            // Each item overwrites the same fields, so with two items the dialog shows the
		            // second one. A missing key throws partway and skips the dialog, but fields
		            // assigned before the throw keep their new values.
		            for (int i=0; i<items.length(); i++) {
		            	JSONObject c = items.getJSONObject(i);		            	
		            	pTitle = c.getString("title");
		            	pUrl = c.getString("url");
		            	pText = c.getString("text");
		            	pYes = c.getString("yes");
		            	pNo  = c.getString("no");
		            	Log.d("LOG1", pTitle);
		            	Log.d("LOG1", pUrl);
		            	Log.d("LOG1", pYes);
		            	Log.d("LOG1", pNo);
		            	Log.d("LOG1", pText);
		            }
		            // AlertDialog must be built on the UI thread, while this method runs on a
		            // worker thread. If "items" was empty, pTitle keeps its earlier value (null at
		            // first), and no dialog is shown. Nor is it once the activity has been closed or
		            // rotated away.
		            runOnUiThread(new Runnable() {
		            	// Shows the promo dialog on the UI thread once a title has been received
		            	@Override
		            	public void run() {
		            		if (pTitle!=null && !isFinishing() && !isDestroyed())
		            			doLoad();
		            	}
		            });
		        }
		        catch(JSONException e)
		        {
		            e.printStackTrace();
		            Log.d("LOG1", "Error converting result " + e.toString());
		        }
	}
	/**
	 * Reads the p* fields at call time, so it shows whatever the latest reply stored. Because
	 * setCancelable(false) is set, the back key and outside taps do not close the dialog; only a
	 * button does.
	 */
	public void doLoad() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);	    	
	        builder.setMessage(pText).setIcon(android.R.drawable.ic_dialog_info).setTitle(pTitle);
	        builder.setPositiveButton(pYes, new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int id) {
	        		// The tap is logged as "adPopup <title>" first, then pUrl goes to whatever app
	        		// handles ACTION_VIEW for it.
	        		tracker.setScreenName("adPopup "+pTitle);
	        		tracker.send(new HitBuilders.AppViewBuilder().build());	                 
	        		Intent intent_r = new Intent(Intent.ACTION_VIEW);
	        		intent_r.setData(Uri.parse(pUrl));
    				startActivity(intent_r);
	        	}
	        	});
	        builder.setNegativeButton(pNo, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		        }
	        });
	        	
	        builder.setCancelable(false);
	        builder.create();
	        builder.show();
	}
	/**
	 * One pager page: onCreateView wires the grid and banner and starts two background tasks, the
	 * banner promo (sendPromoRequest) and the channel list (run, then sendCheckRequest). It is
	 * static, so it holds no activity instance of its own and uses mActivity instead.
	 */
	public static class DummySectionFragment extends Fragment implements Runnable {
	    public static final String ARG_SECTION_NUMBER = "section_number"; 
	    private GridView gridView; 
	    private ArrayList<String> listImage;
	    ArrayList<String> listName; 
	    ArrayList<String> listURL;
	    GridviewAdapter mAdapter;
	    /**
	     * The 1-based section number from the arguments, sent to the server as item= and
	     * currentItem=.
	     */
	    int iCurrentItem;
	    public ImageLoader imageLoader;
	    public Button clickButton;
	    JSONObject jObj = null;
	    /**
	     * Set in onAttach, which runs before onCreateView, so the threads started there can
	     * already use it.
	     */
	    protected FragmentActivity mActivity;
	    /**
	     * Picks the address in sendCheckRequest: 1 is channelServer, 2 and 3 are the mirrors. Each
	     * failed attempt increments it.
	     */
	    int server=1;
	    String pTitle=null, pText=null, pUrl=null, pNo=null, pYes=null, result=null, pBanner;
	    ImageView imageBanner;
	    TextView textTitle,textText;
	    RelativeLayout banner;
	    @Override
	    public void onAttach(Activity activity) {
	            super.onAttach(activity);
	            mActivity = (FragmentActivity) activity;
	    }
	    public void loadMessage() {      
        Thread promoThread=new Thread() {
            @Override
            public void run() {
            	try {                         		
                	sendPromoRequest();
            	} catch (Exception e) {                 	
                	e.printStackTrace();  
                	Log.d("ERRORS", " "+ e); 
            	}
            }
        };
        promoThread.start(); 
    }
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
	        TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
	        // getArguments must be non-null; SectionsPagerAdapter.getItem sets the arguments on
	        // every fragment it creates.
	        iCurrentItem=getArguments().getInt(ARG_SECTION_NUMBER);
	        Log.d("LOG", "Window "+getArguments().getInt(ARG_SECTION_NUMBER));	  
	        // Resetting to the primary server and creating new lists means a recreated view starts
	        // fresh instead of appending to old channels.
	        server=1;
	        listURL=new ArrayList<String>();	       
	        listName=new ArrayList<String>();	        
	        listImage = new ArrayList<String>();	        
	        imageLoader=new ImageLoader(mActivity);  
	        // The adapter keeps references to listName and listImage, so items added later show up
	        // after notifyDataSetChanged without a new adapter.
	        mAdapter = new GridviewAdapter(rootView.getContext(), listName, listImage);
	        textTitle=(TextView) rootView.findViewById(R.id.banner_title);
	        textText=(TextView) rootView.findViewById(R.id.banner_text);
	        imageBanner=(ImageView) rootView.findViewById(R.id.banner_img);
	        banner=(RelativeLayout) rootView.findViewById(R.id.button);
	        banner.setOnClickListener(new View.OnClickListener(){
	           	public void onClick(View v){
	           		tracker.setScreenName("adv "+pTitle);
	           		tracker.send(new HitBuilders.AppViewBuilder().build());
	           		// The banner is hidden before leaving, so it is not shown again on return;
	           		// pUrl comes from the last banner reply.
	           		banner.setVisibility(View.INVISIBLE);
	           		Intent intent_r = new Intent(Intent.ACTION_VIEW);
					intent_r.setData(Uri.parse(pUrl));
					startActivity(intent_r);
	            }});
	        gridView = (GridView) rootView.findViewById(R.id.gridView1);
			gridView.setAdapter(mAdapter);			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override 
				   public void onItemClick(AdapterView<?> parent, 
			     final View view, int position, long id) { 
						    // position indexes three parallel lists that sendCheckRequest fills
						    // together, so the name, icon and stream at one index belong to the
						    // same channel.
						    Log.d("LOG", "hello "+listURL.get(position));
						    tracker.setScreenName(listName.get(position));
						    tracker.send(new HitBuilders.AppViewBuilder().build());
						    Intent WatchTVIntent = new Intent(getActivity(),WatchTV_extra.class);  										
							WatchTVIntent.putExtra("stream",listURL.get(position));
							startActivity(WatchTVIntent);
						}
			   });   
			// The banner request and the channel request run on separate threads and can finish in
			// either order.
			loadMessage();
			Thread thread=new Thread(this);
	        thread.start(); 
			animationChannels();
	        return rootView;
	    }
	    public void animationChannels() {
		}
		/**
		 * Follows the same steps as the activity's promo request, but adds currentItem and
		 * requires an "image" field, then calls updateBanner on the UI thread through mActivity.
		 */
		public void sendPromoRequest() {
		    	Log.d("LOG1", "send");
		    	HttpClient httpclient = getNewHttpClient();
		    	String deviceModel = Build.MODEL;
		    	try {
		    		deviceModel=URLEncoder.encode(deviceModel, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	// Its own answer and JSON, apart from the channel thread and the activity's promo.
		    	String result;
		    	JSONObject jObj1;
		    	// Example: the page with section number 2 asks for
		    	// ".../apromo_banner.php?i=russian&v=1&device=…&currentItem=2".
		    	HttpPost httppost = new HttpPost( channelServer()+"/apromo_banner.php?i="+"russian"+"&v="+iVersion+"&device="+deviceModel+"&currentItem="+iCurrentItem);
		         try {
		             HttpResponse response = httpclient.execute(httppost);
		             HttpEntity entity = response.getEntity();
		             InputStream inputStream = entity.getContent();
		          
		             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		             StringBuilder stringBuilder = new StringBuilder();
		            
		             String line = null;
		             while ((line = reader.readLine()) != null)
		             {
		                     stringBuilder.append(line + "\n");
		             }
		             
		             result = stringBuilder.toString();
		            
		             Log.d("LOG1", result);
		        }
		        
		        catch(Exception e)
		        {
		        	Log.d("LOG1", ""+e.toString());
		        	return;
		        }
		        finally {
		        	httpclient.getConnectionManager().shutdown();
		        }
		        try {
			        jObj1 = new JSONObject(result);
			        } catch(JSONException e) {
			            Log.d("LOG1", "Error parsing data " + e.toString());
			            Log.d("LOG1", "Error converting result " + e.toString());
			            return;
			        }
			        try {
			        	JSONArray items = jObj1.getJSONArray("items");
			            for (int i=0; i<items.length(); i++) {
			            	JSONObject c = items.getJSONObject(i);		            	
			            	pTitle = c.getString("title");
			            	pUrl = c.getString("url");
			            	pText = c.getString("text");
			            	pYes = c.getString("yes");
			            	pNo  = c.getString("no");
			            	// "image" is mandatory here: a reply item without it throws
			            	// JSONException, and the banner is not updated.
			            	pBanner = c.getString("image");			            		
			            	Log.d("LOG1", pTitle);
			            	Log.d("LOG1", pUrl);
			            	Log.d("LOG1", pYes);
			            	Log.d("LOG1", pNo);
			            	Log.d("LOG1", pText);
			            }
			            mActivity.runOnUiThread(new Runnable() {
			            	// This gets executed on the UI thread so it can safely modify Views
			            	@Override
			            	public void run() {			                   	
			                	updateBanner();
			            	}
			            });
			        }
			        catch(JSONException e)
			        {
			            e.printStackTrace();
			            Log.d("LOG1", "Error converting result " + e.toString());
			        }
		    }
		 
		/**
		 * A Handler created without a Looper binds to the thread that constructs the fragment;
		 * that is getItem, which the ViewPager calls on the UI thread, so handleMessage runs
		 * there.
		 */
		private Handler handler = new Handler() { 
			public void handleMessage(Message msg) { 
				// The message content is ignored; any message makes the grid re-read the lists
				// that the channel thread has filled.
				mAdapter.notifyDataSetChanged(); 
				} 
			};
			
		/**
		 * Runs on the UI thread through runOnUiThread, since it touches views; it shows the
		 * banner, fills the title and text from the last reply and animates the image.
		 */
		public void updateBanner() { 
			banner.setVisibility(View.VISIBLE);
			textTitle.setText(pTitle);
			textText.setText(pText);
			Animation animation;			
			animation = AnimationUtils.loadAnimation(mActivity, R.anim.animationrotation);
            imageBanner.startAnimation(animation);
            // Scales from 60% to full size around the view's centre over 2.5 s, repeated 11 times
            // after the first run, and keeps the end state.
            ScaleAnimation anim = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(2500);
            anim.setRepeatCount(11);
            anim.setFillAfter(true);    
			imageLoader.DisplayImage(pBanner,imageBanner);
			}
	    /**
	     * Moves the banner up by five times its own height over one second, e.g. an 80 px banner
	     * rises 400 px. On end the animation is cleared and the layout is pinned to the parent's
	     * top at the same size, so the final spot comes from layout rather than a transform.
	     */
	    public void SlideToAbove() { 
			TranslateAnimation slide = new TranslateAnimation(
			         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -5.0f);

			    slide.setDuration(1000);
			    slide.setFillAfter(true);
			    slide.setFillEnabled(true);
			    banner.startAnimation(slide);

			    slide.setAnimationListener(new Animation.AnimationListener() {

			        @Override
			        public void onAnimationStart(Animation animation) {

			        }

			        @Override
			        public void onAnimationRepeat(Animation animation) {

			        }

			        @Override
			        public void onAnimationEnd(Animation animation) {

			        	banner.clearAnimation();

			            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			            		banner.getWidth(), banner.getHeight());
			            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			            banner.setLayoutParams(lp);

			        }

			    });
				}
	    @Override 
	    public void run() {  
	    	// Runs on a background thread; the empty message is sent after each attempt returns,
	    	// whether or not it succeeded, so the grid refreshes once per attempt.
	    	sendCheckRequest();
	    	handler.sendEmptyMessage(0); 
	    	}	
	    public void sendCheckRequest() {
	    	Log.d("LOG", "send");
	    	HttpClient httpclient = getNewHttpClient();
	    	// Address choice: server 1 gives channelServer, 2 the first mirror and 3 the second;
	    	// any other value falls back to channelServer.
	    	String url=channelServer();
	    	if(server==2)
	    		url="https://mirror-one.example";
	    	if(server==3)
	    		url="https://mirror-two.example";
	    	Log.d("LOG" , url+"/channels_android.php?v="+iVersion+"&item="+iCurrentItem);
	        // Example: section 3 on server 1 posts to
	        // "<channelServer>/channels_android.php?v=1&show=free&item=3".
	        HttpPost httppost  = new HttpPost(url+"/channels_android.php?v="+iVersion+"&show=free&item="+iCurrentItem);
	        try {
	                HttpResponse response = httpclient.execute(httppost);
	                HttpEntity entity = response.getEntity();
	                InputStream inputStream = entity.getContent();
	                InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");
	                BufferedReader reader = new BufferedReader(inputReader, 8);
	                StringBuilder stringBuilder = new StringBuilder();
	                String line = null;
	                while((line = reader.readLine()) != null) {
	                        stringBuilder.append(line + "\n");
	                } 
	                result = stringBuilder.toString();
	                Log.d("LOG", result);
	        }
	       catch (Exception e) {
	            	Log.d("LOG", "Error = " + e.toString());   
	             // retry with the next mirror
	             if (server<=3) {
	                server++;
	                Thread t=new Thread(this);  
	                t.start();  
	             }
	             return;
	        }
	        finally {
	        	httpclient.getConnectionManager().shutdown();
	        }
	        try {
	        jObj = new JSONObject(result);
	        } catch(JSONException e) {
	            Log.d("LOG", "Error parsing data " + e.toString());
	            Log.d("LOG", "Error converting result " + e.toString());
	            return;
	        }
	        try {
	        	JSONArray items = jObj.getJSONArray("items");
	            for (int i=0; i<items.length(); i++) {
	            	JSONObject c = items.getJSONObject(i);		            	
	            	// Names are numbered from 1 in reply order, e.g. the third item named "Sport"
	            	// becomes "3. Sport". The lists are appended to, never cleared, here.
	            	listName.add((i+1)+". "+c.getString("name"));
	            	listURL.add(c.getString("stream"));
	            	String icon=c.getString("icon");	
	            	icon=icon.replace("https", "http");
	            	Log.d("LOG", icon);
	            	listImage.add(icon);
	            }
	            Log.d("LOG", "LOADING");
	        }
	        catch(JSONException e)
	        {
	            e.printStackTrace();
	            Log.d("LOG", "Error converting result " + e.toString());
	        }
	    }
	    /**
	     * A static nested class cannot call the activity's instance method, so the fragment keeps
	     * its own identical client builder.
	     */
	    public HttpClient getNewHttpClient() {
		        try {
		            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		            HttpParams params = new BasicHttpParams();
		            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		            HttpProtocolParams.setContentCharset(params, "UTF-8");
		            SchemeRegistry registry = new SchemeRegistry();
		            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		            registry.register(new Scheme("https", sf, 443));
		            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		            return new DefaultHttpClient(ccm, params);
		        } catch (Exception e) {
		            return new DefaultHttpClient();
		        }
		    }
	}
	/**
	 * An inner (non-static) class, so getItem can write the activity's iSelect.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
	    public SectionsPagerAdapter(FragmentManager fm) {
	            super(fm);
	    }
	    @Override
	    public Fragment getItem(int i) { 
	    	// FragmentPagerAdapter calls getItem only when it has no fragment for that position
	    	// yet, so iSelect holds the last page created, not necessarily the visible one.
	    	iSelect=i;
	    	Fragment fragment = new DummySectionFragment();
	        Bundle args = new Bundle();
	        // Page index i becomes section number i + 1, e.g. the first tab is section 1.
	        args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
	        fragment.setArguments(args);
	        return fragment;
	    }
	    @Override
	    public int getCount() {
	            // One page per title in listAll; its six entries give six pages.
	            return listAll.size();
	    }
	    @Override
	    public CharSequence getPageTitle(int position) {
	            Locale l = Locale.getDefault();
	            // Uppercased with the device's default locale, so case rules follow that locale.
	            return listAll.get(position).toUpperCase(l);
	    }
	}		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // Returning true marks the item as handled; false for unknown ids lets the system's
	        // default handling run.
	        switch (item.getItemId()) {
	        	case IDM_RATE:
	        		doRateApp();
	                break;
	        	case IDM_VK:
	        		doGoVK();
	                break;
	        	case IDM_CHECKNEW:
		        	doCheckApp();
	                break;
	        	case IDM_BATTERY:
	        		doGetApp(1);
	                break;
	        	case IDM_LAUNCHER:
	        		doGetApp(2);
	                break;
	        	case IDM_BROWSER:
	        		doGetApp(3);
	                break;
	    
	        	default:
	                return false;
	        }
	        return true;
	}
	public void doRateApp() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);	    	
	        // Title, message and button labels come from string resources rather than server data.
	        builder.setMessage(getResources().getText(R.string.rate_text)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getText(R.string.rate));
	        builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int id) {
	        		tracker.setScreenName("Оценить");
	        		tracker.send(new HitBuilders.AppViewBuilder().build());	                 
	        		Intent intent_r = new Intent(Intent.ACTION_VIEW);
	        		// A market: URI is handled by a store app; if no app handles it, startActivity
	        		// throws ActivityNotFoundException.
	        		intent_r.setData(Uri.parse("market://details?id=com.dalvavan.tv"));
    				startActivity(intent_r);
	        	}
	        	});
	        builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		        }
	        });
	        	
	        builder.setCancelable(false);
	        builder.create();
	        builder.show();
	}
	public void doGoVK() {    
		// The screen hit is logged before the external page opens.
		tracker.setScreenName("\u00ac\u00a0");
	    tracker.send(new HitBuilders.AppViewBuilder().build());
		Intent intent_r = new Intent(Intent.ACTION_VIEW);
		intent_r.setData(Uri.parse("https://vk.com/examplegroup"));
		startActivity(intent_r);

	}
	public void doCheckApp() {   
		tracker.setScreenName("Обновления (v1."+iVersion+")");
       	tracker.send(new HitBuilders.AppViewBuilder().build());
		Intent intent_r = new Intent(Intent.ACTION_VIEW);
   		// The version is passed so the page can compare it, e.g. v=1 gives "checkupdate.php?v=1".
   		intent_r.setData(Uri.parse("http://updates.example/android/checkupdate.php?v="+iVersion));
		startActivity(intent_r);
	}
	public void doGetApp(int i) {  
		tracker.setScreenName("Скачать приложения");
       	tracker.send(new HitBuilders.AppViewBuilder().build());
		Intent intent_r = new Intent(Intent.ACTION_VIEW);
   		// Opens the download page with the app version in the query; the hit is logged first under
   		// a single screen name.
   		intent_r.setData(Uri.parse("http://tvchannels.example/getapp.php?v="+iVersion));
		startActivity(intent_r);
	}
}
