package au.com.dranedex.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.List;

//      GSON implementation

public class JsonUtilities 
{
 private static Gson GsonBuilder()
 { return new GsonBuilder()
                  .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
                  .setPrettyPrinting()
                  .create(); }

 public static String toJson(Object o)
 {  return GsonBuilder().toJson(o); }

 public static <T>  String listToJson(List<T> list)
 {  listContainer<T> lc = new listContainer<T>();
    lc.list             = list;
    return GsonBuilder().toJson(lc);
 }

 public static <T> T fromJson(String body,Class<T> classOfT)
 {  return GsonBuilder().fromJson(body, classOfT); }

 public static <T> T fromJson(String json, Type typeOfT)
 { return GsonBuilder().fromJson(json,typeOfT);  }
}
