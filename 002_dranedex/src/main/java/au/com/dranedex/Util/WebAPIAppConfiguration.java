/*
 * Serves GET /api/app/configuration as JSON listing every application configuration property, with
 * values of password keys masked. Entries are sorted by name with String.compareTo, which is
 * case-sensitive, so upper-case names come before lower-case ones.
 */
package au.com.dranedex.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

@WebPath("/api/app/configuration")
public class WebAPIAppConfiguration 
{
 @WebGET
 @WebContent(WebContent.MediaType.APPLICATION_JSON) 
 public String getStatus()
 { PropItemCollection propCollection = new PropItemCollection(); 
   PropItem           propItem;
   
   // Both key and value are turned into text with toString, so entries that are not strings are
   // listed as well.
   for(Map.Entry <Object,Object> p : ApplicationManager.getInstance().getConfiguration().entrySet())
   { propItem       = new PropItem();
     propItem.Name  = p.getKey().toString();
     propItem.Value = maskValue(propItem.Name,p.getValue().toString());
     propCollection.properties.add(propItem);
   }
    
   //-- sort collection
   Collections.sort(propCollection.properties, new Comparator<PropItem>() 
                                                  { @Override 
                                                    public int compare(PropItem p1,PropItem p2) 
                                                    { return p1.Name.compareTo(p2.Name); }
                                                  });
   
   return JsonUtilities.toJson(propCollection);
 }

 /**
  * Masks any key that ends in "password" after trimming and lower-casing. "batcher_ARCH_password"
  * is masked, but "batcher_ARCH_password_encrypted" is shown.
  */
 private static String maskValue(String name,String value)
 { if(name.trim().toLowerCase().endsWith("password")) return "********";
   return value;
 }
}
