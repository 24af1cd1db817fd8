/*
 * Coordinate helpers for a tile grid. They convert fixed-point longitude and latitude to grid
 * columns and rows at a zoom level and back again. They also convert between GeoPoint degrees and
 * MapPoint integer coordinates on a 2^26 grid, and pack coordinates into int tile and super-tile
 * keys. The fixed-point constants are set in the static initializer before any method can run.
 */
package app.util;

import java.io.UnsupportedEncodingException;

import app.geo.GeoPoint;
import app.gps.track.MapPoint;
import math.fixed.FixedMath;

public final class TileMath {
	public static int utfFieldLength(String str)
	{
		int length = 0;
		
		try {
			length = str.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.toString());
		}
		
		// The result is the UTF-8 byte count plus two; when the encoding is unsupported it falls
		// back to 2.
		return (length + 2);
	}
	
	////////////////////////////////////////////////////////
	private static long latRange;
	private static long lonRange;
	private static long lonSpan;
	private static long latOffset;
	private static long latSpan;
	private static long tileMask;
	private static long superTileMask;

	public static long toGridX(long longitude, int zoom) {
		// At zoom z, the 360 degrees of longitude split into 2^z columns: column = (lon + 180) *
		// 2^z / 360, truncated. For example, longitude 0 at zoom 1 gives 180*2/360 = 1.
		return FixedMath.toInt(
				FixedMath.divide(
						FixedMath.multiply(
								FixedMath.add(longitude, lonRange), FixedMath
										.fromInt(1 << zoom)), lonSpan));
	}
	
	public static long fromGridX(long mapX, int zoom) {
		// Inverse of toGridX that returns the western edge of the column in fixed point: column 1
		// at zoom 1 gives 1*360/2 - 180 = 0.
		return FixedMath.subtract(
		   FixedMath.divide(
		      FixedMath.multiply(FixedMath.fromInt(mapX), lonSpan),
		      FixedMath.fromInt(1 << zoom)),
		   lonRange);
	}
	
	
	

////////////////////////////
// MapPoint<->LatLonPoint //
////////////////////////////

	public static GeoPoint toLatLon(MapPoint p) {
		
		// 2^26 units span 360 degrees of longitude and 180 degrees of latitude, each offset to
		// start at the negative limit, so x = 2^25 maps to longitude 0.
		double lon = (p.x * 360.0) / ((double) (1 << 26)) - 180.0;
		double lat = (p.y * 180.0) / ((double) (1 << 26)) - 90.0;
		return new GeoPoint(lat, lon, (byte) 0);
	}
	public static MapPoint fromLatLon(GeoPoint p) {
		
		// Inverse of toLatLon; the cast to long truncates toward zero.
		long lon = (long) (((p.getLongitude() + 180.0) * (double) (1 << 26)) / 360.0);
		long lat = (long) (((p.getLatitude() + 90.0) * (double) (1 << 26)) / 180.0);
		return new MapPoint(lon, lat, (byte) 0);
	}
	
	static {
		latRange = FixedMath.fromInt(90);
		lonRange = FixedMath.fromInt(180);
		lonSpan = FixedMath.fromInt(360);
		latOffset = latRange;
		latSpan = lonRange;
		tileMask = 16383L;
		superTileMask = 1023L;
	}

	public static long toGridY(long latitude, int zoom) {
		// Rows split 180 degrees from -90, so latitude 45 at zoom 2 gives 135*4/180 = 3.
		return FixedMath.toInt(
				FixedMath.divide(
						FixedMath.multiply(FixedMath.add(latitude, latOffset),
								FixedMath.fromInt(1 << zoom)), latSpan));
	}
	
	public static long fromGridY(long mapY, int zoom) {
		return FixedMath.subtract(
		   FixedMath.divide(
		      FixedMath.multiply(FixedMath.fromInt(mapY), latSpan),
		      FixedMath.fromInt(1 << zoom)),
		   latOffset);
	}
	
	// Point keys are built as (x << 26) | y
	public static int tileKeyOf(long mapPoint) {
		// With the packed form x<<26 | y, mapPoint >> 38 equals x >> 12 and the masked part equals
		// y >> 12. This gives the same result as tileKey(x, y) for y below 2^26.
		return ((int)(mapPoint >> 38) << 14) + (int)(mapPoint >> 12 & tileMask);
	}
	public static int superTileKeyOf(long mapPoint) {
		// Matches superTileKey(x, y) in the same way, using 16-bit shifts and a 10-bit y field.
		return ((int)(mapPoint >> 42) << 10) + (int)(mapPoint >> 16 & superTileMask);
	}
	
	public final static int superTileKey(int x, int y) {
		// A super-tile covers 65536 units per side, which is 16 tiles of 4096.
		return ( (x>>16) << 10) + (y>>16);
	}

	public static int tileKey(int x, int y) {
		// A tile covers 4096 units per side; x = 8192 and y = 4096 give (2<<14) + 1 = 32769.
		return ( (x>>12) << 14) + (y>>12);
	}

	public static long combineKey(int x, int y) {
		// y must lie in 0 to 2^26-1 to stay clear of the bits of x.
		return (((long)x) << 26) | y;
	}
	
}
