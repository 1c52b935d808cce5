/*
 * Holds a recurrence for calendar entries and tasks and turns it into an iCalendar-style RRULE
 * wrapped in a cal:rrule XML element. A recurrence has two parts: a pattern (daily, weekly,
 * monthly or yearly, with its interval and day settings) and a range (no end, end after a count,
 * or end by a date). Pattern and range setters switch the matching type field.
 * recurrenceInfoToRuleString reads that state back through the getters and builds the pattern
 * clause first, then the range clause, then WKST. For monthly and yearly patterns keyed to a week
 * word, it also asks one of the two validateRecurrenceStartDate overloads for the first matching
 * date on or after the start, and returns that date beside the XML.
 */
package coldfusion.exchange;

import coldfusion.exchange.webdav.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Contains Recurrence Info for Calendars and task  
 */
public class RecurrenceInfo
{

    /**
     * Pattern codes stored in recurrencePatternType and switched on by recurrenceInfoToRuleString
     * to pick the FREQ clause.
     */
    public static final int DAILY = 1;

    public static final int WEEKLY = 2;

    public static final int MONTHLY = 3;

    public static final int YEARLY = 4;
    
    
    /**
     * Range codes stored in recurrenceRangeType; they decide whether nothing, a COUNT clause or an
     * UNTIL clause follows the pattern clause.
     */
    public static final int RECURR_NO_END_DATE = 1;

    public static final int RECURR_END_AFTER_COUNT = 2;

    public static final int RECURR_END_BY_DATE = 3;
    
    
    /**
     * Changed only by the three range setters, each of which also resets the other range fields.
     */
    private int recurrenceRangeType = RECURR_NO_END_DATE;

    // current pattern type
    private int recurrencePatternType = DAILY;
    
    // daily specification
    private int everyNumDays;
    /**
     * When true, the daily rule becomes every weekday with INTERVAL=1, and everyNumDays is left
     * out of the rule.
     */
    private boolean everyWeekday;
    
    //weekly specification
    private int everyNumWeeks;
    /**
     * Shared by the weekly and the monthly/yearly setters. The weekly rule copies it into BYDAY as
     * given. The week-based monthly and yearly paths need a single two-letter code here, or null
     * to take the start date's weekday, because validateRecurrenceStartDate throws on anything
     * else.
     */
    private String weekDays;
    
    //monthly specification
    private int everyNumMonths;
    /**
     * Holds a week word (first, second, third, fourth or last). While non-null, the monthly and
     * yearly rules use the BYDAY weekday form instead of a fixed day of the month.
     */
    private String recurrenceWeek;
    private String weeklyRecurranceDay;
    
    // For yearly monthly recurrence
    private int recurranceMonth;

    /**
     * Kept in step with recurrenceRangeType by the range setters.
     */
    private boolean noRecurrenceEndDate;

    /**
     * Set to -1 by the setters for the other two range types, so only the count-based range leaves
     * a real count here.
     */
    private int endRecurrenceAfterCount;

    private Date endRecurrenceByDate = null;



    /**
     * Intervals and the yearly month default to 1, and the week and day strings to null, so a
     * fresh instance yields a plain daily rule with INTERVAL=1 and no end.
     */
    public RecurrenceInfo()
    {
        everyNumDays = 1;
        everyWeekday = false;

        everyNumWeeks = 1;
        weekDays = null;

        everyNumMonths = 1;
        recurrenceWeek = null;
        recurranceMonth = 1;
        weeklyRecurranceDay = null;
        
    }
    
    // accessors
    public int getRecurranceMonth() 
    {
    		return recurranceMonth;
    }
    		
    public String getRecurrenceWeek() 
    {
    		return recurrenceWeek;
    }
    
    public String getWeeklyRecurranceDay() 
    {
    		return weeklyRecurranceDay;
    }
    
    public void setRecurranceMonth(int recurranceMonth) 
    {
    		this.recurranceMonth = recurranceMonth;
    }
    		
    public void setRecurrenceWeek(String recurrenceWeek) 
    {
    		this.recurrenceWeek = recurrenceWeek;
    }
    
    
    public void setWeeklyRecurranceDay(String weeklyRecurranceDay) 
    {
    		this.weeklyRecurranceDay = weeklyRecurranceDay;
    }
    
   
    public int getRecurrenceRangeType()
    {
        return recurrenceRangeType;
    }
    
