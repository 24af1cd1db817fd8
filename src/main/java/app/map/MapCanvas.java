package app.map;

import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.IntTree;
import app.util.RecordIndex;
import app.util.RouteRenderer;
import app.util.Slot;
import app.util.TileMath;
import app.gps.nmea.Coordinates2;
import app.geo.MapView;
import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.StreetLocation;
import app.gps.track.TileManager;
import app.layout.LayoutHelper;
import math.fixed.FixedMath;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MapCanvas extends Canvas implements CommandListener
{
  private NavCanvas controller;
  private int zoom;
  private int offsetY;
  private int headingOffset;
  private Street currentSegment;
  private final Command menuCommand;
  private NavCanvas mapState;
  private Calendar calendar;

  public MapCanvas(NavCanvas controller, NavCanvas mapState)
  {
    this.controller = controller;
    this.zoom = 5;
    this.offsetY = 0;
    this.headingOffset = 0;
    this.currentSegment = null;
    this.menuCommand = new Command("Menu", 1, 1);
    this.mapState = null;
    this.calendar = Calendar.getInstance();
    addCommand(this.menuCommand);
    setCommandListener(this);
    this.mapState = mapState;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (NavCanvas.setProvider(this.controller) == null)
      return;
    if (command == this.menuCommand)
    {
      this.controller.navState.selectedPoint = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
    }
  }

  public final void paint(Graphics graphics)
  {
    if (!NavCanvas.installProvider(this.controller))
      return;
    if (NavCanvas.getFontSizeSetting() == -1)
    {
      // Pick the largest font whose speed label fits in a quarter of the screen
      String sample = "xxx km/h";
      Font font = Font.getFont(64, 0, 16);
      if (font.stringWidth(sample) < graphics.getClipWidth() / 4)
      {
        NavCanvas.setFontSize(16);
      }
      else
      {
        Font smallFont = Font.getFont(64, 0, 0);
        if (smallFont.stringWidth(sample) < graphics.getClipWidth() / 4)
        {
          NavCanvas.setFontSize(0);
        }
        else
        {
          NavCanvas.setFontSize(8);
        }
      }
      Font labelFont = Font.getFont(64, 0, NavCanvas.getFontSize());
      NavCanvas.setSpeedWidth(labelFont.stringWidth("999 km/h"));
      NavCanvas.setTimeWidth(labelFont.stringWidth("99:99 AM"));
      labelFont.stringWidth("2000 km");
      NavCanvas.setDistanceWidth(labelFont.stringWidth("100 km"));
    }
    if (NavCanvas.setProvider(this.controller) == null)
    {
      while (NavCanvas.isLoading(this.controller))
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
      }
      NavCanvas.setCoordinates(this.controller, new Coordinates2(FixedMath.parse("51.0289383"), FixedMath.parse("3.7098393"), FixedMath.fromInt(0L), FixedMath.fromInt(0L), FixedMath.fromInt(0L)));
      MapPoint startPoint = new MapPoint(AppConfig.x, AppConfig.y, (byte)0);
      NavCanvas.setProvider(this.controller).setLatitude(startPoint.getLatitude());
      NavCanvas.setProvider(this.controller).setLongitude(startPoint.getLongitude());
      this.controller.initialize();
      this.controller.pendingPosition = startPoint;
      this.controller.listeners.positionChanged(NavCanvas.setProvider(this.controller), CacheFiles.zoomStep);
      this.controller.currentPosition = new MapPoint(NavCanvas.setProvider(this.controller).getLongitude(), NavCanvas.setProvider(this.controller).getLatitude());
    }
    else
    {
      drawMap(graphics);
    }
  }

  private void drawMap(Graphics graphics)
  {
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    boolean viewActive = false;
    MapView activeView = null;
    short viewZoom = -1;
    if ((this.mapState.arrowDirection >= 0) || (this.mapState.nextTurn >= 0))
    {
      viewActive = true;
      if (this.mapState.arrowDirection >= 0)
      {
        NavCanvas.getTrackView(this.mapState).hide();
        activeView = NavCanvas.getMapView(this.mapState);
        viewZoom = this.mapState.arrowDirection;
      }
      else
      {
        NavCanvas.getMapView(this.mapState).hide();
        activeView = NavCanvas.getTrackView(this.mapState);
        viewZoom = this.mapState.nextTurn;
      }
    }
    if (NavCanvas.getMapView(this.mapState) == null)
    {
      NavCanvas.setMapView(this.mapState, new MapView(AppConfig.getMapSource(), AppConfig.getMap_label_cmdf(), clipWidth, clipHeight));
      NavCanvas.setTrackView(this.mapState, new MapView(AppConfig.getOverlaySource(), AppConfig.overlayLabels, clipWidth, clipHeight));
    }
    if ((!viewActive) && (this.controller.navState.tiles.needsUpdate(this.controller.currentPosition, true)))
    {
      int tileScale = CacheFiles.scaleOf(CacheFiles.levelOf(this.controller.zoomIndex));
      this.controller.navState.tiles.update(this.controller.currentPosition, tileScale, false);
    }
    if (NavCanvas.toErrorTo < 0)
      NavCanvas.toErrorTo = Font.getFont(64, 1, 16).getHeight();
    boolean showLabels = CacheFiles.isFlagSet(AppConfig.displayFlags, 3);
    setFullScreenMode(AppConfig.fullScreen);
    graphics.setClip(0, 0, getWidth(), getHeight());
    if (NavCanvas.setProvider(this.mapState) == null)
      return;
    if (!NavCanvas.isLocked(this.mapState))
      return;
    if (!CacheFiles.isFlagSet(AppConfig.displayFlags, 5))
    {
      graphics.setColor(7118295);
      graphics.setStrokeStyle(0);
      graphics.fillRect(0, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel, getWidth(), getHeight());
      graphics.setColor(8421552);
      for (int row = 0; row <= NavCanvas.zoomLevel; row++)
      {
        graphics.setColor(11579616);
        graphics.drawLine(0, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo, getWidth(), getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo);
        graphics.setColor(8421552);
        graphics.drawLine(0, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo + 1, getWidth(), getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo + 1);
        graphics.setColor(3158112);
        graphics.drawLine(0, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo + 2, getWidth(), getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + row * NavCanvas.toErrorTo + 2);
      }
      graphics.setColor(11579616);
      graphics.drawLine(0, 0, getWidth(), 0);
      graphics.setColor(8421552);
      graphics.drawLine(0, 1, getWidth(), 1);
      graphics.setColor(3158112);
      graphics.drawLine(0, 2, getWidth() + 2, 2);
      graphics.setColor(11579616);
      graphics.drawLine(0, 0, 0, getHeight());
      graphics.drawLine(getWidth() - 3, 0, getWidth() - 3, getHeight());
      graphics.drawLine(getWidth() / 2 - 2, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 2 - 2, getHeight() - NavCanvas.toErrorTo);
      graphics.drawLine(getWidth() / 4 * 3 - 2, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 4 * 3 - 2, getHeight() - NavCanvas.toErrorTo);
      graphics.setColor(8421552);
      graphics.drawLine(1, 0, 1, getHeight());
      graphics.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());
      graphics.drawLine(getWidth() / 2 - 1, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 2 - 1, getHeight() - NavCanvas.toErrorTo);
      graphics.drawLine(getWidth() / 4 * 3 - 1, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 4 * 3 - 1, getHeight() - NavCanvas.toErrorTo);
      graphics.setColor(3158112);
      graphics.drawLine(2, 0, 2, getHeight());
      graphics.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
      graphics.drawLine(getWidth() / 2, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 2, getHeight() - NavCanvas.toErrorTo);
      graphics.drawLine(getWidth() / 4 * 3, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel + 4, getWidth() / 4 * 3, getHeight() - NavCanvas.toErrorTo);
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
        graphics.drawString(gpsText, getWidth() / 6, getHeight() - NavCanvas.toErrorTo * 3 / 2 + NavCanvas.maxZoom, 68);
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.drawString(this.controller.statusText, getWidth() / 2, getHeight() - NavCanvas.toErrorTo / 2 + NavCanvas.maxZoom, 65);
        graphics.setFont(Font.getFont(64, 0, 0));
        long now = System.currentTimeMillis();
        this.calendar.setTime(new Date(now));
        graphics.drawString(new StringBuffer().append(FixedMath.toInt(FixedMath.multiply(this.controller.lastUpdateTime, FixedMath.fromInt(3600L))) / 1000L).append("km/h").toString(), getWidth() * 5 / 8, getHeight() - NavCanvas.toErrorTo * 5 / 2 + NavCanvas.maxZoom, 65);
        int hour = this.calendar.get(11);
        int minute = this.calendar.get(12);
        String amPm;
        if (this.calendar.get(9) == 0)
          amPm = "AM";
        else
          amPm = "PM";
        graphics.drawString(new StringBuffer().append(" ").append(CacheFiles.pad2(hour)).append(":").append(CacheFiles.pad2(minute)).append(" ").append(amPm).toString(), getWidth() * 5 / 8, getHeight() - NavCanvas.toErrorTo * 3 / 2 + NavCanvas.maxZoom, 65);
        if (this.controller.navState.visible > 0L)
        {
          this.calendar.set(12, (int)(this.calendar.get(12) + this.controller.navState.enabled / 60L));
          graphics.drawString(CacheFiles.formatTime(this.calendar), getWidth() * 7 / 8, getHeight() - NavCanvas.toErrorTo * 3 / 2 + NavCanvas.maxZoom, 65);
          this.calendar.set(10, 0);
          this.calendar.set(13, 0);
          this.calendar.set(12, (int)(this.controller.navState.enabled / 60L));
          graphics.drawString(CacheFiles.formatDuration(this.calendar), getWidth() * 7 / 8, getHeight() - NavCanvas.toErrorTo * 5 / 2 + NavCanvas.maxZoom, 65);
          graphics.setFont(Font.getFont(64, 1, 16));
          graphics.drawString(new StringBuffer().append(" ").append(this.controller.navState.iconIndex / 10 * 10).append(" m").toString(), getWidth() / 4, getHeight() - NavCanvas.toErrorTo * 5 / 2 + NavCanvas.maxZoom, 65);
        }
        else
        {
          graphics.drawString("--:--  m", getWidth() * 7 / 8, getHeight() - NavCanvas.toErrorTo * 3 / 2 + NavCanvas.maxZoom, 65);
          graphics.drawString("--:--   ", getWidth() * 7 / 8, getHeight() - NavCanvas.toErrorTo * 5 / 2 + NavCanvas.maxZoom, 65);
          graphics.setFont(Font.getFont(64, 1, 16));
          graphics.drawString(" -- m", getWidth() / 4, getHeight() - NavCanvas.toErrorTo * 5 / 2 + NavCanvas.maxZoom, 65);
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception during frame drawing");
      }
    }
    try
    {
      if (CacheFiles.isFlagSet(AppConfig.displayFlags, 5))
      {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (!AppConfig.centeredView)
          RouteRenderer.setClipArea(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, (int)(getHeight() * 0.75D));
        else
          RouteRenderer.setClipArea(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
        graphics.setColor(16769216);
        graphics.fillRect(0, 0, getWidth(), getHeight());
      }
      else
      {
        graphics.setClip(3, 3, getWidth() - 6, getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel - 3);
        RouteRenderer.setClipArea(-getWidth() / 2 + 3, -getHeight() / 2 + NavCanvas.toErrorTo * NavCanvas.zoomLevel + 2, getWidth() / 2 - 3, getHeight() / 2 - 3, getWidth() / 2, getHeight() / 2);
        graphics.setColor(16769216);
        graphics.fillRect(0, 0, getWidth(), getHeight() - NavCanvas.toErrorTo * NavCanvas.zoomLevel);
      }
      int rotation;
      if (AppConfig.rotateMap)
      {
        if (this.controller.navState.currentRoad == null)
        {
          rotation = MapProjection.getZone();
        }
        else
        {
          // Turn towards the road heading by at most 20 degrees per frame
          int roadHeading = CacheFiles.normalizeAngle(-90 + this.controller.navState.currentRoad.getHeading() + 180 * (this.controller.navState.travelDirection - 1));
          int difference = CacheFiles.normalizeAngle(roadHeading - MapProjection.getZone());
          if (difference >= 180)
          {
            if (difference < 340)
              rotation = MapProjection.getZone() - 20;
            else
              rotation = roadHeading;
          }
          else if (difference < 20)
            rotation = roadHeading;
          else
            rotation = MapProjection.getZone() + 20;
        }
      }
      else
        rotation = 0;
      if (viewActive)
        rotation = 0;
      if ((AppConfig.centeredView) && (!viewActive))
        this.offsetY = 0;
      else
        this.offsetY = -8;
      MapProjection.setMatrix(this.offsetY, CacheFiles.normalizeAngle(rotation));
      MapPoint center;
      if (this.controller.navState.currentRoad != null)
        center = this.controller.navState.currentRoad.snap(this.controller.currentPosition);
      else
        center = this.controller.currentPosition;
      this.controller.navState.target = new MapPoint(this.controller.currentPosition);
      int scale = -1;
      if (!viewActive)
      {
        MapProjection.setOrigin(center.x, center.y, 100L);
        this.controller.currentPosition.getLatitude();
        scale = CacheFiles.scaleOf(CacheFiles.levelOf(this.controller.zoomIndex));
        MapProjection.setViewport(0, 0, scale);
      }
      NavCanvas.setSelectedIndex(this.controller, 10);
      boolean needLookup = false;
      boolean drawLinks = false;
      boolean viewDrawn = false;
      if (viewActive)
      {
        activeView.setCenter(center);
        activeView.zoom = viewZoom;
        activeView.draw(graphics);
        MapProjection.configure(center, activeView.map.tileSource);
        showLabels = false;
        viewDrawn = true;
        if (viewZoom > 14)
          drawLinks = true;
        else if (this.mapState.navState.routeArrows != null)
          RouteRenderer.drawArrowChain(graphics, this.mapState.navState.routeArrows);
      }
      if ((!viewDrawn) || (drawLinks))
      {
        for (int slot = 0; slot < 4; slot++)
          NavCanvas.getSlots(this.controller)[slot] = null;
        // The extra last pass draws the top bucket's restricted segments above the rest
        for (int pass = 0; pass < TileManager.BUCKET_COUNT + 1; pass++)
        {
          int bucket;
          if (pass == TileManager.BUCKET_COUNT)
            bucket = pass - 1;
          else
            bucket = pass;
          this.currentSegment = this.controller.navState.tiles.buckets[bucket];
          while (this.currentSegment != null)
          {
            int bestWeight = 0;
            Segment bestSegment = null;
            int totalWeight = 0;
            if (AppConfig.areaClasses[this.currentSegment.roadClass])
            {
              if (pass != TileManager.BUCKET_COUNT)
              {
                if (!viewDrawn)
                  RouteRenderer.drawChainPolygon(graphics, this.currentSegment, scale);
                this.currentSegment = this.currentSegment.next;
              }
              continue;
            }
            for (Segment segment = this.currentSegment.firstSegment; segment != null; segment = segment.next)
            {
              if ((segment.accessPenalty >= 0) && (drawLinks))
                RouteRenderer.drawLink(this, graphics, segment, scale);
              else if ((!viewDrawn) && ((pass < TileManager.BUCKET_COUNT - 1) || ((pass == TileManager.BUCKET_COUNT - 1) && (segment.accessPenalty < 0)) || ((pass == TileManager.BUCKET_COUNT) && (segment.accessPenalty >= 0))))
              {
                int drawn = RouteRenderer.drawLink(this, graphics, segment, scale);
                if (showLabels)
                {
                  int weight = drawn * (100 + AppConfig.roadWeights[0][segment.street.roadClass]);
                  totalWeight += weight;
                  if (weight > bestWeight)
                  {
                    bestWeight = weight;
                    bestSegment = segment;
                  }
                }
              }
            }
            this.currentSegment = this.currentSegment.next;
            // Keep the four most visible streets, heaviest first, for labelling
            if ((showLabels) && (totalWeight > NavCanvas.getSelectedIndex(this.controller)) && (bestSegment != null))
            {
              Slot newSlot = new Slot();
              newSlot.target = bestSegment;
              newSlot.count = totalWeight;
              if (newSlot.target.street.details == null)
                needLookup = true;
              for (int slot = 0; slot < 4; slot++)
              {
                if (NavCanvas.getSlots(this.controller)[slot] == null)
                {
                  NavCanvas.getSlots(this.controller)[slot] = newSlot;
                  break;
                }
                if (NavCanvas.getSlots(this.controller)[slot].count < totalWeight)
                {
                  for (int shift = 3; shift > slot; shift--)
                    NavCanvas.getSlots(this.controller)[shift] = NavCanvas.getSlots(this.controller)[(shift - 1)];
                  NavCanvas.getSlots(this.controller)[slot] = newSlot;
                  if ((NavCanvas.getSelectedIndex(this.controller) == 10) && (NavCanvas.getSlots(this.controller)[3] != null))
                    NavCanvas.setSelectedIndex(this.controller, NavCanvas.getSlots(this.controller)[3].count);
                  break;
                }
              }
            }
          }
        }
        if ((needLookup) && (showLabels))
        {
          RecordIndex recordIndex = new RecordIndex();
          StreetLocation query = new StreetLocation();
          IntTree wayIds = new IntTree();
          for (int slot = 0; slot < 4; slot++)
            if ((NavCanvas.getSlots(this.controller)[slot] != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.details == null))
              wayIds.put(NavCanvas.getSlots(this.controller)[slot].target.street.wayId, new Integer(NavCanvas.getSlots(this.controller)[slot].target.street.wayId));
          IntTree results = recordIndex.queryByTree(query, query, AppConfig.getDatabase(), wayIds, 0, 1, 1);
          Cursor cursor = results.iterator();
          while (cursor.hasNext())
          {
            StreetLocation location = (StreetLocation)cursor.next();
            for (int slot = 0; slot < 4; slot++)
              if ((NavCanvas.getSlots(this.controller)[slot] != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.wayId == location.zoneId))
                NavCanvas.getSlots(this.controller)[slot].target.street.details = location;
          }
        }
        Font labelFont = Font.getFont(64, 0, 8);
        graphics.setFont(labelFont);
        if (showLabels)
        {
          for (int slot = 0; slot < 4; slot++)
            if ((NavCanvas.getSlots(this.controller)[slot] != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.details != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.details.streetName != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.details.streetName.length() > 1))
            {
              boolean unique = true;
              for (int earlier = 0; earlier < slot; earlier++)
              {
                if ((NavCanvas.getSlots(this.controller)[earlier].target.street.details != null) && (NavCanvas.getSlots(this.controller)[earlier].target.street.details.streetName != null) && (NavCanvas.getSlots(this.controller)[slot].target.street.details.streetName.equals(NavCanvas.getSlots(this.controller)[earlier].target.street.details.streetName)))
                {
                  unique = false;
                  break;
                }
              }
              if (unique)
                RouteRenderer.drawStickLabel(graphics, NavCanvas.getSlots(this.controller)[slot].target, labelFont);
            }
        }
        for (int slot = 0; slot < 4; slot++)
          NavCanvas.getSlots(this.controller)[slot] = null;
      }
      if ((!viewActive) || (viewZoom > 12))
        RouteRenderer.drawNodeImages(graphics, this.controller.navState.locationHandler);
      if ((this.mapState.navState.destination != null) && (NavCanvas.getImage(this.mapState) != null))
        RouteRenderer.drawImageAt(graphics, NavCanvas.getImage(this.mapState), this.mapState.navState.destination);
      if ((this.mapState.navState.destination != null) && (CacheFiles.isFlagSet(AppConfig.displayFlags, 7)))
      {
        RouteRenderer.drawArrowhead(graphics, (int)(clipWidth * 0.9D), (int)(clipHeight * 0.1D), (int)(clipWidth * 0.08D), (short)CacheFiles.normalizeAngle((short)(-90 - this.mapState.navState.destination.bearingTo(this.controller.currentPosition)) + rotation - 90), 7118295, 7118335);
        long distance = this.controller.navState.destination.distanceTo(this.controller.currentPosition);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0);
        graphics.drawString(CacheFiles.formatDistance((long)(int)distance), (int)(clipWidth * 0.9D), (int)(clipHeight * 0.18D), 1 | 0x10);
      }
      try
      {
        if (CacheFiles.isFlagSet(AppConfig.displayFlags, 13))
        {
          if (this.mapState.navState.gpsAnimator != null)
            RouteRenderer.drawMarkers(this.mapState.navState.gpsAnimator, graphics, this.controller.overlay, NavCanvas.getMapLeft(this.controller), NavCanvas.getMapTop(this.controller), NavCanvas.getMapScale(this.controller), NavCanvas.getMapHeight(), 1, NavCanvas.getFontSize());
          if (this.mapState.navState.startNodeAnimator != null)
            RouteRenderer.drawMarkers(this.mapState.navState.startNodeAnimator, graphics, this.controller.overlay, NavCanvas.getMapLeft(this.controller), NavCanvas.getMapTop(this.controller), NavCanvas.getMapScale(this.controller), NavCanvas.getMapHeight(), 2, NavCanvas.getFontSize());
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception during wpt drawing");
      }
      try
      {
        if (CacheFiles.isFlagSet(AppConfig.displayFlags, 12))
        {
          if (this.mapState.navState.currentTrack == null)
            this.mapState.navState.loadTracks();
          RouteRenderer.drawTrack(this.mapState.navState.currentTrack, graphics, this.controller.overlay, NavCanvas.getMapLeft(this.controller), NavCanvas.getMapTop(this.controller), NavCanvas.getMapScale(this.controller), NavCanvas.getMapHeight(), 0);
        }
        if ((CacheFiles.isFlagSet(AppConfig.displayFlags, 11)) && (this.mapState.navState.loadedTrack != null))
          RouteRenderer.drawTrack(this.mapState.navState.loadedTrack, graphics, this.controller.overlay, NavCanvas.getMapLeft(this.controller), NavCanvas.getMapTop(this.controller), NavCanvas.getMapScale(this.controller), NavCanvas.getMapHeight(), 2);
      }
      catch (Exception e)
      {
        System.out.println("Exception drawing tracks");
      }
      RouteRenderer.drawRgbRegion(graphics, this.controller.overlay, NavCanvas.getMapLeft(this.controller), NavCanvas.getMapTop(this.controller), NavCanvas.getMapScale(this.controller), NavCanvas.getMapHeight(), this.controller.navState.gpsState, graphics.getClipWidth() - NavCanvas.getMapTop(this.controller) / NavCanvas.getMapHeight(), 4);
      if (CacheFiles.isFlagSet(AppConfig.displayFlags, 5))
      {
        if (this.mapState.navState.layoutConfig.customLayout != null)
        {
          try
          {
            LayoutHelper.apply(this.controller.navState);
            this.mapState.navState.layoutConfig.customLayout.paint(graphics, this.mapState.navState);
          }
          catch (Exception e)
          {
            System.out.println(new StringBuffer("Exception drawing custom layout ").append(e.getMessage()).toString());
          }
        }
        else
        {
          Font boxFont = Font.getFont(64, 1, NavCanvas.getFontSize());
          graphics.setFont(boxFont);
          int height = boxFont.getHeight();
          int fillColor = 3757203;
          int borderColor = 6529758;
          if (CacheFiles.isFlagSet(AppConfig.displayFlags, 4))
            CacheFiles.drawLabeledBox(graphics, getWidth() / 2, 5, NavCanvas.getFontSizeSetting() + 8, height, CacheFiles.formatSpeed(this.controller.lastUpdateTime), fillColor, borderColor, 16777215, 0);
          if ((CacheFiles.isFlagSet(AppConfig.displayFlags, 3)) && (this.controller.statusText != null) && (this.controller.statusText.length() > 0))
            CacheFiles.drawLabeledBox(graphics, getWidth() / 2, getHeight() - height - 5, boxFont.stringWidth(this.controller.statusText) + 8, height, this.controller.statusText, fillColor, borderColor, 16777215, 0);
          if (CacheFiles.isFlagSet(AppConfig.displayFlags, 9))
          {
            long now = System.currentTimeMillis();
            this.calendar.setTime(new Date(now));
            graphics.setColor(13959167);
            CacheFiles.drawLabeledBox(graphics, 5 + NavCanvas.getTimeWidth() / 2, 5, NavCanvas.getTimeWidth() + 8, height, CacheFiles.formatTime(this.calendar), fillColor, borderColor, 16777215, 0);
          }
          if ((this.controller.navState.destination != null) && (this.controller.navState.visible > 0L))
          {
            if (CacheFiles.isFlagSet(AppConfig.displayFlags, 8))
            {
              long now = System.currentTimeMillis();
              this.calendar.setTime(new Date(now));
              graphics.setColor(13959167);
              CacheFiles.drawLabeledBox(graphics, 5 + NavCanvas.getCurrentHeading() / 2, getHeight() / 2, NavCanvas.getCurrentHeading() + 10, height, CacheFiles.formatDistance((long)this.controller.navState.iconIndex), fillColor, borderColor, 16777215, 0);
            }
            boolean showArrival = CacheFiles.isFlagSet(AppConfig.displayFlags, 7);
            boolean showDuration = CacheFiles.isFlagSet(AppConfig.displayFlags, 6);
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
              this.calendar.set(11, 0);
              this.calendar.set(13, 0);
              this.calendar.set(12, (int)(this.controller.navState.enabled / 60L));
              line++;
              lines[0] = CacheFiles.formatDuration(this.calendar);
            }
            if (showArrival)
            {
              long now = System.currentTimeMillis();
              this.calendar.setTime(new Date(now));
              this.calendar.set(12, (int)(this.calendar.get(12) + this.controller.navState.enabled / 60L));
              lines[(line++)] = CacheFiles.formatTime(this.calendar);
            }
            lines[(line++)] = CacheFiles.formatDistance(this.controller.navState.visible);
            if (line > 0)
            {
              CacheFiles.drawLabeledLines(graphics, getWidth() - NavCanvas.getTimeWidth() / 2 - 5, getHeight() / 2, NavCanvas.getTimeWidth() + 8, height, lines, fillColor, borderColor, 16777215, 0);
              if (NavCanvas.getImage(this.mapState) != null)
                graphics.drawImage(NavCanvas.getImage(this.mapState), 3 + getWidth() - NavCanvas.getTimeWidth() - 5, 3 + getHeight() / 2, 3);
            }
          }
        }
      }
      graphics.setColor(65280);
      graphics.setStrokeStyle(0);
      MapProjection projection = new MapProjection(this.controller.currentPosition.x, this.controller.currentPosition.y);
      projection.project();
      RouteRenderer.drawArrowhead(graphics, RouteRenderer.toScreenX(projection.screenX), RouteRenderer.toScreenY(projection.screenY), (int)(clipWidth * 0.08D), (short)CacheFiles.normalizeAngle(90 - NavCanvas.getMapHeightB(this.mapState) + rotation - 90), 65280, 1101840);
      if (this.controller.currentPosition.getTileId() != center.getTileId())
      {
        graphics.setColor(255);
        graphics.drawLine(RouteRenderer.offsetX + 5, RouteRenderer.offsetY - 5, RouteRenderer.offsetX - 5, RouteRenderer.offsetY + 5);
        graphics.drawLine(RouteRenderer.offsetX - 5, RouteRenderer.offsetY - 5, RouteRenderer.offsetX + 5, RouteRenderer.offsetY + 5);
        graphics.drawArc(RouteRenderer.offsetX - 10, RouteRenderer.offsetY - 10, 20, 20, 0, 360);
      }
      if (this.controller.gpsStatus >= 0)
      {
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.setColor(8421600);
        if (this.controller.gpsStatus <= 100)
          graphics.drawString(new StringBuffer().append("Calculating ").append(this.controller.gpsStatus).append(" %").toString(), getWidth() / 2, 40, 65);
        else
          graphics.drawString("Creating instructions", getWidth() / 2, 20, 65);
      }
      if (this.controller.gpsStatus == -10)
      {
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.setColor(8421552);
        String errorText = "";
        switch (this.controller.navState.routeError)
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
      if (AppConfig.noMapData)
      {
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(8421552);
        graphics.drawString("No Map Data!!", getWidth() / 2, 20, 65);
      }
      else if (AppConfig.gpsMode == -1)
      {
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(8421552);
        graphics.drawString("Define location in settings->GPS !!", getWidth() / 2, 20, 65);
      }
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
    NavCanvas.clearBusy(this.mapState, false);
  }

  public final void updateLocation(MapPoint point)
  {
    NavCanvas.setProvider(this.controller).setLatitude(point.getLatitude());
    NavCanvas.setProvider(this.controller).setLongitude(point.getLongitude());
    NavCanvas.setProvider(this.controller).status = 2;
    this.controller.listeners.positionChanged(NavCanvas.setProvider(this.controller), CacheFiles.zoomStep);
  }

  public final void pointerPressed(int x, int y)
  {
    if (NavCanvas.setProvider(this.controller) == null)
      return;
    this.controller.lastSegmentIndex = x;
  }

  public final void pointerReleased(int x, int y)
  {
    if (NavCanvas.setProvider(this.controller) == null)
      return;
    // A swipe to the left opens the menu
    if (x < this.controller.lastSegmentIndex - 50)
    {
      this.controller.navState.selectedPoint = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
    }
    this.controller.lastSegmentIndex = -1;
  }

  protected final void keyPressed(int keyCode)
  {
    if (NavCanvas.setProvider(this.controller) == null)
      return;
    int gameAction = getGameAction(keyCode);
    this.zoom = CacheFiles.scaleOf(CacheFiles.levelOf(this.controller.zoomIndex));
    switch (gameAction)
    {
    case 1:
      this.controller.currentPosition.moveX(CacheFiles.cos((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 90)) / this.zoom);
      this.controller.currentPosition.moveY(CacheFiles.sin((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 90)) / this.zoom);
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      if (this.mapState.arrowDirection > 0)
      {
        NavCanvas.getMapView(this.mapState).panNorth();
        this.controller.currentPosition = TileMath.toLatLon(NavCanvas.getMapView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case 2:
      this.controller.currentPosition.moveX(CacheFiles.sin((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 85)) / this.zoom);
      this.controller.currentPosition.moveY(-CacheFiles.cos((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 85)) / this.zoom);
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      if (this.mapState.arrowDirection > 0)
      {
        NavCanvas.getMapView(this.mapState).panWest();
        this.controller.currentPosition = TileMath.toLatLon(NavCanvas.getMapView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case 5:
      this.controller.currentPosition.moveX(-CacheFiles.sin((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 95)) / this.zoom);
      this.controller.currentPosition.moveY(CacheFiles.cos((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 95)) / this.zoom);
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      if (this.mapState.arrowDirection > 0)
      {
        NavCanvas.getMapView(this.mapState).panEast();
        this.controller.currentPosition = TileMath.toLatLon(NavCanvas.getMapView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case 6:
      this.controller.currentPosition.moveX(-CacheFiles.cos((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 90)) / this.zoom);
      this.controller.currentPosition.moveY(-CacheFiles.sin((short)CacheFiles.normalizeAngle(MapProjection.getZone() + 90)) / this.zoom);
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      if (this.mapState.arrowDirection > 0)
      {
        NavCanvas.getMapView(this.mapState).panSouth();
        this.controller.currentPosition = TileMath.toLatLon(NavCanvas.getMapView(this.mapState).center);
      }
      updateLocation(this.controller.currentPosition);
      break;
    case 8:
      this.controller.navState.selectedPoint = this.controller.currentPosition;
      this.controller.navState.showMenu(0);
      break;
    case 9:
      if (this.controller.nextTurn >= 0)
      {
        this.controller.iconIndex = this.controller.nextTurn;
        this.controller.nextTurn = -1;
      }
      else if (NavCanvas.getTrackView(this.mapState).hasMapSource())
      {
        this.mapState.nextTurn = (short)NavCanvas.getTrackView(this.mapState).map.nextAvailable(this.controller.iconIndex, true, TileMath.fromLatLon(this.controller.currentPosition));
      }
      repaint();
      break;
    case 10:
      if (this.mapState.nextTurn > 0)
      {
        this.mapState.nextTurn = (short)NavCanvas.getTrackView(this.mapState).map.nextAvailable(++this.mapState.nextTurn, false, TileMath.fromLatLon(this.controller.currentPosition));
      }
      else
      {
        if (this.mapState.arrowDirection < 0)
          CacheFiles.zoomStep = CacheFiles.zoomIn(CacheFiles.zoomStep);
        if (this.mapState.arrowDirection > 0)
        {
          if (this.mapState.arrowDirection >= 11)
          {
            this.mapState.arrowDirection = -1;
            CacheFiles.zoomStep = CacheFiles.defaultZoom();
          }
          else
          {
            this.mapState.arrowDirection = (short)NavCanvas.getMapView(this.mapState).map.nextAvailable(++this.mapState.arrowDirection, false, TileMath.fromLatLon(this.controller.currentPosition));
          }
        }
      }
      this.zoom <<= 1;
      updateLocation(this.controller.currentPosition);
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      break;
    case 11:
      this.offsetY -= 1;
      repaint();
      break;
    case 12:
      if (this.mapState.nextTurn >= 0)
      {
        this.mapState.nextTurn = (short)NavCanvas.getTrackView(this.mapState).map.nextAvailable(--this.mapState.nextTurn, true, TileMath.fromLatLon(this.controller.currentPosition));
      }
      else
      {
        CacheFiles.zoomStep = CacheFiles.zoomOut(CacheFiles.zoomStep);
        if ((this.zoom == 6) && (NavCanvas.getMapView(this.mapState).hasMapSource()))
        {
          if (this.mapState.arrowDirection < 0)
            this.mapState.arrowDirection = 11;
          else
            this.mapState.arrowDirection--;
          this.mapState.arrowDirection = (short)NavCanvas.getMapView(this.mapState).map.nextAvailable(this.mapState.arrowDirection, true, TileMath.fromLatLon(this.controller.currentPosition));
        }
      }
      NavCanvas.setLastKeyTime(this.controller, System.currentTimeMillis());
      updateLocation(this.controller.currentPosition);
      break;
    default:
      break;
    }
    switch (keyCode)
    {
    case 35:
      this.headingOffset += 10;
      repaint();
      return;
    case 42:
      this.headingOffset -= 10;
      repaint();
      return;
    case 48:
      if (AppConfig.gpsMode == 2)
      {
        this.controller.navState.reloadRoute();
        this.controller.gpsStatus = 0;
      }
      break;
    case 49:
      return;
    default:
      break;
    }
  }
}
