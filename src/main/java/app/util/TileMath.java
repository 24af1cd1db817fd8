package app.util;

import java.io.UnsupportedEncodingException;

import app.geo.GeoPoint;
import app.gps.track.MapPoint;
import math.fixed.FixedMath;

public final class TileMath {
	public static int utf8Length(String str)
	{
		int length = 0;
		
		try {
			length = str.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.toString());
		}
		
		return (length + 2);
	}
	
	////////////////////////////////////////////////////////
	private static long latRange;
	private static long lonRange;
	private static long lonSpan;
	private static long baseX;
	private static long baseY;
	private static long xMask;
	private static long yMask;

	public static long toGridX(long longitude, int zoom) {
		return FixedMath.toInt(
				FixedMath.divide(
						FixedMath.multiply(
								FixedMath.add(longitude, lonRange), FixedMath
										.fromInt(1 << zoom)), lonSpan));
	}
	
	public static long fromGridX(long mapX, int zoom) {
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
		
		double lon = (p.x * 360.0) / ((double) (1 << 26)) - 180.0;
		double lat = (p.y * 180.0) / ((double) (1 << 26)) - 90.0;
		return new GeoPoint(lat, lon, (byte) 0);
	}
	public static MapPoint fromLatLon(GeoPoint p) {
		
		long lon = (long) (((p.getLongitude() + 180.0) * (double) (1 << 26)) / 360.0);
		long lat = (long) (((p.getLatitude() + 90.0) * (double) (1 << 26)) / 180.0);
		return new MapPoint(lon, lat, (byte) 0);
	}
	
	static {
		latRange = FixedMath.fromInt(90);
		lonRange = FixedMath.fromInt(180);
		lonSpan = FixedMath.fromInt(360);
		baseX = latRange;
		baseY = lonRange;
		xMask = 16383L;
		yMask = 1023L;
	}

	public static long toGridY(long latitude, int zoom) {
		return FixedMath.toInt(
				FixedMath.divide(
						FixedMath.multiply(FixedMath.add(latitude, baseX),
								FixedMath.fromInt(1 << zoom)), baseY));
	}
	
	public static long fromGridY(long mapY, int zoom) {
		return FixedMath.subtract(
		   FixedMath.divide(
		      FixedMath.multiply(FixedMath.fromInt(mapY), baseY),
		      FixedMath.fromInt(1 << zoom)),
		   baseX);
	}
	
	// Point keys are built as (x << 26) | y
	public static int tileXOf(long mapPoint) {
		return ((int)(mapPoint >> 38) << 14) + (int)(mapPoint >> 12 & xMask);
	}
	public static int tileYOf(long mapPoint) {
		return ((int)(mapPoint >> 42) << 10) + (int)(mapPoint >> 16 & yMask);
	}
	
	public final static int coarseCellX(int x, int y) {
		return ( (x>>16) << 10) + (y>>16);
	}

	public static int coarseCellY(int x, int y) {
		return ( (x>>12) << 14) + (y>>12);
	}

	public static long combineKey(int x, int y) {
		return (((long)x) << 26) | y;
	}
	
}
