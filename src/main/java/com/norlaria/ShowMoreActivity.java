/*
 * Shows a fixed menu of three entries, each of which opens ShowWebViewActivity with a page address
 * from Routes and a title. The back key is first offered to State.confirmExit.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.Routes;
import com.norlaria.global.State;

public class ShowMoreActivity extends ListActivity{
	/**
	 * Row order matters: onItemClick maps positions 0, 1 and 2 to the help, ranking and terms
	 * pages.
	 */
	static final String[] OPTIONS = new String[] {
		"Pomoc", "Ranking", "Regulamin"
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event){//osłuchuj przycisk powrotu
		// When confirmExit returns true the key is consumed here; otherwise the default handling
		// runs.
		if(State.confirmExit(keyCode, event, this)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_more);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row_more, OPTIONS));
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(position==0){
					Intent intent = new Intent(ShowMoreActivity.this, ShowWebViewActivity.class);
					intent.putExtra("contentUrl", Routes.getInfoPageUrl());
					// The titles passed on differ from the row labels: the first row opens with
					// "Info" and the third with "Warunki".
					intent.putExtra("contentTitle", "Info");
					ShowMoreActivity.this.startActivity(intent);
				}else if(position==1){
					Intent intent = new Intent(ShowMoreActivity.this, ShowWebViewActivity.class);
					intent.putExtra("contentUrl", Routes.getRankingPageUrl());
					intent.putExtra("contentTitle", "Ranking");
					ShowMoreActivity.this.startActivity(intent);
				}else if(position==2){
					Intent intent = new Intent(ShowMoreActivity.this, ShowWebViewActivity.class);
					intent.putExtra("contentUrl", Routes.getTermsPageUrl());
					intent.putExtra("contentTitle", "Warunki");
					ShowMoreActivity.this.startActivity(intent);
				}else{
					// Any other position shows the tapped row's own text as a short toast.
					Toast.makeText(getApplicationContext(), ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
