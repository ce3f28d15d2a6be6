/*
 * Loads each listed image, then each sound name with .mid appended, through the ResourceManager.
 * Before each load it stores the name in currentFile and repaints, so the screen can show
 * progress. A failed file is printed and skipped rather than stopping the run, and loadAll returns
 * false if any file failed.
 */
package com.galsavel;

import com.galsavel.utils.ResourceManager;

public final class ResourceLoader {
  public static final String[] resourceFiles = {
      "splash.gif",
      "splash2.gif",
      "menuBg.gif",
      "cur.gif",
      "dead.gif",
      "disconn.gif",
      "eye.gif",
      "i.gif",
      "KO.gif",
      "Logo_KC.gif",
      "mine.gif",
      "mole0.gif",
      "mole1.gif",
      "mole2.gif",
      "mole3.gif",
      "mole4.gif",
      "mole5.gif",
      "objs.gif",
      "OK.gif",
      "sw0.gif",
      "sw1.gif",
      "sw2.gif",
      "sw3.gif",
      "to.gif",
      "ug0.gif",
      "ug1.gif",
      "ug2.gif",
      "ug3.gif",
      "weapons.gif",
      "wind.gif",
      "zzz.gif",
  };
  public static String currentFile;


  public static boolean loadAll() {
    boolean loaded = true;
    for (int i = 0; i < resourceFiles.length; i++) {
      try {
        currentFile = resourceFiles[i];
        App.stateManager.repaint();
        ResourceManager.getInstance().load(currentFile);
      } catch (Exception e) {
        loaded = false;
        // print adds no newline, so several failures run together on one line.
        System.out.print("Cant find:" + currentFile);
      }
    }

    for (int i = 0; i < Resources.soundNames.length; i++) {
      try {
        currentFile = Resources.soundNames[i] + ".mid";
        App.stateManager.repaint();
        ResourceManager.getInstance().load(currentFile);
      } catch (Exception e) {
        loaded = false;
        System.out.print("Cant find:" + currentFile);
      }
    }

    return loaded;
  }
}
