/*
 * Shows and edits the user's profile: gender, city, date of birth, interests and a profile photo.
 * onCreate binds the views, attaches change listeners, fills the fields from the first row of
 * ProfilesDataSource.get_profile, and then leaves Save disabled until a listener fires. Save
 * writes the fields to the local database and posts them as JSON through APIClient, and
 * PostprofileResponse reports the server status. A camera or gallery photo comes back through
 * onActivityResult, is scaled to 65 by 65, written to a cache file named from the url's hash, and
 * uploaded with GetImagesCallback when Constants.isOnline reports a connection. The date text
 * follows year, month and day, which the date picker dialog reads and updates.
 */
package com.galmevio.smsall;

import DataBase.ProfilesDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.CalenderDialog;
import com.galmevio.smsall.util.ChipsMultiAutoCompleteTextview;
import com.galmevio.smsall.util.MyService;
import com.galmevio.smsall.util.calendar.CalendarView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PActivity extends Activity {
	
	public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.exina.android.calendar.date";
	
	TextView tvDisplayDate;
	ImageButton DOB_btn;
	ImageButton save_btn;
	
	TextView DoB;
	
	/**
	 * Date shown in the date text and used to open the picker. Month is 0-based as in Calendar, so
	 * it is displayed plus one.
	 */
	private int year;
	private int month;
	private int day;
	
	Bitmap photo;
	/**
	 * Request code for camera results; onActivityResult tells it apart from PICK_FROM_GALLERY
	 * (1887), so the two values must stay distinct.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	CheckBox cmale,cfemale;
	EditText cityName;
	CalenderDialog myDialog;
	
	 CalendarView mView = null;
	  Handler mHandler = new Handler();
	   
	ImageView setprofileimage;
	
	 ImageDownloader downloader;
	 /**
	  * Built from MyService.MY_Ident. It is the download source for the shown photo and, through
	  * its hashCode, the name of the cache file for photos picked here.
	  */
	 String url = "http://www.profiles.example/dps/"+MyService.MY_Ident+".png";
	 int PICK_FROM_GALLERY=1887;
	  Boolean imagetaken= false;
	  
	  private ChipsMultiAutoCompleteTextview interest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
	            requestWindowFeature(Window.FEATURE_NO_TITLE);
	            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            setContentView(R.layout.profile_page_layout);
	         
	            cmale = (CheckBox) findViewById(R.id.checkBoxMale);
	            cfemale =(CheckBox) findViewById(R.id.CheckBoxFemale);
	            
	            cityName = (EditText)findViewById(R.id.editTextCityName);
	            
	            DoB = (TextView)findViewById(R.id.textViewDate);
	            DOB_btn =(ImageButton)findViewById(R.id.imageButtonDoB);
	            
	            
	        
	            save_btn =(ImageButton)findViewById(R.id.profileSaveBtn);
	            
	            setprofileimage = (ImageView)findViewById(R.id.setprofileimage);
	           
	            // download can throw InterruptedException. That is only printed, and onCreate
	            // carries on with loading the stored profile.
	            downloader = new ImageDownloader(getApplicationContext());
	            
	            try {
					downloader.download(url,setprofileimage);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            interest = (ChipsMultiAutoCompleteTextview) findViewById(R.id.multiAutoCompleteTextView1);

	            // Listeners are attached before the stored values are applied, so the setText
	            // calls below fire them; Save is disabled only after the profile is shown.
	            addListeners();
	            
	            // Runs before the stored profile is read, so a saved dob replaces today's date in
	            // the text. year, month and day stay at today's values for the picker.
	            setCurrentDateOnView();
	            
	            
	            // Loads the locally stored profile. The cursor is closed after reading, and its
	            // row count is logged first.
	            ProfilesDataSource pm = new ProfilesDataSource(getApplicationContext());
	            pm.opendatabase();
	            Cursor c = pm.get_profile();
	            
	            Log.v("count", c.getCount()+"");
	            String gender;
	            String Loc;
	            String DOB;
	            String Interest;
	            
	            // Only the first row is used. With no row, the fields keep their layout contents
	            // and the date text keeps today's date.
	            if(c.getCount()>0)
	            {
	            	c.moveToFirst();
	            	gender = c.getString(c.getColumnIndex("gender"));
	            	Loc = c.getString(c.getColumnIndex("city"));
	            	DOB = c.getString(c.getColumnIndex("dob"));
	            	Interest = c.getString(c.getColumnIndex("interests"));
	            	
	            	// Both boxes are cleared first, so a stored gender other than "male" or
	            	// "female" (case ignored) leaves neither checked.
	            	cmale.setChecked(false);
		        	cfemale.setChecked(false);
	        		
		        	if(gender.equalsIgnoreCase("male"))
	        		{
		        		cmale.setChecked(true);
	        		}
	        		else if(gender.equalsIgnoreCase("female"))
	        		{
	        			cfemale.setChecked(true);
	        		}

		        	cityName.setText(Loc);
		        	DoB.setText(DOB);
		        	
		        	int length = Interest.length();
		           	 // Make sure the interests end with a comma so the chips tokenizer picks up the last one
		           	 if(length > 0  && Interest.charAt(length - 1) != ',')
		           		Interest = Interest +',';
		           	interest.setText(Interest);
		           	
	            }
	            c.close();
        		
        		// The comma tokenizer is set and setChips is called only after the stored
        		// interests text is in place.
        		interest.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        		interest.setChips();
        		// Save is non-clickable and shows save_btn_active when there are no changes; every
        		// change listener switches both back together.
        		save_btn.setClickable(false);
        		save_btn.setBackgroundResource(R.drawable.save_btn_active);
	
	}

	private void addListeners()
	{
		
		
		// Keeps the two gender boxes mutually exclusive. Checking one unchecks the other, whose
		// own listener then fires with isChecked false and only re-enables Save.
		cmale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				save_btn.setClickable(true);
				save_btn.setBackgroundResource(R.drawable.save_button_selector);
				
				if(isChecked)
				{
					cfemale.setChecked(false);
				}
				
			}
		});
		cfemale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				save_btn.setClickable(true);
				save_btn.setBackgroundResource(R.drawable.save_button_selector);
				if(isChecked)
				{
					cmale.setChecked(false);
				}
				
			}
		});
		
		// Any text change enables Save, including the setText done while loading the profile.
		cityName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				save_btn.setClickable(true);
				save_btn.setBackgroundResource(R.drawable.save_button_selector);
				
			}
			

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		DOB_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				save_btn.setClickable(true);
				save_btn.setBackgroundResource(R.drawable.save_button_selector);
				// The Activity builds the dialog once through
				// onCreateDialog and shows the same instance on later clicks.
				showDialog(DATE_DIALOG_ID);
				
			}

		 
		});
		
		
		
		// Edits to the interests text, including chip changes that alter the text, enable Save the
		// same way as the city field.
		interest.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				save_btn.setClickable(true);
				save_btn.setBackgroundResource(R.drawable.save_button_selector);
				
			}
			

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		save_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stays empty when neither box is checked, and that empty value is what gets
				// stored and sent.
				String gender = "";
				String Loc = cityName.getText().toString();
				String DOB = DoB.getText().toString();
				
				String Interest = interest.getText().toString();
				
				
				if(cmale.isChecked())
				{
					gender= "male";
				}
				else if(cfemale.isChecked())
				{
					gender="female";
				}
				
				// The local database is updated before the server post, so the local copy changes
				// even if the post later reports an error.
				ProfilesDataSource pm = new ProfilesDataSource(getApplicationContext());
				pm.opendatabase();
				pm.update_profile(gender,Loc,DOB,Interest);
				
				// These keys are what the server receives; the whole object is sent as its string
				// form.
				JSONObject jobj = new JSONObject();
				try
				{
					jobj.put("user_gender", gender);
					jobj.put("user_location", Loc);
					jobj.put("user_dob", DOB);
					jobj.put("user_intrest", Interest);
					
				
				}
				catch(Exception e)
				{
					
				}
				
				Log.v("gender get", jobj.toString());
				
				
				// The server reply reaches PostprofileResponse.onTaskComplete, which shows its own
				// toast after the one below.
				new APIClient(PActivity.this, PActivity.this, new PostprofileResponse()).PostProfileinfo(jobj.toString());
				 
				// Save is disabled and Constants.saved is shown right away, without waiting for
				// the server reply.
				save_btn.setClickable(false);
				save_btn.setBackgroundResource(R.drawable.save_btn_active);
				Toast.makeText(getApplicationContext(), Constants.saved, Toast.LENGTH_SHORT).show();
				
				
			}

			
		});
		
	            // Tapping the photo offers camera or gallery. Each result comes back to
	            // onActivityResult under its request code.
	            setprofileimage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                
                	final CharSequence[] items = {"Take from camera", "Select from Gallery"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(PActivity.this);
                     builder.setTitle("Options");
                     builder.setItems(items, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int item) {
                        	 Toast.makeText(getApplication(), "Please Wait ! ", Toast.LENGTH_LONG).show();
                        	 // The choice is matched by label text, so a label changed in items
                        	 // must also change in these literals, or neither branch runs.
                        	 if (items[item].equals("Take from camera")) {
                        		try
                        		{	
	                            	Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                        		}
                        		catch(ActivityNotFoundException e)
                        		{
                        			// Shown when no app can handle the image capture intent.
                        			Toast.makeText(getApplicationContext(),  "No crop feature", Toast.LENGTH_LONG).show();
                        		}
	                            	
	                            	
                        	 }else if (items[item].equals("Select from Gallery"))
                        	 {
                        		 	Intent intent = new Intent();

                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);

                                    // Asks the picker for a square 65 by 65 crop, returned inline
                                    // as the "data" extra that onActivityResult reads.
                                    intent.putExtra("crop", "true");
                                    intent.putExtra("aspectX", 1);
                                    intent.putExtra("aspectY", 1);
                                    intent.putExtra("outputX", 65);
                                    intent.putExtra("outputY", 65);	
                                   
                                    
                                    try
                                    {
                                    	intent.putExtra("return-data", true);

	                                    startActivityForResult(
	                                            Intent.createChooser(intent, "Complete action using"),
	                                            PICK_FROM_GALLERY);
                                 	}
                                    catch(ActivityNotFoundException e)
                                    {
                                    	
                                    }
                        	 }
                         }
                     });
                     AlertDialog alert = builder.create();
                     alert.show();
                	
   
               }

				
           
       });
	}
	
	 @Override
	    protected void onStart() {
	        super.onStart();
	        // EasyTracker.activityStart here and activityStop in onStop must stay paired so the
	        // analytics session follows the visible lifetime of the Activity.
	        EasyTracker.getInstance().activityStart(this);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance().activityStop(this);
	    }
    
    
    /**
     * Sets year, month and day to today and shows them as month-day-year with a trailing space.
     * For example, month index 0 and day 7 show as "1-7-" followed by the year and a space.
     */
    public void setCurrentDateOnView() {

		 // R.id.textViewDate is the same view as DoB, so the date written here is the date that
		 // Save reads.
		 tvDisplayDate = (TextView) findViewById(R.id.textViewDate);

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		// set current date into textview
		tvDisplayDate.setText(new StringBuilder()
				// Month is 0 based, just add 1
				.append(month + 1).append("-").append(day).append("-")
				.append(year).append(" "));
	
	}
    
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		

		// The camera branch runs only for RESULT_OK. A gallery result is examined whatever its
		// resultCode.
		if ( requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {  
		
			 // ACTION_IMAGE_CAPTURE without an output file returns a small thumbnail Bitmap under
			 // the "data" extra.
			 photo = (Bitmap) data.getExtras().get("data"); 

			 imagetaken= true;
             int width = photo.getWidth();
             
             int height = photo.getHeight();
             // Scales each axis on its own to exactly 65 pixels, so aspect is not kept. A 130 by
             // 260 bitmap gets factors 0.5 and 0.25 and becomes 65 by 65.
             float scaleWidth = ((float) 65) / width;
             float scaleHeight = ((float) 65) / height;
             Matrix matrix = new Matrix();
             matrix.postScale(scaleWidth, scaleHeight);
             
             Bitmap resizedBitmap = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
             setprofileimage.setImageBitmap(resizedBitmap);
             
             cachephoto(resizedBitmap);
		} else if(requestCode == PICK_FROM_GALLERY)
		{
			Log.v("data",data+"");
			// Only a result carrying a "data" extra is used. Anything else, including a null
			// intent, shows the invalid-image toast.
			if(data != null && data.hasExtra("data"))
			{
				photo = data.getExtras().getParcelable("data");
				 setprofileimage.setImageBitmap(photo);
				 imagetaken= true;
				 int width = photo.getWidth();
	             int height = photo.getHeight();
	             float scaleWidth = ((float) 65) / width;
	             float scaleHeight = ((float) 65) / height;
	             Matrix matrix = new Matrix();
	             matrix.postScale(scaleWidth, scaleHeight);
	             
	             Bitmap resizedBitmap = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
	             setprofileimage.setImageBitmap(resizedBitmap);
	             
	             cachephoto(resizedBitmap);
			}
			else
			{
				 Toast.makeText(getApplicationContext(), "Image is not valid",Toast.LENGTH_LONG).show();	
			}
		}
		
		} 
	
	// Writes the photo to the cache directory and uploads it when online
	private void cachephoto(Bitmap image)
	{
		// The file name is the decimal hashCode of url, which may be negative. Every photo
		// therefore overwrites the same file, and getbitmap reads it back by the same name.
		String filename = String.valueOf(url.hashCode());
        File f = new File(getCacheDirectory(getBaseContext()),
                filename);

        HashMap<String,Bitmap> imageCache  = new HashMap<String,Bitmap>();
        Bitmap bitmap = imageCache.get(f.getPath());
        if (bitmap == null) 
        {
                writeFile(image, f);
                
    			// The file is written whether or not the device is online. Only the upload depends
    			// on Constants.isOnline.
    			if(Constants.isOnline(getApplicationContext()))
    			{
    				Log.v("DP Alert", "About to send it to sever ;) ");
    				new APIClient(PActivity.this, getApplicationContext(), new GetImagesCallback()).doPostphotos(f.getAbsolutePath());
                   
    			}
    			else
    			{
    				Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
    			}
            
        }
        
	}
	
	/**
	 * Handles the photo upload result. Only a response equal to "error" (case ignored) shows a
	 * toast; other responses, null included, are only logged.
	 */
	public class GetImagesCallback extends AsyncCallback {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskComplete(String response) {
		
			Log.v("Checkkk","GetActivityCallback Response: " + response);
			
			if(response != null && response.equalsIgnoreCase("error")){
				Toast.makeText(getApplicationContext(), "Image could not be sent due to some error ! please try again", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onTaskCancelled() {
			
		}
		
	}
	
	
	/**
	 * Reads back the file cachephoto writes for the same url, since both name it from
	 * url.hashCode(). BitmapFactory.decodeFile yields null when the file is absent or not an
	 * image, and that null is returned.
	 */
	private Bitmap getbitmap(String url)
	{
		String filename = String.valueOf(url.hashCode());
        Bitmap bitmap;
        File f = new File(getCacheDirectory(getBaseContext()),
                filename);

        HashMap<String,Bitmap> imageCache  = new HashMap<String,Bitmap>();
        bitmap = imageCache.get(f.getPath());
        if (bitmap == null) 
        {
               
                 bitmap = BitmapFactory.decodeFile(f.getPath());
                if (bitmap != null)
                        imageCache.put(f.getPath(), bitmap);
                	
        }
        
        if (bitmap == null) 
        {
        	bitmap = null;
        }
        return bitmap;
	}
	 
	/**
	 * Returns the app's internal cache directory plus data/tac/images, creating the missing
	 * folders with mkdirs.
	 */
	private static File getCacheDirectory(Context context) {

        Environment.getExternalStorageState();
        File cDir = context.getCacheDir();
        File cacheDir = new File(cDir.getPath() + "/" + "data/tac/images");
        if(!cacheDir.exists())
                cacheDir.mkdirs();
        return cacheDir;
	}
	
	
	/**
	 * Writes the bitmap as PNG; PNG is lossless, so the quality value of 100 has no effect. Errors
	 * are printed, and the stream is closed in finally whether compress succeeds or throws.
	 */
	private void writeFile(Bitmap bmp, File f) {
        FileOutputStream out = null;

        try {
                out = new FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                try {
                        if (out != null )
                                out.close();
                }
                catch(Exception ex) {}
        }
	}	
	
	   /**
	    * Id passed to showDialog by the date button and matched in onCreateDialog.
	    */
	   static final int DATE_DIALOG_ID = 999;

	   @Override
	   protected Dialog onCreateDialog(int id) {
	      // Builds the date picker at the year, month and day held when it is first created. Any
	      // other id returns null.
	      switch (id) {
	      case DATE_DIALOG_ID:
	         // set date picker as current date
	         return new DatePickerDialog(this, datePickerListener, year, month,day);
	      }
	      return null;
	   }

	   /**
	    * Stores the picked date in year, month and day and rewrites the date text in the same
	    * month-day-year format with a trailing space as setCurrentDateOnView.
	    */
	   private DatePickerDialog.OnDateSetListener datePickerListener 
                  = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// set selected date into textview
			tvDisplayDate.setText(new StringBuilder().append(month + 1)
					.append("-").append(day).append("-").append(year)
					.append(" "));
		}
	   };

	   
          /**
           * Handles the profile post reply. It expects a JSON object with an integer "status",
           * where 0 means success.
           */
          public class PostprofileResponse extends AsyncCallback
	   		{

	   			@Override
	   			public void onPreExecute() {
	   			}

	   			@Override
	   			public void onTaskComplete(String response) {
	   				Log.v("","HashTagPOSTMESSAGE Response: " + response);
	   				// A null reply is only logged, with no toast.
	   				if (response == null) return;

	   		
	   			try{
	   				//Check for respose
		    	JSONObject Json = new JSONObject(response);
		    	// getInt throws JSONException when "status" is missing or not numeric, as does
		    	// non-JSON text. That is printed and no toast is shown.
		    	int status =  Json.getInt("status");
		    	
		    	if(status==0)
		    	{
		    		Toast.makeText(getApplicationContext(), "Profile Saved!", Toast.LENGTH_LONG).show();
		    	}
		    	else
		    	{
		    		// Any nonzero status is shown with its number, for example "Status Error: 2".
		    		Toast.makeText(getApplicationContext(), "Status Error: " + status, Toast.LENGTH_LONG).show();
		    	}
			
			} 
		    catch (JSONException e) 
		    {
			e.printStackTrace();

		    }
	   						
	   					
	   			}

	   			@Override
	   			public void onTaskCancelled() {

	   			}
	   			
	   		}
	
}
