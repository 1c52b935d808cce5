/*
 * Static helpers for an Exchange WebDAV client. They convert dates between local Date values or
 * "MM/dd/yyyy h:m aaa" text and the GMT text forms sent to and read from the server,
 * percent-encode hrefs, split comma lists and map a Java TimeZone to an integer zone id.
 * findProperty runs a single-property PROPFIND through a caller-supplied HttpClient. Every date
 * writer goes through localToExchangeDate(Date), so all their output is GMT. The only shared state
 * is the static dateFormat, which is cloned before each parse.
 */
package coldfusion.exchange.webdav;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.PropFindMethod;

public class Utils {
    /**
     * Shared across callers; it is only read through a clone, because a SimpleDateFormat keeps
     * mutable state while parsing and must not be used by two threads at once.
     */
    static SimpleDateFormat  dateFormat  = new SimpleDateFormat( "MM/dd/yyyy h:m aaa" );
    static SimpleDateFormat  exchangeDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    
    /**
     * Converts the local date to the exchange date.
     * @param localDate Local Date in string representation MM/dd/yyyy h:m aaa.
     * @return Date in exchange format.
     */
    public static String localToExchangeDate(String localDate) {
        // Any parse failure is printed and swallowed, so bad input yields an empty string rather
        // than an exception.
        try {
        // The clone gives this call its own formatter. Parsing uses the JVM default time zone, so
        // the text is read as local wall-clock time before conversion to GMT.
        Date aDate = ((SimpleDateFormat) dateFormat.clone()).parse(localDate);
        return localToExchangeDate(aDate);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts the local date to the exchange date.
     * @param localDate Local Date.
     * @return Date in exchange format.
     */
    public static String localToExchangeDate(Date localDate) {
        try {
            // A fresh formatter per call avoids shared mutable state. Setting GMT shifts the
            // instant, so a local 10:00 in a zone at GMT+2 prints as 08:00:00.
            SimpleDateFormat gmtFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            gmtFormat.setTimeZone(TimeZone.getTimeZone( "GMT" ));
            return gmtFormat.format(localDate);
        }
        catch(Exception e){
          // A null date makes format throw, which lands here, so callers must expect null as well
          // as a valid string.
          return null;
        }
    }

    /**
     * Converts the local date to the exchange date in long format..
     * @param localDate Local Date.
     * @return Date in the long exchange format..
     */
    public static String localToLongExchangeDate (Date localDate) {
        // Defaults to the WebDAV form with milliseconds, not the web service form.
        return localToLongExchangeDate(localDate, false);
    }

    /**
     * Converts the local date to the exchange date in long format. For web Service it is different format.  
     * @param localDate Local Date.
     * @param forWebService true if format is required for the Webservice
     * @return Date in the long exchange format..
     */
    public static String localToLongExchangeDate (Date localDate, boolean forWebService) {
        try {
            // Reuses the GMT "yyyy-MM-dd HH:mm:ss" text, so the result is always in GMT. If that
            // call returned null, indexOf throws and the catch below returns null.
            String gmtStrDate = localToExchangeDate(localDate);
            int spaceIndex =  gmtStrDate.indexOf(' ');
            // Guard for text without the date/time separator; the formatter above always writes
            // one space.
            if(spaceIndex < 0) return "";
            String datePart = gmtStrDate.substring(0, spaceIndex);
            String timePart = gmtStrDate.substring(spaceIndex + 1);
            // The space becomes the ISO "T". The WebDAV form ends in ".000Z", so "HH:mm:ss"
            // 14:07:30 gives "…T14:07:30.000Z". The web service form ends in plain "Z", giving
            // "…T14:07:30Z".
            if (! forWebService)
                return new StringBuffer().append(datePart).append("T").append(timePart).append(".000Z").toString();
            else
                return new StringBuffer().append(datePart).append("T").append(timePart).append("Z").toString();    
        }
        catch(Exception e){
            return null;
        }        
    }

    /**
     * Converts the local date to the standard string date (yyyymmdd'T'HHMM'00Z').
     * @param localDate Local Date.
     * @return Date in the string format.
     */
    public static String localDateToRuleDateString (Date localDate) {
        
        // Produces compact GMT text such as yyyyMMdd'T'HHmm followed by "00Z". The seconds
        // position is always the literal "00".
        String gmtDateStr = localToExchangeDate(localDate);
        // Fields start at zero, so a null date or failed parse still yields a well-formed string
        // of zero fields, not an exception.
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minutes = 0;
        int sec = 0;
        
        if(gmtDateStr != null) {
            try {
                gmtDateStr = gmtDateStr.trim();
                int spaceIndex = gmtDateStr.indexOf(' ');
                // Relies on the fixed positions of "yyyy-MM-dd HH:mm:ss": month at 5–7, day from
                // 8, hour 0–2, minutes 3–5.
                if(spaceIndex > 0) {
                    String datePart = gmtDateStr.substring(0, spaceIndex).trim();
                    String timePart = gmtDateStr.substring(spaceIndex + 1).trim();

                    year  = Integer.parseInt(datePart.substring(0, 4));
                    month = Integer.parseInt(datePart.substring(5, 7));
                    day   = Integer.parseInt(datePart.substring(8));

                    hour = Integer.parseInt(timePart.substring(0, 2));
                    minutes = Integer.parseInt(timePart.substring(3, 5));
                    sec = Integer.parseInt(timePart.substring(6));
                }           
            } catch(Exception e) {}
        }
        // Each field is zero-padded to two digits, so hour 9 and minute 5 become "T0905". The
        // leading empty append makes the int year go through append(int).
        String ruleDateStr = new StringBuffer().append("")
                                               .append(year)
                                               .append(Utils.padInteger(month, 2, '0'))
                                               .append(Utils.padInteger(day, 2, '0'))
                                               .append("T")
                                               .append(Utils.padInteger(hour, 2, '0'))
                                               .append(Utils.padInteger(minutes, 2, '0'))
                                               .append("00Z")
                                               .toString();
        return ruleDateStr;
    }
    
    /**
     * Encodes the passed href based on the applicable rules for the 
     * URL. At the least it uses the code from HttpUrl from webdavlib.
     * @param href un-encoded Href.
     * @return Encoded href.
     */
    public static String getEncodedHref(String href) {
        // A null href returns an empty string instead of throwing.
        if(href == null) return "";

        try {    
          // HttpURL parses the href, and getEscapedURI returns its percent-escaped form. A parse
          // failure throws and falls to the catch, which returns an empty string.
          HttpURL url = new HttpURL(href);
          String  strUrl = url.getEscapedURI();
          int index = href.indexOf('#');
          // Runs only when the original href holds a '#' and the escaped form has none. The text
          // after the first '#' is then split on '#', each piece is escaped through its own
          // HttpURL and appended with "%23" in front. StringTokenizer skips empty tokens, so
          // "x##y" is appended as one "%23y".
          if(index >= 0 && strUrl.indexOf('#') == -1) {
              // We need special handling for '#'   
              String hashSuffix = href.substring(index + 1);
              StringTokenizer tkn = new StringTokenizer(hashSuffix, "#");              
              while(tkn.hasMoreTokens()) {
                  strUrl = new StringBuffer().append(strUrl).append("%23").append((new HttpURL(tkn.nextToken())).getEscapedURI()).toString();
              }            
          }
          String encodedURl = "";
          int length = strUrl.length();
          // Post-pass over the escaped URI that also percent-encodes '$', '&' and '@'. For example
          // "a@b$c" becomes "a%40b%24c". Every other character is copied unchanged.
          for(int i = 0; i < length; ++i) {
              char c = strUrl.charAt(i);
              if(c == '$') {
                  encodedURl = new StringBuffer().append(encodedURl).append("%24").toString();
              }
              else if(c == '&') {
                  encodedURl = new StringBuffer().append(encodedURl).append("%26").toString();
              }
              else if(c == '@') {
                  encodedURl = new StringBuffer().append(encodedURl).append("%40").toString();
              }
              else {
                  encodedURl = new StringBuffer().append(encodedURl).append(c).toString();
              }              
          }
          return encodedURl;
        }catch(Exception e) {}
        return "";
    }
    
    /**
     * Encodes the square brackets in the passed href.
     * @param href un-encoded Href.
     * @return Encoded href.
     */
    public static String encodeForBracket(String href) {
          // Rewrites '[' as "%5b" and ']' as "%5d" and copies everything else, so "x[1]" becomes
          // "x%5b1%5d". Unlike getEncodedHref there is no null check, so a null href throws
          // NullPointerException.
          String encodedURl = "";
          int length = href.length();
          for(int i = 0; i < length; ++i) {
              char c = href.charAt(i);
              if(c == '[') {
                  encodedURl = new StringBuffer().append(encodedURl).append("%5b").toString();
              }
              else if(c == ']') {
                  encodedURl = new StringBuffer().append(encodedURl).append("%5d").toString();
              }
              else {
                  encodedURl = new StringBuffer().append(encodedURl).append(c).toString();
              }              
          }
          return encodedURl;
    }
    
    /**
     * Left-pads the decimal form of value to at least padding characters. padInteger(7, 2, '0')
     * gives "07". When the text is already that long, diff is zero or negative, the loop does
     * nothing and 123 stays "123". A minus sign counts toward the width, so -5 at width 2 is not
     * padded.
     */
    private static String padInteger(int value, int padding, char padWith) {
        String valueStr = String.valueOf(value).trim();
        int diff = padding - valueStr.length();
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < diff; ++i) {
            buf.append(padWith);
        }
        return new StringBuffer().append(buf.toString()).append(value).toString();
    }
    
    /**
     * Converts the exchange date to the local date.
     * @param exchangeDate Exchange Date.
     * @return Local Date.
     */
    public static Date exchangeToLocalDate(String exchangeDate) {
        // Reads the WebDAV form ("…T…" with an optional fraction) by delegating with the web
        // service flag off.
        return exchangeWSToLocalDate(exchangeDate, false); 
    }
    
    /**
     * Converts the exchange date to the local date.
     * @param exchangeDate Exchange Date for Web service.
     * @param isWebServiceDate true if the exchangeDate is for WS exchange date
     * @return Local Date.
     */
    public static Date exchangeWSToLocalDate(String exchangeDate, boolean isWebServiceDate) {
        // Formatter built per call, so there is no shared state. Its GMT zone is set inside the
        // try below.
        SimpleDateFormat longDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        // The 'T' separator is required. Without it the method returns null before parsing. A null
        // argument throws NullPointerException here, because this line is outside the try.
        int tIndex =  exchangeDate.indexOf('T');        
        if(tIndex < 0) return null;

        int endIndex = -1;
        if(!isWebServiceDate) {
            // For WebDAV text the time ends at the last '.', which drops ".000Z". If there is no
            // '.', the whole remainder is kept.
            endIndex = exchangeDate.lastIndexOf('.');
            endIndex = (endIndex < 0)? exchangeDate.length() : endIndex;            
        }
        
        String datePart = exchangeDate.substring(0, tIndex);
            
        String timePart = null;
        if(!isWebServiceDate) {
            timePart = exchangeDate.substring(tIndex + 1, endIndex);
        }
        else {
            // Web service text keeps its trailing "Z", as in "14:07:30Z". DateFormat.parse(String)
            // stops after the pattern and ignores trailing text, so the Z is harmless.
            timePart = exchangeDate.substring(tIndex+1);
        }
        
        try {
            String exchangeDateStr = new StringBuffer().append(datePart).append(" ").append(timePart).toString();
            // The text is read as GMT, so the resulting Date is the same instant shown in local
            // time elsewhere.
            longDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            Date dtExchange  = longDateFormat.parse( exchangeDateStr );
            // Returns a new Date built from the parsed millisecond value. Any parse error gives
            // null.
            return new Date(dtExchange.getTime());
        }
        catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the property identified by the given namespace and name for the given uri.
     * @param uri  Uri for which the property it to be retrieved.
     * @param propLocalName Name of the required property.
     * @param propNamespaceUri Namespace Uri of the required property.
     * @param client Http client used to execute the request.
     * @return Value of the property, or null if it is not found.
     * @throws Throwable Calling method needs to handle the exception.
     */
    static String findProperty(String uri, String propLocalName, String propNamespaceUri, HttpClient client) 
                                                                       throws Throwable {
        // Builds a PROPFIND body asking for one property. The namespace prefix declared on a:prop
        // is the property's local name itself, so name "x" in namespace N gives <a:prop
        // xmlns:x='N'><x:x/></a:prop>.
        PropFindMethod findMethod = new PropFindMethod(uri); 
        String strUIDRequest = new StringBuffer().append("<?xml version='1.0'?>")
                  .append("<a:propfind xmlns:a='DAV:'><a:prop xmlns:").append(propLocalName).append("='").append(propNamespaceUri).append("'>")
                  .append("<")
                  .append(propLocalName)
                  .append(":")
                  .append(propLocalName)
                  .append("/>")
                  .append("</a:prop>")
                  .append("</a:propfind>").toString();
                  
          findMethod.setRequestBody(strUIDRequest);          
          // Runs synchronously on the caller's client. Any status outside 200–299 becomes a
          // WebDAVExceptions carrying the status code.
          int code = client.executeMethod(findMethod); 
          if((code < 200) || (code >= 300))
            throw new WebDAVExceptions(2, code, null, "Error executing finProperty method");
          
          // Scans every response entity and property, matching namespace and local name
          // case-insensitively. The first match's string value is returned, and null means none of
          // the returned properties matched.
          Enumeration responses = findMethod.getResponses();
          while(responses.hasMoreElements()) {
            ResponseEntity entity = (ResponseEntity) responses.nextElement();
            Enumeration properties = entity.getProperties();
            while(properties.hasMoreElements()) {
              BaseProperty prop = (BaseProperty) properties.nextElement();
              if(prop.getNamespaceURI().equalsIgnoreCase(propNamespaceUri) &&
                 prop.getLocalName().equalsIgnoreCase(propLocalName))
                return prop.getPropertyAsString();
            }
          }
          return null;
    }

    /**
     * Splits the comma separated strings.
     * @param commaDelimitedString comma delimited string.
     * @return return array of split strings.
     */
    public static String[] splitString(String commaDelimitedString) {
        // Empty fields are skipped, so "a,,b" gives {"a", "b"}. Tokens are not trimmed, so "a, b"
        // gives "a" and " b".
        StringTokenizer tokenizer = new StringTokenizer(commaDelimitedString, ",");
        int tokenCounts = tokenizer.countTokens();
        
        // With no tokens, such as an empty string or only commas, the input is returned unchanged
        // as a single element instead of an empty array.
        if(tokenCounts == 0)
            return new String[]{commaDelimitedString};
        
        String[] splitStrings = new String[tokenCounts];
        int i = 0;
        while(tokenizer.hasMoreElements()) {
            splitStrings[i++] = tokenizer.nextElement().toString();
        }
        return splitStrings;
    }

    /**
     * Guesses the CDO time zone id for the given time zone.
     * @param zone TimeZone object.
     * @return CDO equivalent time zone id. -1 if none of the time zone matches.
     */
    public static int guessCDOTimeZoneId(TimeZone zone) {
        // The raw offset excludes daylight saving, so a zone maps the same way all year. Dividing
        // milliseconds by 3600000 gives exact hours, e.g. 19800000 ms is 5.5. Offsets in quarter
        // hours are exact in double, which is what the == comparisons below depend on.
        double offset = ((double)zone.getRawOffset()/3600000.0);        
        // The ID is compared case-insensitively. Inside an offset branch it picks between ids, and
        // an unlisted ID takes the branch's final else when there is one.
        String javaTimeZoneId = zone.getID();
        if (offset == 0){
            return 1;
        }else if(offset == 1) {
            // Europe/Paris has a raw offset of 3600000 ms, giving 1.0, and appears in the third
            // list, so it returns 3. An unlisted zone at this offset also returns 3.
            if(javaTimeZoneId.equalsIgnoreCase("Europe/Amsterdam") || javaTimeZoneId.equalsIgnoreCase("Europe/Berlin") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Rome") || javaTimeZoneId.equalsIgnoreCase("Europe/Stockholm") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Vienna") ){
                return 4;
            }else if (javaTimeZoneId.equalsIgnoreCase("Europe/Belgrade") || javaTimeZoneId.equalsIgnoreCase("Europe/Budapest") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Ljubljana") || javaTimeZoneId.equalsIgnoreCase("Europe/Prague")) {
                return 6;   
            }else if (javaTimeZoneId.equalsIgnoreCase("Europe/Brussels") || javaTimeZoneId.equalsIgnoreCase("Europe/Copenhagen") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Madrid") || javaTimeZoneId.equalsIgnoreCase("Europe/Paris")){
                return 3;
            }else if (javaTimeZoneId.equalsIgnoreCase("Europe/Sarajevo") || javaTimeZoneId.equalsIgnoreCase("Europe/Skopje")
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Warsaw") || javaTimeZoneId.equalsIgnoreCase("Europe/Zagreb")){
                return 2;
            }else 
                return 3;
        }else if( offset == 2) {
            if(javaTimeZoneId.equalsIgnoreCase("Europe/Athens") || javaTimeZoneId.equalsIgnoreCase("Asia/Istanbul") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Minsk") )
                return 7;
            else if(javaTimeZoneId.equalsIgnoreCase("Europe/Bucharest") )
                return 5;
            else if(javaTimeZoneId.equalsIgnoreCase("Africa/Cairo") )
                return 49;
            else if(javaTimeZoneId.equalsIgnoreCase("Africa/Harare") || javaTimeZoneId.equalsIgnoreCase("Africa/Johannesburg"))
                return 50;
            else if(javaTimeZoneId.equalsIgnoreCase("Europe/Helsinki") || javaTimeZoneId.equalsIgnoreCase("Europe/Riga") 
                    || javaTimeZoneId.equalsIgnoreCase("Europe/Tallinn"))
                return 59;
            else
                return 27;
        }else if( offset == 3) {
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Baghdad"))
                return 26;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Kuwait") || javaTimeZoneId.equalsIgnoreCase("Asia/Riyadh")) 
                return 74;
            else if(javaTimeZoneId.equalsIgnoreCase("Europe/Moscow") ) 
                return 51;
            else if(javaTimeZoneId.equalsIgnoreCase("Africa/Nairobi") ) 
                return 56;
            else
                return 51;
        }else if( offset == 3.50) {
            return 25;
        }else if( offset == 4) {
            // This branch has no final else, so an ID at offset 4 that is not listed falls out of
            // the chain and the method returns -1.
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Muscat")) 
                return 24;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Baku") || javaTimeZoneId.equalsIgnoreCase("Asia/Tbilisi") 
                    || javaTimeZoneId.equalsIgnoreCase("Asia/Yerevan") )
                return 54;
        }else if( offset == 4.50) {
            return 48;
        }else if( offset == 5) {
            // As at offset 4, an unlisted ID at offset 5 gets no default here and ends with -1.
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Yekaterinburg") )
                return 58;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Karachi") || javaTimeZoneId.equalsIgnoreCase("Asia/Tashkent") ) 
                return 47;
        }else if( offset == 5.50) {
              // Every zone at 5.5 hours maps to one id, so 19800000 ms returns 23 whatever the ID.
              return 23;
        }else if( offset == 5.75) {
            return 62;
        }else if( offset == 6) {
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Almaty") || javaTimeZoneId.equalsIgnoreCase("Asia/Novosibirsk"))
                return 46;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Dhaka"))
                return 71;
            else 
                return 66;
        }else if( offset == 6.50) {
            return 61;
        }else if( offset == 7) {
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Krasnoyarsk") )
                return 64;
            else 
                return 22;
        }else if( offset == 8) {
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Irkutsk") || javaTimeZoneId.equalsIgnoreCase("Asia/Ulaanbaatar"))
                return 63;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Kuala_Lumpur") || javaTimeZoneId.equalsIgnoreCase("Asia/Singapore") )
                return 21;
            else if(javaTimeZoneId.equalsIgnoreCase("Australia/Perth") || javaTimeZoneId.equalsIgnoreCase("Australia/West") )
                return 73;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Taipei"))    
                return 75;
            else
                return 45;
        }else if( offset == 9) {
            if(javaTimeZoneId.equalsIgnoreCase("Asia/Tokyo") )
                return 20;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Seoul") )
                return 72;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Yakutsk"))    
                return 70;
            else
                return 20;
        }else if( offset == 9.50) {
            if(javaTimeZoneId.equalsIgnoreCase("Australia/Darwin"))
                return 44;
            else
                return 19;
        }else if( offset == 10) {
            if(javaTimeZoneId.equalsIgnoreCase("Australia/Canberra") || javaTimeZoneId.equalsIgnoreCase("Australia/Melbourne") || 
                    javaTimeZoneId.equalsIgnoreCase("Australia/Sydney") )
                return 76;
            else if(javaTimeZoneId.equalsIgnoreCase("Pacific/Guam") || javaTimeZoneId.equalsIgnoreCase("Pacific/Port_Moresby"))
                return 43;
            else if(javaTimeZoneId.equalsIgnoreCase("Australia/Hobart") || javaTimeZoneId.equalsIgnoreCase("Australia/Tasmania") )
                return 42;
            else if(javaTimeZoneId.equalsIgnoreCase("Asia/Vladivostok") )
                return 68;
            else
                return 18;
        }else if( offset == 11) {
            return 41;
        }else if( offset == 12) {
            if(javaTimeZoneId.equalsIgnoreCase("Pacific/Auckland"))
                return 17;
            else
                return 40;
        }else if( offset == 13) {
            return 67;
        }else if( offset == -1) {
            if(javaTimeZoneId.equalsIgnoreCase("Pacific/Auckland"))
                return 17;
            else
                return 53;
        }else if( offset == -2) {
            return 30;
        }else if( offset == -3) {
            if(javaTimeZoneId.equalsIgnoreCase("America/Buenos_Aires"))
                return 17;
            else
                return 60;
        }else if( offset == -3.50) {
            return 28;
        }else if( offset == -4) {
            if(javaTimeZoneId.equalsIgnoreCase("America/Caracas") || 
                    javaTimeZoneId.equalsIgnoreCase("America/La_Paz"))
                return 33;
            else if(javaTimeZoneId.equalsIgnoreCase("America/Santiago"))
                return 65;
            else
                return 9;
        }else if( offset == -5) {
            if(javaTimeZoneId.equalsIgnoreCase("America/Bogota") || javaTimeZoneId.equalsIgnoreCase("America/Lima"))
                return 35;
            else if(javaTimeZoneId.equalsIgnoreCase("US/East-Indiana"))
                return 34;
            else
                return 10;
        }else if( offset == -6) {
            if(javaTimeZoneId.equalsIgnoreCase("US/Central"))
                return 11;
            else if(javaTimeZoneId.equalsIgnoreCase("America/Mexico_City") || 
                        javaTimeZoneId.equalsIgnoreCase("America/Tegucigalpa")){
                return 37;
            }else if(javaTimeZoneId.equalsIgnoreCase("Canada/East-Saskatchewan") )
                return 36;
            else
                return 55;
        }else if( offset == -7) {
            if(javaTimeZoneId.equalsIgnoreCase("US/Arizona"))
                return 38;
            else
                return 12;
        }else if( offset == -8) {
              return 13;
        }else if( offset == -9) {
              return 14;
        }else if( offset == -10) {
              return 15;
        }else if( offset == -11) {
              return 16;
        }else if( offset == -12) {
            return 39;
      }
      
        // Reached for any raw offset not listed above, such as 14 or 10.5 hours, and for unmatched
        // IDs at offsets 4 and 5.
        return -1;
    }
}
