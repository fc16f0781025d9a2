package com.oblaro.inc.lagu.natal.popular;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo
{
  private AppInfo() {}

  /**
   * The versionName from the manifest, or "" when the package can't be read.
   */
  public static String getVersionName(Context context)
  {
    try {
      String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      return (name != null) ? name : "";
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