    public int getRecurrencePatternType()
    {
        return recurrencePatternType;
    }

    public int getEndRecurrenceAfterCount()
    {
        return endRecurrenceAfterCount;
    }
    
     
    public Date getEndRecurrenceByDate()
    {
        return endRecurrenceByDate;
    }
    
    public boolean isNoRecurrenceEndDate()
    {
        return noRecurrenceEndDate;
    }

    /**
     * Switches to a count-ended range, for example count 5 adds COUNT=5; to the rule. The end date
     * is cleared so only one end clause is ever built.
     */
    public void setEndRecurrenceAfterCount(int count)
    {
        this.recurrenceRangeType = RECURR_END_AFTER_COUNT;
        this.endRecurrenceByDate = null;
        this.noRecurrenceEndDate = false;
        this.endRecurrenceAfterCount = count;
    }
    

    public void setEndRecurrenceByDate(Date endRecurrenceByDate)
    {
        this.recurrenceRangeType = RECURR_END_BY_DATE;
        this.endRecurrenceByDate = endRecurrenceByDate;
        this.noRecurrenceEndDate = false;
        this.endRecurrenceAfterCount = -1;
    }
    
    /**
     * Clears both the count and the end date, so the rule gets no end clause.
     */
    public void setNoRecurrenceEndDate()
    {
        this.recurrenceRangeType = RECURR_NO_END_DATE;
        this.noRecurrenceEndDate = true;
        this.endRecurrenceAfterCount = -1;
        this.endRecurrenceByDate = null;
    }
    
    /**
     * Clears everyWeekday so a weekday-only choice made earlier does not override the day
     * interval.
     */
    public void setDailyRecurrence(int everyNumDays)
    {
        this.recurrencePatternType = DAILY;
        this.everyNumDays = everyNumDays;
        this.everyWeekday = false;
    }
    
    /**
     * Leaves everyNumDays unchanged; it returns to use after a later setDailyRecurrence call.
     */
    public void setRecurrenceEveryWeekDay()
    {
        this.recurrencePatternType = DAILY;
        this.everyWeekday = true;
    }
    
    /**
     * weekDays goes straight into BYDAY, so it should already be in rule form, for example MO,WE
     * with every 2 weeks giving FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;.
     */
    public void setWeeklyRecurrence(int everyNumWeeks, String weekDays)  
    {
        this.recurrencePatternType = WEEKLY;
        this.everyNumWeeks = everyNumWeeks;
        this.weekDays = weekDays;
    }
    
    /**
     * recurrenceWeek keeps any value set earlier, so a week word still in place keeps the BYDAY
     * form rather than BYMONTHDAY.
     */
    public void setMonthlyRecurrence(int everyNumMonths) 
    {
        this.recurrencePatternType = MONTHLY;
        this.everyNumMonths = everyNumMonths;
    }
    
    public void setMonthlyRecurrence(String weekNum, String weekDays, int everyNumMonths)
    {
        this.recurrencePatternType = MONTHLY;
        this.recurrenceWeek = weekNum;
        this.weekDays = weekDays;
        this.everyNumMonths = everyNumMonths;
    }
    
    /**
     * recurranceMonth is 1-based: it is written into BYMONTH as is, and
     * validateRecurrenceStartDate subtracts 1 for Calendar.
     */
    public void setYearlyRecurrence(String weekNum, String weekDays, int recurranceMonth )
    {
        this.recurrencePatternType = YEARLY;
        this.recurrenceWeek = weekNum;
        this.weekDays = weekDays;
        this.recurranceMonth = recurranceMonth;                
    }
    
    /**
     * Only switches the type. With recurrenceWeek null, the rule takes the day and month from the
     * start date passed to recurrenceInfoToRuleString.
     */
    public void setYearlyRecurrence()
    {
        this.recurrencePatternType = YEARLY;
    }

    // accessor methods

    public int getEveryNumDays()
    {
        return everyNumDays;
    }
    
    public int getEveryNumMonths() 
    {
        return everyNumMonths;
    }

    public int getEveryNumWeeks() 
    {
        return everyNumWeeks;
    }    
    
    public boolean isEveryWeekday()
    {
        return everyWeekday;
    }
    
    
    public String getRecurrenceWeekDays() 
    {
        return weekDays;
    }

