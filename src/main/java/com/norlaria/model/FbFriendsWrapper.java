/*
 * Wraps the Gson-parsed friend list under data; getUsersArray returns a new ArrayList copy.
 */
package com.norlaria.model;

import java.util.ArrayList;
import java.util.List;

public class FbFriendsWrapper {
	public List<FacebookUser> data;
	public ArrayList<FacebookUser> getUsersArray(){
		return new ArrayList<FacebookUser>(data);
	}
}
