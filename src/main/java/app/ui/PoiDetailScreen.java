/*
 * Shows one POI as a form of labelled fields, adding only the fields that are set, and offers
 * commands that depend on what the POI holds and on the local cache. Article text and image are
 * looked up by the cache path built from their URLs. An uncached article gets a download command
 * and a cached one a view command. A cached image is shown inline and an uncached one gets a
 * download command. Calls and websites go to the platform through the MIDlet, and text is handed
 * to the controller's article screen.
 */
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
  /**
   * Must be set before run, which reads it throughout.
   */
  public CacheEntry poi;

  public void init(Display display, NavigationController controller) {
    this.controller = controller;
    this.display = display;
  }

  public void dismiss() {

  }
  public void run() {
    form = new Form("Select POI");
    // The POI type indexes typeGroups to find its group, whose index then picks the group name.
    form.append(new StringItem("Group", AppConfig.groupNames[AppConfig.typeGroups[poi.type]]));
    form.append(new StringItem("Type",  AppConfig.typeNames[poi.type]));
    if (poi.name != null && poi.name.length() > 0) {
      form.append(new StringItem("Name", poi.name));
    }
    if (poi.description != null && poi.description.length() > 0) {
      form.append(new StringItem("Description",  poi.description));
    }
    if (poi.openingHours != null && poi.openingHours.length() > 0) {
      form.append(new StringItem("Opening Hours", poi.openingHours));
    }
    if (poi.operator != null && poi.operator.length() > 0) {
      form.append(new StringItem("Operator",  poi.operator));
    }
    if (poi.phone != null && poi.phone.length() > 0) {
      form.append(new StringItem("Phone",  poi.phone));
    }
    if (poi.rating > 0) {
      // The stored rating is shown after integer division by ten, so 45 shows as 4.
      form.append(new StringItem("Rating",  Integer.toString(poi.rating / 10)));
    }
    if (poi.website != null && poi.website.length() > 0) {
      form.append(new StringItem("Website",  poi.website));
    }
    if (poi.articleUrl != null && poi.articleUrl.length() > 0) {
      form.append(new StringItem("Source",  poi.articleUrl));
    }
    form.addCommand(backCommand);
    // Needs more than one character here, unlike the Source field above, which shows any non-empty
    // value.
    if (poi.articleUrl != null && poi.articleUrl.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(poi.articleUrl)) ) {
        form.addCommand(downloadTextCommand);
      } else {
        form.addCommand(viewTextCommand);
      }
    }
    if (poi.imageUrl != null && poi.imageUrl.length() > 1) {
      if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(poi.imageUrl)) ) {
        form.addCommand(downloadImageCommand);
      } else {
        loadImage(poi.imageUrl);
      }
    }
    if (poi.website != null && poi.website.length() > 0) {
      form.addCommand(openWebsiteCommand);
    }
    if (poi.phone != null  && poi.phone.length() > 1) {
      form.addCommand(callCommand);
    }

    form.setCommandListener(this);
    display.setCurrent(form);
  }
  public void itemStateChanged(Item arg0) {

  }
  /**
   * Appends the cached image to the form, so it needs the form built by run; read or decode errors
   * are only printed and leave the form as it was.
   */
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
        // The tel: URI asks the platform to dial the stored number.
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
      // View passes false and Download passes true to the same openArticle call for the article
      // URL.
      controller.openArticle(poi.articleUrl, false);
    }
    if (c == downloadTextCommand) {
       controller.openArticle(poi.articleUrl, true);
     }
    if (c == downloadImageCommand) {
      // Downloads on a separate thread so the form stays responsive; the image is added only when
      // downloadFile returns 0, and the download command stays on the form.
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