    /**
     * Returns a two-element array: the XML rrule string, then a shifted start date. The date is
     * non-null only for the monthly and yearly patterns that have a week word. Example: weekly
     * every 2 weeks on MO,WE ending after 5 gives
     * FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5;WKST=SU inside the x:v element.
     */
    public Object [] recurrenceInfoToRuleString(Date startDate, Date endDate)
    {
        String infoStr  = "";
        Date aNewStartDate = null;
        // This Monday-first table shadows the weekDays field, which is read here only through
        // getRecurrenceWeekDays.
        final String weekDays[] = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

        // Uses the default time zone and locale, so BYMONTHDAY and BYMONTH reflect the start date
        // as seen locally.
        Calendar cal = Calendar.getInstance();
        cal.setTime( startDate );

        switch(this.getRecurrencePatternType())
        {
            case RecurrenceInfo.DAILY:
                
                infoStr = "FREQ=DAILY;";

                if(this.isEveryWeekday()) {

                    // The weekday-only form ignores everyNumDays.
                    infoStr += "INTERVAL=1;" + "BYDAY=MO,TU,WE,TH,FR;";
                   
                }
                else {
                    infoStr += "INTERVAL=" + this.getEveryNumDays() + ";";
       
                }
               break;
            case RecurrenceInfo.WEEKLY:

                infoStr += "FREQ=WEEKLY;INTERVAL=" + this.getEveryNumWeeks() + ";BYDAY=" +
                                this.getRecurrenceWeekDays() + ";";

                break;
            case RecurrenceInfo.MONTHLY:
                
                if(this.getRecurrenceWeek() != null) {
                    
                    String strWeekNum = this.getRecurrenceWeek();
                    String weekDay = this.getRecurrenceWeekDays();
                    
                    if( weekDay == null ) {
                        // getDay() is 0 for Sunday, the table starts at Monday
                        int day = startDate.getDay(); 
                        // Sunday gives (0 + 6) % 7 = 6, so SU; Wednesday gives (3 + 6) % 7 = 2, so
                        // WE.
                        weekDay = weekDays[(day + 6) % 7];
                    }
                    // Any word other than second, third, fourth or last, first included, maps to
                    // 1. Words outside the five known ones then make validateRecurrenceStartDate
                    // throw IllegalArgumentException.
                    int weekNum = 1;
                    
                    if(strWeekNum.equalsIgnoreCase("second")) weekNum = 2;
                    else if(strWeekNum.equalsIgnoreCase("third")) weekNum = 3;
                    else if(strWeekNum.equalsIgnoreCase("fourth")) weekNum = 4;
                    else if(strWeekNum.equalsIgnoreCase("last"))  weekNum = -1;

                    // The number is placed before the code, so third Tuesday gives BYDAY=3TU and
                    // last Friday gives BYDAY=-1FR.
                    infoStr +=
                        "FREQ=MONTHLY;INTERVAL=" + this.getEveryNumMonths() + ";BYDAY=" +
                           weekNum +  weekDay + ";";
                    
                    // The returned date is the first matching weekday in the named week, on or
                    // after startDate, searched month by month.
                    aNewStartDate = this.validateRecurrenceStartDate(startDate, strWeekNum, weekDay );
                }
                else {
                    infoStr +=
                        "FREQ=MONTHLY;INTERVAL=" + this.getEveryNumMonths() + ";BYMONTHDAY=" +
                                    cal.get( Calendar.DAY_OF_MONTH ) + ";";

                }
                break;

            case RecurrenceInfo.YEARLY:

                if(this.getRecurrenceWeek() != null) {
                    String strWeekNum = this.getRecurrenceWeek();
                    int recurrMonth = this.getRecurranceMonth();
                    String weekDay = this.getRecurrenceWeekDays();
                    
                    if( weekDay == null ) {
                        // getDay() is 0 for Sunday, the table starts at Monday
                        int day = startDate.getDay(); 
                        weekDay = weekDays[(day + 6) % 7];
                    }
                    int weekNum = 1;
                    
                    if(strWeekNum.equalsIgnoreCase("second")) weekNum = 2;
                    else if(strWeekNum.equalsIgnoreCase("third")) weekNum = 3;
                    else if(strWeekNum.equalsIgnoreCase("fourth")) weekNum = 4;
                    else if(strWeekNum.equalsIgnoreCase("last"))  weekNum = -1;
                    

                    // INTERVAL is fixed at 1, so the yearly forms have no interval setting of
                    // their own.
                    infoStr += "FREQ=YEARLY;INTERVAL=1;BYMONTH=" + recurrMonth
                                    + ";BYDAY=" + weekNum + weekDay + ";";
                    
                    // The month-aware overload searches year by year, starting in the requested
                    // month.
                    aNewStartDate = this.validateRecurrenceStartDate(startDate, strWeekNum, weekDay, recurrMonth);
                    
                }
                else {
                    // Calendar.MONTH is 0-based, hence the + 1: a start date of 15 March gives
                    // BYMONTHDAY=15;BYMONTH=3;.
                    infoStr += "FREQ=YEARLY;INTERVAL=1;BYMONTHDAY=" +
                                    cal.get( Calendar.DAY_OF_MONTH ) +
                                    ";BYMONTH=" + (cal.get( Calendar.MONTH ) + 1 ) + ";";
                }
                
                break;
        }

        switch( this.getRecurrenceRangeType() ) {
            case RecurrenceInfo.RECURR_NO_END_DATE:
                break;

            case RecurrenceInfo.RECURR_END_AFTER_COUNT:
                infoStr += "COUNT=" + this.getEndRecurrenceAfterCount() + ";";
                break;

            case RecurrenceInfo.RECURR_END_BY_DATE:
                // Utils.localDateToRuleDateString formats the end date into the UNTIL value.
                String endDateStr = Utils.localDateToRuleDateString( this.
                    getEndRecurrenceByDate() );
                
                infoStr += "UNTIL=" + endDateStr + ";";
                break;
        }

        // Every earlier clause ends with a semicolon, so WKST=SU can close the rule without a
        // trailing one.
        infoStr += "WKST=SU";
        String xmlRecurInfo = "<cal:rrule dt:dt=\"mv.string\"><x:v>" + infoStr +
                              "</x:v></cal:rrule>";
        return new Object[]{ xmlRecurInfo, aNewStartDate };
    }
    
