package com.ixvator.admp.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Класс для работы со временем и датами
 */

public class TimeLib {

 /**
  * Shifts the given Date in place by subtracting the zone's offset at that time. The caller's object
  * changes and nothing is returned.
  */
 public static void toGMT(Date date){
		  
	  date.setTime(toGMT(date.getTime()));
	  
	  
  }
  
  public static void toLocalTime(Date utcTime){
	  
	  utcTime.setTime(toLocalTime(utcTime.getTime()));
	  
	  
  }

  
  public static long toLocalTime(long utcTime){
	  
	  return utcTime+TimeZone.getDefault().getOffset(utcTime);
	  
	  
  }


  public static long toGMT(long time){
		  
	 return  (time - TimeZone.getDefault().getOffset(time));
	  
	  
}

  public static Date getLocalDate(Date dateUTC){
	  
	  return new Date(toLocalTime(dateUTC.getTime()));
	  
  }
  
  public static Timestamp getUTCTimestamp(Date localDate){
	  
	  return new Timestamp(toGMT(localDate.getTime()));

  }
  
  
 
 
 /**
  * Splits a millisecond duration into days and h:mm:ss. For example, 90061000 gives "1 1:01:01".
  * Hours are never zero-padded.
  */
 public static String formatTime(long time) {

	    long days = time / (60 * 60 * 24 * 1000);
	    time = time % (60 * 60 * 24 * 1000);

	    long hours = time / (60 * 60 * 1000); 
	    time = time % (60 * 60 * 1000);

	    long mins = time / (60 * 1000); 
	    time = time % (60 * 1000);

	    long sec = time / (1000); 

	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(time);

	    return days > 0 ? ((days) + " " + (hours) + ":" + (mins > 9 ? mins : "0" + mins) + ":"
	            + (sec > 9 ? sec : "0" + sec)) : hours + ":" + (mins > 9 ? mins : "0" + mins) + ":"
	            + (sec > 9 ? sec : "0" + sec);
	}
 
// вывод длительности, заданной в секундах
 public static String toDate(int time) {
    	StringBuilder sb = new StringBuilder();
    	
    	int t = time;
    	int x;
    	
    	// The test is strictly greater, so exactly 86400 seconds prints as 24 hours rather than
    	// one day.
    	if (t > 86400){
    		// день считается
    		x = t/86400;
    		sb.append(x)
    		  .append(toRu(x, " день ", " дня ", " дней "));
    		t -= x * 86400;
    	}
    	
    	// часы считаются
    	x = t/3600;
    	if (x > 0){
    		sb.append(x)
    		  .append(toRu(x, " час ", " часа ", " часов "));
    		t -= x * 3600;
    	}
    	// минуты считаются
    	x = t/60;
    	if (x > 0){
    		sb.append(x)
    		  .append(toRu(x, " минута", " минуты", " минут"));
    	}
    	// секунды считаются
    	if (sb.length() == 0){
    		sb.append(time)
    		  .append(toRu(time, " секунда", " секунды", " секунд"));;
    	}
    	return sb.toString();
    }
  // вспомогательный метод
    private static String toRu(int num, String t1, String t2, String t3){
    	// Picks the Russian plural form: last two digits 11-19 take t3, endings in 1 take t1, endings 2-4 take t2,
    	// the rest take t3. So 21 gives t1, 12 gives t3 and 22 gives t2.
    	if (num % 100 > 10 && num % 100 < 20){
    		return t3;
    	}
    	if (num % 10 == 1){
    		return t1;
    	}
    	if (num % 10 >1 && num % 10 < 5){
			return t2;
    	}
    	return t3;
    }

}
