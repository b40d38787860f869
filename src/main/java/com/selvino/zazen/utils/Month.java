/*
 * Collects the rate strings of one month, taking the year and month from a date of the form
 * year-month-…, and reports their average with two decimals or the first value added.
 */
package com.selvino.zazen.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Month {
	private String month;
	private String year;
	private ArrayList<Double> ratesData;
	
	private final static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public Month(String date) {
		String[] separated = date.split("-");
		this.year = separated[0];
		this.month = Constants.MONTHS_MAP.get(separated[1]);
		this.ratesData = new ArrayList<Double>();
	}
	
	public void addData(String rate) {
		ratesData.add(Double.parseDouble(rate));
	}
	
	public String getMonthlyAverage() {
		double totalRate = 0.0;
		for (double rate : ratesData) {
			totalRate += rate;
		}
		// With no data the division is 0.0 / 0. Rates 1.0 and 2.0 give "1.50".
		double average = totalRate/ratesData.size();
		
		return decimalFormat.format(average);
	}
	
	public String getFirstValue() {
		return String.valueOf(ratesData.get(0));
	}
	
	/**
	 * Builds the key from the mapped month and the year, e.g. "2021-03-15" gives
	 * MONTHS_MAP.get("03") + " 2021".
	 */
	public static String getMonthKey(String date) {
		String[] separated = date.split("-");
		return Constants.MONTHS_MAP.get(separated[1]) + " " + separated[0];
	}
}
