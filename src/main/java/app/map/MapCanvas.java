/*
 * Draws the moving-map screen of a navigation midlet and turns key, pointer and command input into
 * map movement, zoom changes and menu calls. paint seeds a manual GPS position on its first call
 * and on later calls hands off to drawMap. drawMap lays out a frame or a full-screen area, sets up
 * the projection, and draws either a raster MapView or vector streets from the tile manager's
 * buckets. It then adds labels, points of interest, the route flag, waypoints, tracks, overlay
 * boxes and status text. Two NavCanvas references share the navigation state: controller supplies
 * position, speed and GPS status, and mapState supplies view levels, views and route data. The
 * input handlers do nothing until paint has created the manual coordinates.
 */
package app.map;

import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.IntTree;
import app.util.RecordIndex;
import app.util.RouteRenderer;
import app.util.Slot;
import app.util.TileMath;
import app.gps.nmea.QualifiedGpsCoordinates;
import app.geo.MapView;
import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.StreetLocation;
import app.gps.track.TileManager;
import app.screen.LayoutHelper;
import math.fixed.FixedMath;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that is also its own CommandListener, so the single Menu command is handled in
 * commandAction.
 */
public final class MapCanvas extends Canvas implements CommandListener
{
  /**
   * Source of the live position, speeds, GPS state and the manual position provider that key moves
   * feed.
   */
  private NavCanvas controller;
  /**
   * Step divisor for cursor-key moves, reloaded from the speed-derived zoom level at the start of
   * each keyPressed.
   */
  private int zoom;
  /**
   * Vertical offset handed to MapProjection.setMatrix; drawMap resets it every frame to 0 or -8.
   */
  private int offsetY;
  /**
   * Degrees added to the map rotation in drawMap, changed in steps of 10 by the pound and star
   * keys.
   */
  private int headingOffset;
  /**
   * Cursor over the linked list of streets in one tile-manager bucket during drawMap's pass loop.
   */
  private Street street;
  private final Command menuCommand;
  /**
   * Holds the view levels, raster views, flag image and route data that drawMap and keyPressed
   * read and change.
   */
  private NavCanvas mapState;
  /**
   * Shared Calendar that drawMap reloads and rewrites for the clock, arrival time and trip
   * duration texts, so each text must be formatted before the next rewrite.
   */
  private Calendar calendar;

  /**
   * Starts at zoom 5 with no rotation or offset, registers the Menu command and listens for it.
   */
  public MapCanvas(NavCanvas controller, NavCanvas mapState)
  {
    this.controller = controller;
    this.zoom = 5;
    this.offsetY = 0;
    this.headingOffset = 0;
    this.street = null;
    // Command type 1 is Command.SCREEN, with priority 1.
    this.menuCommand = new Command("Menu", 1, 1);
    this.mapState = null;
    this.calendar = Calendar.getInstance();
    addCommand(this.menuCommand);
    setCommandListener(this);
    this.mapState = mapState;
  }

