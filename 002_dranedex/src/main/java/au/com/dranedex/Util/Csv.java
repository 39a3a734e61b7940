/*
 * Splits one line into trimmed fields, keeping separators that fall inside double quotes and
 * reading a doubled quote inside quotes as one quote character.
 */
package au.com.dranedex.Util;

import java.util.ArrayList;
import java.util.List;

//Splits a line on a separator, honouring double quotes, and trims each field
public class Csv {
  private char itsSeparator;

  public Csv(char separator) {
    itsSeparator = separator;
  }

  public String[] parse(String line) {
    List<String> fields = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"') {
        // For example, with ',' the line a,"x""y" gives a and x"y, while an empty line gives one
        // empty field.
        if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (c == itsSeparator && !quoted) {
        fields.add(field.toString().trim());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    fields.add(field.toString().trim());
    return fields.toArray(new String[0]);
  }
}
