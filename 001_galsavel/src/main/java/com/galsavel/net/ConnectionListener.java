/*
 * Callback that receives each connection the server accepts, on its accept thread.
 */
package com.galsavel.net;

public interface ConnectionListener {
    public void onConnection(PacketConnection connection);
}