    /**
     * Finds the date in the given 1-based month that falls on weekDay in the WEEK_OF_MONTH named
     * by week, no earlier than startDate. Unknown weekDay codes or week words throw
     * IllegalArgumentException. When the candidate lies before startDate, the method moves to the
     * first of that month a year later and recurses, so the search steps forward one year at a
     * time.
     */
    private static Date validateRecurrenceStartDate(Date startDate , String week, String weekDay, int month   ) 
    {
    	Calendar aDateCal = new GregorianCalendar();
    	aDateCal.setTime( startDate );
    	int aDateMonth = aDateCal.get(Calendar.MONTH);
    	// cal begins at the current moment and only its date fields are replaced, so its time of
    	// day comes from the clock and feeds the after comparison below.
    	Calendar cal = new GregorianCalendar();
    	cal.set( Calendar.DATE , 1);
		int requiredMonth = month - 1;
    	cal.set( Calendar.MONTH , requiredMonth);
    	cal.set( Calendar.YEAR, aDateCal.get( Calendar.YEAR ));
    	// A month earlier in the year than the start's month has already passed, so the search
    	// starts next year; for example, a start in October with month 3 looks at next March. roll
    	// adds one year without touching the month or day.
    	if(requiredMonth < aDateMonth) {
    		cal.roll( Calendar.YEAR, true );
    	}
    	
    	if( weekDay.equalsIgnoreCase( "MO" )  ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		}	
		else if( weekDay.equalsIgnoreCase( "TU" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.TUESDAY );
		}
		else if( weekDay.equalsIgnoreCase( "WE" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY );
		}
		else if( weekDay.equalsIgnoreCase( "TH" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.THURSDAY );
		}
		else if( weekDay.equalsIgnoreCase( "FR" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.FRIDAY );
		}
		else if( weekDay.equalsIgnoreCase( "SA" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.SATURDAY );
		}
		else if( weekDay.equalsIgnoreCase( "SU" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );
		}
		else {
			throw new IllegalArgumentException();
		}
		// The week word is matched without regard to case; fourth and last both become 4.
		int requiredWeek = 1;
		if( week.equalsIgnoreCase(  "first" ) ) {
			requiredWeek = 1;
		}
		else if( week.equalsIgnoreCase( "second" ) ) {
			requiredWeek = 2;
		}
		else if( week.equalsIgnoreCase( "third" ) ) {
			requiredWeek = 3;
		}
		else if( week.equalsIgnoreCase( "fourth" ) || week.equalsIgnoreCase( "last" )) {
			requiredWeek = 4;
		}
		else {
			throw new IllegalArgumentException();
		}
		// The weekday is placed inside the requested week of the month. Week boundaries follow the
		// default locale's first-day-of-week settings.
		cal.set( Calendar.WEEK_OF_MONTH , requiredWeek );
		// With fourth and last both mapped to 4, a fifth occurrence is taken whenever one exists.
		// For example, a match on the 24th of a 31-day month gives 24 + 7 = 31 ≤ 31, so the date
		// rolls to the 31st. The bound stops the roll from wrapping back to the start of the
		// month.
		if( requiredWeek == 4 && ( cal.get( Calendar.DATE ) + 7 )  <= cal.getActualMaximum(Calendar.DATE)) {
			cal.roll( Calendar.DATE, 7);
		}
		
    	
		// Setting DATE to 1 makes the day of the month the most recent field, so the recursive
		// call starts from the first of the month a year on.
		if(startDate.after(cal.getTime())) {
			// advance to the next year
			cal.set(Calendar.DATE, 1);
			cal.roll( Calendar.YEAR, true );
			
			return validateRecurrenceStartDate( cal.getTime() , week,  weekDay,   month);
		}
		else {
			return cal.getTime();
		}	
    }
    
