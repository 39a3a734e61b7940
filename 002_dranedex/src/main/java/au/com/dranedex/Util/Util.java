/*
 * Static helpers used across the application: literal string replacement, case-insensitive
 * wildcard matching with include/exclude file-name filtering built on it, and date formatting,
 * parsing and arithmetic in the default time zone. They also cover blank and integer checks and
 * Properties lookup. The public getProperty variants all go through the private reader, which
 * trims values. The strict variant reports a missing key through Util_Logger.error, while the
 * defaulting variant substitutes its default for a missing or blank value.
 */
package au.com.dranedex.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util 
{ private static Logger       logger   = LoggerFactory.getLogger(Util.class); 

  public static final int    boolean_true   = 1;
  public static final int    boolean_false  = 0; 
  public static final String EOL            = "\r\n";
  /**
   * Day-first timestamp mask, used by InstanceLockManager when it touches the lock file.
   */
  public static final String FORMAT_DATETIME= "dd/MM/yyyy HH:mm:ss";
  
  /**
   * Replaces only the first literal occurrence: replaceFirst("a.b.c", ".", "-") gives "a-b.c". A
   * blank src, including a whitespace-only one, comes back unchanged.
   */
  public static String replaceFirst(String src,
                                    String str2replace,
                                    String replStr)
  { if(Util.isBlank(src)) return src;
    StringBuffer sb   = new StringBuffer(); 
    int          n    = str2replace.length();
    int          i    = src.indexOf(str2replace);

    if(i != -1)
    { sb.append(src.substring(0,i)).append(replStr);
      src = src.substring(i+n); }
    return  "" + sb.append(src); 
  }

  /**
   * Replaces every literal occurrence, searching only the text after each replacement, so inserted
   * text is never rescanned. replaceAll("aa", "a", "aa") gives "aaaa", and replaceAll("a.b.c",
   * ".", "-") gives "a-b-c".
   */
  public static String replaceAll(String src,
                                  String str2replace,
                                  String replStr)
  { if(Util.isBlank(src)) return src;
    StringBuffer sb   = new StringBuffer(); 
    int          n    = str2replace.length();
    int          i    = src.indexOf(str2replace); 

    while(i != -1)
    { sb.append(src.substring(0,i)).append(replStr);
      src = src.substring(i+n);
      i   = src.indexOf(str2replace); }

    return  "" + sb.append(src); 
  }

  /**
   * Case-insensitive match of the whole string, where '*' matches any run of characters, including
   * none, and '?' matches one character; a null pattern or string never matches. For "*.txt"
   * against "a.txt", the '*' consumes nothing, the '.' is found at index 1, and the rest matches
   * exactly.
   */
  public static boolean wildCardMatch(String pattern,String str) 
  { if((pattern != null) && (str != null))
    { String  p                   = pattern.toLowerCase();
      String  s                   = str.toLowerCase();
     
      char    prevChar            = 0;
      int     maskStarPatternIdx  = -1;
      int     maskStarStrIdx      = -1;
      int     i                   = 0;
      int     j                   = 0; 

      while (j < s.length())
      { while (i < p.length())
        { char c = p.charAt(i);
          if (c == '*') 
          { //-- do not advance the string, '*' may match nothing
            j--;
          } 
          else if (c == '?') 
          { //-- a '?' following '*' behaves like '*'
            if(prevChar == '*') c = '*';
          } 
          else if(prevChar == '*') 
          { //-- perform a greedy match for c
            // Scans forward to the first occurrence of c at or after j. If c is absent, j runs
            // past the end and the match fails.
            j--;
            do 
            { j++; }
            while((j < s.length()) && (c != s.charAt(j)));

            //-- remember where to resume if a later match fails
            maskStarPatternIdx = i;
            maskStarStrIdx     = j;
            maskStarStrIdx++;
          }
          else
          { //-- do an exact match
            if(j >= s.length()) return false;
            // For "*.txt" against "a.b.txt", the first '.' at index 1 is followed by 'b', which
            // fails against 't'. The search resumes at index 2, finds the next '.' at index 3, and
            // the rest matches.
            if(c != s.charAt(j))
            { if(maskStarPatternIdx >= 0) 
              { //-- fall back to the last wildcard pattern match
                i           = maskStarPatternIdx;
                j           = maskStarStrIdx;
                prevChar    = '*';
                continue;
              }
              return false;
            }
          } 
          i++;
          j++;
          prevChar = c;
        } //-- inner Loop

        // When the pattern is used up but characters remain, a final '*' accepts the rest;
        // otherwise matching retries from the last wildcard or fails.
        if(j < s.length()) 
        { if(prevChar == '*') 
          { return true;  }
          if(maskStarPatternIdx < 0) 
          { return false; }

          //-- pattern exhausted, fall back to the last wildcard pattern match
          i           = maskStarPatternIdx;
          j           = maskStarStrIdx;
          prevChar    = '*';
        }
      } //-- outer loop

      if(j == s.length()) { return true; }
    } 
    return false; 
  } 

  /**
   * Only boolean_true (1) maps to true; 2 or -1 give false.
   */
  public static boolean intToBoolean(int i)
  { boolean b = false;  if(i == boolean_true) b = true;
    return b;  
  }

  public static int booleanToInt(boolean b)
  { int i = Util.boolean_false; if(b) i = Util.boolean_true;
    return i;  }

  /**
   * A null date yields an empty string rather than an exception.
   */
  public static String dateToStr(java.util.Date date, String mask) 
  { SimpleDateFormat sdf = new SimpleDateFormat(mask);
    sdf.setTimeZone(TimeZone.getDefault());
    String str = "";
    if(date != null) str = sdf.format(date);
    return str;
  }
    
  //-- return date at midnight
  
  public static java.util.Date dateTruncateTime(java.util.Date date) 
  { Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    
    cal.setTime(date);
    // Zeroing these four fields in a default-zone calendar gives the start of the day in the
    // default zone, not in UTC.
    cal.set(Calendar.HOUR_OF_DAY,0);
    cal.set(Calendar.MINUTE,0);
    cal.set(Calendar.SECOND,0);
    cal.set(Calendar.MILLISECOND,0);
    return cal.getTime();
  }
  
  /**
   * An input shorter than the mask is parsed with only the mask's leading characters. A
   * 10-character input against FORMAT_DATETIME uses "dd/MM/yyyy", so a date without a time is
   * accepted.
   */
  public static java.util.Date strToDate(String strDate, 
                                         String mask)
                                  throws ParseException
  { java.util.Date  date     = null;
    SimpleDateFormat sdf;
    if(mask.length() > strDate.length())
    { sdf = new SimpleDateFormat(mask.substring(0,strDate.length()));  }
     else
    { sdf = new SimpleDateFormat(mask); }

    sdf.setTimeZone(TimeZone.getDefault());
    // Lenient parsing rolls out-of-range fields over instead of failing, so a month of 13 becomes
    // January of the next year.
    sdf.setLenient(true);
    date = sdf.parse(strDate);
    return date;
  } 
  
  /**
   * field is a Calendar constant such as Calendar.DAY_OF_MONTH; a negative offset moves the date
   * backwards.
   */
  public static java.util.Date dateOffset(java.util.Date inDate,int offset,int field) 
  { GregorianCalendar gc = new GregorianCalendar(TimeZone.getDefault());
    gc.setTime(inDate);
    gc.add(field,offset);
    return gc.getTime(); 
  }

  /**
   * True for null, empty and whitespace-only strings.
   */
  public static boolean isBlank(String s) 
  { boolean r = true;
   if((s!=null) && (s.trim().length() > 0))  r = false;
   return r;  }

  /**
   * Returns subsValue when str is blank; otherwise returns str as given, untrimmed.
   */
  public static String isBlank(String str,String subsValue)
  { String s = str;
    if(Util.isBlank(str)) s = subsValue;
    return s;
  }

  public static String noNull(String str)
  { String s = "";
    if(str != null) s = str;
    return s;
  }
  
  /**
   * Accepts digits of any length with an optional leading sign, because BigInteger has no size
   * limit. "12.0", " 12" and null give false.
   */
  public static boolean isInteger(String s) 
  { boolean r = false; 
    if(s != null)
    { try
      { new BigInteger(s);
        r = true; } 
      catch(Exception exp)
      { /* not integer */; } 
    }
    return r;  
  } 
  
  /**
   * Requires at least one character, and every character must be a hex digit in either case.
   */
  public static boolean isHex(String h)
  { return h.matches("[0-9a-fA-F]+"); }  

  /**
   * A name passes when it matches at least one include mask and no exclude mask. A null include
   * array admits every name, a blank include mask matches anything, and an empty include array
   * admits nothing. Blank exclude masks are ignored, and a null name never passes. With includes
   * {"*.csv"} and excludes {"tmp*"}, "TMP_1.CSV" matches both and is rejected.
   */
  public static boolean checkFileMask(String    fileName,
                                      String[]  includeMasks, 
                                      String[]  excludeMasks)
  { boolean allow       = false;
    boolean pMaskFound  = false;
    boolean nMaskFound  = true;
    
    if(fileName != null)
    { String fileNameLow = fileName.toLowerCase();
      
      //-- check positive mask
      if(includeMasks != null)
      { allow =  false;
        for(int i=0;i<includeMasks.length;i++)
        { if(Util.isBlank(includeMasks[i])) 
          { allow      = true; pMaskFound = true; }
          else if(Util.wildCardMatch(includeMasks[i],fileNameLow))  
          { allow      = true; pMaskFound = true;  }
         }
      }
      else 
      { allow       = true; } 
     
      //-- check negative mask
      if(excludeMasks != null)
      { nMaskFound = true;
        for(int i=0;i<excludeMasks.length;i++)
        { if((Util.isBlank(excludeMasks[i])) == false)
          { if(Util.wildCardMatch(excludeMasks[i],fileNameLow))  nMaskFound = false; 
          }  
        }
      }
    }
    return (allow && nMaskFound);
  }

  /**
   * Reads and trims one value. With raiseError, a missing key is reported through
   * Util_Logger.error. An exception, such as one from a null Properties object, leaves the empty
   * string as the result.
   */
  private static String getProperty(Properties prop,
                                    String     key,
                                    boolean    raiseError)
                             throws ApplicationException
  { String p = "";
    try
    { p = prop.getProperty(key); 
      if(p != null) p=p.trim();
    }
    catch(Exception exp)
    { if(raiseError) Util_Logger.errorNoRaise(logger,"Error property "+key+" : "+exp.getMessage(),exp); }
      
    if(p == null && raiseError) 
    { Util_Logger.error(logger,"Error extracting property "+key+", property value is null",null); }
    
    return p;
  } 

  /**
   * Strict lookup for required keys; any exception from the reader is reported again through
   * Util_Logger.error.
   */
  public static String getProperty(Properties prop,
                                   String     key)
                            throws ApplicationException
  { String p = null;
    try
    { p = Util.getProperty(prop,key,true);  }
    catch(Exception exp)
    { Util_Logger.error(logger,"Error extracting property "+key+", property value is null",exp); } 
    
    return p;
  } 
 
  /**
   * Returns deflt for a missing, blank or unreadable key, and otherwise the trimmed value: "  "
   * gives deflt and " 30 " gives "30".
   */
  public static String getProperty(Properties prop,String key,String deflt)
  { String p = deflt;
    try
    { p = Util.getProperty(prop,key,false);
      if(Util.isBlank(p)) p = deflt; else  p = p.trim(); 
    }
    catch(Exception exp)
    { p = deflt; }
    
    return p;
  } 
    
  /**
   * Loads the named resource through the system class loader, so configFile is a classpath path. A
   * missing resource makes load fail, and the error is reported through Util_Logger.error.
   */
  public static Properties getPropertiesObject(String configFile)
                                        throws ApplicationException
  { Properties prop = null;

    try
    { prop = new Properties();
      try(InputStream in = ClassLoader.getSystemResourceAsStream(configFile))
      { prop.load(in); }
    }
    catch(Exception exp) 
    { Util_Logger.error(logger,"Error reading properties file "+configFile+": "+exp.getMessage()); } 
    
    return prop;
  }
  
  /**
   * Re-reads the file on every call; nothing is cached.
   */
  public static String getProperty(String URI,String key) 
                            throws IOException,
                                   ApplicationException
  { return Util.getProperty(Util.getPropertiesObject(URI),key); }
  
  public static String getProperty(String URI,String key,String deflt) 
  {  String p=null; try{ p = Util.getProperty(Util.getPropertiesObject(URI),key,deflt); } catch(Exception exp) { p = deflt; }
     return p; }
  
  /**
   * Returns null for a blank line; otherwise returns the fields that Csv splits on the separator.
   */
  public static String[] getColumns(String line,char separator)
  { String[] col = null;
    if(Util.isBlank(line) == false)
    { Csv csv = new Csv(separator); 
      col     = csv.parse(line); 
    }
    return col;
  }

  /**
   * Doubles every backslash, so C:\dir becomes C:\\dir.
   */
  public static String getFileUrl(String path)
  { return Util.replaceAll(path,"\\","\\\\"); }
  
  /**
   * Appends "_", the current time in milliseconds and the optional extension: root "out" with ext
   * "csv" gives "out_<millis>.csv". Two calls within the same millisecond give the same name.
   */
  public static String getUniqueFile(String fileRoot,String ext)
  { String fileName = fileRoot+"_"+System.currentTimeMillis();
    if(Util.isBlank(ext)==false) fileName = fileName+"."+ext;
    return fileName;
  }
}
