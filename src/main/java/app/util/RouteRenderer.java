/*
 * Draws map content onto an LCDUI Graphics: routing trails, logged tracks, waypoint markers, POI
 * icons with labels, street stick labels, arrowheads, filled area polygons, and road links with
 * their fills, outlines, direction ticks and junction joints. Almost every routine loads a map
 * position into one of four shared static MapProjection buffers and calls project or
 * projectLinear. It tests the projected point against a clip rectangle, then adds offsetX and
 * turns y into offsetY minus y to get pixels. The clip rectangle and offsets are static state set
 * by setViewport; until it runs they default to a ±100 box and offsets of -1. Because the scratch
 * buffers are shared, the methods are not reentrant: helpers such as drawLinkEndChain overwrite
 * points their caller projected. Link drawing clips segments in place with 10-bit fixed-point
 * arithmetic and fills each road quad as two triangles.
 */
package app.util;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.PoiLoader;
import app.gps.track.PoiRecord;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.TrackLogger;
import app.gps.track.Waypoint;
import app.route.RouteNode;
import app.ui.AppConfig;
import geometry.triangle.PolygonFiller;

/**
 * Zoom-aware rendering routines for route overlays, track geometry,
 * point-of-interest images, map markers, and small projection helpers.
 * Projection and clipping use the viewport configured via
 * {@link #setViewport(int, int, int, int, int, int)}.
 */
public final class RouteRenderer {

    /** Scratch projection buffers reused across calls. */
    private static MapProjection scratchA = new MapProjection( 0, 0 );
    /**
     * With scratchA these buffers carry every projected point. B holds the previous point in
     * drawRouteLine and drawTrack and the segment end in link drawing. C and D hold the left-hand
     * corners of wide links, and in the joint helpers B and C hold neighbouring segment ends.
     */
    private static MapProjection scratchB = new MapProjection( 0, 0 );
    private static MapProjection scratchC = new MapProjection( 0, 0 );
    private static MapProjection scratchD = new MapProjection( 0, 0 );

    /**
     * Clip rectangle in projected coordinates, before offsetX is added and y is flipped;
     * isOnScreen treats points on its edges as outside, and clipSegment trims lines to it. The
     * defaults give a 200 by 200 box centred on projected (0,0).
     */
    private static int clipMinX = -100;
    private static int clipMaxX = 100;
    private static int clipMinY = -100;
    private static int clipMaxY = 100;

    /** Per-icon image cache for POI glyphs. */
    private static IntTree imageCache = new IntTree();

    /** Secondary icon cache keyed by icon index. */
    private static IntTree fallbackImageCache = new IntTree();

    /** Label text height, set by {@link #drawNodeImages}. */
    private static int labelLineHeight = -1;

    /** Offset added to every projected x coordinate. */
    public static int offsetX = -1;

    /** Offset added to every negated projected y coordinate. */
    public static int offsetY = -1;

    static {
        Image.createImage( 1, 1 );
    }

    // -----------------------------------------------------------------------
    // Route chain + overlays
    // -----------------------------------------------------------------------

    /**
     * Draws pairs of red triangles between consecutive nodes of a routing
     * trail, giving a thick line along the route.
     *
     * @param g  target graphics
     * @param node tail of the route chain (walk follows {@link RouteNode#parent})
     */
    public static void drawRouteLine( Graphics g, RouteNode node ) {

        // An empty chain draws nothing and leaves the colour on g unchanged.
        if ( node == null ) {
            return;
        }

        g.setColor( 0x00FF0000 );

        RouteNode cur = node;
        boolean firstPiece = true;

        // Each pass projects the current node into scratchA and, from the second node on, joins it
        // to the previous node kept in scratchB with two filled triangles whose corners are
        // shifted 3 pixels each way on both axes.
        while ( cur != null ) {

            cur.exportTo( scratchA );
            scratchA.project();

            if ( !firstPiece ) {
                // The shift direction is chosen to run across the piece. When projected x and y
                // both grow or both shrink, the y flip in toScreenY makes the piece run along the
                // screen diagonal (1,-1), so corners move along (1,1). Every other direction,
                // including flat and upright pieces, shifts along (1,-1). Example: A=(10,10),
                // B=(0,0) takes this branch.
                if ( (scratchA.screenX > scratchB.screenX && scratchA.screenY > scratchB.screenY)
                        || (scratchA.screenX < scratchB.screenX && scratchA.screenY < scratchB.screenY) ) {

                    // Both triangles share the edge from A's minus-shifted corner to B's
                    // minus-shifted corner; the first adds A's plus corner, the second B's plus
                    // corner.
                    g.fillTriangle( (int) scratchA.screenX + offsetX - 3, toScreenY( scratchA.screenY ) - 3,
                                    (int) scratchA.screenX + offsetX + 3, toScreenY( scratchA.screenY ) + 3,
                                    (int) scratchB.screenX + offsetX - 3, toScreenY( scratchB.screenY ) - 3 );

                    g.fillTriangle( (int) scratchA.screenX + offsetX - 3, toScreenY( scratchA.screenY ) - 3,
                                    (int) scratchB.screenX + offsetX + 3, toScreenY( scratchB.screenY ) + 3,
                                    (int) scratchB.screenX + offsetX - 3, toScreenY( scratchB.screenY ) - 3 );

                } else {

                    g.fillTriangle( (int) scratchA.screenX + offsetX - 3, toScreenY( scratchA.screenY ) + 3,
                                    (int) scratchA.screenX + offsetX + 3, toScreenY( scratchA.screenY ) - 3,
                                    (int) scratchB.screenX + offsetX - 3, toScreenY( scratchB.screenY ) + 3 );

                    g.fillTriangle( (int) scratchA.screenX + offsetX - 3, toScreenY( scratchA.screenY ) + 3,
                                    (int) scratchB.screenX + offsetX + 3, toScreenY( scratchB.screenY ) - 3,
                                    (int) scratchB.screenX + offsetX - 3, toScreenY( scratchB.screenY ) + 3 );
                }
            }

            // Only the screen position moves into scratchB, which is all the next piece reads; the
            // walk advances through parent until it reaches null.
            cur = cur.parent;
            scratchB.screenX = scratchA.screenX;
            scratchB.screenY = scratchA.screenY;
            firstPiece = false;
        }
    }

