/*
 * Shows the current user's profile and lets them change the description and avatar. The ItemLoader
 * built in onCreate receives this activity, which supplies fetchItem and updateItem as its
 * ItemActivityType callbacks; fetchItem stores the fetched user in a field, and updateItem draws
 * that field into the stat and name views. The photo button offers the camera, which writes into a
 * fixed external-storage file, or the gallery. onActivityResult records the chosen Uri and
 * previews it. Submit hands the description and that Uri to User.updateProfile on a worker thread,
 * then finishUpdate on the UI thread sets the result and closes the screen.
 */
package com.norlaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.User;

import java.io.File;
import java.io.FileNotFoundException;

public class EditProfileActivity extends Activity implements RefreshableActivityType, ItemActivityType<User>{
    /**
     * Request codes passed to startActivityForResult and matched again in the switch in
     * onActivityResult, so the two values must stay distinct.
     */
    protected static final int SELECT_PHOTO = 0;
	protected static final int MAKE_PHOTO = 1;
    /**
     * Stays null until a gallery pick or a camera shot returns RESULT_OK. The submit thread passes
     * it, even when still null, to User.updateProfile.
     */
    private Uri selectedImageUri = null;
    /**
     * The camera capture target, created in onCreate. Every shot uses the same path, so a new
     * photo overwrites the previous one.
     */
    File image;
    /**
     * Written only by fetchItem. updateItem draws from this field rather than from its obj
     * argument.
     */
    private User user;
    private ItemLoader<User> user_loader;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item id, including ids other than refresh, so each selection is
		// reported as handled.
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void refresh(){
		// Reloads the profile through the loader, then asks the application-wide State to register
		// for GPS.
		this.user_loader.refresh();
		((State) getApplication()).registerToGPS();
	}

