/*
 * Converts objects to and from JSON with Gson, building a new pretty-printing instance for each
 * call.
 */
package au.com.dranedex.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.List;

//      GSON implementation

public class JsonUtilities 
{
 /**
  * Dates are written and read with seconds precision and an ISO 8601 zone offset from X, such as a
  * "Z" or "+10" suffix.
  */
 private static Gson gson()
 { return new GsonBuilder()
                  .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
                  .setPrettyPrinting()
                  .create(); }

 public static String toJson(Object o)
 {  return gson().toJson(o); }

 public static <T>  String listToJson(List<T> list)
 {  listContainer<T> lc = new listContainer<T>();
    lc.list             = list;
    return gson().toJson(lc);
 }

 public static <T> T fromJson(String body,Class<T> classOfT)
 {  return gson().fromJson(body, classOfT); }

 public static <T> T fromJson(String json, Type typeOfT)
 { return gson().fromJson(json,typeOfT);  }
}
