/*
 * Element type of the media list in VKAttachments; it declares no members.
 */
package org.sytedor.api.models;

public class VKAttachment {
}
