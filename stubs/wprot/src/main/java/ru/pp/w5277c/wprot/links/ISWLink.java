// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.links;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

// A link that reads a file
public class ISWLink extends IOSWLink
{
  private final File file;

  public ISWLink(File l_file) throws FileNotFoundException
  {
    super(new FileInputStream(l_file),null);
    file=l_file;
  }

  @Override
  public String get_remote() {return file.getPath();}
}
