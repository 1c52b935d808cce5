/*
 * Implements list operations on plain Strings, where a list is the text between runs of delimiter
 * characters. Most methods split with StringTokenizer, which treats every character of the
 * delimiter string as a separator and skips empty elements, so positions are 1-based counts of
 * non-empty elements. ListDeleteAt, ListInsertAt, ListRest and ListSetAt also need the original
 * delimiter text, so they use a tokenizer that returns delimiters too and tell the two apart with
 * isValidToken. NoCase variants upper-case their inputs and delegate, while ListSort and
 * ListToArray hand their elements to Array.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ListFunc
{
    /**
     * Joins with the first delimiter character only, so ("a,b", "c", ";,") gives "a,b;c"; an empty
     * s returns val alone.
     */
    public static String ListAppend( String s, String val, String delim)
    {
        int delimLen = delim.length();

        // With nothing to join on, val is dropped and s comes back unchanged.
        if (delimLen == 0)
            return s;

        if (s.length() == 0)
        {
            // dont put a delim on an empty string
            return val;
        }

        if (delimLen > 1)
        {
            return new StringBuffer().append(s).append(delim.charAt(0)).append(val).toString(); 
        }

        return new StringBuffer().append(s).append(delim).append(val).toString(); 
    }

    /**
     * Here delim is the new delimiter and the old one is a comma.
     */
    public static String ListChangeDelims( String s, String delim)
    {
        return ListChangeDelims(s, delim, ",");
    }
    
    /**
     * Runs of old delimiters collapse and leading or trailing ones vanish, so ",a,,b," with newd
     * "|" gives "a|b"; newd is inserted whole, not just its first character.
     */
    public static String ListChangeDelims( String s, String newd, String oldd)
    {
        StringTokenizer t = new StringTokenizer(s,oldd);
        int i = 0;
        StringBuffer strbuf = new StringBuffer(s.length());

        while (t.hasMoreTokens())
        {
            if (i != 0)
            {
                strbuf.append(newd);
            }
            strbuf.append(t.nextToken());
            i++;
        }

        return strbuf.toString();
    }

    /**
     * Returns the position of the first element containing subs anywhere inside it, e.g.
     * ("apple,banana", "nan", ",") gives 2, or 0 when nothing matches or subs is empty.
     */
    public static int ListContains( String s, String subs, String d)
    {
        if (subs.length() == 0)
            return 0;

        StringTokenizer t = new StringTokenizer(s,d);
        int idx = 0;

        while (t.hasMoreTokens())
        {
            String token = t.nextToken();

            if (token.indexOf(subs) != -1)
                return idx + 1;

            idx++;
        }

        return 0;
    }

    public static int ListContainsNoCase( String s, String subs, String d)
    {
        // The delimiters are upper-cased as well, so delimiter characters are matched in their
        // upper-case form.
        return ListContains(s.toUpperCase(),subs.toUpperCase(),d.toUpperCase());
    }

    public static String ListDeleteAt( String s, int pos, String d)
    {
        StringTokenizer t = new StringTokenizer(s,d,true);
        StringTokenizer t2 = new StringTokenizer(s,d);
        StringBuffer str = new StringBuffer(s.length());
        int trueCount=0;
        int trueLen=t2.countTokens();
        boolean lastKilled=false;
        // endStrip marks deletion of the last element; delimiters are then kept only before
        // element pos-1, so the separator ahead of the removed element is dropped too.
        boolean endStrip=(pos==trueLen);

        // pos must lie in 1..element count, otherwise InvalidListIndexException reports the
        // function name, pos and the count.
        if (pos > t2.countTokens() || pos < 1)
            throw new InvalidListIndexException("ListDeleteAt",pos,t2.countTokens());

        while (t.hasMoreTokens())
        {
            String thing = t.nextToken();
                   
            // Trace for "a,b,c", pos 2: a and its comma are kept, b sets lastKilled, the comma
            // after b is skipped and c is kept, giving "a,c".
            if(isValidToken(thing,d)) {

               trueCount++;
               if(trueCount != pos) {
                  str.append(thing);
                  lastKilled=false;
               }
               else {
                   lastKilled=true;
               }
            }
            else {
               // lastKilled stays true until the next element, so every delimiter right after the
               // deleted element is dropped.
               if(!lastKilled) {
                 if (!endStrip || (trueCount < pos-1 && endStrip)) { // don't append the last one...
                    str.append(thing);
                 }
               }
             
            }
            
        }

        return str.toString();
    }

    /**
     * Matches whole elements with exact, case-sensitive equality and returns the 1-based position,
     * or 0.
     */
    public static int ListFind( String s, String val, String d)
    {
        StringTokenizer t = new StringTokenizer(s, d);
        int idx = 0;

        while (t.hasMoreTokens())
        {
            String token = t.nextToken();

            if (token.equals(val))
                return idx + 1;

            idx++;
        }

        return 0;
    }

    public static int ListFindNoCase( String s, String val, String d)
    {
        return ListFind(s.toUpperCase(), val.toUpperCase(), d.toUpperCase());
    }

    public static String ListFirst( String s, String delim)
    {
        StringTokenizer t = new StringTokenizer(s,delim);

        if (t.hasMoreTokens())
            return t.nextToken();

        return "";
    }

    public static String ListGetAt( String s, int p, String delim)
    {
        StringTokenizer t = new StringTokenizer(s,delim);
        int pos = p;
        int idx = 1;

        // countTokens does not consume tokens, so the loop below still starts at the first
        // element.
        if (pos > t.countTokens() || pos < 1)
            throw new InvalidListIndexException("ListGetAt",pos,t.countTokens());

        while (t.hasMoreTokens())
        {
            if (idx == pos)
              return t.nextToken();

            t.nextToken();
            idx++;
        }

        return "";
    }

    /**
     * Puts val and the first delimiter character before the element at pos and keeps every
     * original delimiter, so (";a;b", 2, "x", ";") gives ";a;x;b".
     */
    public static String ListInsertAt( String s, int pos, String val, String d)
    {
        StringTokenizer t = new StringTokenizer(s,d,true);
        StringTokenizer t2 = new StringTokenizer(s,d);
        StringBuffer buff = new StringBuffer();
        // Requires a non-empty d, and it is evaluated before the range check.
        String realDelim = d.substring(0,1);
        int trueCount=0;

        if (pos > t2.countTokens() || pos < 1)
            throw new InvalidListIndexException("ListInsertAt",pos,t2.countTokens());
  
        while (t.hasMoreTokens())
        {
            String thing = t.nextToken();
            
            if(isValidToken(thing,d)) {
               trueCount++;
               if(trueCount == pos) {
                   buff.append(val).append(realDelim);
               }
               buff.append(thing);
            }
            else
                buff.append(thing);
        }

        return buff.toString();
    }

    public static String ListLast( String s, String delim)
    {
        // An empty list comes back as-is; for a list of only delimiters the loop finds no element
        // and "" is returned.
        if (s.length() == 0)
            return s;

        StringTokenizer t = new StringTokenizer(s,delim);
        String str = "";

        while (t.hasMoreTokens())
             str = t.nextToken();

        return str;
    }

    /**
     * Counts non-empty elements only, so "a,,b" has length 2.
     */
    public static int ListLen( String s, String delim)
    {
        StringTokenizer t = new StringTokenizer(s,delim);

        return t.countTokens();
    }

    /**
     * ("b,c", "a", ";,") gives "a;b,c"; an empty delimiter returns val alone, dropping s.
     */
    public static String ListPrepend( String s, String val, String delim)
    {
        if (delim.length() == 0)
        {
            return val;
        }

        if (delim.length() > 1)
        {
            // prepend doesn't allow more than one char!
            delim = delim.substring(0,1);
        }

        if (s.length() == 0)
        {
            // no trailing delim if empty string
            delim = "";
        }

        return new StringBuffer().append(val).append(delim).append(s).toString();
    }

    /**
     * "char" quotes only non-numeric elements and "all" quotes every element; any other value,
     * compared ignoring case, throws ListQualifyElementsException.
     */
    public static String ListQualify( String list, String qual, String d, String elements)
    {
        if (elements.equalsIgnoreCase("char"))
            return ListQualifyStrings(list, qual, d);
        else if (elements.equalsIgnoreCase("all"))
            return ListQualifyAll(list, qual, d);
        else
            throw new ListQualifyElementsException(elements);
    }

    public static String ListQualifyAll( String list, String qual, String d)
    {
        // Taken before the empty-qual check, so d must be non-empty even when list is returned
        // unchanged.
        String reald = d.substring(0, 1);

        if (qual.length() == 0)
            return list;

        StringTokenizer t = new StringTokenizer(list,d);
        // Capacity is only a size hint; the buffer grows as needed.
        StringBuffer result  = new StringBuffer( list.length() * 3 / 2 ); //50% more for quotes

        boolean started = false;
        
        while (t.hasMoreTokens() )
        {
            String token = t.nextToken();
    		if( started )
    			result.append( reald );
            // Empty elements are skipped and the rest are rejoined by the first delimiter
            // character, so ("a,,b", "'", ",") gives "'a','b'".
            result.append( qual ).append( token ).append( qual );
            started = true;
        }

        return result.toString();
    }

    static String ListQualifyStrings(String list, String qual, String d)
    {
        String reald = d.substring(0, 1);

        if (qual.length() == 0)
            return list;

        StringTokenizer t = new StringTokenizer(list,d);
        StringBuffer result  = new StringBuffer( list.length() * 3 / 2 );
        while (t.hasMoreTokens() )
        {
            String token = t.nextToken();
    		// Elements are never empty, so a non-empty buffer means an element was already written
    		// and needs a separator.
    		if( result.length() > 0) {
    			result.append( reald );
          }
          try {
             // NumberFormatException is an IllegalArgumentException, so a non-numeric element
             // falls into the catch and is quoted: ("a,1.5", "'", ",") gives "'a',1.5".
             Double.parseDouble(token);  // see if it's a number
             result.append(token);
          }
          catch(IllegalArgumentException ex) {
            result.append( qual ).append( token ).append( qual );
         }
        }

        return result.toString();
    }

    public static String ListRest( String s, String delim)
    {
        // Sums the lengths of every token, delimiters included, before the second element and cuts
        // s there, so ",a,,b,c" gives "b,c"; with fewer than two elements start reaches s.length()
        // and "" is returned.
        StringTokenizer t = new StringTokenizer(s,delim,true);
        int counter = 0;
        int start = 0;
      
       while (t.hasMoreTokens())
        {
            String thing = t.nextToken();
            
            if (isValidToken(thing,delim)) // only care about non delim tokens
               counter ++;
            if (counter >= 2)  // skip until the second one, then break.
               break;
            start = start + thing.length();
        }
           
        return s.substring(start);
    }
    
    /**
     * With delimiters returned, each delimiter arrives as its own one-character token, and
     * elements can never contain a delimiter character, so this single test separates them.
     */
    private static boolean isValidToken(String token, String delim)
    {
        return (!(token.length()==1 && delim.indexOf(token) > -1));
    }
    
    public static String ListSetAt( String s, int p, String val, String d)
    {
        StringTokenizer t = new StringTokenizer(s,d);
        StringTokenizer t2 = new StringTokenizer(s,d,true);  // return delims.
        int idx = 0;
        StringBuffer str = new StringBuffer(s.length() + val.length());
        // analBehaviourOn stays true from the replaced element until the next element arrives;
        // meanwhile the first delimiter is written as d's first character and any further ones are
        // dropped.
        boolean analBehaviourOn=false;
        boolean isDelim=false;
        boolean didOneDelim=false;
        
        if (p > t.countTokens() || p < 1)
            throw new InvalidListIndexException("ListSetAt",p,t.countTokens());

        while (t2.hasMoreTokens())
        {
            isDelim=false;
            String thing = t2.nextToken();
           
            // Trace for "a,,b", p 1: a becomes x, the first comma is written, the second is
            // dropped and b is kept, giving "x,b".
            if (isValidToken(thing,d)) {
               idx++;
            }
            else {
              isDelim=true;
            }
            
            if(idx == p) {
              str.append(val);
              // Moving idx past p keeps the following delimiters from matching idx == p again.
              idx++;
              analBehaviourOn=true;
              // Replacing the last element returns at once, so any trailing delimiters are
              // dropped: "a,b," with p 2 gives "a,x".
              if(p==t.countTokens()) {
                 return str.toString();
              }
            }
            else {
                if(!isDelim && analBehaviourOn){ // found next token. cool.
                  analBehaviourOn=false;
                }
                 // should only hit this on the first delim that follows the ListSet's token.
                if(analBehaviourOn && isDelim && !didOneDelim && p!=t.countTokens()) { // last item ?
                  str.append(d.charAt(0));
                  didOneDelim=true;
                }
                else if (! analBehaviourOn )
                   str.append(thing);
            }
        }
        return str.toString();
    }

    /**
     * Elements are read with every delimiter character, sorted in place by Array.ArraySort
     * according to type and order, then rejoined.
     */
    public static String ListSort( String list, String type, String order, String delimiter)
    {
        // Create a Java style List
        List array = getList(list,delimiter);
        
        // Use the Array sorter to sort the ArrayList
        Array.ArraySort(array,type,order);

        // Only the first delimiter character is used to join the result
        if(delimiter.length() > 1)  delimiter = delimiter.substring(0,1);
        
        return Array.ArrayToList(array,delimiter);  
    }

    /**
     * Each element is trimmed but still kept when it trims to empty, so "a, ,b" with "," gives
     * "a,,b"; results are joined by the first delimiter character.
     */
    public static String ListTrim( String s, String delim)
    {
        StringTokenizer tokenizer = new StringTokenizer(s, delim);
        StringBuffer buff = new StringBuffer(s.length());

        boolean start = false;

        char delimChar = delim.charAt(0);

        while (tokenizer.hasMoreTokens())
        {
            if (start)
                buff.append(delimChar);

            buff.append(tokenizer.nextToken().trim());
            start = true;
        }

        return buff.toString();
    }

    public static Array ListToArray( String s, String delim)
    {
        return ListToArray(s, delim, false);
    }

    /**
     * With includeEmptyFields the string is split by a regex built from each delimiter character,
     * keeping empty fields, so "a,,b," gives "a", "", "b", ""; otherwise StringTokenizer skips
     * them.
     */
    public static Array ListToArray( String s, String delim, boolean includeEmptyFields)
    {
        Array a = new Array(1);

        if (includeEmptyFields) {
            delim = escapeDelim(delim);
            // The negative limit makes split keep trailing empty strings instead of discarding
            // them.
            String[] tokens = s.split(delim, -1);
            for (int i = 0; i < tokens.length; i++) {
                a.add(tokens[i]);
            }
        } else {
            StringTokenizer t = new StringTokenizer(s, delim);
            while (t.hasMoreTokens())
                a.addElement(t.nextToken());
        }

        return a;
    }

    /** 
     * escape delimeters for regex split() function
     * @return Escaped Delimiter String
     */
    private static String escapeDelim(String delim) {
        // Builds an alternation of single characters with metacharacters escaped, so ",." becomes
        // the regex ,|\. and any one delimiter character splits.
        String escapedDelim = "";
        int size = delim.length();
        for (int i = 0; i < size; i++) {
             char delimChar = delim.charAt(i);
             String escapedChar = isRegexChar(delimChar) ? "\\" + delimChar : String.valueOf(delimChar);
             if (i == 0) {
                 escapedDelim = escapedChar;
             } else {
                 escapedDelim += "|" + escapedChar;
             }
        }

        return escapedDelim;
    }
    
    /**
     * Checks if a Char is one of the regex metacharacters escaped by escapeDelim
     * @return boolean
     */
    private static boolean isRegexChar(char delimChar) {
        // Only these characters get a backslash; every other delimiter character is used in the
        // regex as it stands.
        return ( delimChar == '|' || delimChar == '$'
                || delimChar == '^' || delimChar == '+'
                || delimChar == '?' || delimChar == '*'
                || delimChar == '.' || delimChar == '['
                || delimChar == ']' || delimChar == '('
                || delimChar == ')' || delimChar == '\\'
                || delimChar == '{' || delimChar == '}');
    }

    /**
     * Java style general purpose list function
     * @return List
     */
    public static List getList( String s, String delim)
    {
       // Returns the non-empty elements in order as an ArrayList, which ListSort then sorts in
       // place.
       StringTokenizer t = new StringTokenizer(s, delim);
       List list = new ArrayList();
       while(t.hasMoreTokens()) list.add(t.nextToken());
       
        return list;
    }
    
    /**
     * Counts elements equal to subs as a whole, so ("a,b,a", "a", ",") gives 2; an empty subs
     * gives 0.
     */
    public static int ListValueCount( String s, String subs, String d)
    {
        if (subs.length() == 0)
            return 0;

        StringTokenizer t = new StringTokenizer(s,d);
        int count = 0;

        while (t.hasMoreTokens())
        {
            String token = t.nextToken();

            if (token.equals(subs))
                count++;
        }

        return count;
    }

    public static int ListValueCountNoCase( String s, String subs, String d)
    {
        // Upper-cases list, value and delimiters before the exact count, so ("A,b,a", "a", ",")
        // gives 2.
        return ListValueCount(s.toUpperCase(),subs.toUpperCase(),d.toUpperCase());
    }


}
