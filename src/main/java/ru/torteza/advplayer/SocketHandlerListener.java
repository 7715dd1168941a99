/*
 * Callback through which socket clients deliver tracks and status codes.
 */
package ru.torteza.advplayer;

import ru.torteza.module.utils.managerpl.Track;

public interface SocketHandlerListener {
    void setTrack(Track track);

    void onStatusChange(int code, String clientName);

    int getStatus();
}