    /**
     * Replays a {@link TrackLogger} stream to the canvas.  Visible points
     * inside the viewport get an icon; consecutive points are joined by
     * the trail line.
     *
     * @param track  log stream to read from
     * @param g      target graphics
     * @param scratch   scratch buffer used by {@link #drawRgbRegion}
     * @param icons   source image pixels when rendering an icon (may be {@code null})
     * @param imgW   source icon width
     * @param imgH   source icon height
     * @param cell   number of icon cells in the source sheet
     * @param index  index into the source icon strip; 0 selects a blue line, otherwise red
     */
    public static void drawTrack( TrackLogger track, Graphics g, int[] scratch, int[] icons, int imgW, int imgH, int cell, int index ) {

        // wasEnabled remembers whether the previous point passed isOnScreen, so a line is drawn
        // when either end is inside the clip box. halfW and halfH centre one icon cell on the
        // point: with imgW 64, cell 4 and imgH 16 the cell is 16x16 and its corner sits 8 pixels
        // left of and above the point.
        boolean wasEnabled = false;
        int halfH = imgH >> 1;
        int halfW = (imgW / cell) >> 1;

        // The colour is chosen before the null check, so even a null track leaves it set on g.
        if ( index == 0 ) {
            g.setColor( 0x000000FF );
        } else {
            g.setColor( 0x00FF0000 );
        }

        if ( track == null ) {
            return;
        }

        // Rewinds the log so every call replays it from its first point.
        track.reset();

        while ( track.readNextPoint( scratchA ) ) {

            scratchA.project();

            // isOnScreen runs only for visible points and sets scratchA.enabled, which the line
            // test below reads; an invisible point keeps a stale flag, but it fails the visible
            // test there as well.
            if ( scratchA.visible && isOnScreen( scratchA ) ) {
                drawRgbRegion( g, scratch, icons, imgW, imgH, cell, index,
                               (int) scratchA.screenX + offsetX - halfW,
                               toScreenY( scratchA.screenY ) - halfH );
            }

            // Joins this point to the previous one in scratchB unless the logger reports that this
            // point opens a new segment, so separate recorded stretches stay unconnected.
            if ( scratchA.visible && ( scratchA.enabled || wasEnabled ) && !track.isSegmentStart() ) {
                g.drawLine( (int) scratchA.screenX + offsetX, toScreenY( scratchA.screenY ),
                            (int) scratchB.screenX + offsetX, toScreenY( scratchB.screenY ) );
            }

            // Only the screen position and the on-screen flag carry over to the next point.
            scratchB.screenX = scratchA.screenX;
            scratchB.screenY = scratchA.screenY;
            wasEnabled = scratchA.enabled;
        }
    }

    /**
     * Renders a sequence of labeled marker icons.  Labels are drawn when
     * flag 14 is set in the map options.
     *
     * @param markers  icons to render; null entries skipped
     * @param g        target graphics
     * @param scratch     scratch buffer used by {@link #drawRgbRegion}
     * @param icons     source image pixels
     * @param imgW     source icon width
     * @param imgH     source icon height
     * @param cell     number of icon cells in the source sheet
     * @param index    icon index within the sheet; 1 selects the alternate label colours
     * @param fontSize size of the label font
     */
    public static void drawMarkers( Waypoint[] markers, Graphics g, int[] scratch, int[] icons, int imgW, int imgH, int cell, int index, int fontSize ) {

        // Fill and border colours for the label box; index 1 swaps in the second pair.
        int fillColor = 0x00933993;
        int borderColor = 0x00DE63DE;
        if ( index == 1 ) {
            fillColor = 0x00399354;
            borderColor = 0x0063DEA2;
        }

        // Bit 14 of AppConfig.settingsFlags decides labels; the font is set on g before the null
        // check, so it changes even when markers is null.
        boolean drawLabel = CacheFiles.isFlagSet( AppConfig.settingsFlags, 14 );
        Font labelFont = null;

        if ( drawLabel ) {
            labelFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize );
            g.setFont( labelFont );
        }

        if ( markers == null ) {
            return;
        }

