package app.gps.nmea;

public final class ProviderInUseException extends Exception { 
    
    public ProviderInUseException(String msg) { super(msg); }

}
