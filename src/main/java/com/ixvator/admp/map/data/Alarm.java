/*
 * Splits an alarm message into name, format and time text, and shows the time reformatted through
 * TimeLib.toLocalTime.
 */
package com.ixvator.admp.map.data;

import com.ixvator.admp.util.TimeLib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm
{
	private String name, format, time;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Text before the first colon is the name. Format runs from after the colon to two characters
	 * before the first " 20", and time runs from that "20" to the end. For "X:abcde 20", name is
	 * "X", format is "abc" and time is "20". A message missing ":" or " 20" makes substring throw.
	 */
	public Alarm(String message)
	{
		if (message.equals("Тревожных событий нет..."))
		{
			name = "Тревожных событий нет...";
			format = " ";
			time = " ";
		}
		else
		{
			this.name = message.substring(0, message.indexOf(":"));
			this.format = message.substring(message.indexOf(":") + 1, message.indexOf(" 20") - 2);
			this.time = message.substring(message.indexOf(" 20") + 1, message.length());
		}
	}

	public String getName()
	{
		return name;
	}

	public String getFormat()
	{
		return format;
	}
	
	/**
	 * For the fixed placeholder message, time is " ", so the parse fails and " " is returned after
	 * the stack trace is printed.
	 */
	public String getTime()
	{
		try
		{
			return dateFormat.format(new Date(TimeLib.toLocalTime(dateFormat.parse(time).getTime())));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return time;
		}
		
	}
}