        for ( int i = 0; i < markers.length; i++ ) {

            if ( markers[i] == null ) {
                continue;
            }

            Waypoint w = markers[i];

            // Markers carry grid coordinates, which are projected through scratchA; a marker is
            // skipped when projection marks it invisible or it lies on or outside the clip box.
            scratchA.setPosition( w.gridX, w.gridY );
            scratchA.project();

            if ( !scratchA.visible || !isOnScreen( scratchA ) ) {
                continue;
            }

            // Unlike drawTrack, the icon is not centred: the cell's top-left corner sits on the
            // marker position.
            drawRgbRegion( g, scratch, icons, imgW, imgH, cell, index,
                           (int) scratchA.screenX + offsetX, toScreenY( scratchA.screenY ) );

            // labelFont cannot be null here because drawLabel is true; the box sits 9 pixels below
            // the point and is 8 pixels wider than the text.
            if ( drawLabel && w.name != null && w.name.length() > 0 ) {
                int labelWidth = labelFont.stringWidth( w.name );
                CacheFiles.drawLabeledBox( g, (int) scratchA.screenX + offsetX,
                                           toScreenY( scratchA.screenY ) + 9,
                                           labelWidth + 8, labelFont.getHeight(),
                                           w.name, fillColor, borderColor, 0x00FFFFFF, 0 );
            }
        }
    }

    /**
     * Copies one icon cell out of a packed RGB sheet and draws it with
     * Graphics#drawRGB.
     *
     * @param g         target graphics
     * @param dst       scratch pixel buffer (reused across calls)
     * @param src       source sheet
     * @param srcW      source width
     * @param srcH      source height
     * @param cell      number of cells in the sheet
     * @param index     cell index inside the sheet
     * @param screenX   destination screen x
     * @param screenY   destination screen y
     */
    public static void drawRgbRegion( Graphics g, int[] dst, int[] src, int srcW, int srcH, int cell, int index, int screenX, int screenY ) {

        // A null sheet draws nothing; cell must be non-zero and dst must hold at least (srcW /
        // cell) * srcH ints, or the division or the copy throws.
        if ( src == null ) {
            return;
        }

        // Cells sit side by side in one strip. Example: srcW 64, cell 4, index 2 gives cellW 16
        // and srcOff 32, so row r copies src[32 + 64r .. 47 + 64r] into dst[16r .. 16r + 15].
        int cellW = srcW / cell;
        int srcOff = index * cellW;
        int dstOff = 0;
        int dstW = cellW;

        for ( int row = 0; row < srcH; row++ ) {
            System.arraycopy( src, srcOff + row * srcW, dst, dstOff + row * dstW, dstW );
        }

        // The drawn height is dst.length / cellW, not srcH, so a dst longer than one cell also
        // draws rows left from earlier calls; alpha processing is on, so transparent sheet pixels
        // leave the map visible beneath.
        g.drawRGB( dst, dstOff, dstW, screenX, screenY, dstW, dst.length / dstW, true );
    }

    // -----------------------------------------------------------------------
    // Projection helpers
    // -----------------------------------------------------------------------

    /** Updates the visible-region clip rectangle and the origin offset. */
    public static void setViewport( int minX, int minY, int maxX, int maxY, int originX, int originY ) {
        // Clip bounds are compared with projected coordinates before the offset is applied, while
        // originX and originY place that projected area on the canvas.
        clipMinX = minX;
        clipMinY = minY;
        clipMaxX = maxX;
        clipMaxY = maxY;
        offsetX = originX;
        offsetY = originY;
    }

    /** Draws an image at the map coordinate converted to screen space (if visible). */
    public static final void drawImageAt( Graphics g, Image img, MapPoint pos ) {

        // A null image or a null position draws nothing.
        if ( img == null ) {
            return;
        }
        if ( pos == null ) {
            return;
        }

        scratchA.setPosition( pos.x, pos.y );
        scratchA.project();

        // Only the clip box is tested, not scratchA.visible; the image is centred on the point,
        // and isOnScreen also updates scratchA.enabled.
        if ( isOnScreen( scratchA ) ) {
            g.drawImage( img, (int) scratchA.screenX + offsetX, toScreenY( scratchA.screenY ), Graphics.HCENTER | Graphics.VCENTER );
        }
    }

    /**
     * Draws a two-tone arrowhead with its base at {@code (x1, y1)} and its
     * tip {@code radius} away in the direction of {@code bearing}.  Each
     * half is filled with its own colour and outlined in black.
     */
    public static final void drawArrowhead( Graphics g, int x1, int y1, int radius, short bearing, int colorA, int colorB ) {

        // The division by 1000 means getCosine and getSine return values scaled by 1000, so the
        // tip lands radius pixels from the base. Example: radius 20 and a cosine of 1000 put the
        // tip 20 pixels along x.
        int tipX = x1 + (radius * CacheFiles.getCosine( bearing ) / 1000);
        int tipY = y1 + (radius * CacheFiles.getSine( bearing ) / 1000);

        // The first barb points back at bearing + 180 - 75, which is 105 degrees from the bearing,
        // and lies at half the radius because of the division by 2000; normalizeDegrees adjusts
        // the summed angle before the short cast.
        int barbX = x1 + (radius * CacheFiles.getCosine( (short)CacheFiles.normalizeDegrees( (short)(( bearing + 180) - 75) ) ) / 2000);
        int barbY = y1 + (radius * CacheFiles.getSine( (short)CacheFiles.normalizeDegrees( (short)(( bearing + 180) - 75) ) ) / 2000);

        // Each half is the triangle tip, base, barb; only the two edges touching the barb are
        // outlined in black, so the shared tip-to-base edge stays unmarked between the two
        // colours.
        g.setColor( colorA );
        g.fillTriangle( tipX, tipY, x1, y1, barbX, barbY );
        g.setColor( 0 );
        g.drawLine( tipX, tipY, barbX, barbY );
        g.drawLine( x1, y1, barbX, barbY );

        // The second barb mirrors the first at bearing + 180 + 75, giving the other half its own
        // colour.
        barbX = x1 + (radius * CacheFiles.getCosine( (short)CacheFiles.normalizeDegrees( (short)(( bearing + 180) + 75) ) ) / 2000);
        barbY = y1 + (radius * CacheFiles.getSine( (short)CacheFiles.normalizeDegrees( (short)(( bearing + 180) + 75) ) ) / 2000);

        g.setColor( colorB );
        g.fillTriangle( tipX, tipY, x1, y1, barbX, barbY );
        g.setColor( 0 );
        g.drawLine( tipX, tipY, barbX, barbY );
        g.drawLine( x1, y1, barbX, barbY );
    }

    /**
     * Fills a polygon built from the points of a chain of segments.
     *
     * @param g     target graphics
     * @param path  linked chain of segments
     * @param zoom  current zoom level, used for the culling margin
     */
    public static final void drawChainPolygon( Graphics g, Street path, int zoom ) {

        // last keeps the final segment so its end node can close the outline; count sizes the
        // coordinate arrays.
        Segment last = null;
        int count = 0;

        int min_x = Integer.MAX_VALUE;
        int max_x = Integer.MIN_VALUE;
        int min_y = Integer.MAX_VALUE;
        int max_y = Integer.MIN_VALUE;
        boolean restricted = false;

        try {

            // First pass: walks the chain to find the bounding box of all start and end nodes,
            // counts the segments, and notes whether any segment has a non-negative accessPenalty.
            Segment cur = path.firstSegment;

            while ( cur != null ) {

                // Compute the bounding box of the path so we can bail out fast.
                if ( cur.startNode.x < min_x ) {
                    min_x = cur.startNode.x;
                }
                if ( cur.startNode.x > max_x ) {
                    max_x = cur.startNode.x;
                }

                if ( cur.startNode.y < min_y ) {
                    min_y = cur.startNode.y;
                }
                if ( cur.startNode.y > max_y ) {
                    max_y = cur.startNode.y;
                }

                if ( cur.endNode.x < min_x ) {
                    min_x = cur.endNode.x;
                }
                if ( cur.endNode.x > max_x ) {
                    max_x = cur.endNode.x;
                }

                if ( cur.endNode.y < min_y ) {
                    min_y = cur.endNode.y;
                }
                if ( cur.endNode.y > max_y ) {
                    max_y = cur.endNode.y;
                }

                if ( cur.accessPenalty >= 0 ) {
                    restricted = true;
                }

                cur = cur.next;
                count++;
            }

            // The chain is skipped when its map-coordinate box lies wholly more than margin away
            // from the projection origin on either axis. Example: originX 5000 and margin 300 skip
            // a chain whose x runs from 5400 to 5600.
            int margin = Segment.tolerance( zoom );

            if ( ( ( min_x < MapProjection.originX - margin && max_x < MapProjection.originX - margin )
                    || ( min_x > MapProjection.originX + margin && max_x > MapProjection.originX + margin ) )
                    || ( ( min_y < MapProjection.originY - margin && max_y < MapProjection.originY - margin )
                            || ( min_y > MapProjection.originY + margin && max_y > MapProjection.originY + margin ) ) ) {
                return;
            }

            cur = path.firstSegment;

            // Any visible coordinate triggers a render.
            boolean onScreen = false;
            // One slot per segment start plus one for the last end node; once any vertex is
            // visible the whole chain is projected, so fillPolygon gets the full outline. An empty
            // chain never draws, because the loop below finds no visible point.
            int[] xs = new int[count + 1];
            int[] ys = new int[count + 1];
            int idx = 0;

            while ( cur != null ) {

                scratchA.setPosition( cur.startNode.x, cur.startNode.y );
                scratchA.project();

                if ( scratchA.visible ) {
                    onScreen = true;
                }

                xs[idx] = (int) scratchA.screenX + offsetX;
                ys[idx] = toScreenY( scratchA.screenY );

                idx++;
                last = cur;
                cur = cur.next;
            }

            if ( !onScreen ) {
                return;
            }

            // Closes the point list with the final end node; it is projected after the visibility
            // test, so it does not count toward onScreen.
            if ( last != null ) {
                scratchA.setPosition( last.endNode.x, last.endNode.y );
                scratchA.project();
                xs[idx] = (int) scratchA.screenX + offsetX;
                ys[idx] = toScreenY( scratchA.screenY );
            }

            // One restricted segment paints the whole polygon red; otherwise the path's roadClass
            // picks the colour from AppConfig.routeColors.
            if ( restricted ) {
                g.setColor( 0x00FF0000 );
            } else {
                g.setColor( AppConfig.routeColors[path.roadClass] );
            }

            PolygonFiller.fillPolygon( g, xs, ys );
        } catch ( Exception ex ) {
            // Any exception, such as a null path or a roadClass outside routeColors, is printed
            // and the polygon is skipped.
            System.out.println( ex.getMessage() );
            ex.printStackTrace();
        }
    }

    /**
     * Compares with strict bounds, so a point exactly on an edge counts as outside (with the
     * default box x = 100 fails, x = 99 passes), and stores the answer in p.enabled, which
     * drawTrack and drawNodeImages read afterwards.
     */
    private static boolean isOnScreen( MapProjection p ) {

        if ( p.screenX <= clipMinX || p.screenX >= clipMaxX || p.screenY <= clipMinY || p.screenY >= clipMaxY ) {
            p.enabled = false;
            return false;
        }

        p.enabled = true;
        return true;
    }

    /** Converts a map x to a screen x (adds the origin offset). */
    public static final int toScreenX( long x ) {
        // The offset is added in long arithmetic and the sum is then cast to int, dropping any
        // higher bits.
        return (int) ( x + offsetX );
    }

    /** Converts a map y to a screen y (negates, then adds the origin offset). */
    public static final int toScreenY( long y ) {
        // Example: offsetY 160 turns y 40 into 120 and y -10 into 170, so a larger projected y is
        // drawn higher on the screen.
        return (int) ( -y + offsetY );
    }

    // -----------------------------------------------------------------------
    // Stick label (small vertical tag for highlighted streets)
    // -----------------------------------------------------------------------

    /**
     * Draws the small vertical "stick" label used for highlighted streets.
     * A short pole with a round base is drawn at mid-segment with the
     * street label drawn above it in a labeled box.
     *
     * @param g     target graphics
     * @param seg   the segment whose label is drawn
     * @param font  the label font
     */
    public static final void drawStickLabel( Graphics g, Segment seg, Font font ) {

        // The segment, its street, the street's details and the display name must all be present,
        // or nothing is drawn.
        if ( seg == null ) {
            return;
        }
        if ( seg.street == null ) {
            return;
        }
        if ( seg.street.details == null ) {
            return;
        }
        if ( seg.street.details.getDisplayName() == null ) {
            return;
        }

        // Anchor the stick at the midpoint of the segment.
        scratchA.setPosition( ( seg.startNode.x + seg.endNode.x ) >> 1, ( seg.startNode.y + seg.endNode.y ) >> 1 );
        scratchA.project();

        // Drawn only when the midpoint falls inside the clip box; projection visibility is not
        // tested.
        if ( isOnScreen( scratchA ) ) {

            int sx = (int) scratchA.screenX + offsetX;
            int sy = toScreenY( scratchA.screenY );

            // Stick pole drawn in four vertical lines.
            g.setColor( 0x00828482 );
            // The pole is four 1-pixel columns from sx - 1 to sx + 2, each in its own colour and
            // each running 20 pixels up from the anchor.
            g.drawLine( sx - 1, sy, sx - 1, sy - 20 );
            g.setColor( 0x00424142 );
            g.drawLine( sx, sy, sx, sy - 20 );
            g.setColor( 0x00000000 );
            g.drawLine( sx + 1, sy, sx + 1, sy - 20 );
            g.setColor( 0x00FFFFFF );
            g.drawLine( sx + 2, sy, sx + 2, sy - 20 );

            // A 10-pixel disc centred on the anchor forms the pole's base.
            g.setColor( 0x00404040 );
            g.fillArc( sx - 5, sy - 5, 10, 10, 0, 360 );

            // The box's y is 10 pixels plus one font height above the anchor, and the box is 4
            // pixels wider than the name.
            CacheFiles.drawLabeledBox( g,
                                       (int) scratchA.screenX + offsetX,
                                       toScreenY( scratchA.screenY ) - 10 - font.getHeight(),
                                       font.stringWidth( seg.street.details.getDisplayName() ) + 4,
                                       font.getHeight(),
                                       seg.street.details.getDisplayName(),
                                       0x009F9F9F,
                                       0x00202020,
                                       0x00FFFFFF, 1 );
        }
    }

    // -----------------------------------------------------------------------
    // POI icons + labels
    // -----------------------------------------------------------------------

    /**
     * Paints all POI icons (and optional text labels) that intersect the
     * viewport.  Drawing stops once ten labels have been drawn in a pass.
     */
    public static final void drawNodeImages( Graphics g, PoiLoader loader ) {

        // Bits 1 and 2 of settingsFlags enable icons and labels; with both off, or with no
        // iconNames table, nothing is drawn.
        boolean showIcons = CacheFiles.isFlagSet( AppConfig.settingsFlags, 1 );
        boolean showLabels = CacheFiles.isFlagSet( AppConfig.settingsFlags, 2 );
        int labelFill = 0x00FF4040;
        int labelEdge = 0x00FFA0A0;
        int labelCount = 0;

        if ( !showIcons && !showLabels ) {
            return;
        }
        if ( AppConfig.iconNames == null ) {
            return;
        }

        Image cachedIcon = null;
        short cachedCategory = (short)-1;
        Font labelFont = null;

        // The label font and black colour are set once before the loop; labelLineHeight takes this
        // font's height only on the first such call and keeps it afterwards.
        if ( showLabels ) {
            labelFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL );
            g.setFont( labelFont );
            g.setColor( 0 );
            if ( labelLineHeight < 0 ) {
                labelLineHeight = labelFont.getHeight();
            }
        }

        // Holds the last category found disabled in AppConfig.poiTypes, so later records of that
        // category skip projection; only one category is remembered, and a different disabled one
        // replaces it.
        short skippedCategory = (short)-1;

        // Each record is projected into scratchA, so the isOnScreen call below also refreshes
        // scratchA.enabled, which the drawing tests at the end of the loop read.
        for ( int i = 0; i < loader.count; i++ ) {

            PoiRecord point = loader.getRecord( i, showLabels );

            if ( point.category == skippedCategory ) {
                continue;
            }

            scratchA.setPosition( point.x, point.y );
            scratchA.project();

            if ( !isOnScreen( scratchA ) ) {
                continue;
            }

            // The category test follows the clip test, so a disabled category is remembered only
            // after one of its records falls on screen.
            if ( !CacheFiles.isFlagSet( AppConfig.poiTypes, point.category ) ) {
                skippedCategory = point.category;
                continue;
            }

            // Lookup runs only when the category differs from the previous record's, so a run of
            // records in one category reuses cachedIcon. If iconNames names a file, imageCache is
            // tried and then that file; failing that, fallbackImageCache by icon index, then the
            // altIconNames file, then a 1x1 placeholder.
            if ( cachedCategory != point.category ) {

                if ( !CacheFiles.isFlagSet( AppConfig.poiTypes, point.category ) ) {
                    continue;
                }

                cachedCategory = point.category;
                cachedIcon = null;

                if ( showIcons ) {

                    InputStream iconStream;

                    // The && chain short-circuits: an imageCache hit leaves the image in
                    // cachedIcon and stops before any stream is opened, and a null stream skips
                    // loading. The path is AppConfig.getIndexFile, a slash, and the icon name.
                    if ( AppConfig.iconNames[point.category] != null
                            && AppConfig.iconNames[point.category].length() > 0
                            && ( cachedIcon = (Image) imageCache.get( point.category ) ) == null
                            && ( iconStream = CacheFiles.openStream( AppConfig.getIndexFile() + "/" + AppConfig.iconNames[point.category] ) ) != null ) {
                        // Decoding failures are swallowed, leaving cachedIcon null for the next
                        // step; the close has its own try, so the stream is closed whether
                        // decoding succeeded or not.
                        try {
                            cachedIcon = Image.createImage( iconStream );
                            imageCache.put( point.category, cachedIcon );
                        } catch ( Exception ignored ) {
                        }
                        try {
                            iconStream.close();
                        } catch ( Exception ignored ) {
                        }
                    }

                    // A category with no own icon, or whose own file did not load, takes the image
                    // stored for its icon index, and that image is also filed under the category.
                    if ( cachedIcon == null ) {
                        cachedIcon = (Image) fallbackImageCache.get( AppConfig.iconIndex[point.category] );
                        if ( cachedIcon != null ) {
                            imageCache.put( point.category, cachedIcon );
                        }
                    }

                    // Alternative names of fewer than three characters count as absent; an image
                    // loaded here is stored under both the category and the icon index.
                    if ( cachedIcon == null
                            && AppConfig.altIconNames[AppConfig.iconIndex[point.category]] != null
                            && AppConfig.altIconNames[AppConfig.iconIndex[point.category]].length() > 2
                            && ( iconStream = CacheFiles.openStream( AppConfig.getIndexFile() + "/" + AppConfig.altIconNames[AppConfig.iconIndex[point.category]] ) ) != null ) {
                        try {
                            cachedIcon = Image.createImage( iconStream );
                            imageCache.put( point.category, cachedIcon );
                            fallbackImageCache.put( AppConfig.iconIndex[point.category], cachedIcon );
                        } catch ( Exception ignored ) {
                        }
                        try {
                            iconStream.close();
                        } catch ( Exception ignored ) {
                        }
                    }

                    // When every source fails, a 1x1 image is cached under both keys, so later
                    // lookups for this category end at a cache hit and no file is reopened.
                    // Neither cache is cleared here.
                    if ( cachedIcon == null ) {
                        cachedIcon = Image.createImage( 1, 1 );
                        imageCache.put( point.category, cachedIcon );
                        fallbackImageCache.put( AppConfig.iconIndex[point.category], cachedIcon );
                    }
                }
            }

            // The icon lookup above runs even for points that projection marks invisible; only the
            // drawing is skipped for them.
            if ( !scratchA.visible ) {
                continue;
            }

            // labelCount also gates icons: once ten labels have been drawn, later points get
            // neither icon nor label.
            if ( cachedIcon != null
                    && showIcons
                    && scratchA.enabled
                    && labelCount < 10 ) {
                g.drawImage( cachedIcon, (int) scratchA.screenX + offsetX, toScreenY( scratchA.screenY ), Graphics.HCENTER | Graphics.VCENTER );
            }

            if ( showLabels
                    && labelCount < 10
                    && scratchA.enabled
                    && point.name != null
                    && point.name.length() > 0 ) {
                // The box sits 25 pixels below the point and is 6 pixels wider than the name; the
                // count rises before drawing, so the tenth label is still drawn.
                int labelWidth = labelFont.stringWidth( point.name );
                g.setColor( 0x00FF7F7F );
                ++labelCount;
                g.setColor( 0x00000000 );
                CacheFiles.drawLabeledBox( g, (int) scratchA.screenX + offsetX, toScreenY( scratchA.screenY ) + 25,
                                           labelWidth + 6, labelFont.getHeight(), point.name,
                                           labelFill, labelEdge, 0x00000000, 1 );
            }
        }
    }

    // -----------------------------------------------------------------------
    // Link rendering (full + LOD variant)
    // -----------------------------------------------------------------------

    /**
     * Paints one link (fill, outline, dash pattern, overlay marks and the
     * joints at its ends).  Returns the on-screen length of the centre
     * line, or 0 if nothing was drawn.
     */
    public static final int drawLink( Canvas canvas, Graphics g, Segment seg, int zoom ) {

        // result stays 0 unless the outline pass draws the A-B line, so a link drawn only as a
        // fill, with outline colour equal to fill colour, also returns 0.
        int result = 0;

        try {

            // Quick reject in map coordinates: the link is dropped when both endpoints lie more
            // than margin to the same side of the projection origin on either axis. Example:
            // originY 0 and margin 500 drop a link whose endpoints have y 600 and 900.
            int margin = Segment.tolerance( zoom );

            if ( ( ( seg.startNode.x < MapProjection.originX - margin && seg.endNode.x < MapProjection.originX - margin )
                    || ( seg.startNode.x > MapProjection.originX + margin && seg.endNode.x > MapProjection.originX + margin ) )
                    || ( ( seg.startNode.y < MapProjection.originY - margin && seg.endNode.y < MapProjection.originY - margin )
                            || ( seg.startNode.y > MapProjection.originY + margin && seg.endNode.y > MapProjection.originY + margin ) ) ) {
                return 0;
            }

            // Both endpoint nodes run buildChain before the segment's left and right corner fields
            // are read below.
            seg.startNode.buildChain();
            seg.endNode.buildChain();

            // Wide classes use four corners: A and B start and end the right edge, C and D start
            // and end the left edge; other classes project only the centre endpoints into A and B,
            // and C and D keep their previous contents.
            if ( AppConfig.routeWidths[seg.street.roadClass] > 0 ) {

                scratchA.setPosition( seg.startRightX, seg.startRightY );
                scratchB.setPosition( seg.endRightX, seg.endRightY );
                scratchA.project();
                scratchB.project();

                scratchC.setPosition( seg.startLeftX, seg.startLeftY );
                scratchD.setPosition( seg.endLeftX, seg.endLeftY );
                scratchC.project();
                scratchD.project();

            } else {

                scratchA.setPosition( seg.startNode.x, seg.startNode.y );
                scratchB.setPosition( seg.endNode.x, seg.endNode.y );
                scratchA.project();
                scratchB.project();
            }

            // The link is dropped only when both ends are invisible; one visible end is enough to
            // go on.
            if ( !scratchA.visible && !scratchB.visible ) {
                return 0;
            }

            // Reject anything that projected to an obviously invalid position.
            if ( scratchA.screenX > 1000000L
                    || scratchA.screenX < -1000000L
                    || scratchA.screenY > 1000000L
                    || scratchA.screenY < -1000000L
                    || scratchB.screenX > 1000000L
                    || scratchB.screenX < -1000000L
                    || scratchB.screenY > 1000000L
                    || scratchB.screenY < -100000L ) {
                return 0;
            }

            // -- pass 1: fill the link interior --------------------------------
            if ( AppConfig.routeColors[seg.street.roadClass] >= 0 ) {
                // A negative class colour leaves the colour g already had for the fill.
                g.setColor( AppConfig.routeColors[seg.street.roadClass] );
            }

            // The dotted stroke applies only to unrestricted links; a link with accessPenalty >= 0
            // is drawn solid and red.
            if ( AppConfig.routeDashed[seg.street.roadClass] && seg.accessPenalty < 0 ) {
                g.setStrokeStyle( Graphics.DOTTED );
            } else {
                g.setStrokeStyle( Graphics.SOLID );
            }

            if ( seg.accessPenalty >= 0 ) {
                g.setColor( 0x00FF0000 );
            }

            boolean filled = false;

            // The fill needs a non-zero width, an outline not switched off for the class, and a
            // non-negative colour. Both edges are clipped in place; if either lies outside the box
            // nothing is filled. Quad A, B, D, C is covered by triangles A-B-D and A-C-D, which
            // share diagonal A-D.
            if ( AppConfig.routeWidths[seg.street.roadClass] != 0
                    && !AppConfig.routeNoOutline[seg.street.roadClass]
                    && AppConfig.routeColors[seg.street.roadClass] >= 0 ) {

                int clipState;
                clipState = clipSegment( scratchA, scratchB );
                if ( clipState > 0 ) {
                    clipState = clipSegment( scratchC, scratchD );
                }

                if ( clipState > 0 ) {
                    drawTriangleAt( g,
                                    (int) scratchA.screenX, (int) scratchA.screenY,
                                    (int) scratchB.screenX, (int) scratchB.screenY,
                                    (int) scratchD.screenX, (int) scratchD.screenY );
                    drawTriangleAt( g,
                                    (int) scratchA.screenX, (int) scratchA.screenY,
                                    (int) scratchC.screenX, (int) scratchC.screenY,
                                    (int) scratchD.screenX, (int) scratchD.screenY );
                    filled = true;
                }
            }

            // -- pass 2: draw the outline (skip identical-color case) ----------
            if ( !filled || AppConfig.routeOutlineColors[seg.street.roadClass] != AppConfig.routeColors[seg.street.roadClass] ) {

                // Pass 2 is skipped only when a fill was drawn in the same colour as the outline.
                // A restricted link without a fill is outlined in red; a filled one keeps the
                // class outline colour around its red fill.
                if ( seg.accessPenalty >= 0 && !filled ) {
                    g.setColor( 0x00FF0000 );
                } else {
                    g.setColor( AppConfig.routeOutlineColors[seg.street.roadClass] );
                }

                // A-B may already have been clipped in pass 1; clipping rewrites the points in
                // place, so this call sees clipped values. The returned length is |dx| + |dy| of
                // the A-B line in pixels, which for wide classes is the right edge.
                if ( clipSegment( scratchA, scratchB ) > 0 ) {
                    result = drawSegment( g, scratchA, scratchB );
                    if ( AppConfig.routeWidths[seg.street.roadClass] > 0 ) {
                        clipSegment( scratchC, scratchD );
                        drawSegment( g, scratchC, scratchD );
                        // A cap across the road is drawn at a node whose first segment reports no
                        // link from that node.
                        if ( seg.startNode.firstSegment.getLink( seg.startNode ) == null ) {
                            drawSegment( g, scratchA, scratchC );
                        }
                        if ( seg.endNode.firstSegment.getLink( seg.endNode ) == null ) {
                            drawSegment( g, scratchB, scratchD );
                        }
                    }
                }
            }

            // -- pass 3: overlay tick marks / warning arrows -------------------
            if ( AppConfig.routeWidths[seg.street.roadClass] > 0 && AppConfig.routeColors[seg.street.roadClass] >= 0 ) {

                // Pass 3, for wide links with a colour. On routeType 1, every third index
                // (remainder 1) with weight above 30 gets a triangle pointing toward the end. Its
                // base joins the midpoints of the two edges and its tip lies on the centre line.
                if ( seg.street.routeType == 1 && seg.index % 3 == 1 && seg.weight > 30 ) {

                    g.setStrokeStyle( Graphics.SOLID );
                    g.setColor( 0x00202080 );

                    // wNear + wFar is always 180 because both use the same quotient q = 2560 /
                    // weight, so wTotal is 360 and the tip sits wNear/180 of the way from start
                    // midpoint to end midpoint. Example: weight 64 gives q 40, wNear 130, wFar 50,
                    // tip at 72%. Weight above 30 keeps q at most 82, so wFar stays positive, and
                    // heavier weights pull the tip toward the base.
                    int wNear = 90 + 2560 / seg.weight;
                    int wFar = 90 - 2560 / seg.weight;
                    int wTotal = ( wNear + wFar ) << 1;

                    drawTriangleAt( g,
                                    (int) ( scratchA.screenX + scratchB.screenX ) / 2,
                                    (int) ( scratchA.screenY + scratchB.screenY ) / 2,
                                    (int) ( scratchC.screenX + scratchD.screenX ) / 2,
                                    (int) ( scratchC.screenY + scratchD.screenY ) / 2,
                                    (int) ( ( wNear * ( scratchB.screenX + scratchD.screenX )
                                    + wFar * ( scratchA.screenX + scratchC.screenX ) ) / wTotal ),
                                    (int) ( ( wNear * ( scratchB.screenY + scratchD.screenY )
                                            + wFar * ( scratchA.screenY + scratchC.screenY ) ) / wTotal ) );
                }

                // Restricted links with an odd index and weight above 50 get the same kind of
                // triangle in another colour; it points toward the end when accessPenalty is 1 and
                // toward the start otherwise, by swapping the two weights.
                if ( AppConfig.routeWidths[seg.street.roadClass] > 0 && ( seg.accessPenalty >= 0 && seg.index % 2 == 1 && seg.weight > 50 ) ) {

                    g.setStrokeStyle( Graphics.SOLID );
                    g.setColor( 0x00B02020 );

                    int wNear = 90 + 2560 / seg.weight;
                    int wFar = 90 - 2560 / seg.weight;
                    int wTotal = ( wNear + wFar ) << 1;

                    if ( seg.accessPenalty == 1 ) {
                        drawTriangleAt( g,
                                        (int) ( scratchA.screenX + scratchB.screenX ) / 2,
                                        (int) ( scratchA.screenY + scratchB.screenY ) / 2,
                                        (int) ( scratchC.screenX + scratchD.screenX ) / 2,
                                        (int) ( scratchC.screenY + scratchD.screenY ) / 2,
                                        (int) ( ( wNear * ( scratchB.screenX + scratchD.screenX )
                                        + wFar * ( scratchA.screenX + scratchC.screenX ) ) / wTotal ),
                                        (int) ( ( wNear * ( scratchB.screenY + scratchD.screenY )
                                                + wFar * ( scratchA.screenY + scratchC.screenY ) ) / wTotal ) );
                    } else {
                        drawTriangleAt( g,
                                        (int) ( scratchA.screenX + scratchB.screenX ) / 2,
                                        (int) ( scratchA.screenY + scratchB.screenY ) / 2,
                                        (int) ( scratchC.screenX + scratchD.screenX ) / 2,
                                        (int) ( scratchC.screenY + scratchD.screenY ) / 2,
                                        (int) ( ( wNear * ( scratchA.screenX + scratchC.screenX )
                                        + wFar * ( scratchB.screenX + scratchD.screenX ) ) / wTotal ),
                                        (int) ( ( wNear * ( scratchA.screenY + scratchC.screenY )
                                                + wFar * ( scratchB.screenY + scratchD.screenY ) ) / wTotal ) );
                    }
                }

                // Fill the joints at the segment ends.
                if ( seg.startNode.canTraverse( seg ) || seg.accessPenalty >= 0 ) {
                    // A joint is filled at each end whose node allows traversal for this segment,
                    // and at both ends of a restricted link; the joint helper reuses scratchA to
                    // scratchC, so the link's projected points are gone afterwards.
                    drawLinkEndChain( canvas, g, seg.startNode, seg );
                }

                if ( seg.endNode.canTraverse( seg ) || seg.accessPenalty >= 0 ) {
                    drawLinkEndChain( canvas, g, seg.endNode, seg );
                }
            }
        } catch ( Exception ex ) {
            // Any exception, including those thrown inside the joint helpers, is printed and
            // reported as length 0.
            System.out.println( ex.getMessage() );
            return 0;
        }

        return result;
    }

    /**
     * Variant of {@link #drawLink} using the linear projection.  Below zoom
     * 10 only the centre line is drawn; outlines are drawn above zoom 12
     * once the road class's minimum zoom is passed.
     */
    public static void drawLinkLod( Canvas canvas, Graphics g, Segment seg, int zoom ) {

        try {

            int span = Segment.maxSpan( zoom );

            // The test is the inverse of drawLink's cull, using Segment.maxSpan instead of
            // tolerance, and restricted links (accessPenalty >= 0) bypass it, so they are
            // processed wherever they lie.
            if ( seg.accessPenalty >= 0 || ( ( ( seg.startNode.x >= MapProjection.originX - span || seg.endNode.x >= MapProjection.originX - span )
                    && ( seg.startNode.x <= MapProjection.originX + span || seg.endNode.x <= MapProjection.originX + span ) )
                    && ( ( seg.startNode.y >= MapProjection.originY - span || seg.endNode.y >= MapProjection.originY - span )
                            && ( seg.startNode.y <= MapProjection.originY + span || seg.endNode.y <= MapProjection.originY + span ) ) ) ) {

                // Below zoom 10 the link is only a centre line in the class colour and dash style,
                // with no red restricted colouring, fill, outline or joints.
                if ( zoom < 10 ) {

                    scratchA.setPosition( seg.startNode.x, seg.startNode.y );
                    scratchB.setPosition( seg.endNode.x, seg.endNode.y );
                    scratchA.projectLinear();
                    scratchB.projectLinear();

                    if ( AppConfig.routeColors[seg.street.roadClass] >= 0 ) {
                        g.setColor( AppConfig.routeColors[seg.street.roadClass] );
                    }

                    if ( AppConfig.routeDashed[seg.street.roadClass] ) {
                        g.setStrokeStyle( Graphics.DOTTED );
                    } else {
                        g.setStrokeStyle( Graphics.SOLID );
                    }

                    if ( clipSegment( scratchA, scratchB ) > 0 ) {
                        drawSegment( g, scratchA, scratchB );
                    }

                } else {

                    // From zoom 10 up the steps follow drawLink, with projectLinear in place of
                    // project.
                    seg.startNode.buildChain();
                    seg.endNode.buildChain();

                    if ( AppConfig.routeWidths[seg.street.roadClass] > 0 ) {

                        scratchA.setPosition( seg.startRightX, seg.startRightY );
                        scratchB.setPosition( seg.endRightX, seg.endRightY );
                        scratchA.projectLinear();
                        scratchB.projectLinear();
                        scratchC.setPosition( seg.startLeftX, seg.startLeftY );
                        scratchD.setPosition( seg.endLeftX, seg.endLeftY );
                        scratchC.projectLinear();
                        scratchD.projectLinear();

                    } else {

                        scratchA.setPosition( seg.startNode.x, seg.startNode.y );
                        scratchB.setPosition( seg.endNode.x, seg.endNode.y );
                        scratchA.projectLinear();
                        scratchB.projectLinear();
                    }

                    // Unlike drawLink, both ends must be visible before anything is drawn.
                    if ( scratchA.visible && scratchB.visible ) {

                        if ( scratchA.screenX <= 1000000L
                                && scratchA.screenX >= -1000000L
                                && scratchA.screenY <= 1000000L
                                && scratchA.screenY >= -1000000L
                                && scratchB.screenX <= 1000000L
                                && scratchB.screenX >= -1000000L
                                && scratchB.screenY <= 1000000L
                                && scratchB.screenY >= -100000L ) {

                            // filled becomes true whenever the class has a width and its outline
                            // is not switched off, even if clipping kept the triangles from being
                            // drawn; it stays false for a negative class colour.
                            boolean filled = false;

                            if ( AppConfig.routeColors[seg.street.roadClass] >= 0 ) {
                                g.setColor( AppConfig.routeColors[seg.street.roadClass] );

                                if ( AppConfig.routeDashed[seg.street.roadClass] && seg.accessPenalty < 0 ) {
                                    g.setStrokeStyle( Graphics.DOTTED );
                                } else {
                                    g.setStrokeStyle( Graphics.SOLID );
                                }

                                if ( seg.accessPenalty >= 0 ) {
                                    g.setColor( 0x00FF0000 );
                                }

                                if ( AppConfig.routeWidths[seg.street.roadClass] != 0 && !AppConfig.routeNoOutline[seg.street.roadClass] ) {
                                    int clipState;
                                    clipState = clipSegment( scratchA, scratchB );
                                    if ( clipState > 0 ) {
                                        clipState = clipSegment( scratchC, scratchD );
                                    }

                                    if ( clipState > 0 ) {
                                        drawTriangleAt( g,
                                                        (int) scratchA.screenX, (int) scratchA.screenY,
                                                        (int) scratchB.screenX, (int) scratchB.screenY,
                                                        (int) scratchD.screenX, (int) scratchD.screenY );
                                        drawTriangleAt( g,
                                                        (int) scratchA.screenX, (int) scratchA.screenY,
                                                        (int) scratchC.screenX, (int) scratchC.screenY,
                                                        (int) scratchD.screenX, (int) scratchD.screenY );
                                    }
                                    filled = true;
                                }
                            }

                            // The non-short-circuit & gives the same result as &&; when fill and
                            // outline colours match, a filled link ends here, skipping outline and
                            // joints.
                            if ( filled & AppConfig.routeOutlineColors[seg.street.roadClass] == AppConfig.routeColors[seg.street.roadClass] ) {
                                return;
                            }

                            // Outlines need zoom above 12 and above the class's minimum zoom.
                            // Example: routeMinZoom 12 outlines at zoom 13 but not at 12.
                            if ( zoom > 12 && AppConfig.routeMinZoom[seg.street.roadClass] < zoom ) {

                                g.setColor( AppConfig.routeOutlineColors[seg.street.roadClass] );

                                if ( seg.accessPenalty >= 0 && !filled ) {
                                    g.setColor( 0x00FF0000 );
                                }

                                if ( clipSegment( scratchA, scratchB ) > 0 ) {
                                    drawSegment( g, scratchA, scratchB );
                                }

                                if ( AppConfig.routeWidths[seg.street.roadClass] > 0 ) {

                                    if ( clipSegment( scratchC, scratchD ) > 0 ) {
                                        drawSegment( g, scratchC, scratchD );
                                    }

                                    if ( seg.startNode.firstSegment.getLink( seg.startNode ) == null ) {
                                        drawSegment( g, scratchA, scratchC );
                                    }

                                    if ( seg.endNode.firstSegment.getLink( seg.endNode ) == null ) {
                                        drawSegment( g, scratchB, scratchD );
                                    }
                                }
                            }

                            // Joints are drawn only for wide classes, through the helper that uses
                            // the linear projection.
                            if ( AppConfig.routeWidths[seg.street.roadClass] <= 0 ) {
                                return;
                            }

                            if ( seg.startNode.canTraverse( seg ) || seg.accessPenalty >= 0 ) {
                                drawLinkEndChainFast( canvas, g, seg.startNode, seg );
                            }

                            if ( seg.endNode.canTraverse( seg ) || seg.accessPenalty >= 0 ) {
                                drawLinkEndChainFast( canvas, g, seg.endNode, seg );
                            }
                        }
                    }
                }
            }
        } catch ( Exception ex ) {
            // Exceptions are printed and the link is skipped; nothing is returned to report it.
            System.out.println( ex.getMessage() );
        }
    }

    // -----------------------------------------------------------------------
    // Internal chain helpers
    // -----------------------------------------------------------------------

    /** Fills the joint between the segments meeting at a point (full projection). */
    private static void drawLinkEndChain( Canvas canvas, Graphics g, MapPoint joint, Segment seg ) {

        // Fills the gap at a junction as a triangle fan: the first usable segment's coordinates at
        // the joint become the hub in scratchA, and each consecutive pair of later segments from
        // nextValidSegment adds one triangle.
        Segment prev = null;
        Segment cursor = null;

        // The colour comes from the segment being drawn, not from the segments meeting at the
        // joint.
        g.setColor( AppConfig.routeColors[seg.street.roadClass] );

        Segment first = joint.firstSegment;

        // joint.firstSegment must not be null, because its street is read at once; a first segment
        // whose class has no width gives way to the next valid one, and null then means nothing to
        // fill.
        if ( AppConfig.routeWidths[first.street.roadClass] <= 0 ) {
            first = first.nextValidSegment( joint );
        }

        if ( first == null ) {
            return;
        }

        // A joint reporting open access turns the whole fan red.
        if ( joint.hasOpenAccess() ) {
            g.setColor( 0x00FF0000 );
        }

        first.writeCoords( scratchA, joint );
        scratchA.project();

        // With segments S0 (first), S1, S2, S3 the fan draws S0-S1-S2, then S0-S2-S3; fewer than
        // three valid segments draw nothing.
        int pieceCounter = 0;
        cursor = first.nextValidSegment( joint );

        if ( cursor != null ) {
            prev = cursor;
            cursor = cursor.nextValidSegment( joint );
        }

        while ( cursor != null ) {

            // The counter ends the walk on its fifth step, so at most four triangles are drawn
            // even if nextValidSegment keeps returning segments.
            if ( ++pieceCounter == 5 ) {
                System.out.println( "error : force break out of point drawing" );
                return;
            }

            prev.writeCoords( scratchB, joint );
            cursor.writeCoords( scratchC, joint );

            scratchB.project();
            scratchC.project();

            // The buffers hold projected coordinates; drawTriangleAt adds the origin offset and
            // flips y for each corner.
            drawTriangleAt( g,
                            (int) scratchA.screenX, (int) scratchA.screenY,
                            (int) scratchB.screenX, (int) scratchB.screenY,
                            (int) scratchC.screenX, (int) scratchC.screenY );

            prev = cursor;
            cursor = cursor.nextValidSegment( joint );
        }
    }

    /** Fills the joint between the segments meeting at a point (linear projection). */
    private static void drawLinkEndChainFast( Canvas canvas, Graphics g, MapPoint joint, Segment seg ) {

        // Same fan as drawLinkEndChain, but every point goes through projectLinear, the projection
        // drawLinkLod uses for its links.
        Segment prev = null;
        Segment cursor = null;

        g.setColor( AppConfig.routeColors[seg.street.roadClass] );

        Segment first = joint.firstSegment;

        if ( AppConfig.routeWidths[first.street.roadClass] <= 0 ) {
            first = first.nextValidSegment( joint );
        }

        if ( first == null ) {
            return;
        }

        if ( joint.hasOpenAccess() ) {
            g.setColor( 0x00FF0000 );
        }

        first.writeCoords( scratchA, joint );
        scratchA.projectLinear();

        int pieceCounter = 0;
        cursor = first.nextValidSegment( joint );

        if ( cursor != null ) {
            prev = cursor;
            cursor = cursor.nextValidSegment( joint );
        }

        while ( cursor != null ) {

            // The same cap of four triangles applies here.
            if ( ++pieceCounter == 5 ) {
                System.out.println( "error : force break out of point drawing" );
                return;
            }

            prev.writeCoords( scratchB, joint );
            cursor.writeCoords( scratchC, joint );

            scratchB.projectLinear();
            scratchC.projectLinear();

            drawTriangleAt( g,
                            (int) scratchA.screenX, (int) scratchA.screenY,
                            (int) scratchB.screenX, (int) scratchB.screenY,
                            (int) scratchC.screenX, (int) scratchC.screenY );

            prev = cursor;
            cursor = cursor.nextValidSegment( joint );
        }
    }

    /**
     * Takes projected coordinates and converts each corner to pixels just as drawSegment does:
     * offsetX is added to x, and y goes through toScreenY.
     */
    private static void drawTriangleAt( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 ) {
        g.fillTriangle( x1 + offsetX, toScreenY( y1 ),
                        x2 + offsetX, toScreenY( y2 ),
                        x3 + offsetX, toScreenY( y3 ) );
    }

    /**
     * Truncates both projected points to int, draws the line in pixels and returns its Manhattan
     * length. Example: pixels (0,0) to (30,-40) give 70.
     */
    private static int drawSegment( Graphics g, MapProjection a, MapProjection b ) {

        int x1 = (int) a.screenX;
        int y1 = (int) a.screenY;
        int x2 = (int) b.screenX;
        int y2 = (int) b.screenY;

        int sx1 = x1 + offsetX;
        int sy1 = toScreenY( y1 );
        int sx2 = x2 + offsetX;
        int sy2 = toScreenY( y2 );

        g.drawLine( sx1, sy1, sx2, sy2 );

        return Math.abs( sx2 - sx1 ) + Math.abs( sy2 - sy1 );
    }

    /**
     * Clips a segment to the viewport rectangle in place.  Returns 0 when
     * the segment lies outside it, 1 otherwise.
     */
    private static int clipSegment( MapProjection a, MapProjection b ) {

        // Works on int copies of the projected points; the points are rewritten only when 1 is
        // returned, and any fractional part is lost.
        int x1 = (int) a.screenX;
        int y1 = (int) a.screenY;
        int x2 = (int) b.screenX;
        int y2 = (int) b.screenY;
        int t;

        // Reject segments that lie entirely to one side of the clip rectangle.
        if ( ( y1 < clipMinY && y2 < clipMinY )
                || ( y1 > clipMaxY && y2 > clipMaxY )
                || ( x1 < clipMinX && x2 < clipMinX )
                || ( x1 > clipMaxX && x2 > clipMaxX ) ) {
            return 0;
        }

        // Reject coordinates beyond +/-10000.
        if ( x1 < -10000 || x2 < -10000 || y1 < -10000 || y2 < -10000
                || x1 > 10000 || x2 > 10000 || y1 > 10000 || y2 > 10000 ) {
            // The ±10000 bound keeps the fixed-point products below within int range: a distance
            // of up to 20000 shifted left by 10, and t times a coordinate of at most about 1024 *
            // 10000, both fit.
            return 0;
        }

        // Clip against each of the four screen planes in turn.
        if ( x1 < clipMinX && x2 > clipMinX ) {
            // t is how far along from point 1 to point 2 the line meets the edge, scaled by 1024,
            // and the other coordinate moves by t times its delta over 1024. Example: (-150,0) to
            // (50,100) with clipMinX -100 gives t = (50 << 10) / 200 = 256 and a new start (-100,
            // 25).
            t = ( ( clipMinX - x1 ) << 10 ) / ( x2 - x1 );
            x1 = clipMinX;
            y1 = y1 + ( -( t * y1 ) + ( t * y2 ) ) / 1024;
        }

        if ( x2 < clipMinX && x1 > clipMinX ) {
            // When point 2 is the outside end, t is still measured from point 1, so the new y2 is
            // interpolated starting from y1.
            t = ( ( clipMinX - x1 ) << 10 ) / ( x2 - x1 );
            x2 = clipMinX;
            y2 = y1 + ( -( t * y1 ) + ( t * y2 ) ) / 1024;
        }

        if ( x1 < clipMaxX && x2 > clipMaxX ) {
            // Each edge test needs the endpoints strictly on opposite sides, so an endpoint lying
            // exactly on an edge is left where it is.
            t = ( ( clipMaxX - x1 ) << 10 ) / ( x2 - x1 );
            x2 = clipMaxX;
            y2 = y1 + ( -( t * y1 ) + ( t * y2 ) ) / 1024;
        }

        if ( x2 < clipMaxX && x1 > clipMaxX ) {
            t = ( ( clipMaxX - x1 ) << 10 ) / ( x2 - x1 );
            x1 = clipMaxX;
            y1 = y1 + ( -( t * y1 ) + ( t * y2 ) ) / 1024;
        }

        if ( y1 < clipMinY && y2 > clipMinY ) {
            // The y tests use endpoints already moved by the x tests, so the y interpolation runs
            // along the shortened line.
            t = ( ( clipMinY - y1 ) << 10 ) / ( y2 - y1 );
            y1 = clipMinY;
            x1 = x1 + ( -( t * x1 ) + ( t * x2 ) ) / 1024;
        }

        if ( y2 < clipMinY && y1 > clipMinY ) {
            t = ( ( clipMinY - y1 ) << 10 ) / ( y2 - y1 );
            y2 = clipMinY;
            x2 = x1 + ( -( t * x1 ) + ( t * x2 ) ) / 1024;
        }

        if ( y1 < clipMaxY && y2 > clipMaxY ) {
            t = ( ( clipMaxY - y1 ) << 10 ) / ( y2 - y1 );
            y2 = clipMaxY;
            x2 = x1 + ( -( t * x1 ) + ( t * x2 ) ) / 1024;
        }

        if ( y2 < clipMaxY && y1 > clipMaxY ) {
            t = ( ( clipMaxY - y1 ) << 10 ) / ( y2 - y1 );
            y1 = clipMaxY;
            x1 = x1 + ( -( t * x1 ) + ( t * x2 ) ) / 1024;
        }

        // All four values are written back, so callers continue with the clipped endpoints; 1 is
        // returned whenever the quick rejections pass.
        a.screenX = x1;
        a.screenY = y1;
        b.screenX = x2;
        b.screenY = y2;

        return 1;
    }
}
