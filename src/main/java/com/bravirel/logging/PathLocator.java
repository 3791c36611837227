/*
 * Static lookups that turn a path or a loaded class into an absolute directory string.
 */
package com.bravirel.logging;

import java.io.File;
import java.net.URL;

/** Finds the directories that resources are looked up in. */
public class PathLocator
{
  /**
   * The directory named by the path, made absolute against the working directory.
   * With mustExist, a path that is not a directory gives null.
   */
  public static String resolvePath(String path, boolean mustExist)
  {
    File dir = new File(path).getAbsoluteFile();
    if (mustExist && !dir.isDirectory())
      return null;
    return dir.getPath();
  }

  /** The directory that holds the class file of the class, or null when it is not a plain file. */
  public static String getClassLocation(Class c)
  {
    // The class file is looked up next to the class by its simple name, so a class loaded from a
    // jar gives a jar URL and therefore null.
    URL url = c.getResource(c.getSimpleName() + ".class");
    if (url == null || !"file".equals(url.getProtocol()))
      return null;
    try
    {
      // toURI decodes escapes such as %20, which the URL's raw path would keep.
      return new File(url.toURI()).getParent();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
