package au.com.dranedex.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

//File system helpers
public class FileUtilities {

  //Deletes the file; a missing file is not an error
  public static boolean deleteFile(String filename) {
    return deleteFile(new File(filename));
  }

  public static boolean deleteFile(File file) {
    try {
      return Files.deleteIfExists(file.toPath());
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean fileExists(String filename) {
    return new File(filename).exists();
  }

  //Creates the file, or updates its modified time
  public static void touch(File file) throws IOException {
    if (!file.createNewFile()) {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  //Renames or moves the file, also across folders and file systems
  public static void renameFile(String fromFilename, String toFilename) throws IOException {
    Files.move(Paths.get(fromFilename), Paths.get(toFilename), StandardCopyOption.REPLACE_EXISTING);
  }
}
