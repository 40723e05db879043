package com.dradato.kpack.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Dates {
	
	/**
	 * Today's date, like 2026-12-17: the name of the day's backup folder.
	 */
	public static String date(){
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