	@Override
	public User fetchItem(String url) {
	    User item = null;
	    // The url argument is ignored. Any exception from fetchCurrentUser is only printed, so the
	    // method returns null and the user field keeps its previous value.
	    try{
	    	item = User.fetchCurrentUser(this);
	        user = item;
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return item;
	}



	@Override
	public void updateItem(User obj, String url) {
		// Tests the field, not obj. If no fetch has succeeded yet, no view is touched.
		if (user != null){
	        TextView user_name = (TextView)findViewById(R.id.user_name);
	        TextView description = (TextView)findViewById(R.id.description);
	        ImageView image = (ImageView)findViewById(R.id.avatar);
	        TextView ranking = (TextView)findViewById(R.id.stat1_n);
	        TextView points = (TextView)findViewById(R.id.stat2_n);
	        TextView achievements = (TextView)findViewById(R.id.stat3_n);
	        TextView checkins = (TextView)findViewById(R.id.stat4_n);
	        
	  	    // The position gets a '#' prefix, so 7 shows as "#7". The counts are turned into text
	  	    // with String.valueOf.
	  	    ranking.setText("#" + user.getPosition());
	        points.setText( String.valueOf(user.getPoints() ));
	        achievements.setText( String.valueOf(user.getAchievements()) );
	        checkins.setText(String.valueOf(user.getCheckins()));
	        user_name.setText(user.getName());
	        description.setText(user.getDescription());

	        // The avatar view is replaced only when the user has a bitmap; otherwise the layout's
	        // image stays.
	        Bitmap bmp = user.getImage();
	        if (bmp != null)
	        	image.setImageBitmap(bmp);
		}

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Being offline only produces a toast. The screen is still built and the loader still
        // refreshes.
        boolean isConnected = State.isNetworkAvailable(getApplicationContext()); 
		if (!isConnected){
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
        
        

        setContentView(R.layout.edit_profile); 
	
        // mkdirs creates the "myDir" folder and any missing parents on external storage; if the
        // folder already exists nothing changes.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "myDir" + File.separator);
	    root.mkdirs();
	    image =  new File(root, "norlaria_image.jpg");
	    // The loader also gets the progress_wrapper id, which is the same view that showSpinner
	    // and hideSpinner toggle.
	    this.user_loader = new ItemLoader<User>(
                "user_stats",
                this,
                User.class,
                R.id.progress_wrapper,
                true,
                true
        );
        // The first load starts as soon as the loader exists.
        this.user_loader.refresh();
	    
        final EditText desc_input = (EditText)findViewById(R.id.description);

        desc_input.setOnKeyListener(new View.OnKeyListener()
        {

        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event)
        	{
        		// Only the key-down of Enter is consumed: it closes the soft keyboard, so no
        		// newline is inserted. Every other key returns false and is handled normally.
        		if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
        				(keyCode == KeyEvent.KEYCODE_ENTER) )
        		{
        			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(desc_input.getWindowToken(), 0);
        			return true;
        		}
        		return false;
        	}
        });

        Button make_photo = (Button) findViewById(R.id.select_photo_button);
        make_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 

            	// The list position decides the source. Index 0 starts the camera, and any other
            	// index opens the gallery.
            	final CharSequence[] items = {"Aparat", "Galeria"};  

            	AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
            	builder.setTitle("Wybierz źródło");
            	builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {

            	    	if (item == 0) {
            	    		// EXTRA_OUTPUT makes the camera write the photo into the image file.
            	    		// The MAKE_PHOTO branch of onActivityResult therefore reads from that
            	    		// file, not from the returned intent.
            	    		Uri outputFileUri = Uri.fromFile(image);

            	    		Intent photoPickerIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    	    photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 
                    	    startActivityForResult(photoPickerIntent, MAKE_PHOTO); 
                    	    dialog.dismiss();
            	    	}
                    	else {
                    	    // The gallery pick is limited to image MIME types. The chosen content
                    	    // Uri comes back as the result intent's data.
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
     
        Button submit_button = (Button)findViewById(R.id.submit_button);

        submit_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 

           	  	 // User.updateProfile runs on a worker thread. Its status string is handed back
           	  	 // through runOnUiThread because finishUpdate touches views and finishes the
           	  	 // activity.
           	  	 Runnable r = new Runnable(){
          			   public void run() {
          			        final String desc = ((EditText)findViewById(R.id.description)).getText().toString();

          			        final String result = User.updateProfile(desc, selectedImageUri, EditProfileActivity.this);
          			        EditProfileActivity.this.runOnUiThread(new Runnable() {
          			            public void run() {
          		        			finishUpdate(result);
          			            }
          			        });
          			       
          			   }

          	  	  };
           	  	  
           	  	  // Shown before the thread starts; hidden again only in finishUpdate.
           	  	  showSpinner();
         		  Thread thread =  new Thread(null, r,"submiting data");
         		  thread.start();	
            }   
        });
    }
	
    protected void showSpinner(){
    	findViewById(R.id.progress_wrapper).setVisibility(View.VISIBLE);
    }
    
    protected void hideSpinner(){
    	findViewById(R.id.progress_wrapper).setVisibility(View.GONE);
    }
    
    /**
     * Only the exact string "200" counts as success. Null or any other status, for example "201",
     * gives RESULT_CANCELED, and the activity closes in both cases.
     */
    public void finishUpdate(String result){
    	hideSpinner();
    	if (result != null && result.equals("200")){
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
    	finish();
	
    }

   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    	// The loader sees every result first, before this activity's own request-code handling.
    	this.user_loader.onActivityResult(requestCode, resultCode, resultIntent, this);

    	super.onActivityResult(requestCode, resultCode, resultIntent);


        switch (requestCode) {
        case SELECT_PHOTO:
            if (resultCode == RESULT_OK){ 
            	 // The Uri is stored before decoding. If decodeUri throws FileNotFoundException,
            	 // the preview is not updated but submit still sends this Uri.
            	 selectedImageUri = resultIntent.getData();
            	 State.log("zwrocono " + selectedImageUri);
            	try {
                    Bitmap bitmap = ((State) getApplication()).decodeUri(selectedImageUri);
                    ImageView avatar_preview = (ImageView) findViewById(R.id.avatar);
                    avatar_preview.setImageBitmap(bitmap);
                    // This result only stands if the user leaves without submitting; finishUpdate
                    // sets its own result.
                    this.setResult(RESULT_OK);
                    State.log("udalo sie");
                } catch (FileNotFoundException e) {
                	this.setResult(RESULT_CANCELED);
                    e.printStackTrace();
                } 

            }
            break;
        case MAKE_PHOTO:
        	if(resultCode == RESULT_OK)  {
        		// The Uri is rebuilt from the known image file, since the capture was written
        		// there through EXTRA_OUTPUT.
        		selectedImageUri = Uri.fromFile(image);
        	    try {
                    Bitmap bitmap = ((State) getApplication()).decodeUri(selectedImageUri);
                    ImageView avatar_preview = (ImageView) findViewById(R.id.avatar);
                    avatar_preview.setImageBitmap(bitmap);
                    this.setResult(RESULT_OK);
                   
                    State.log("udalo sie");
                } catch (FileNotFoundException e) {
                	this.setResult(RESULT_CANCELED);
                    e.printStackTrace();
                }
        	}
        	break;
        }
    }
    
}
