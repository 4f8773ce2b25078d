/*
 * Supplies a list view with one row per EventSession, showing its name, location and formatted
 * start time together with an image loaded from the network. getView inflates the row layout and
 * fills the text fields at once, then starts an ImageUrl task. That task downloads from the
 * Services host plus the session's image_url, rounds the bitmap in the background, and sets it on
 * that row's ImageView on the UI thread.
 */
package com.zalrarex.intellitickets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter{
		
	Context context;	
	/**
	 * Singleton that supplies the host prefix joined to each session's relative image_url.
	 */
	Services services = Services.getInstance();
	ArrayList<EventSession> items = new ArrayList<EventSession>();
	private String TAG = "Intellitickets";
	
	EventListAdapter(Context context, ArrayList<EventSession> items) {
        this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public EventSession getItem(int position) {
        return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		 if (view == null) {
			  view = new View(context);
		 }
		 
		 try{
			  LayoutInflater inflater = (LayoutInflater)context.getSystemService
				      (Context.LAYOUT_INFLATER_SERVICE);
			  // The row is inflated anew on every call and replaces the view passed in, and each
			  // call starts its own image download.
			  view = inflater.inflate(R.layout.events_list_adapter, null);
			  
			  ImageView image = (ImageView) view.findViewById(R.id.imageEvent);	 
		  	  ImageUrl imageUrl = new ImageUrl(image);
		  	  // The text fields appear immediately; the image appears only when this task
		  	  // finishes.
		  	  imageUrl.execute(services.getHost(context)+items.get(position).image_url);
			  
			  TextView nameEvent = (TextView)view.findViewById(R.id.nameEvent);
			  nameEvent.setText(items.get(position).name);
			  TextView location = (TextView)view.findViewById(R.id.location);
			  location.setText(items.get(position).location);
			  TextView startSession = (TextView)view.findViewById(R.id.startSession);
			  startSession.setText(items.get(position).getInitHour());
			  
		}catch (Exception ex) { Log.d(TAG, "error "+ex); }
		
		return view;
	
	}
	
	
	/****** Cargar imagenes asyncronas *******/
	private class ImageUrl extends AsyncTask<String, Void, Bitmap>{
		
		ImageView mImage;
		
		public ImageUrl(ImageView image){mImage=image;}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = null;
			try {
				
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Rounding runs on the background thread after decoding, before the bitmap reaches
				// the UI thread.
				bitmap = ImageUtil.getBitmapRound(bitmap);
				
            } catch (Exception e) {
            	Log.e(getClass().getName(), "Error "+e);
            }
			// Null if the URL fails to open or decode; onPostExecute then sets null, so the
			// ImageView shows no image.
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			mImage.setImageBitmap(result);
		}
		
	}	
}
