package app.ui;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import app.gps.track.CacheEntry;
import app.util.CacheFiles;
import app.util.Log;

/*
 * Shows the details of a single POI and offers call, website and download actions.
 * */
public final class PoiDetailScreen implements Screen, Runnable, CommandListener, ItemStateListener {

  private static final Command backCommand = new Command("Back", Command.OK, 1);
  private static final Command callCommand = new Command("Call", Command.ITEM, 1);
  private static final Command openWebsiteCommand = new Command("Open Website", Command.ITEM, 1);
  private static final Command downloadTextCommand = new Command("Download Text", Command.ITEM, 1);
  private static final Command downloadImageCommand = new Command("Download Image", Command.ITEM, 1);
  private static final Command viewTextCommand = new Command("View Text", Command.ITEM, 1);
  private Form form;
  private Display display;
  private NavigationController controller;
  public CacheEntry poi;

  public void init(Display display, NavigationController controller) {
    this.controller = controller;
    this.display = display;
  }

  public void dismiss() {

  }
  public void run() {
    Display i = display;
    PoiDetailScreen t = this;
    t.display = i;
    t.form = new Form("Select POI");
    t.form.append(new StringItem("Group", AppConfig.groupNames[AppConfig.typeGroups[t.poi.recordId]]));
    t.form.append(new StringItem("Type",  AppConfig.typeNames[t.poi.recordId]));
    if (t.poi.code != null && t.poi.code.length() > 0) {
      t.form.append(new StringItem("Name", t.poi.code));
    }
    if (t.poi.url != null && t.poi.url.length() > 0) {
      t.form.append(new StringItem("Description",  t.poi.url));
    }
    if (t.poi.description != null && t.poi.description.length() > 0) {
      t.form.append(new StringItem("Opening Hours", t.poi.description));
    }
    if (t.poi.name != null && t.poi.name.length() > 0) {
      t.form.append(new StringItem("Operator",  t.poi.name));
    }
    if (t.poi.category != null && t.poi.category.length() > 0) {
      t.form.append(new StringItem("Phone",  t.poi.category));
    }
    if (t.poi.kind > 0) {
      t.form.append(new StringItem("Rating",  Integer.toString(t.poi.kind / 10)));
    }
    if (t.poi.note != null && t.poi.note.length() > 0) {
      t.form.append(new StringItem("Website",  t.poi.note));
    }
    if (t.poi.location != null && t.poi.location.length() > 0) {
      t.form.append(new StringItem("Source",  t.poi.location));
    }
    t.form.addCommand(backCommand);
    if (t.poi.location != null && t.poi.location.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(t.poi.location)) ) {
        t.form.addCommand(downloadTextCommand);
      } else {
        t.form.addCommand(viewTextCommand);
      }
    }
    if (t.poi.owner != null && t.poi.owner.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(t.poi.owner)) ) {
        t.form.addCommand(downloadImageCommand);
      } else {
        t.loadImage(t.poi.owner);
      }
    }
    if (t.poi.note != null && t.poi.note.length() > 0) {
      t.form.addCommand(openWebsiteCommand);
    }
    if (t.poi.category != null  && t.poi.category.length() > 1) {
      t.form.addCommand(callCommand);
    }

    t.form.setCommandListener(t);
    t.display.setCurrent(t.form);
  }
  public void itemStateChanged(Item arg0) {

  }
  private void loadImage(String fileName) {
    InputStream url = null;
    try {
      url = CacheFiles.openStream(CacheFiles.buildCacheFilePath(fileName));
      Image img = Image.createImage(url);
      if (img == null) {
        return ;
      }
      form.append(img);
    } catch (Exception e) {
      System.out.println("Exception" + e.getMessage());
    } finally {
      try {
        url.close();
      } catch (Exception e2) {
      }
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      controller.goBack();
    } else if (c == callCommand) {
      try {
        controller.midlet.platformRequest("tel:" + poi.category);
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
    } else
    if (c == openWebsiteCommand) {
      if (AppConfig.networkTrace)
        Log.log("opening website : " + poi.note);
      try {
        if (poi.note.startsWith("http://") || poi.note.startsWith("https://")) {
          controller.midlet.platformRequest(poi.note);
        } else {
          controller.midlet.platformRequest("http://" + poi.note);
        }
      } catch (Exception e) {
        if (AppConfig.networkTrace)
          Log.log("Exception doing platform request : " + e.getMessage());
        System.out.println(e.getMessage());

      }
    } else if (c == viewTextCommand) {
      controller.openArticle(poi.location, false);
    }
    if (c == downloadTextCommand) {
       controller.openArticle(poi.location, true);
     }
    if (c == downloadImageCommand) {
      new Thread(new Runnable() {
        public void run() {
          int i = CacheFiles.downloadFile(poi.owner, CacheFiles.buildCacheFilePath(poi.owner));
          if (i == 0) {
            loadImage(poi.owner);
          }
        }
      }).start();
    }
  }

}