  /**
   * Opens menu 0 and records the current position as the note position, but only after paint has
   * created the manual coordinates.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (NavCanvas.getManualCoordinates(this.controller) == null)
      return;
    if (command == this.menuCommand)
    {
      this.controller.navState.notePosition = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
    }
  }

  /**
   * Returns at once while the controller reports itself disabled. The first enabled call measures
   * fonts; a call with no manual coordinates seeds them and draws nothing, and later calls draw
   * the map.
   */
  public final void paint(Graphics graphics)
  {
    if (!NavCanvas.isEnabled(this.controller))
      return;
    // A speed label width of -1 marks that the label fonts have not yet been measured, so this
    // block runs once.
    if (NavCanvas.getSpeedLabelWidth() == -1)
    {
      // Pick the largest font whose speed label fits in a quarter of the screen
      String sample = "xxx km/h";
      // Font.getFont(64, 0, 16) is proportional, plain and large; size 0 below is medium and 8 is
      // small. Example: on a 240-pixel clip the sample must be narrower than 60 pixels to keep the
      // large size.
      Font font = Font.getFont(64, 0, 16);
      if (font.stringWidth(sample) < graphics.getClipWidth() / 4)
      {
        NavCanvas.setLabelFontSize(16);
      }
      else
      {
        Font smallFont = Font.getFont(64, 0, 0);
        if (smallFont.stringWidth(sample) < graphics.getClipWidth() / 4)
        {
          NavCanvas.setLabelFontSize(0);
        }
        else
        {
          NavCanvas.setLabelFontSize(8);
        }
      }
      // The chosen size is read back and wide sample strings are measured so the speed, time and
      // distance boxes reserve room for their longest expected text.
      Font labelFont = Font.getFont(64, 0, NavCanvas.getLabelFontSize());
      NavCanvas.setSpeedLabelWidth(labelFont.stringWidth("999 km/h"));
      NavCanvas.setTimeLabelWidth(labelFont.stringWidth("99:99 AM"));
      labelFont.stringWidth("2000 km");
      NavCanvas.setDistanceLabelWidth(labelFont.stringWidth("100 km"));
    }
    // No manual coordinates yet: build them once, after any draw in progress has finished.
    if (NavCanvas.getManualCoordinates(this.controller) == null)
    {
      // Polls every 100 ms; an interrupted sleep is ignored and the loop simply tests again.
      while (NavCanvas.isDrawBusy(this.controller))
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
      }
      // The coordinate object is created with fixed values, then its latitude and longitude are
      // overwritten from the configured map center on the next lines.
      NavCanvas.setManualCoordinates(this.controller, new QualifiedGpsCoordinates(FixedMath.parse("51.0289383"), FixedMath.parse("3.7098393"), FixedMath.fromInt(0L), FixedMath.fromInt(0L), FixedMath.fromInt(0L)));
      MapPoint startPoint = new MapPoint(AppConfig.centerX, AppConfig.centerY, (byte)0);
      NavCanvas.getManualCoordinates(this.controller).setLatitude(startPoint.getLatitude());
      NavCanvas.getManualCoordinates(this.controller).setLongitude(startPoint.getLongitude());
      // The provider is reloaded after the coordinates exist, then given the start point and the
      // manual speed, and currentPosition is rebuilt from the stored longitude and latitude.
      this.controller.reloadProvider();
      this.controller.pendingPosition = startPoint;
      this.controller.manualProvider.updatePosition(NavCanvas.getManualCoordinates(this.controller), CacheFiles.manualSpeed);
      this.controller.currentPosition = new MapPoint(NavCanvas.getManualCoordinates(this.controller).getLongitude(), NavCanvas.getManualCoordinates(this.controller).getLatitude());
    }
    else
    {
      drawMap(graphics);
    }
  }

  /**
   * Draws one full frame. Order matters because each later layer paints over the earlier ones:
   * background and status frame, map content, markers, overlay boxes, the position arrow and
   * finally status messages. An exception in the main block is logged and the busy state is still
   * cleared.
   */
  private void drawMap(Graphics graphics)
  {
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // viewActive means a raster MapView replaces the vector map this frame; activeView and
    // viewZoom then name that view and its level.
    boolean viewActive = false;
    MapView activeView = null;
    short viewZoom = -1;
    // The zoom-out level wins over the detail level when both are set; the view not in use
    // releases its tiles.
    if ((this.mapState.zoomOutLevel >= 0) || (this.mapState.detailLevel >= 0))
    {
      viewActive = true;
      if (this.mapState.zoomOutLevel >= 0)
      {
        NavCanvas.getDetailView(this.mapState).releaseTiles();
        activeView = NavCanvas.getZoomOutView(this.mapState);
        viewZoom = this.mapState.zoomOutLevel;
      }
      else
      {
        NavCanvas.getZoomOutView(this.mapState).releaseTiles();
        activeView = NavCanvas.getDetailView(this.mapState);
        viewZoom = this.mapState.detailLevel;
      }
    }
    // Both views are built lazily on the first frame, sized to this frame's clip, under the one
    // check on the zoom-out view.
    if (NavCanvas.getZoomOutView(this.mapState) == null)
    {
      NavCanvas.setZoomOutView(this.mapState, new MapView(AppConfig.getMapSource(), AppConfig.getZoomOutAtlasName(), clipWidth, clipHeight));
      NavCanvas.setDetailView(this.mapState, new MapView(AppConfig.getOverlaySource(), AppConfig.detailAtlasName, clipWidth, clipHeight));
    }
    // On the vector map, tiles are refreshed around the current position when loadTile reports
    // true, at a scale chosen from the speed bucket of updateSpeed.
    if ((!viewActive) && (this.controller.navState.tileManager.loadTile(this.controller.currentPosition, true)))
    {
      int tileScale = CacheFiles.getZoomLevel(CacheFiles.getSpeedBucket(this.controller.updateSpeed));
      this.controller.navState.tileManager.update(this.controller.currentPosition, tileScale, false);
    }
    // The status row height is measured once from the large bold proportional font and then kept
    // in the shared static.
    if (NavCanvas.statusRowHeight < 0)
      NavCanvas.statusRowHeight = Font.getFont(64, 1, 16).getHeight();
    // Settings flag 3 turns street labels on; a raster view switches it off again further down.
    boolean showLabels = CacheFiles.isFlagSet(AppConfig.settingsFlags, 3);
    setFullScreenMode(AppConfig.fullScreen);
    graphics.setClip(0, 0, getWidth(), getHeight());
    // Nothing is drawn without mapState's manual coordinates or when beginUpdate returns false.
    if (NavCanvas.getManualCoordinates(this.mapState) == null)
      return;
    if (!NavCanvas.beginUpdate(this.mapState))
      return;
    // Flag 5 clear means framed mode: a status panel of statusRows rows sits at the bottom and a
    // 3-pixel bevelled border surrounds the map.
    if (!CacheFiles.isFlagSet(AppConfig.settingsFlags, 5))
    {
      graphics.setColor(7118295);
      graphics.setStrokeStyle(0);
      graphics.fillRect(0, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows, getWidth(), getHeight());
      graphics.setColor(8421552);
      // Each row boundary, plus the bottom edge at row == statusRows, gets a three-line bevel, one
      // pixel per line.
      for (int row = 0; row <= NavCanvas.statusRows; row++)
      {
        graphics.setColor(11579616);
        graphics.drawLine(0, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight, getWidth(), getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight);
        graphics.setColor(8421552);
        graphics.drawLine(0, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight + 1, getWidth(), getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight + 1);
        graphics.setColor(3158112);
        graphics.drawLine(0, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight + 2, getWidth(), getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + row * NavCanvas.statusRowHeight + 2);
      }
      // Top edge, left and right edges, then dividers at one half and three quarters of the width
      // running from the top status row to the last row, each as three lines in the same colors.
      graphics.setColor(11579616);
      graphics.drawLine(0, 0, getWidth(), 0);
      graphics.setColor(8421552);
      graphics.drawLine(0, 1, getWidth(), 1);
      graphics.setColor(3158112);
      graphics.drawLine(0, 2, getWidth() + 2, 2);
      graphics.setColor(11579616);
      graphics.drawLine(0, 0, 0, getHeight());
      graphics.drawLine(getWidth() - 3, 0, getWidth() - 3, getHeight());
      graphics.drawLine(getWidth() / 2 - 2, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 2 - 2, getHeight() - NavCanvas.statusRowHeight);
      graphics.drawLine(getWidth() / 4 * 3 - 2, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 4 * 3 - 2, getHeight() - NavCanvas.statusRowHeight);
      graphics.setColor(8421552);
      graphics.drawLine(1, 0, 1, getHeight());
      graphics.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());
      graphics.drawLine(getWidth() / 2 - 1, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 2 - 1, getHeight() - NavCanvas.statusRowHeight);
      graphics.drawLine(getWidth() / 4 * 3 - 1, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 4 * 3 - 1, getHeight() - NavCanvas.statusRowHeight);
      graphics.setColor(3158112);
      graphics.drawLine(2, 0, 2, getHeight());
      graphics.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
      graphics.drawLine(getWidth() / 2, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 2, getHeight() - NavCanvas.statusRowHeight);
      graphics.drawLine(getWidth() / 4 * 3, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows + 4, getWidth() / 4 * 3, getHeight() - NavCanvas.statusRowHeight);
      // Status texts use baseline anchors: 68 is BASELINE|LEFT and 65 is BASELINE|HCENTER. A
      // failure anywhere here is logged and the map is still drawn.
      try
      {
        graphics.setColor(13959167);
        graphics.setFont(Font.getFont(64, 0, 8));
        String gpsText = null;
        if (this.controller.navState.gpsState == 0)
          gpsText = "Connecting";
        if (this.controller.navState.gpsState == 1)
          gpsText = "Fixed";
        if (this.controller.navState.gpsState == 2)
          gpsText = "Temp Unavail";
        if (this.controller.navState.gpsState == 3)
          gpsText = "Unavailable";
        graphics.drawString(gpsText, getWidth() / 6, getHeight() - NavCanvas.statusRowHeight * 3 / 2 + NavCanvas.statusTextOffset, 68);
        graphics.setFont(Font.getFont(64, 1, 0));
        // The controller's status text goes centered in the bottom row.
        graphics.drawString(this.controller.statusText, getWidth() / 2, getHeight() - NavCanvas.statusRowHeight / 2 + NavCanvas.statusTextOffset, 65);
        graphics.setFont(Font.getFont(64, 0, 0));
        long now = System.currentTimeMillis();
        this.calendar.setTime(new Date(now));
        // gpsSpeed is multiplied by 3600 in fixed point, made an integer and divided by 1000.
        // Example: a value of 10 gives 36000 and then 36 km/h.
        graphics.drawString(new StringBuffer().append(FixedMath.toInt(FixedMath.multiply(this.controller.gpsSpeed, FixedMath.fromInt(3600L))) / 1000L).append("km/h").toString(), getWidth() * 5 / 8, getHeight() - NavCanvas.statusRowHeight * 5 / 2 + NavCanvas.statusTextOffset, 65);
        // Calendar field 10 is HOUR (0 to 11), shown as 12 when it is 0; field 12 is MINUTE and
        // field 9 is AM_PM, where 0 means AM.
        int hour = this.calendar.get(10);
        if (hour == 0)
          hour = 12;
        int minute = this.calendar.get(12);
        String amPm;
        if (this.calendar.get(9) == 0)
          amPm = "AM";
        else
          amPm = "PM";
        graphics.drawString(new StringBuffer().append(" ").append(CacheFiles.padTwoDigits(hour)).append(":").append(CacheFiles.padTwoDigits(minute)).append(" ").append(amPm).toString(), getWidth() * 5 / 8, getHeight() - NavCanvas.statusRowHeight * 3 / 2 + NavCanvas.statusTextOffset, 65);
        // With distance left, the arrival time is drawn first and the calendar is then reused for
        // the trip duration, so these two steps cannot swap.
        if (this.controller.navState.remainingDistance > 0L)
        {
          // remainingTime is divided by 60 and added to the minute field. Example: 10:05 with 1500
          // left gives minute 5 + 25 = 30, shown as 10:30.
          this.calendar.set(12, (int)(this.calendar.get(12) + this.controller.navState.remainingTime / 60L));
          graphics.drawString(CacheFiles.formatTime(this.calendar), getWidth() * 7 / 8, getHeight() - NavCanvas.statusRowHeight * 3 / 2 + NavCanvas.statusTextOffset, 65);
          // Hour and second are cleared and the minute field is set to the whole remaining
          // minutes, so formatShortTime sees only the duration.
          this.calendar.set(10, 0);
          this.calendar.set(13, 0);
          this.calendar.set(12, (int)(this.controller.navState.remainingTime / 60L));
          graphics.drawString(CacheFiles.formatShortTime(this.calendar), getWidth() * 7 / 8, getHeight() - NavCanvas.statusRowHeight * 5 / 2 + NavCanvas.statusTextOffset, 65);
          graphics.setFont(Font.getFont(64, 1, 16));
          // The distance to the next action is cut down to a multiple of 10 by integer division;
          // 137 shows as 130 m.
          graphics.drawString(new StringBuffer().append(" ").append(this.controller.navState.nextActionDistance / 10 * 10).append(" m").toString(), getWidth() / 4, getHeight() - NavCanvas.statusRowHeight * 5 / 2 + NavCanvas.statusTextOffset, 65);
        }
        else
        {
          // Without a route, dashes fill the same three places.
          graphics.drawString("--:--  m", getWidth() * 7 / 8, getHeight() - NavCanvas.statusRowHeight * 3 / 2 + NavCanvas.statusTextOffset, 65);
          graphics.drawString("--:--   ", getWidth() * 7 / 8, getHeight() - NavCanvas.statusRowHeight * 5 / 2 + NavCanvas.statusTextOffset, 65);
          graphics.setFont(Font.getFont(64, 1, 16));
          graphics.drawString(" -- m", getWidth() / 4, getHeight() - NavCanvas.statusRowHeight * 5 / 2 + NavCanvas.statusTextOffset, 65);
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception during frame drawing");
      }
    }
    try
    {
      // Flag 5 set is full-screen mode: the whole canvas is map. In 3D mode the viewport origin
      // moves to three quarters of the height instead of the middle.
      if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 5))
      {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (AppConfig.map3D)
          RouteRenderer.setViewport(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, (int)(getHeight() * 0.75D));
        else
          RouteRenderer.setViewport(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
        graphics.setColor(16769216);
        graphics.fillRect(0, 0, getWidth(), getHeight());
      }
      else
      {
        // In framed mode the clip leaves out the 3-pixel border and the status rows, and the
        // viewport's limits shrink to match while its origin stays at the screen center.
        graphics.setClip(3, 3, getWidth() - 6, getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows - 3);
        RouteRenderer.setViewport(-getWidth() / 2 + 3, -getHeight() / 2 + NavCanvas.statusRowHeight * NavCanvas.statusRows + 2, getWidth() / 2 - 3, getHeight() / 2 - 3, getWidth() / 2, getHeight() / 2);
        graphics.setColor(16769216);
        graphics.fillRect(0, 0, getWidth(), getHeight() - NavCanvas.statusRowHeight * NavCanvas.statusRows);
      }
      int rotation;
      // Rotate-map mode follows the current segment's heading. Without a segment the projection
      // keeps its present rotation, and with rotation off the value is 0.
      if (AppConfig.rotateMap)
      {
        if (this.controller.navState.currentSegment == null)
        {
          rotation = MapProjection.getRotation();
        }
        else
        {
          // Turn towards the road heading by at most 20 degrees per frame
          int roadHeading = CacheFiles.normalizeDegrees(-90 + this.controller.navState.currentSegment.getBearing() + 180 * (this.controller.navState.travelDirection - 1));
          // Differences of 180 or more turn the map the negative way and smaller ones the positive
          // way; within 20 degrees of the target on either side it snaps. Example: road 100 and
          // rotation 50 give difference 50 and rotation 70 this frame, while a difference of 350
          // snaps straight to 100.
          int difference = CacheFiles.normalizeDegrees(roadHeading - MapProjection.getRotation());
          if (difference >= 180)
          {
            if (difference < 340)
              rotation = MapProjection.getRotation() - 20;
            else
              rotation = roadHeading;
          }
          else if (difference < 20)
            rotation = roadHeading;
          else
            rotation = MapProjection.getRotation() + 20;
        }
      }
      else
        rotation = 0;
      // The user's pound/star offset is added, but a raster view is always drawn unrotated.
      rotation += this.headingOffset;
      if (viewActive)
        rotation = 0;
      // offsetY is 0 only for the flat vector map; 3D mode and raster views use -8.
      if ((!AppConfig.map3D) && (!viewActive))
        this.offsetY = 0;
      else
        this.offsetY = -8;
      MapProjection.setMatrix(this.offsetY, CacheFiles.normalizeDegrees(rotation));
      MapPoint center;
      // With a current segment the map centers on the position projected onto that segment, which
      // is why a marker is drawn later when the two differ.
      if (this.controller.navState.currentSegment != null)
        center = this.controller.navState.currentSegment.projectPoint(this.controller.currentPosition);
      else
        center = this.controller.currentPosition;
      this.controller.navState.lastPosition = new MapPoint(this.controller.currentPosition);
      // scale stays -1 on a raster view. On the vector map it is the speed-derived zoom level,
      // used both by setViewport and by every drawLink and polygon call below.
      int scale = -1;
      if (!viewActive)
      {
        MapProjection.setOrigin(center.x, center.y, 100L);
                scale = CacheFiles.getZoomLevel(CacheFiles.getSpeedBucket(this.controller.updateSpeed));
        MapProjection.setViewport(0, 0, scale);
      }
      // The label threshold restarts at 10 each frame and is raised once the four label slots
      // fill.
      NavCanvas.setMinLabelWeight(this.controller, 10);
      boolean needLookup = false;
      boolean drawLinks = false;
      boolean viewDrawn = false;
      // A raster view is centered and painted, then the projection is configured from its layer so
      // the vector overlays line up with it. Above level 14 links are drawn on top; at 14 or below
      // the calculated route line is drawn instead when one exists.
      if (viewActive)
      {
        activeView.setCenter(center);
        activeView.zoom = viewZoom;
        activeView.paint(graphics);
        MapProjection.configure(center, activeView.map.layer);
        showLabels = false;
        viewDrawn = true;
        if (viewZoom > 14)
          drawLinks = true;
        else if (this.mapState.navState.calculatedRoute != null)
          RouteRenderer.drawRouteLine(graphics, this.mapState.navState.calculatedRoute);
      }
      // Vector drawing runs on the plain map and, as links only, over a raster view above level
      // 14.
      if ((!viewDrawn) || (drawLinks))
      {
        // The four label slots are cleared so no street from an earlier frame is labelled.
        for (int slot = 0; slot < 4; slot++)
          NavCanvas.getLabelSlots(this.controller)[slot] = null;
        // The extra last pass draws the top bucket's restricted segments above the rest
        for (int pass = 0; pass < TileManager.BUCKET_COUNT + 1; pass++)
        {
          // Passes 0 to BUCKET_COUNT-1 read their own bucket, and the extra pass repeats the last
          // one. Example with 4 buckets: passes 0, 1, 2, 3, 4 read buckets 0, 1, 2, 3, 3.
          int bucket;
          if (pass == TileManager.BUCKET_COUNT)
            bucket = pass - 1;
          else
            bucket = pass;
          this.street = this.controller.navState.tileManager.buckets[bucket];
          while (this.street != null)
          {
            int bestWeight = 0;
            Segment bestSegment = null;
            int totalWeight = 0;
            // Streets of an area class are drawn as a filled polygon in ordinary passes when no
            // raster view was painted, and skipped in the extra pass. They never take part in
            // labelling.
            if (AppConfig.areaClasses[this.street.roadClass])
            {
              if (pass != TileManager.BUCKET_COUNT)
              {
                if (!viewDrawn)
                  RouteRenderer.drawChainPolygon(graphics, this.street, scale);
              }
              this.street = this.street.next;
              continue;
            }
            for (Segment segment = this.street.firstSegment; segment != null; segment = segment.next)
            {
              // In links-only mode each segment with a non-negative access penalty is drawn, in
              // every pass. Otherwise earlier buckets draw all their segments, the last bucket
              // draws those with a negative penalty, and the extra pass draws the remaining ones
              // on top.
              if ((segment.accessPenalty >= 0) && (drawLinks))
                RouteRenderer.drawLink(this, graphics, segment, scale);
              else if ((!viewDrawn) && ((pass < TileManager.BUCKET_COUNT - 1) || ((pass == TileManager.BUCKET_COUNT - 1) && (segment.accessPenalty < 0)) || ((pass == TileManager.BUCKET_COUNT) && (segment.accessPenalty >= 0))))
              {
                int drawn = RouteRenderer.drawLink(this, graphics, segment, scale);
                if (showLabels)
                {
                  // Weight = drawLink's result × (100 + road class weight). Example: 12 with a
                  // class weight of 20 gives 1440. The street's total and its heaviest segment are
                  // tracked, and the heaviest segment becomes the label target.
                  int weight = drawn * (100 + AppConfig.roadWeights[segment.street.roadClass]);
                  totalWeight += weight;
                  if (weight > bestWeight)
                  {
                    bestWeight = weight;
                    bestSegment = segment;
                  }
                }
              }
            }
            // The cursor advances before the slot logic, which only uses the locals gathered for
            // this street.
            this.street = this.street.next;
            // Keep the four most visible streets, heaviest first, for labelling
            if ((showLabels) && (totalWeight > NavCanvas.getMinLabelWeight(this.controller)) && (bestSegment != null))
            {
              // A street without cached details forces a name lookup after all passes.
              Slot newSlot = new Slot();
              newSlot.target = bestSegment;
              newSlot.weight = totalWeight;
              if (newSlot.target.street.details == null)
                needLookup = true;
              // Slots stay sorted by weight, highest first, and are filled from slot 0 with no
              // gaps. A new entry takes the first empty slot or goes before the first lighter one,
              // pushing the rest down and dropping the old slot 3. Example: 500, 300, empty, empty
              // plus 400 becomes 500, 400, 300, empty.
              for (int slot = 0; slot < 4; slot++)
              {
                if (NavCanvas.getLabelSlots(this.controller)[slot] == null)
                {
                  NavCanvas.getLabelSlots(this.controller)[slot] = newSlot;
                  break;
                }
                if (NavCanvas.getLabelSlots(this.controller)[slot].weight < totalWeight)
                {
                  for (int shift = 3; shift > slot; shift--)
                    NavCanvas.getLabelSlots(this.controller)[shift] = NavCanvas.getLabelSlots(this.controller)[(shift - 1)];
                  NavCanvas.getLabelSlots(this.controller)[slot] = newSlot;
                  // The first insertion that leaves slot 3 filled while the threshold is still 10
                  // raises the threshold to slot 3's weight, so lighter streets are rejected early
                  // for the rest of the frame.
                  if ((NavCanvas.getMinLabelWeight(this.controller) == 10) && (NavCanvas.getLabelSlots(this.controller)[3] != null))
                    NavCanvas.setMinLabelWeight(this.controller, NavCanvas.getLabelSlots(this.controller)[3].weight);
                  break;
                }
              }
            }
          }
        }
        // Names are fetched in one index query for every slotted street still lacking details,
        // with the way ids collected in an IntTree.
        if ((needLookup) && (showLabels))
        {
          RecordIndex recordIndex = new RecordIndex();
          StreetLocation query = new StreetLocation();
          IntTree wayIds = new IntTree();
          for (int slot = 0; slot < 4; slot++)
            if ((NavCanvas.getLabelSlots(this.controller)[slot] != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.details == null))
              wayIds.put(NavCanvas.getLabelSlots(this.controller)[slot].target.street.wayId, new Integer(NavCanvas.getLabelSlots(this.controller)[slot].target.street.wayId));
          // Each returned location is stored on every slotted street with the same wayId, so later
          // frames find the details cached and skip the lookup.
          IntTree results = recordIndex.queryByTree(query, query, AppConfig.getIndexFile(), wayIds, 0, 1, 1);
          Cursor cursor = results.iterator();
          while (cursor.hasNext())
          {
            StreetLocation location = (StreetLocation)cursor.next();
            for (int slot = 0; slot < 4; slot++)
              if ((NavCanvas.getLabelSlots(this.controller)[slot] != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.wayId == location.wayId))
                NavCanvas.getLabelSlots(this.controller)[slot].target.street.details = location;
          }
        }
        // Labels use the small plain proportional font.
        Font labelFont = Font.getFont(64, 0, 8);
        graphics.setFont(labelFont);
        if (showLabels)
        {
          // A label is drawn only when the slot has details with a name longer than one character
          // and no higher-ranked slot carries the same name. Slots before a filled slot are always
          // filled, so the inner loop reads them without a null check.
          for (int slot = 0; slot < 4; slot++)
            if ((NavCanvas.getLabelSlots(this.controller)[slot] != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.details != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.details.streetName != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.details.streetName.length() > 1))
            {
              boolean unique = true;
              for (int earlier = 0; earlier < slot; earlier++)
              {
                if ((NavCanvas.getLabelSlots(this.controller)[earlier].target.street.details != null) && (NavCanvas.getLabelSlots(this.controller)[earlier].target.street.details.streetName != null) && (NavCanvas.getLabelSlots(this.controller)[slot].target.street.details.streetName.equals(NavCanvas.getLabelSlots(this.controller)[earlier].target.street.details.streetName)))
                {
                  unique = false;
                  break;
                }
              }
              if (unique)
                RouteRenderer.drawStickLabel(graphics, NavCanvas.getLabelSlots(this.controller)[slot].target, labelFont);
            }
        }
        // Slots are cleared again so no Slot objects are kept between frames.
        for (int slot = 0; slot < 4; slot++)
          NavCanvas.getLabelSlots(this.controller)[slot] = null;
      }
      // Point-of-interest images are drawn on the vector map and on raster views above level 12.
      if ((!viewActive) || (viewZoom > 12))
        RouteRenderer.drawNodeImages(graphics, this.controller.navState.poiLoader);
      // The flag image marks the route end when both exist.
      if ((this.mapState.navState.routeEndPosition != null) && (NavCanvas.getFlagImage(this.mapState) != null))
        RouteRenderer.drawImageAt(graphics, NavCanvas.getFlagImage(this.mapState), this.mapState.navState.routeEndPosition);
      // Flag 7 adds a direction arrow toward the route end in the top-right corner, sized at 8% of
      // the clip width, with the straight-line distance under it (anchor 1|0x10 is HCENTER|TOP).
      // The angle subtracts the bearing from the map rotation, so the arrow turns with the map.
      if ((this.mapState.navState.routeEndPosition != null) && (CacheFiles.isFlagSet(AppConfig.settingsFlags, 7)))
      {
        RouteRenderer.drawArrowhead(graphics, (int)(clipWidth * 0.9D), (int)(clipHeight * 0.1D), (int)(clipWidth * 0.08D), (short)CacheFiles.normalizeDegrees((short)(-90 - this.mapState.navState.routeEndPosition.bearingTo(this.controller.currentPosition)) + rotation - 90), 7118295, 7118335);
        long distance = this.controller.navState.routeEndPosition.distanceTo(this.controller.currentPosition);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0);
        graphics.drawString(CacheFiles.formatDistance((long)(int)distance), (int)(clipWidth * 0.9D), (int)(clipHeight * 0.18D), 1 | 0x10);
      }
      try
      {
        // Flag 13 draws both waypoint lists, with a different marker argument for each. A failure
        // is logged so the rest of the frame still draws.
        if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 13))
        {
          if (this.mapState.navState.waypoints != null)
            RouteRenderer.drawMarkers(this.mapState.navState.waypoints, graphics, this.controller.bulletColors, NavCanvas.getBulletPixels(this.controller), NavCanvas.getBulletWidth(this.controller), NavCanvas.getBulletHeight(this.controller), NavCanvas.getBulletScale(), 1, NavCanvas.getLabelFontSize());
          if (this.mapState.navState.altWaypoints != null)
            RouteRenderer.drawMarkers(this.mapState.navState.altWaypoints, graphics, this.controller.bulletColors, NavCanvas.getBulletPixels(this.controller), NavCanvas.getBulletWidth(this.controller), NavCanvas.getBulletHeight(this.controller), NavCanvas.getBulletScale(), 2, NavCanvas.getLabelFontSize());
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception during wpt drawing");
      }
      try
      {
        // Flag 12 draws the recorded track, loading it on first use. Flag 11 draws a loaded track
        // when present, with a different last argument.
        if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 12))
        {
          if (this.mapState.navState.trackData == null)
            this.mapState.navState.loadTrack();
          RouteRenderer.drawTrack(this.mapState.navState.trackData, graphics, this.controller.bulletColors, NavCanvas.getBulletPixels(this.controller), NavCanvas.getBulletWidth(this.controller), NavCanvas.getBulletHeight(this.controller), NavCanvas.getBulletScale(), 0);
        }
        if ((CacheFiles.isFlagSet(AppConfig.settingsFlags, 11)) && (this.mapState.navState.loadedTrack != null))
          RouteRenderer.drawTrack(this.mapState.navState.loadedTrack, graphics, this.controller.bulletColors, NavCanvas.getBulletPixels(this.controller), NavCanvas.getBulletWidth(this.controller), NavCanvas.getBulletHeight(this.controller), NavCanvas.getBulletScale(), 2);
      }
      catch (Exception e)
      {
        System.out.println("Exception drawing tracks");
      }
      // The GPS state picks what is drawn in a bullet-sized region at the top right, four pixels
      // down. Its left edge sits the bullet width divided by the bullet scale in from the clip's
      // right side.
      RouteRenderer.drawRgbRegion(graphics, this.controller.bulletColors, NavCanvas.getBulletPixels(this.controller), NavCanvas.getBulletWidth(this.controller), NavCanvas.getBulletHeight(this.controller), NavCanvas.getBulletScale(), this.controller.navState.gpsState, graphics.getClipWidth() - NavCanvas.getBulletWidth(this.controller) / NavCanvas.getBulletScale(), 4);
      // In full-screen mode the skin's main layout draws the overlays when it exists, after its
      // clocks are updated; otherwise fixed boxes are drawn for the enabled settings flags.
      if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 5))
      {
        if (this.mapState.navState.skinLayout.main != null)
        {
          try
          {
            LayoutHelper.updateClocks(this.controller.navState);
            this.mapState.navState.skinLayout.main.paint(graphics, this.mapState.navState);
          }
          catch (Exception e)
          {
            System.out.println(new StringBuffer("Exception drawing custom layout ").append(e.getMessage()).toString());
          }
        }
        else
        {
          // Boxes use the bold label font measured in paint; widths come from the stored sample
          // widths plus padding.
          Font boxFont = Font.getFont(64, 1, NavCanvas.getLabelFontSize());
          graphics.setFont(boxFont);
          int height = boxFont.getHeight();
          int fillColor = 3757203;
          int borderColor = 6529758;
          // Flag 4 puts a speed box centered at the top, and flag 3 a status text box centered at
          // the bottom, sized to the text.
          if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 4))
            CacheFiles.drawLabeledBox(graphics, getWidth() / 2, 5, NavCanvas.getSpeedLabelWidth() + 8, height, CacheFiles.formatFixedSpeed(this.controller.gpsSpeed), fillColor, borderColor, 16777215, 0);
          if ((CacheFiles.isFlagSet(AppConfig.settingsFlags, 3)) && (this.controller.statusText != null) && (this.controller.statusText.length() > 0))
            CacheFiles.drawLabeledBox(graphics, getWidth() / 2, getHeight() - height - 5, boxFont.stringWidth(this.controller.statusText) + 8, height, this.controller.statusText, fillColor, borderColor, 16777215, 0);
          // Flag 9 puts a current time box in the top-left corner.
          if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 9))
          {
            long now = System.currentTimeMillis();
            this.calendar.setTime(new Date(now));
            graphics.setColor(13959167);
            CacheFiles.drawLabeledBox(graphics, 5 + NavCanvas.getTimeLabelWidth() / 2, 5, NavCanvas.getTimeLabelWidth() + 8, height, CacheFiles.formatTime(this.calendar), fillColor, borderColor, 16777215, 0);
          }
          // Route boxes appear only with a route end and distance left; flag 8 shows the distance
          // to the next action at the left middle.
          if ((this.controller.navState.routeEndPosition != null) && (this.controller.navState.remainingDistance > 0L))
          {
            if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 8))
            {
              long now = System.currentTimeMillis();
              this.calendar.setTime(new Date(now));
              graphics.setColor(13959167);
              CacheFiles.drawLabeledBox(graphics, 5 + NavCanvas.getDistanceLabelWidth() / 2, getHeight() / 2, NavCanvas.getDistanceLabelWidth() + 10, height, CacheFiles.formatDistance((long)this.controller.navState.nextActionDistance), fillColor, borderColor, 16777215, 0);
            }
            // The right-middle stack holds the duration (flag 6), the arrival time (flag 7) and
            // always the remaining distance, in that order. Example: with both flags set it has
            // three lines.
            boolean showArrival = CacheFiles.isFlagSet(AppConfig.settingsFlags, 7);
            boolean showDuration = CacheFiles.isFlagSet(AppConfig.settingsFlags, 6);
            int lineCount = 0;
            if (showArrival)
              lineCount++;
            if (showDuration)
              lineCount++;
            lineCount++;
            String[] lines = new String[lineCount];
            int line = 0;
            if (showDuration)
            {
              // For the duration, field 11 (HOUR_OF_DAY) and the seconds are cleared and the
              // minute field is set to the remaining minutes before formatting.
              this.calendar.set(11, 0);
              this.calendar.set(13, 0);
              this.calendar.set(12, (int)(this.controller.navState.remainingTime / 60L));
              line++;
              lines[0] = CacheFiles.formatShortTime(this.calendar);
            }
            if (showArrival)
            {
              long now = System.currentTimeMillis();
              // The calendar is reloaded with the current time before arrival is computed, since
              // the duration step has just overwritten it.
              this.calendar.setTime(new Date(now));
              this.calendar.set(12, (int)(this.calendar.get(12) + this.controller.navState.remainingTime / 60L));
              lines[(line++)] = CacheFiles.formatTime(this.calendar);
            }
            lines[(line++)] = CacheFiles.formatDistance(this.controller.navState.remainingDistance);
            if (line > 0)
            {
              // The flag image sits at the stack's left edge, offset 3 pixels, anchored at its
              // center (anchor 3 is HCENTER|VCENTER).
              CacheFiles.drawLabeledLines(graphics, getWidth() - NavCanvas.getTimeLabelWidth() / 2 - 5, getHeight() / 2, NavCanvas.getTimeLabelWidth() + 8, height, lines, fillColor, borderColor, 16777215, 0);
              if (NavCanvas.getFlagImage(this.mapState) != null)
                graphics.drawImage(NavCanvas.getFlagImage(this.mapState), 3 + getWidth() - NavCanvas.getTimeLabelWidth() - 5, 3 + getHeight() / 2, 3);
            }
          }
        }
      }
      // The position arrow is projected from the raw current position, not the map center, and
      // points along the heading relative to the map rotation. It is drawn after the overlays so
      // it stays on top.
      graphics.setColor(65280);
      graphics.setStrokeStyle(0);
      MapProjection projection = new MapProjection(this.controller.currentPosition.x, this.controller.currentPosition.y);
      projection.project();
      RouteRenderer.drawArrowhead(graphics, RouteRenderer.toScreenX(projection.screenX), RouteRenderer.toScreenY(projection.screenY), (int)(clipWidth * 0.08D), (short)CacheFiles.normalizeDegrees(90 - NavCanvas.getHeading(this.mapState) + rotation - 90), 65280, 1101840);
      // When snapping to a segment has moved the center away from the raw position, a cross inside
      // a 20-pixel circle is drawn at RouteRenderer.offsetX/offsetY.
      if (this.controller.currentPosition.key() != center.key())
      {
        graphics.setColor(255);
        graphics.drawLine(RouteRenderer.offsetX + 5, RouteRenderer.offsetY - 5, RouteRenderer.offsetX - 5, RouteRenderer.offsetY + 5);
        graphics.drawLine(RouteRenderer.offsetX - 5, RouteRenderer.offsetY - 5, RouteRenderer.offsetX + 5, RouteRenderer.offsetY + 5);
        graphics.drawArc(RouteRenderer.offsetX - 10, RouteRenderer.offsetY - 10, 20, 20, 0, 360);
      }
      // routeStatus 0 to 100 is a percentage of the calculation; values above 100 mean
      // instructions are being built.
      if (this.controller.routeStatus >= 0)
      {
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.setColor(8421600);
        if (this.controller.routeStatus <= 100)
          graphics.drawString(new StringBuffer().append("Calculating ").append(this.controller.routeStatus).append(" %").toString(), getWidth() / 2, 40, 65);
        else
          graphics.drawString("Creating instructions", getWidth() / 2, 20, 65);
      }
      // routeStatus -10 reports a failed calculation. The error code picks the text, and code 0 or
      // an unlisted code leaves it empty.
      if (this.controller.routeStatus == -10)
      {
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.setColor(8421552);
        String errorText = "";
        switch (this.controller.navState.errorCode)
        {
        case 0:
          break;
        case 1:
          errorText = "Out of Memory";
          break;
        case 2:
          errorText = "Start on island";
          break;
        case 3:
          errorText = "Destination on island";
          break;
        case 4:
          errorText = "No route found";
          break;
        case 5:
          errorText = "Start not found";
          break;
        case 6:
          errorText = "Destination not found";
          break;
        case 7:
          errorText = "No current segment";
          break;
        case 8:
          errorText = "No destination";
          break;
        case 9:
          errorText = "Exception";
          break;
        case 10:
          errorText = "No crossing on current road";
        }
        graphics.drawString("Follow the arrows", getWidth() / 2, 40, 65);
        graphics.drawString(errorText, getWidth() / 2, 50, 65);
      }
      // Missing map data takes the top message place ahead of a missing GPS setup, which is
      // gpsType -1.
      if (AppConfig.noMapData)
      {
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(8421552);
        graphics.drawString("No Map Data!!", getWidth() / 2, 20, 65);
      }
      else if (AppConfig.gpsType == -1)
      {
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(8421552);
        graphics.drawString("Define location in settings->GPS !!", getWidth() / 2, 20, 65);
      }
      // A positive lastGpsStatus is shown as a number below the center.
      if (this.controller.lastGpsStatus > 0)
        graphics.drawString(new StringBuffer().append("run : ").append(this.controller.lastGpsStatus).toString(), getWidth() / 2, getHeight() / 2 + 60, 65);
    }
    catch (Exception e)
    {
      System.out.println("Exception during draw");
      System.out.println(e.getMessage());
      e.printStackTrace();
      NavCanvas.clearBusy(this.mapState, false);
    }
    // Reached after each frame that got past beginUpdate, including one that threw an Exception.
    NavCanvas.clearBusy(this.mapState, false);
  }

  /**
   * Pushes a map point into the manual coordinates, marks them with status 2 and feeds them to the
   * manual provider at the current manual speed. Callers must use it only after paint has created
   * the coordinates.
   */
  public final void updateLocation(MapPoint point)
  {
    NavCanvas.getManualCoordinates(this.controller).setLatitude(point.getLatitude());
    NavCanvas.getManualCoordinates(this.controller).setLongitude(point.getLongitude());
    NavCanvas.getManualCoordinates(this.controller).status = 2;
    this.controller.manualProvider.updatePosition(NavCanvas.getManualCoordinates(this.controller), CacheFiles.manualSpeed);
  }

  /**
   * Only the x of the press is kept, for the swipe test in pointerReleased.
   */
  public final void pointerPressed(int x, int y)
  {
    if (NavCanvas.getManualCoordinates(this.controller) == null)
      return;
    this.controller.pressX = x;
  }

  /**
   * Example: a press at 200 and a release at 120 give 120 < 150, so the menu opens; a release at
   * 160 does not. pressX then returns to -1.
   */
  public final void pointerReleased(int x, int y)
  {
    if (NavCanvas.getManualCoordinates(this.controller) == null)
      return;
    // A swipe to the left opens the menu
    if (x < this.controller.pressX - 50)
    {
      this.controller.navState.notePosition = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
    }
    this.controller.pressX = -1;
  }

  /**
   * Game actions are handled first and the raw key code is then checked as well, so one key can
   * act in both switches.
   */
  protected final void keyPressed(int keyCode)
  {
    if (NavCanvas.getManualCoordinates(this.controller) == null)
      return;
    int gameAction = getGameAction(keyCode);
    // zoom is the speed-derived zoom level; dividing each step by it makes moves shorter at higher
    // values.
    this.zoom = CacheFiles.getZoomLevel(CacheFiles.getSpeedBucket(this.controller.updateSpeed));
    switch (gameAction)
    {
    case UP:
      // Up moves along the angle at rotation + 90 degrees, so the step direction follows the
      // current map rotation. Left and right use 95 and 85 degrees, and down is the reverse of up.
      this.controller.currentPosition.addX(CacheFiles.getCosine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 90)) / this.zoom);
      this.controller.currentPosition.addY(CacheFiles.getSine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 90)) / this.zoom);
      // The move time is recorded. On a zoom-out view above level 0 the view also pans, and the
      // position is taken from the view's new center instead.
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      if (this.mapState.zoomOutLevel > 0)
      {
        NavCanvas.getZoomOutView(this.mapState).panNorth();
        this.controller.currentPosition = TileMath.fromLatLon(NavCanvas.getZoomOutView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case LEFT:
      this.controller.currentPosition.addX(-CacheFiles.getSine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 95)) / this.zoom);
      this.controller.currentPosition.addY(CacheFiles.getCosine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 95)) / this.zoom);
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      if (this.mapState.zoomOutLevel > 0)
      {
        NavCanvas.getZoomOutView(this.mapState).panWest();
        this.controller.currentPosition = TileMath.fromLatLon(NavCanvas.getZoomOutView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case RIGHT:
      this.controller.currentPosition.addX(CacheFiles.getSine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 85)) / this.zoom);
      this.controller.currentPosition.addY(-CacheFiles.getCosine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 85)) / this.zoom);
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      if (this.mapState.zoomOutLevel > 0)
      {
        NavCanvas.getZoomOutView(this.mapState).panEast();
        this.controller.currentPosition = TileMath.fromLatLon(NavCanvas.getZoomOutView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case DOWN:
      this.controller.currentPosition.addX(-CacheFiles.getCosine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 90)) / this.zoom);
      this.controller.currentPosition.addY(-CacheFiles.getSine((short)CacheFiles.normalizeDegrees(MapProjection.getRotation() + 90)) / this.zoom);
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      if (this.mapState.zoomOutLevel > 0)
      {
        NavCanvas.getZoomOutView(this.mapState).panSouth();
        this.controller.currentPosition = TileMath.fromLatLon(NavCanvas.getZoomOutView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case FIRE:
      this.controller.navState.notePosition = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
      break;
    // GAME_A toggles the detail view. When it is on, its level is saved and switched off; when it
    // is off and a detail source exists, findLevel picks a level starting from the saved one at
    // the current position.
    case GAME_A:
      if (this.controller.detailLevel >= 0)
      {
        this.controller.lastDetailLevel = this.controller.detailLevel;
        this.controller.detailLevel = -1;
      }
      else if (NavCanvas.getDetailView(this.mapState).hasMapSource())
      {
        this.mapState.detailLevel = (short)NavCanvas.getDetailView(this.mapState).map.findLevel(this.controller.lastDetailLevel, true, TileMath.toLatLon(this.controller.currentPosition));
      }
      repaint();
      break;
    // GAME_B steps one way. On a detail view above level 0 it raises the level via findLevel; on
    // the vector map it lowers manualSpeed by a step. On the zoom-out view, a level of 11 or more
    // returns to the vector map at maximum manual speed, and a lower level is raised.
    case GAME_B:
      if (this.mapState.detailLevel > 0)
      {
        this.mapState.detailLevel = (short)NavCanvas.getDetailView(this.mapState).map.findLevel(++this.mapState.detailLevel, false, TileMath.toLatLon(this.controller.currentPosition));
      }
      else
      {
        if (this.mapState.zoomOutLevel < 0)
          CacheFiles.manualSpeed = CacheFiles.getPrevSpeedStep(CacheFiles.manualSpeed);
        if (this.mapState.zoomOutLevel > 0)
        {
          if (this.mapState.zoomOutLevel >= 11)
          {
            this.mapState.zoomOutLevel = -1;
            CacheFiles.manualSpeed = CacheFiles.getMaxSpeed();
          }
          else
          {
            this.mapState.zoomOutLevel = (short)NavCanvas.getZoomOutView(this.mapState).map.findLevel(++this.mapState.zoomOutLevel, false, TileMath.toLatLon(this.controller.currentPosition));
          }
        }
      }
      this.zoom <<= 1;
      updateLocation(this.controller.currentPosition);
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      break;
    case GAME_C:
      this.offsetY -= 1;
      repaint();
      break;
    // GAME_D steps the other way. On a detail view it lowers the level; otherwise manualSpeed goes
    // up a step. When zoom was 6 before this key and a zoom-out source exists, the zoom-out view
    // is entered at 11 or its level lowered, then adjusted by findLevel.
    case GAME_D:
      if (this.mapState.detailLevel >= 0)
      {
        this.mapState.detailLevel = (short)NavCanvas.getDetailView(this.mapState).map.findLevel(--this.mapState.detailLevel, true, TileMath.toLatLon(this.controller.currentPosition));
      }
      else
      {
        CacheFiles.manualSpeed = CacheFiles.getNextSpeedStep(CacheFiles.manualSpeed);
        if ((this.zoom == 6) && (NavCanvas.getZoomOutView(this.mapState).hasMapSource()))
        {
          if (this.mapState.zoomOutLevel < 0)
            this.mapState.zoomOutLevel = 11;
          else
            this.mapState.zoomOutLevel--;
          this.mapState.zoomOutLevel = (short)NavCanvas.getZoomOutView(this.mapState).map.findLevel(this.mapState.zoomOutLevel, true, TileMath.toLatLon(this.controller.currentPosition));
        }
      }
      NavCanvas.setLastManualMoveTime(this.controller, System.currentTimeMillis());
      updateLocation(this.controller.currentPosition);
      break;
    default:
      break;
    }
    switch (keyCode)
    {
    // Pound and star turn the map by 10 degrees through headingOffset and return at once.
    case KEY_POUND:
      this.headingOffset += 10;
      repaint();
      return;
    case KEY_STAR:
      this.headingOffset -= 10;
      repaint();
      return;
    // With gpsType 2, key 0 starts route calculation and sets routeStatus to 0 so the progress
    // text appears.
    case KEY_NUM0:
      if (AppConfig.gpsType == 2)
      {
        this.controller.navState.startRouteCalc();
        this.controller.routeStatus = 0;
      }
      break;
    case KEY_NUM1:
      return;
    default:
      break;
    }
  }
}
