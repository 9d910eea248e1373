/*
 * Models a place category, as parsed by Gson from a tree of categories. fetchCategories flattens
 * that tree into one list for callers that need a flat choice. Each top-level category is followed
 * directly by its own children. For example, [A{children:[A1,A2]}, B] becomes [A, A1, A2, B].
 */
package com.norlaria.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.HttpResponse;

public class PlaceCategory {
    private String name = "";
    private String id = "";
    /**
     * Filled from a JSON key of the same name; "" when the key is absent.
     */
    private String parent_id = "";
    /**
     * Filled from the JSON key "children" and null when that key is absent, hence the null check
     * during flattening.
     */
    private PlaceCategory[] children;
    /**
     * Only two levels are flattened: children of children stay nested inside their parent and are
     * not added to the list. Network and parse errors propagate.
     */
    public static ArrayList<PlaceCategory> fetchCategories(Context context) throws IOException{
        State app = (State) context.getApplicationContext();
        String host = Routes.getPlaceCategoriesUrl();
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        Type collectionType = new TypeToken<Collection<PlaceCategory>>() {
        }.getType();
        Collection<PlaceCategory> categories = gson.fromJson(reader, collectionType);
        reader.close();
        State.log("Pobra\ufffdem " + String.valueOf(categories.size()) +" kategorii miejsc.");
        ArrayList<PlaceCategory> cats = new ArrayList<PlaceCategory>(categories);
        ArrayList<PlaceCategory> cats_flat = new ArrayList<PlaceCategory>();
        Iterator<PlaceCategory> itr = cats.iterator();
        while(itr.hasNext()){
        	PlaceCategory element = itr.next();
        	cats_flat.add(element);
        	// Keeps the input order, adding the parent first and then its children in array order,
        	// so each child sits right after its parent.
        	if (element.children != null && element.children.length > 0){
        		for (int i=0; i < element.children.length; i++)
        		{
        			cats_flat.add(element.children[i]);
        		}
        	}
        }
        return cats_flat;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setParentId(String parent_id) {
		this.parent_id = parent_id;
	}
	public String getParentId() {
		return parent_id;
	}

}
