/*
 * Shows a place's photos in a grid that pages in more photos as the user scrolls, with a place
 * header loaded separately. A ListLoader fetches page one through fetchItems into the adapter. An
 * EndlessAdapter wrapping that adapter fetches later pages, and both share page_number, which
 * refresh resets. The header comes from PlaceModule.fetchPlaceInfo through an ItemLoader, unless
 * PlaceModule.synchronizePlaceHeader reports it already in sync. A "not found" view stays visible
 * until the adapter first draws a cell.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.PlaceActivityType;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Photo;
import com.norlaria.model.Place;

import java.util.ArrayList;

public class ShowPlacePhotosActivity extends Activity implements PlaceActivityType, ListActivityType<Photo>, RefreshableActivityType, ItemActivityType<Place>
{
    Place place;
    String place_id;
    
    private ListLoader<Photo> photos_loader;
    private PlacePhotosAdapter photos_adapter;
    private EndlessAdapter endless_adapter;
    private ArrayList<Photo> photos = null;
    private ItemLoader<Place> place_loader;
    /**
     * Starts at -1 and changes only through setPlaceStamp, the PlaceActivityType accessor.
     */
    private int placeTimeStamp = -1;
    /**
     * The page that fetchItems reads. cacheInBackground increments it before each fetch, so after
     * a reset the endless adapter asks for page 2 first.
     */
    private int page_number = 1;
    /**
     * Holds the page fetched in cacheInBackground until appendCachedData copies it into the
     * adapter.
     */
    private ArrayList<Photo> next_page = null;
    /**
     * Stays true until getView first runs. refresh sets it back so the not-found view shows again
     * until the reloaded list draws a cell.
     */
    private boolean displayNotFound = true;
    
    public void refresh()
    {
        // The page is reset before the loaders refresh because fetchItems reads it. keepOn(true)
        // re-enables paging on the endless adapter.
        page_number = 1;
        photos_loader.refresh();
        place_loader.refresh();
        endless_adapter.keepOn(true);
        State app = (State) this.getApplication();
        app.registerToGPS();
        
        displayNotFound = true;
        findViewById(R.id.not_found).setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    public Place fetchItem(final String module_name)
    {
        // module_name is the loader's name, passed through together with place_id.
        return PlaceModule.fetchPlaceInfo( module_name, place_id, this);
    }
    
    public ArrayList<Photo> fetchItems(final String module_name)
    {
        ArrayList<Photo> items = null;
        
        try
        {
            // On any exception null is returned and the photos field keeps its old value.
            ArrayList<Photo> fetched = Photo.fetchPhotos(place_id, this, page_number);           
            this.photos = fetched;
            items = fetched;
        }
        
        catch (Exception e)
        {
            State.log("BACKGROUND_PROC " + e);
        }
        
        return items;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                refresh();
            break;
        }
        
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // place_loader gets the result first. Only when it returns false does PlaceModule handle
        // the result.
        if (!place_loader.onActivityResult(requestCode, resultCode, data, this))
        {
            PlaceModule.onActivityResult(requestCode, resultCode, data, this);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // place_id stays null when the intent carries no extras.
            place_id = extras.getString("placeId");
        }
        
        this.setContentView(R.layout.show_place_photos);
        
        State app = (State) this.getApplication();
        photos = new ArrayList<Photo>();
        
        final GridView gridView = (GridView) findViewById(R.id.gridview);
        photos_adapter = new PlacePhotosAdapter(this, R.layout.item_place_photo, photos); 
        photos_loader = new ListLoader<Photo>("place_stream", this, photos_adapter, R.id.progress_wrapper, true, true);
        // The two loaders show progress in separate wrappers, so the grid spinner and the header
        // spinner run independently.
        place_loader = new ItemLoader<Place>("place_details", this, Place.class, R.id.progress_wrapper_2, true, true);
        
        endless_adapter = new EndlessAdapter(this, photos_adapter, R.layout.item_pending)
        {
            protected boolean cacheInBackground() throws Exception
            {     
                // Pre-increment: after the list loader's page 1, the first scroll fetch asks for
                // page 2, then 3, and so on.
                ShowPlacePhotosActivity.this.page_number++;
                ShowPlacePhotosActivity.this.next_page = Photo.fetchPhotos(place_id, ShowPlacePhotosActivity.this, page_number);
                    
                State.log("kesz in background " + next_page);
                
                // A null or empty page returns false, which tells the endless adapter there is
                // nothing to append.
                return (ShowPlacePhotosActivity.this.next_page != null && ShowPlacePhotosActivity.this.next_page.size() != 0);
            }

            protected void appendCachedData()
            {
                // Items are added through the wrapped ArrayAdapter's add, so its backing list and
                // change notifications stay in step.
                final PlacePhotosAdapter adapter = (PlacePhotosAdapter) getWrappedAdapter();
                
                for (int i = 0; i < ShowPlacePhotosActivity.this.next_page.size(); i++)
                {
                    adapter.add(ShowPlacePhotosActivity.this.next_page.get(i));
                }
            }
        };

        gridView.setAdapter(endless_adapter);
        photos_loader.refresh();
        
        // A true result means the header is already in sync, so only the spinner is hidden and
        // nothing is fetched.
        if (!PlaceModule.synchronizePlaceHeader(this, app))
            place_loader.refresh();
        
        else
            place_loader.hideSpinner();
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
            {                
                // The position indexes the wrapped photo adapter. The full-size URL opens in a web
                // view, with justPhoto passed as the string "true".
                final String photoUrl = ((Photo) photos_adapter.getItem(position)).getOriginalImageUrl();
                final Intent intent = new Intent(ShowPlacePhotosActivity.this, ShowWebViewActivity.class);      
                intent.putExtra("contentUrl", photoUrl);
                intent.putExtra("contentTitle", "Foto");
                intent.putExtra("justPhoto", "true");
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        State app = (State) this.getApplication();
        
        // The header is checked again on every resume. The photo list reloads only when the
        // application flags a pending refresh, and the flag is then cleared.
        if (!PlaceModule.synchronizePlaceHeader(this, app))
        {
            place_loader.refresh();
        }
        
        if (app.needRefresh())
        {
            photos_loader.refresh();
            app.setRefreshNext(false);
        }
    }
    
    public void updateItem(final Place item, final String loader_name)
    {
        PlaceModule.updatePlaceView(item, this);
    }
    
    @Override
    public Place getPlace()
    {
        return place;
    }
    
    @Override
    public void setPlace(final Place p)
    {
        place = p;
    }

    @Override
    public int getPlaceStamp()
    {
        return placeTimeStamp;
    }
    
    @Override
    public void setPlaceStamp(final int stamp)
    {
        placeTimeStamp = stamp;      
    }
    
    @Override
    public String getPlaceId()
    {
        return place_id;
    }
    
    private class PlacePhotosAdapter extends ArrayAdapter<Photo>
    {
        private ArrayList<Photo> items;
        
        public PlacePhotosAdapter(final Context context, final int textViewResourceId, final ArrayList<Photo> items)
        {
            super(context, textViewResourceId, items);            
            this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {              
            // The first cell drawn hides the not-found view, so that view remains only while the
            // grid has drawn nothing.
            if (displayNotFound)
            {
                displayNotFound = false;
                findViewById(R.id.not_found).setVisibility(View.INVISIBLE);
            }
            // A recycled cell is reused as an ImageView. New cells are cropped to fill, with 1
            // pixel of padding.
            ImageView v = (ImageView) convertView;
            
            if (v == null)
            {
                v = new ImageView(ShowPlacePhotosActivity.this);
                v.setAdjustViewBounds(true);
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setPadding(1, 1, 1, 1);
            }
            
            Photo photo = items.get(position);
            
            if (photo != null)
            {
                Bitmap bitmap = photo.getImage();
                if (bitmap != null)
                {
                    // Each draw makes a new 85 by 85 scaled copy of the photo bitmap.
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 85, 85, true);
                    v.setImageBitmap(bitmap2);
                }
                else
                {
                    // Clearing the bitmap stops a recycled cell from showing the previous photo
                    // while this photo has no image.
                    v.setImageBitmap(null);
                }
            }
            
            return v;
        }
    }
}
