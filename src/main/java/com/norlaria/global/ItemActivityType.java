/*
 * Host contract for ItemLoader: fetch one item by name, then display it.
 */
package com.norlaria.global;

import android.app.Application;

public interface ItemActivityType<T> {
	public T fetchItem(String name);
	public void updateItem(T item, String new_name);
	public Application getApplication();
}
