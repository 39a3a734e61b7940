/*
 * Accepts files whose names end in an underscore, the given type and .xml, ignoring case; for type
 * cpu, host_CPU.XML passes and host_cpu.txt does not.
 */
package au.com.dranedex.Pdr.Common;

import java.io.File;
import java.io.FileFilter;

class perfFileFilter implements FileFilter {
 
 private String fileType;
 
 public perfFileFilter(String newFileType) {
   fileType = newFileType;
 }
  
 public boolean accept(File file) {
   String fileName = file.getName();
   String extension = "_" + fileType + ".xml"; 
   return  fileName.toLowerCase().endsWith(extension.toLowerCase()); 
 }
 
}
