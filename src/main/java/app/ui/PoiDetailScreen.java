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
    t.form.append(new StringItem("Group", AppConfig.groupNames[AppConfig.typeGroups[t.poi.type]]));
    t.form.append(new StringItem("Type",  AppConfig.typeNames[t.poi.type]));
    if (t.poi.name != null && t.poi.name.length() > 0) {
      t.form.append(new StringItem("Name", t.poi.name));
    }
    if (t.poi.description != null && t.poi.description.length() > 0) {
      t.form.append(new StringItem("Description",  t.poi.description));
    }
    if (t.poi.openingHours != null && t.poi.openingHours.length() > 0) {
      t.form.append(new StringItem("Opening Hours", t.poi.openingHours));
    }
    if (t.poi.operator != null && t.poi.operator.length() > 0) {
      t.form.append(new StringItem("Operator",  t.poi.operator));
    }
    if (t.poi.phone != null && t.poi.phone.length() > 0) {
      t.form.append(new StringItem("Phone",  t.poi.phone));
    }
    if (t.poi.rating > 0) {
      t.form.append(new StringItem("Rating",  Integer.toString(t.poi.rating / 10)));
    }
    if (t.poi.website != null && t.poi.website.length() > 0) {
      t.form.append(new StringItem("Website",  t.poi.website));
    }
    if (t.poi.articleUrl != null && t.poi.articleUrl.length() > 0) {
      t.form.append(new StringItem("Source",  t.poi.articleUrl));
    }
    t.form.addCommand(backCommand);
    if (t.poi.articleUrl != null && t.poi.articleUrl.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(t.poi.articleUrl)) ) {
        t.form.addCommand(downloadTextCommand);
      } else {
        t.form.addCommand(viewTextCommand);
      }
    }
    if (t.poi.imageUrl != null && t.poi.imageUrl.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(t.poi.imageUrl)) ) {
        t.form.addCommand(downloadImageCommand);
      } else {
        t.loadImage(t.poi.imageUrl);
      }
    }
    if (t.poi.website != null && t.poi.website.length() > 0) {
      t.form.addCommand(openWebsiteCommand);
    }
    if (t.poi.phone != null  && t.poi.phone.length() > 1) {
      t.form.addCommand(callCommand);
    }

    t.form.setCommandListener(t);
    t.display.setCurrent(t.form);
  }
  public void itemStateChanged(Item arg0) {

  }
  private void loadImage(String fileName) {
    InputStream in = null;
    try {
      in = CacheFiles.openStream(CacheFiles.buildCacheFilePath(fileName));
      Image img = Image.createImage(in);
      if (img == null) {
        return ;
      }
      form.append(img);
    } catch (Exception e) {
      System.out.println("Exception" + e.getMessage());
    } finally {
      try {
        in.close();
      } catch (Exception e2) {
      }
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      controller.goBack();
    } else if (c == callCommand) {
      try {
        controller.midlet.platformRequest("tel:" + poi.phone);
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
    } else
    if (c == openWebsiteCommand) {
      if (AppConfig.networkTrace)
        Log.log("opening website : " + poi.website);
      try {
        if (poi.website.startsWith("http://") || poi.website.startsWith("https://")) {
          controller.midlet.platformRequest(poi.website);
        } else {
          controller.midlet.platformRequest("http://" + poi.website);
        }
      } catch (Exception e) {
        if (AppConfig.networkTrace)
          Log.log("Exception doing platform request : " + e.getMessage());
        System.out.println(e.getMessage());

      }
    } else if (c == viewTextCommand) {
      controller.openArticle(poi.articleUrl, false);
    }
    if (c == downloadTextCommand) {
       controller.openArticle(poi.articleUrl, true);
     }
    if (c == downloadImageCommand) {
      new Thread(new Runnable() {
        public void run() {
          int i = CacheFiles.downloadFile(poi.imageUrl, CacheFiles.buildCacheFilePath(poi.imageUrl));
          if (i == 0) {
            loadImage(poi.imageUrl);
          }
        }
      }).start();
    }
  }

}
