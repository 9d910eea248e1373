/*
 * Form that creates a place from a name, description, category, optional photo and an address,
 * then opens the new place. The category spinner is filled by a ListLoader that calls back into
 * fetchItems through ListActivityType, and its adapter puts an artificial prompt entry with id
 * "-1" at position 0 ahead of the real categories. The address label shows the current location
 * from refresh until the user types another address in a dialog. Submit runs Place.postCreate on a
 * worker thread and hands the ResultWithStatus back to finishUpdate on the UI thread, which parses
 * the returned place and starts TabsPlaceActivity, or reports the error and keeps the form open.
 */
package com.norlaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.MyLocation;
import com.norlaria.global.State;
import com.norlaria.model.Place;
import com.norlaria.model.PlaceCategory;
import com.norlaria.model.ResultWithStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

//tworzenie nowego miejsca
public class NewPlaceActivity extends Activity implements ListActivityType<PlaceCategory> 
{ 	
	/**
	 * Camera output target; the MAKE_PHOTO branch of onActivityResult rebuilds the selected URI
	 * from it.
	 */
	File image;
	/**
	 * Remains null unless the address dialog is confirmed, and postCreate receives whatever value
	 * it holds when submit runs.
	 */
	private String customAddress = null;
	/**
	 * List handed to the adapter at construction; fetchItems later points this field at each
	 * freshly fetched list.
	 */
	private ArrayList<PlaceCategory> categories;
    private PlaceCategoriesAdapter categories_adapter;
    private ListLoader<PlaceCategory> categories_loader;
    protected static final int SELECT_PHOTO = 0, MAKE_PHOTO=1;
    private PlaceCategory initialPrompt;
	private Uri selectedImageUri = null;
    
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Only the refresh item does anything, yet every item is reported as handled by returning
	    // true.
	    switch (item.getItemId() ) 
	    {
	    case R.id.refresh:
	    	refresh();
	        break;
	    }
	    return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		
		if(!State.isNetworkAvailable(getApplicationContext()))
		{
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
		
        // The layout has to be set before hideSpinner and every findViewById below, which would
        // otherwise find nothing.
        setContentView(R.layout.new_place);
        hideSpinner();
        
		File root = new File(Environment.getExternalStorageDirectory() + File.separator +
				"newPlace"+ File.separator);			
		image = new File(root, "norlaria_image.jpg");
		// The file object is created before its directory exists; creating the directory here is
		// enough because the camera only writes later.
		root.mkdirs();
	    
		ImageButton make_photo = (ImageButton)findViewById(R.id.button_select_photo);
		make_photo.setOnClickListener(new View.OnClickListener() 
		{
    		public void onClick(View arg0) 
    		{
    			CharSequence[] items = {"Aparat", "Galeria"}; 

                AlertDialog.Builder builder = new AlertDialog.Builder(NewPlaceActivity.this);
                builder.setTitle("Wybierz źródło");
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
		
		EditText edit_place_name = (EditText) findViewById(R.id.edit_place_name);
		// Enter on key down only hides the soft keyboard and is consumed, so a hardware Enter adds
		// no newline; submit still turns any newline in the name into a space.
		edit_place_name.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					if(keyCode==KeyEvent.KEYCODE_ENTER)
					{
						InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}  				
				}  			
				return false;  		
			}
		});
		
		// Fills the address label with the current location before the user can open the address
		// dialog.
		refresh();
		
		Button submit_post = (Button) findViewById(R.id.button_submit);
		submit_post.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{		        
			
				// The name, description, category and address are read when the worker runs, not
				// when the button is pressed.
				Runnable submitData = new Runnable() 
		        {
		        	 private ResultWithStatus message;
		
		        	 public void run() 
		        	 {	        		 		        		 
		        		 EditText edit = (EditText)findViewById(R.id.edit_place_name); 
		        		 final String name = edit.getText().toString().replace('\n', ' ');
		        		 edit = (EditText)findViewById(R.id.edit_place_desc); 
		        		 final String desc = edit.getText().toString();
		        		 Spinner category = (Spinner)findViewById(R.id.select_category);
		        		 // Position maps through the adapter's shift: position 0 is the prompt
		        		 // with id "-1", and position 3 gives super.getItem(2), the third real
		        		 // category.
		        		 final String category_id = categories_adapter.getItem(category.getSelectedItemPosition()).getId();
		        		 final State app = (State) getApplication();
		        		State.log("custom address "+customAddress);
		        		 // Blocking network call, which is why this body runs on a separate
		        		 // thread.
		        		 message = Place.postCreate(name, selectedImageUri, category_id, desc,customAddress, app);
		        		 
		        		 // The result goes back to the UI thread because finishUpdate shows
		        		 // alerts, hides views and starts activities.
		        		 runOnUiThread(new Runnable() 
		        		 {
		        			@Override
		        			public void run()
		        			{
								try 
								{
									finishUpdate(message);
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
		        			}
		        		 });
		        	}
		        };
		        
		        // The spinner is shown before the connectivity check and hidden again if offline,
		        // in which case the thread is created but never started.
		        showSpinner();   
				Thread thread = new Thread(null, submitData, "submiting data");
				if(State.isNetworkAvailable(getApplicationContext()))
					thread.start();
				else
				{
					hideSpinner();
					String msg = getResources().getString(R.string.no_internet_connection);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
				
			}//---end of onClick	
			
		});
		
	
		this.categories = new ArrayList<PlaceCategory>();
		// The adapter wraps the same list object that the categories field holds at this point.
		this.categories_adapter = new PlaceCategoriesAdapter(this, R.layout.row_stream_item, this.categories);
		