    /**
     * Monthly counterpart of the overload above. It works inside startDate's own month and keeps
     * its time of day. If the candidate lies before startDate, it moves to the first of the next
     * month and recurses until a match on or after the start turns up.
     */
    private static Date validateRecurrenceStartDate(Date startDate , String week, String weekDay) 
    {
    	Calendar cal = new GregorianCalendar();
    	cal.setTime( startDate );
    	
    	if( weekDay.equalsIgnoreCase( "MO" )  ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		}	
		else if( weekDay.equalsIgnoreCase( "TU" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.TUESDAY );
		}
		else if( weekDay.equalsIgnoreCase( "WE" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY );
		}
		else if( weekDay.equalsIgnoreCase( "TH" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.THURSDAY );
		}
		else if( weekDay.equalsIgnoreCase( "FR" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.FRIDAY );
		}
		else if( weekDay.equalsIgnoreCase( "SA" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.SATURDAY );
		}
		else if( weekDay.equalsIgnoreCase( "SU" ) ) {
			cal.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );
		}
		else {
			throw new IllegalArgumentException();
		}
		int requiredWeek = 1;
		if( week.equalsIgnoreCase(  "first" ) ) {
			requiredWeek = 1;
		}
		else if( week.equalsIgnoreCase( "second" ) ) {
			requiredWeek = 2;
		}
		else if( week.equalsIgnoreCase( "third" ) ) {
			requiredWeek = 3;
		}
		else if( week.equalsIgnoreCase( "fourth" ) || week.equalsIgnoreCase( "last" ) ) {
			requiredWeek = 4;
		}
		else {
			throw new IllegalArgumentException();
		}
		cal.set( Calendar.WEEK_OF_MONTH , requiredWeek );
		if( requiredWeek == 4 && ( cal.get( Calendar.DATE ) + 7 )  <= cal.getActualMaximum(Calendar.DATE)) {
			cal.roll( Calendar.DATE, 7);
		}
		
    	
		if(startDate.after(cal.getTime())) {
			// advance the month one ahead
			cal.set(Calendar.DATE, 1);
			// Rolling MONTH wraps December to January without changing the year, so the year is
			// rolled first. A December start with an earlier December candidate therefore moves to
			// 1 January of the next year.
			if( cal.get( Calendar.MONTH ) == Calendar.DECEMBER ) {
				cal.roll( Calendar.YEAR, true );
			}
			
			cal.roll( Calendar.MONTH, true);
			
			// Each pass starts a month later, so the search moves forward one month at a time.
			return validateRecurrenceStartDate( cal.getTime() , week,  weekDay);
		}
		else {
			return cal.getTime();
		}	
    }
}
