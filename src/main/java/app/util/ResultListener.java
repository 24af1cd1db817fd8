/*
 * Callback interface that receives a Codec message through onResult.
 */
package app.util;

public interface ResultListener {
	public void onResult(Codec msg);
}
