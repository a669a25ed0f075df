/*
 * Static date helpers on SimpleDateFormat and Calendar: fixed-pattern parsing and formatting, a
 * sentinel early date, calendar arithmetic, truncated differences and cookie expiry strings. Each
 * call builds its own formatter, and everything uses the default time zone except cookie strings,
 * which use GMT.
 */
package com.quamera.sso.agent.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {
	/** The Constant E(86,400,000). */
	public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
	
	/** The Constant E(1,000). */
	public static final long SECOND_MILLIS = 1000;
	
	public static final String DATE_FORMAT_KO = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_EN = "M/d/yyyy HH:mm:ss"; 
	
	public static Timestamp currentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * If value is empty then return null.
	 * @param format String
	 * @param value String
	 * @return Date
	 * @throws ParseException if that value cannot be parsed.
	 */	
	public static Date parse(String format, String value) 
			throws ParseException {
		// Empty input returns null instead of throwing; malformed non-empty input still throws
		// ParseException.
		return StrUtil.isNotEmpty(value) ? new SimpleDateFormat(format).parse(value) : null;
	}
	
	public static Date defaultDate(){
		Date ret = null;
		try{
			ret = parse("yyyyMMddHHmmss", "19000101000000");
		}catch(ParseException e){
			ret = null;
		}
		return ret;
	}
	
	public static Date dateAdd(Date date, int field, int amount){
		Calendar addDate = Calendar.getInstance();
		addDate.setTime(date);
		// Calendar.add carries into larger fields and clamps the day, so 31 January plus one MONTH
		// gives the last day of February.
		addDate.add(field, amount);		
		return addDate.getTime();
	}
	
	public static Date parsePwdLastSet(String value) 
			throws ParseException {
		return parse("yyyyMMddHHmmss", value);
	}
	
	public static String format(String format, Date date) {
		return date != null ? new SimpleDateFormat(format).format(date): "";
	}	
	
	public static String format(Date date, String locale){
		DateFormat df;
		// Only "ko", in any case, selects the dash pattern; every other value uses M/d/yyyy, and a
		// null locale throws NullPointerException.
		if(locale.equalsIgnoreCase("ko")){
			df = new SimpleDateFormat(DATE_FORMAT_KO, Locale.KOREA);
        }else{
			df = new SimpleDateFormat(DATE_FORMAT_EN, Locale.US);
        }
        return df.format(date); 		
	}
	
	public static Date getDate(String strDt, String locale) throws ParseException{
		Date dt;
		if(locale.equalsIgnoreCase("ko")){
			dt = parse(DATE_FORMAT_KO, strDt);
		}else{
			dt = parse(DATE_FORMAT_EN, strDt);
		}
		return dt;		
	}

	public static int getDateDiff(Date d1, Date d2, int field){
    	final long DAY = 24 * 60 * 60 * 1000;
    	final long HOUR = 60 * 60 * 1000;
    	final long MIN = 60 * 1000;
    	final long SEC = 1000;

    	int ret = 0;
    	// Signed d1 minus d2, truncated toward zero: a 90-minute gap gives 1 for HOUR and 90 for
    	// MINUTE. Any other field, HOUR_OF_DAY included, gives whole days.
    	if(field == Calendar.HOUR){
	    	ret = (int)((d1.getTime() - d2.getTime())/HOUR);
    	}else if(field == Calendar.MINUTE){
	    	ret = (int)((d1.getTime() - d2.getTime())/MIN);
    	}else if(field == Calendar.SECOND){
	    	ret = (int)((d1.getTime() - d2.getTime())/SEC);
    	}else{
	    	ret = (int)((d1.getTime() - d2.getTime())/DAY);
    	}
    	return ret;
    }
	
	public static String getCookieDateString(Date date){
		// The US locale keeps English day and month names, so epoch zero prints "Thu, 1-Jan-1970
		// 00:00:00".
		SimpleDateFormat sd = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss", Locale.US);
		sd.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sd.format(date);
	}
	
}
