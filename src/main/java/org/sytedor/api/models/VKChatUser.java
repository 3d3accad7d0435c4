/*
 * Stores ownerId, peerId and invitedId exactly as given.
 */
package org.sytedor.api.models;

public class VKChatUser {
    public int ownerId, peerId, invitedId;

    public VKChatUser(int _ownerId, int _peerId, int _invitedId) {
        ownerId = _ownerId;
        peerId = _peerId;
        invitedId = _invitedId;
    }
}
