/*
 * Checked exception that carries only a message text.
 */
package app.gps.nmea;

public final class ProviderUnavailableException extends Exception { 
    
    public ProviderUnavailableException(String msg) { super(msg); }

}
