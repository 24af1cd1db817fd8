/*
 * Receives a result, casts it to a TileSet and passes it with the routes tree to
 * tileManager.parseRoutes; both fields must be assigned before onResult runs.
 */
package app.ui;

import app.gps.track.TileManager;

final class TrackListener implements app.util.ResultListener {
    app.util.LongTree routes;    
    TileManager tileManager;
    TrackListener(NavigationController controller) {
    }
    public void onResult(app.util.Codec result) {
        app.gps.track.TileSet ts=(app.gps.track.TileSet)result;
        this.tileManager.parseRoutes(ts,routes);
    }
}