		// The loader receives this activity, which supplies fetchItems, together with the adapter
		// bound to the category spinner.
		categories_loader = new ListLoader<PlaceCategory>("categories", this, this.categories_adapter, -1, true, true); 
		Spinner category = (Spinner)findViewById(R.id.select_category);
		
		category.setAdapter(categories_adapter);
		// Until categories arrive the adapter holds only the prompt, whose closed label then reads
		// as a loading message.
		categories_loader.refresh();
		 
		TextView label_address = (TextView)findViewById(R.id.label_address);
		label_address.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(NewPlaceActivity.this);
  
				alert.setTitle("Inny adres");
				alert.setMessage("Wprowadź adres");
				
				final EditText input = new EditText(NewPlaceActivity.this);
				// Prefilled with whatever the label shows now: a resolved address, coordinates,
				// the no-location text or an earlier custom address.
				input.setText(((TextView) findViewById(R.id.label_address)).getText());
				  
				input.setOnKeyListener(new View.OnKeyListener() 
				{
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) 
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN) 
						{
							if(keyCode==KeyEvent.KEYCODE_ENTER)
							{
								InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								return true;
							}  				
						}  			
						return false;  		
					}
				});
				  
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Stores the address for submit and shows it; a later refresh overwrites
						// the label but leaves customAddress as typed.
						customAddress=input.getText().toString();
						((TextView) findViewById(R.id.label_address)).setText(customAddress);
					}
				});
				  
				// Cancel does nothing, so customAddress and the label keep their previous values.
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					}
				});
				  
				alert.show();
			}
		});
	  
		
	}
	
	//finishing the creation of a new place
	protected void finishUpdate(ResultWithStatus res) throws IOException
	{
		hideSpinner();	      
		// Only status "201" or "200" counts as success; a null status goes to the error branch
		// instead of throwing here.
		if(res.status!=null && (res.status.equals("201") || res.status.equals("200")) )
		{
			State.alert_l("Utworzono nowe miejsce", this);
			Gson gson = new Gson();       
			// The response body is parsed as one Place object, not a list.
			Type PostListType = new TypeToken<Place>(){}.getType();       
			Place place = gson.fromJson(res.result, PostListType);
			
			// A success status with a body that parses to null is still treated as a failure.
			if(place!=null)
			{
				Intent myIntent = new Intent(this, TabsPlaceActivity.class);
				String s=place.getId();
				// Only the id of the created place is passed to the place screen.
				myIntent.putExtra("placeId", s);
				startActivity(myIntent);
				finish();
			}
			else
			{
				State.alert_l("Nie udało się utworzyć miejsca", this);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else
		{
			// In the error branch the activity is not finished, so the filled-in form stays for
			// another attempt.
			setResult(RESULT_CANCELED);
			// After State.unescape, brackets and quotes become spaces and commas become line
			// breaks, so a body such as ["A","B"] displays as "  A " and " B  " on two lines.
			State.alert_l(State.unescape(res.result)
					.replaceAll("[\\[\\]\"]", " ")
					.replace(',', '\n'), this);
		}
	}
	
	//showing the address of the current location
	@Override
	public void refresh()
	{
		// Uses the address resolved from the last known location, falling back to "Lat: x, Lng: y"
		// when none resolves, and a fixed message when there is no location.
		State application = (State)getApplication();
  	    TextView address_bar = (TextView)findViewById(R.id.label_address);
  	    MyLocation mlocation = application.getCurrentLocation();
  	    String address;
  	    
  	    if (mlocation != null)
  	    {
  	    	address = mlocation.getAddress(application);
	  	    if (address == null)
	  		  address = "Lat: " + mlocation.getLatitude() + ", Lng: " + mlocation.getLongitude();
	  	  
  	    } else address = "Nie można odczytać położenia";
  	    address_bar.setText(address);
	}
	
	/**
	 * The progress indicator is the submit_place view; showing and hiding it only toggles its
	 * visibility.
	 */
	protected void showSpinner()
	{
		findViewById(R.id.submit_place).setVisibility(View.VISIBLE);
	}
	
	protected void hideSpinner()
	{
		findViewById(R.id.submit_place).setVisibility(View.GONE);
	}
	
	/**
	 * The query argument is ignored; any exception is logged and null is returned, and a
	 * successful fetch also replaces the categories field.
	 */
	@Override
	public ArrayList<PlaceCategory> fetchItems(String query) 
	{
		ArrayList<PlaceCategory> items = null;
		try 
		{
			items = categories = PlaceCategory.fetchCategories(this);
		} 
		catch (Exception e) 
		{
			State.log("BACKGROUND_PROC "+e);
		}
		return items;
	}
	
    /**
     * Shifts the real categories down by one position so the prompt entry can sit at position 0.
     */
    public class PlaceCategoriesAdapter extends ArrayAdapter<PlaceCategory> 
    {
            private ArrayList<PlaceCategory> items;
            /**
             * One prompt object whose name is rewritten by both getView and getDropDownView, so
             * its name depends on which view was drawn last.
             */
            PlaceCategory initialPrompt;

            public PlaceCategoriesAdapter(Context context, int textViewResourceId, ArrayList<PlaceCategory> items) 
            {
                    super(context, textViewResourceId, items);
                    this.items = items;
                    this.initialPrompt = new PlaceCategory();
                    this.initialPrompt.setName("Wybierz kategorię...");
                    this.initialPrompt.setId("-1");
                    this.initialPrompt.setParentId(null);
                    
            }
            
            @Override
            public int getCount()
            {
            	// One more than the real categories, so an empty list still reports 1 and the
            	// prompt is always selectable.
            	return super.getCount()+1; 
            }

            @Override
            public PlaceCategory getItem(int position)
            {
                // Position 0 and any negative position return the prompt; position n returns the
                // real category n-1.
                if (position > 0)
                        return super.getItem(position-1);
                return this.initialPrompt;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                    View v = convertView;
                    PlaceCategory category;
                    
                    if (position == 0)
                    {
                            category = initialPrompt;
                            // items is the list given to the constructor, so the prompt reads as
                            // loading for as long as that list is empty.
                            if (items.size() == 0)
                                    category.setName("Wczytuję kategorie...");
                            else
                            		category.setName("Wybierz kategorię...");
                    } else
                            category = items.get(position-1);

                    // Recycled views are reused, and a new one is inflated only when the spinner
                    // offers none.
                    if (v == null) 
                    {
                            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = vi.inflate(android.R.layout.simple_spinner_item, null);
                    }
                    TextView category_name = (TextView) v.findViewById(android.R.id.text1);
                    category_name.setText(String.valueOf(category.getName()));

                    return v;
            }
            
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) 
            {
                    View v = convertView;
                    PlaceCategory category;
                    
                    if (position == 0)
                    {
                            category = initialPrompt;
                            // In the open list the prompt is labelled as the no-category choice,
                            // while keeping its id "-1".
                            category.setName("Bez kategorii");
                    } else category = items.get(position-1);

                    if (v == null) 
                    {
                            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = vi.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }
                    
                    TextView category_name = (TextView) v.findViewById(android.R.id.text1);
                    // Categories with a parent id are indented three spaces in dark grey at normal
                    // weight; top-level ones are black and bold. The casts rely on the dropdown
                    // layout's root view being a CheckedTextView.
                    if(category.getParentId()!=null)
                    {
                    	category_name.setText("   "+category.getName());
                    	((CheckedTextView) v).setTextColor(getResources().getColor(R.color.dark_grey));
                    	((CheckedTextView) v).setTypeface(android.graphics.Typeface.DEFAULT, Typeface.NORMAL);
                    }
                    else
                    {
                    	category_name.setText(String.valueOf(category.getName()));
                    	((CheckedTextView) v).setTextColor(getResources().getColor(R.color.black));
                    	((CheckedTextView) v).setTypeface(android.graphics.Typeface.DEFAULT, Typeface.BOLD);
                    }

                    return v;
            }
        }
    
    /**
     * Same picker handling as the photo screen, except the preview is set as the button image
     * rather than its background, and the camera branch does not log the URI.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) 
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);
        switch(requestCode) 
        {
        case SELECT_PHOTO:
            if(resultCode == RESULT_OK)
            {         
            	selectedImageUri = resultIntent.getData();
            	State.log("zwrocono "+selectedImageUri);
	            try 
	            {	            	
	            	Bitmap image = ((State)getApplication()).decodeUri(selectedImageUri);
	            	ImageButton avatar_preview = (ImageButton)findViewById(R.id.button_select_photo);
	            	avatar_preview.setImageBitmap(image);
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
            	selectedImageUri = Uri.fromFile(image);
            	
	            try 
	            {    	
	            	Bitmap image = ((State)getApplication()).decodeUri(selectedImageUri);
	            	ImageButton avatar_preview = (ImageButton)findViewById(R.id.button_select_photo);
	            	avatar_preview.setImageBitmap(image);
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
}
