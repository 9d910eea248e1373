/*
 * Lets the user attach one photo to a place, either captured by the camera into a fixed file on
 * external storage or picked from the gallery, shows it on the photo button and uploads it on a
 * background thread. onCreate reads the place id and name from the intent extras, prepares the
 * capture file and wires two buttons; the source dialog starts one of two activities whose answer
 * arrives in onActivityResult, which sets selectedImageUri. The send button's worker thread reads
 * that shared URI, calls Place.postPhoto, then returns to the UI thread to show the outcome and
 * finish. Sending before any photo is chosen skips the network call and reports a local message
 * instead.
 */
package com.norlaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.State;
import com.norlaria.model.Place;

import java.io.File;
import java.io.FileNotFoundException;

public class NewPhotoActivity extends Activity 
{
	/**
	 * Camera output target, created in onCreate; both the capture intent and the MAKE_PHOTO branch
	 * of onActivityResult rely on it already being set.
	 */
	File image;
	private String user= "";
    private String password = "";
	private String placeId, placeName;
	/**
	 * Stays null until a picker returns RESULT_OK, and the upload thread tests exactly this to
	 * decide whether to post anything.
	 */
	private Uri selectedImageUri = null;
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell gallery answers
	 * from camera answers.
	 */
	protected static final int SELECT_PHOTO = 0, MAKE_PHOTO=1;


	/**
	 * Only RESULT_OK is acted on, so a cancelled picker leaves the earlier selection untouched; if
	 * decoding fails the URI is still kept, and only the activity result becomes RESULT_CANCELED.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) 
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);
        switch(requestCode) 
        {
        case SELECT_PHOTO:
            if(resultCode == RESULT_OK)
            {         
            	// The gallery reports the chosen image as the intent's data URI.
            	selectedImageUri = resultIntent.getData();
            	State.log("zwrocono "+selectedImageUri);
	            try 
	            {	            	
	            	Bitmap image = ((State)getApplication()).decodeUri(selectedImageUri);
	            	ImageButton make_photo = (ImageButton)findViewById(R.id.make_photo);
	                make_photo.setBackgroundDrawable(new BitmapDrawable(image));
	                setResult(RESULT_OK);
	                State.log("udalo sie");
            	} 
	            catch(FileNotFoundException e) 
	            {
	            	setResult(RESULT_CANCELED);
	            	e.printStackTrace();
            	}
            }
            break;
        case MAKE_PHOTO:
            if(resultCode == RESULT_OK)
            {
            	// The URI is rebuilt from the file handed over as EXTRA_OUTPUT instead of being
            	// read from resultIntent.
            	selectedImageUri=Uri.fromFile(image);
            	State.log("zwrocono "+selectedImageUri);
	            try 
	            {	            	
	            	// This local Bitmap shadows the image File field only inside the try block.
	            	Bitmap image = ((State)getApplication()).decodeUri(selectedImageUri);
	            	ImageButton make_photo = (ImageButton)findViewById(R.id.make_photo);
	            	make_photo.setBackgroundDrawable(new BitmapDrawable(image));
	                setResult(RESULT_OK);
	                State.log("udalo sie");
            	} 
	            catch(FileNotFoundException e) 
	            {
	            	setResult(RESULT_CANCELED);
	            	e.printStackTrace();
            	}
            }
            break;     
        }
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		
		// Being offline only triggers a toast; the screen still opens and the check is not
		// repeated before uploading.
		if(!State.isNetworkAvailable(getApplicationContext()))
		{
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
		
		Bundle extras = getIntent().getExtras(); 
        // Without extras the place id falls back to "-1" and the name to "?", so an upload is
        // still attempted with that id.
        if(extras !=null)
        {
        	placeId	= extras.getString("placeId"); 
        	placeName = extras.getString("placeName");
        }
        else
        {
        	placeId	= "-1"; 
        	placeName="?";
        }
        
        State app = ((State)getApplication());
        user = app.getUserEmail();
        password = app.getUserPassword();
        
        setContentView(R.layout.new_photo);
        
        findViewById(R.id.im_doing_checkin).setVisibility(View.GONE);
		TextView name = (TextView) findViewById(R.id.name);
		// The directory and file name never change, so each new camera capture overwrites the
		// previous one.
		File root = new File(Environment.getExternalStorageDirectory() + File.separator +
				"myDir"+ File.separator);			
		root.mkdirs();
		image = new File(root, "norlaria_image.jpg");
		
		name.setText(placeName); 
		ImageButton make_photo = (ImageButton)findViewById(R.id.make_photo);
		make_photo.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View arg0) 
    		{
    			CharSequence[] items = {"Aparat", "Galeria"}; 

                AlertDialog.Builder builder = new AlertDialog.Builder(NewPhotoActivity.this);
                builder.setTitle("Wybierz źródło");
                // With -1 no item starts checked, and a tap launches its source and closes the
                // dialog at once; item 0 is the camera, any other the gallery.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() 
                {
                  public void onClick(DialogInterface dialog, int item)
                  {
                	  if(item==0)
                	  {
                		  Uri outputFileUri = Uri.fromFile(image);

                          Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                          photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            	          startActivityForResult(photoPickerIntent, MAKE_PHOTO); 
            	          dialog.dismiss();
                	  }
                	  else
                	  {
                		  Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            	          photoPickerIntent.setType("image/*");
            	          startActivityForResult(photoPickerIntent, SELECT_PHOTO); 
            	          dialog.dismiss();
                	  }
                  }
                });
                AlertDialog alert = builder.create();
                alert.show();
    		}
    	});
    
		
		Button send_photo = (Button)findViewById(R.id.send_photo);
		// Kept because inside the listener "this" refers to the listener, not the activity the
		// progress dialog needs.
		final Context activity =this;
	    
		send_photo.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{		
				final State application = (State) getApplication();
				final View spinner = findViewById(R.id.im_doing_checkin);				
		        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",  
		        getResources().getString(R.string.uploading_photo));
				
				Runnable callWebservice = new Runnable() 
				{
					public void run() 
					{
						// The button must be disabled on the UI thread, because the surrounding
						// run() is on the worker thread.
						runOnUiThread(new Runnable() 
			        	{
							@Override
							public void run() 
							{
								send_photo.setEnabled(false);
							}
			        	});
						
						String result=null;
						if(selectedImageUri!= null)
							result=Place.postPhoto(placeId, selectedImageUri, (State)getApplication());
							else result = new String("nie wybrałeś zdjęcia");
						
				    	final String result_final=result;
				    	runOnUiThread(new Runnable() 
				    	{
							@Override
							public void run() 
							{
								spinner.setVisibility(View.GONE);
								// Both "200" and "406" count as success; any other string,
								// including the local no-photo message, goes to the failure alert,
								// which appends it.
								if(result_final.equals("200") || result_final.equals("406"))
						        {
									State.alert_l("Dziękujemy za opublikowanie zdjęcia.\nZdobywasz punkty do rankingu.", getApplication());
						        }
						        else
					        	{
									State.alert_l("Nie udało się dodać zdjęcia. "+result_final, getApplication());
									setResult(RESULT_CANCELED);
								}	
						        progressDialog.dismiss();
		        				// The screen closes in both branches, so a failed upload cannot be
		        				// retried here without opening it again.
		        				finish();
							}
				    	});
				    }			    	
				};
		  
				Thread newThread = new Thread(null, callWebservice, "powiadomienie");
				newThread.start();
				
			}
		});
	}	
}
