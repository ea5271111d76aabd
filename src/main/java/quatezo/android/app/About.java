/*
 * Shows the app's about screen. onCreateView picks a tablet or phone layout and shows the title
 * bar when the caller's arguments ask for it. Once the activity exists, onActivityCreated fills in
 * the client version, adds the server version for one oem_name value and, for the "white_label"
 * build, swaps the link spans in the company website text. On phones, the home menu item closes
 * the hosting activity with a slide animation.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.necxtcom.R;

public class About extends Fragment 
{
	private static final String LOG_TAG = About.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    ClientLog.v(LOG_TAG, "onCreateView() ");
	    // The layout choice also decides whether this fragment takes part in the options menu:
	    // tablets don't, so onOptionsItemSelected only handles home on phones.
	    int layoutResource = 0;
	    if (AppUtility.isTablet())
	    {
            this.setHasOptionsMenu(false);
	    	layoutResource = R.layout.about_tablet;
	    }
	    else
	    {
            this.setHasOptionsMenu(true);
	    	layoutResource = R.layout.about;
	    }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View	v = inflater.inflate(layoutResource, container, false);
        Bundle args = getArguments();
        // The title bar keeps the layout's own visibility unless the caller passes "hasTitleBar"
        // as true; missing arguments or a missing key count as false.
        if (args != null && args.getBoolean("hasTitleBar", false))
        	v.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
	    return v;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        ClientLog.v(LOG_TAG, "onActivityCreated() ");
        
       
   		// The views are filled here rather than in onCreateView because getView() only returns the
   		// inflated view after onCreateView has returned. Any exception in this block is logged,
   		// and the screen still shows.
   		try 
   		{
   			// A single space separates the version label resource from the client version name.
   			String version = this.getString(R.string.version) + " ";
   			version += MobileClientApp.getMobileClientVersionName();
   			
        	TextView tv = this.getView().findViewById(R.id.versionName);
        	if (tv != null)
        		tv.setText(version);
        	
        	String oem_name = this.getString(R.string.oem_name);

        	if (oem_name.equals("itctec"))
        	{
        		String itctecServerVersion = ServerInfo.getServerAboutVersion();
        	
        		// An empty server version leaves the server version view as the layout defines it.
        		if (itctecServerVersion.length() > 0)
        		{
        			tv = this.getView().findViewById(R.id.versionNameServer);
         	    	if (tv != null)
         	    		tv.setText("Server Version "+ itctecServerVersion);
         	    }
        	}
   		} 
   		catch (Exception e) 
   		{
   			if(e.getMessage()!=null){
   				ClientLog.e(LOG_TAG, "About oncreate :"+ e.getMessage());	
   			}
   			else{
   				ClientLog.e(LOG_TAG, "About oncreate");	
   			}
   		}
   		
   	 	// This part runs outside the try block, and the tagged view is cast without a check, so it
   	 	// must be a TextView whose text is Spannable.
   	 	String oem_name = this.getString(R.string.oem_name);
   	 	if (oem_name.equals("white_label"))
		{
			View v = getView().findViewWithTag(this.getString(R.string.about_companywebsite));
			if (v != null)
				removeUnderlines((Spannable)((TextView)v).getText());
		}
   	 	
    }
    
	@Override
    public void onResume()
    {
        super.onResume();        
     }
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy");
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        super.onCreateOptionsMenu(menu, inflater);   		
	}
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);   		
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The call always returns true, consuming every item, but only home closes the activity.
        super.onOptionsItemSelected(item);
        if(item.getItemId() == android.R.id.home)
        {
        	getActivity().finish();
        	// Calling this right after finish() makes the close use the slide-in-left and
        	// slide-out-right animations.
        	getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        return (true);
    }
	
	   /**
	    * Covers the whole text. For each URLSpan it records the start and end first, because a
	    * span's range can't be read once it is removed. It then removes the span and attaches a
	    * URLSpanNoUnderline with the same URL over the same range, with flags 0.
	    */
	   private void removeUnderlines(Spannable p_Text) 
	   {
		    URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

		    for (URLSpan span : spans) 
		    {
		        int start = p_Text.getSpanStart(span);
		        int end = p_Text.getSpanEnd(span);
		        p_Text.removeSpan(span);
		        span = new URLSpanNoUnderline(span.getURL());
		        p_Text.setSpan(span, start, end, 0);
		    }
		}

}
