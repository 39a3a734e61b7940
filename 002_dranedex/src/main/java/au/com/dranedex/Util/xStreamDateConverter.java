/*
 * Converts java.util.Date fields to and from XStream text. Each instance is fixed to one of two
 * modes: a formatted date string or, in unix mode, milliseconds since the epoch. The constructor
 * picks the mode, and marshal and unmarshal both branch on it.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date converter for xstream marshall conversions
 * 
 */
public class xStreamDateConverter implements Converter {
   private SimpleDateFormat formatter;
   private boolean unixTimestamp;

   public xStreamDateConverter() {
	   this(Util.FORMAT_DATETIME);

   }

   public xStreamDateConverter(String format) {
       formatter = new SimpleDateFormat(format);
       // Formats and parses in the JVM's default time zone, so the same text read on a machine
       // with another zone gives a different instant.
       formatter.setTimeZone(TimeZone.getDefault());       
       
       unixTimestamp = false;
   }
   
   public xStreamDateConverter(boolean unix){
   	
       unixTimestamp = unix;
   }

   @SuppressWarnings("rawtypes")
   public boolean canConvert(Class type) {
      // Only Date itself: unmarshal returns a plain Date, which a field of a subclass such as
      // java.sql.Timestamp cannot take.
      return Date.class.equals(type);
   }

   public void marshal(
      Object source,
      HierarchicalStreamWriter writer,
      MarshallingContext context) {
      Date date = (Date) source;
      if ( unixTimestamp ) {
         // The epoch plus one second, for example, is written as 1000.
         writer.setValue(Long.toString(date.getTime()));
      } else {
         writer.setValue(formatter.format(date));
      }
   }

   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
       try {
           Date date;
           if ( unixTimestamp ) {
               // A non-numeric value throws NumberFormatException, which the catch below does not
               // wrap.
               date = new Date(Long.parseLong(reader.getValue()));
           } else {
               date = formatter.parse(reader.getValue());
           }
           return date;
       } catch (ParseException e) {
           // Parse failures are rethrown as XStream's ConversionException, keeping the original
           // exception as the cause.
           throw new ConversionException(e.getMessage(), e);
       }
   }
}
