package com.open.sdk;

import java.io.File;
import java.io.FilenameFilter;

final class CfgFilenameFilter3
  implements FilenameFilter
{
  final ConfigStore store;

  CfgFilenameFilter3(ConfigStore store)
  {
    this.store = store;
  }

  @Override
  public final boolean accept(File dir, String filename)
  {
    return filename.endsWith(".cfg");
  }
}
