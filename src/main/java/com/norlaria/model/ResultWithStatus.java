/*
 * Plain holder for a result string and a status string, both public.
 */
package com.norlaria.model;

public class ResultWithStatus 
{
	public String result;
	public String status;
}
